/*
 * Plan step for tokenize. It keeps a TokenizeSequence object in a local slot and feeds it the
 * expression and the value to split. Bytecode render allocates that slot and registers the step
 * through addInitializer; preamble then emits the base class's retrieval of a precompiled
 * expression and constructs a new sequence into the slot, which is why render must come first.
 * Render associates the expression, passes the target, resets arguments and marks the entry point
 * before the INPUT_NEXT code. Unlike Matches, it requests checkMatchEmpty.
 */
package com.drabenix.xquery.plan.physical.regexp;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class Tokenize extends AbstractRegExpStep
{
  private short m_resultIndex;

  private static final CharArrayReference
    LOCAL_NAME = new CharString("tokenize");
  private static final String
    EXPRESSION = "regular-expression";
  private static final CharArrayReference
    TOKENIZE_SEQUENCE = CodeGenerator.internalizeClassName((Tokenize.tokenizeSequenceClass == null ? Tokenize.tokenizeSequenceClass = classForName("com.drabenix.xquery.dynamic.regexp.TokenizeSequence") : Tokenize.tokenizeSequenceClass));
  private static final String
    TARGET_NAME = "target";
  private static final CharArrayReference
    TARGET_DESCRIPTOR;
  private static final String
    ASSOCIATE_NAME = "associate";
  private static final CharArrayReference
    ASSOCIATE_DESCRIPTOR;
  private static final CharArrayReference
    CONSTRUCTOR;

  /**
   * The descriptors are target(typed value), associate(RegularExpression) and the no-argument
   * constructor, all void. The constructor's empty parameter list fits preamble, which pushes only
   * the new object before invokespecial.
   */
  static
  {
    MethodDescriptor
      methodDescriptor = new MethodDescriptor();

    methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
    TARGET_DESCRIPTOR = methodDescriptor.returns('V');

    methodDescriptor.add(REGULAR_EXPRESSION);
    ASSOCIATE_DESCRIPTOR = methodDescriptor.returns('V');

    CONSTRUCTOR = methodDescriptor.returns('V');
  }


  public Tokenize(CharArrayReference lexical, Provider [] arguments)
  {
    super(lexical, arguments);
  }

  public Tokenize(CharArrayReference lexical, int regExpIndex, Provider [] arguments)
  {
    super(lexical, regExpIndex, arguments);
  }

  public final void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
    throws TLException
  {
    outputSequence.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);

    RegularExpression
      regularExpression = getRegularExpression();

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


  public final ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    assert compilerCache != null : "Tokenize::preamble(): compilerCache is null.";
    assert byteCodeOutputStream != null : "Tokenize::preamble(): byteCodeOutputStream is null.";

    ConstantPool
      constantPool = compilerCache.getConstantPool();

    super.preamble(compilerCache, byteCodeOutputStream);

    // render must have run, since it allocates m_resultIndex.
    assert m_resultIndex > 0 : "Tokenize::preamble(): m_resultIndex has not been initialized.";

    // Here regExpIndex holds the TokenizeSequence class entry and targetIndex its constructor
    // reference.
    short
      regExpIndex = constantPool.addClass(TOKENIZE_SEQUENCE),
      targetIndex = constantPool.addMethodRef(regExpIndex, ByteCode.INIT, CONSTRUCTOR);

    // new, dup and invokespecial leave one constructed TokenizeSequence on the stack, which goes
    // into the result slot.
    byteCodeOutputStream.write(-69); // new
    byteCodeOutputStream.appendShort(regExpIndex);
    byteCodeOutputStream.write(89); // dup
    byteCodeOutputStream.invokeSpecial(targetIndex);
    CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

    return byteCodeOutputStream;
  }


  public final ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    assert compilerCache != null : "Tokenize::render(): compilerCache is null.";
    assert byteCodeOutputStream != null : "Tokenize::render(): byteCodeOutputStream is null.";


    ConstantPool
      constantPool = compilerCache.getConstantPool();
    short
      regExpIndex = constantPool.addClass(TOKENIZE_SEQUENCE),
      targetIndex = constantPool.addMethodRef(regExpIndex, TARGET_NAME, TARGET_DESCRIPTOR);

    m_resultIndex = compilerCache.useFreeLocalIndex();
    // Registers this step so its preamble, which fills m_resultIndex with a new sequence, is
    // emitted.
    compilerCache.addInitializer(this);

    short
      associateIndex = constantPool.addMethodRef(regExpIndex, ASSOCIATE_NAME, ASSOCIATE_DESCRIPTOR);

    // Trace with the target value v below: pushRegExp gives [v, R], and loading the sequence then
    // swapping gives [v, T, R], which associate consumes. Loading T again and swapping gives [T,
    // v] for target, which leaves the stack as it was before v.
    pushRegExp(compilerCache, byteCodeOutputStream);
    CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
    byteCodeOutputStream.write(95); // swap
    byteCodeOutputStream.invokeVirtual(associateIndex);
    CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
    byteCodeOutputStream.write(95); // swap
    byteCodeOutputStream.invokeVirtual(targetIndex);

    resetArguments(compilerCache, byteCodeOutputStream);

    setEntryPoint(byteCodeOutputStream, compilerCache);

    // The sequence is loaded and duplicated before the INPUT_NEXT code obtained from useMethod.
    CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
    byteCodeOutputStream.write(89); // dup
    byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, compilerCache));

    return byteCodeOutputStream;
  }


  public final int getType()
  {
    return 48;
  }


  /**
   * Pushes the sequence followed by the int constant 1.
   */
  public final void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
    byteCodeOutputStream.write(4); // iconst_1
  }


  /**
   * Not a singleton, so require in the base class does not forward RESET to the arguments.
   */
  public final boolean isSingleton()
  {
    return false;
  }


  /**
   * After the arguments, the sequence itself is reset through the INPUT_RESET code.
   */
  public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    super.resetProvider(compilerCache, byteCodeOutputStream);
    CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
    byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_RESET, compilerCache));
  }


  /**
   * Makes both preamble and compileRegExp emit the checkMatchEmpty call after the expression is
   * retrieved or compiled.
   */
  protected boolean checkMatchEmpty()
  {
    return true;
  }


  static Class
    tokenizeSequenceClass,
    tokenizeClass;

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
