/*
 * Plan step for matches. It emits a call to the static RegExp.matches, which takes the value
 * already on the stack and the RegularExpression supplied by the base class, and keeps the result
 * in a local slot. Bytecode render stores that result, resets the argument steps, marks the entry
 * point and reloads the result; push reloads it again. The XML render describes the step and, when
 * the expression is precompiled, its literal form.
 */
package com.drabenix.xquery.plan.physical.regexp;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class Matches extends AbstractRegExpStep
{
  private short m_resultIndex;

  private static final CharArrayReference
    LOCAL_NAME = new CharString("matches");
  private static final String
    EXPRESSION = "regular-expression";

  private static final String
    MATCHES_NAME = "matches";
  private static final CharArrayReference
    MATCHES_DESCRIPTOR;

  /**
   * The first parameter type is CLASS_NAMES[48] and the second the expression; the return type
   * CLASS_NAMES[12] is also what getType reports.
   */
  static
  {
    MethodDescriptor
      methodDescriptor = new MethodDescriptor();

    methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[48]);
    methodDescriptor.add(REGULAR_EXPRESSION);
    MATCHES_DESCRIPTOR = methodDescriptor.returns(AbstractPhysicalStep.CLASS_NAMES[12]);
  }

  public Matches(CharArrayReference lexical, Provider [] arguments)
  {
    super(lexical, arguments);
  }

  public Matches(CharArrayReference lexical, int regExpIndex, Provider [] arguments)
  {
    super(lexical, regExpIndex, arguments);
  }

  public final void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
    throws TLException
  {
    outputSequence.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);

    RegularExpression
      regularExpression = getRegularExpression();

    // Only a precompiled expression has a literal form to show, so an expression compiled at run
    // time yields the element without this attribute.
    if (regularExpression != null)
      outputSequence.storeAttribute(null, nameTable.get(null, EXPRESSION), regularExpression.getLiteralForm(), depth + 1, null, null, true);
  }


  public final short getStackUsage()
  {
    return 0;
  }


  public final short getStackNetUsage()
  {
    return 0;
  }


  public final ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    assert compilerCache != null : "Matches::preamble(): compilerCache is null.";
    assert byteCodeOutputStream != null : "Matches::preamble(): byteCodeOutputStream is null.";

    // This slot holds the match result and is read again by push and at the end of render.
    m_resultIndex = compilerCache.useFreeLocalIndex();

    pushRegExp(compilerCache, byteCodeOutputStream);

    ConstantPool
      constantPool = compilerCache.getConstantPool();
    short
      regExpIndex = constantPool.addClass(REG_EXP),
      matchesIndex = constantPool.addMethodRef(regExpIndex, MATCHES_NAME, MATCHES_DESCRIPTOR);

    // Consumes the value beneath and the expression, leaving the result that is then stored in
    // m_resultIndex.
    byteCodeOutputStream.invokeStatic(matchesIndex);
    CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

    // The result stays in the slot, so the code after the entry point reloads it instead of
    // calling matches again.
    resetArguments(compilerCache, byteCodeOutputStream);

    setEntryPoint(byteCodeOutputStream, compilerCache);

    CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);

    return byteCodeOutputStream;
  }


  public final int getType()
  {
    return 12;
  }


  public final void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
  }


  /**
   * Being a singleton, require in the base class forwards a RESET requirement to the arguments.
   */
  public final boolean isSingleton()
  {
    return true;
  }


  static Class
    matchesClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException classNotFoundException)
    {
      throw new NoClassDefFoundError(classNotFoundException.getMessage());
    }
  }
}
