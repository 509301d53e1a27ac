/*
 * Base class for plan steps whose generated JVM code needs a regular expression. It supports two
 * ways of supplying the expression. With a non-negative index, the expression was compiled ahead
 * of time, and pushRegExp loads it from a local slot; preamble fills that slot by calling
 * retrieve(int) on local 1. With index -1, compileRegExp emits a call to RegExp.compile where the
 * expression is needed. Both paths may be followed by a checkMatchEmpty call when a subclass asks
 * for it.
 */
package com.drabenix.xquery.plan.physical.regexp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;

public abstract class AbstractRegExpStep extends AbstractProvider
{
  /**
   * Index of an expression compiled ahead of time; -1, given by the two-argument constructor,
   * means the generated code compiles the expression itself.
   */
  private final int m_regExpIndex;
  /**
   * Local slot that caches the retrieved expression; it is assigned by pushRegExp and used only
   * when m_regExpIndex is not negative.
   */
  private short m_localIndex;
  private final Provider [] m_arguments;

  protected static final CharArrayReference
    REGULAR_EXPRESSION = CodeGenerator.internalizeClassName((AbstractRegExpStep.regularExpressionClass == null ? AbstractRegExpStep.regularExpressionClass = classForName("com.drabenix.util.regexp.RegularExpression") : AbstractRegExpStep.regularExpressionClass));
  private static final String
    RETRIEVE_NAME = "retrieve";
  private static final CharArrayReference
    RETRIEVE_DESCRIPTOR;

  protected static final CharArrayReference
    REG_EXP = CodeGenerator.internalizeClassName((AbstractRegExpStep.regExpClass == null ? AbstractRegExpStep.regExpClass = classForName("com.drabenix.xquery.dynamic.RegExp") : AbstractRegExpStep.regExpClass));
  private static final String
    COMPILE_NAME = "compile";
  private static final CharArrayReference
    COMPILE_DESCRIPTOR;
  private static final String
    CHECK_MATCH_EMPTY_NAME = "checkMatchEmpty";
  private static final CharArrayReference
    CHECK_MATCH_EMPTY_DESCRIPTOR;

  /**
   * Parameter types are added in the order the generated code pushes them: retrieve takes (int),
   * compile takes (String, query runtime, CharArrayReference, CharArrayReference), and
   * checkMatchEmpty takes (String, query runtime, RegularExpression) and returns void.
   */
  static
  {
    MethodDescriptor
      methodDescriptor = new MethodDescriptor();

    methodDescriptor.add('I');
    RETRIEVE_DESCRIPTOR = methodDescriptor.returns(REGULAR_EXPRESSION);

    methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
    methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.QUERY_RUNTIME]);
    methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.CHAR_ARRAY_REFERENCE]);
    methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.CHAR_ARRAY_REFERENCE]);
    COMPILE_DESCRIPTOR = methodDescriptor.returns(REGULAR_EXPRESSION);

    methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
    methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.QUERY_RUNTIME]);
    methodDescriptor.add(REGULAR_EXPRESSION);
    CHECK_MATCH_EMPTY_DESCRIPTOR = methodDescriptor.returns('V');
  }

  protected AbstractRegExpStep(CharArrayReference lexical, Provider [] arguments)
  {
    this(lexical, -1, arguments);
  }

  protected AbstractRegExpStep(CharArrayReference lexical, int regExpIndex, Provider [] arguments)
  {
    super(lexical);

    assert arguments != null : "AbstractRegExpStep(): arguments is null.";

    m_regExpIndex = regExpIndex;
    m_arguments = arguments;
    // Subclasses mark their entry point with setEntryPoint in render.
    m_setsEntryPoint = true;
  }


  public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    assert compilerCache != null : "AbstractRegExpStep::preamble(): compilerCache is null.";
    assert byteCodeOutputStream != null : "AbstractRegExpStep::preamble(): byteCodeOutputStream is null.";

    // Only an expression compiled ahead of time needs preamble code; with index -1 nothing is
    // emitted here.
    if (m_regExpIndex >= 0)
    {
      // pushRegExp must already have run, since it allocates m_localIndex and registers this step
      // through addInitializer.
      assert AbstractPhysicalStep.isVariableInitialized(m_localIndex) : "AbstractRegExpStep::preamble(): local variable slot not initialized.";
      ConstantPool constantPool = compilerCache.getConstantPool();
      short dynamicContext = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.DYNAMIC_CONTEXT]);
      short retrieve = constantPool.addMethodRef(dynamicContext, RETRIEVE_NAME, RETRIEVE_DESCRIPTOR);

      // The stack goes [index] then [index, local1]; swap makes it [local1, index], so
      // invokevirtual retrieve consumes both and leaves the RegularExpression.
      CodeGenerator.pushInteger(m_regExpIndex, byteCodeOutputStream, constantPool);
      CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
      byteCodeOutputStream.write(95); // swap
      byteCodeOutputStream.invokeVirtual(retrieve);

      // The check leaves the expression on the stack, so the store below still finds it.
      if (checkMatchEmpty())
        checkMatchEmpty(compilerCache, byteCodeOutputStream);

      CodeGenerator.aStore(byteCodeOutputStream, m_localIndex);
    }

    return byteCodeOutputStream;
  }


  public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    for (int i = 0; i < m_arguments.length; i++)
      m_arguments[i].reset(compilerCache, byteCodeOutputStream);
  }


  /**
   * A singleton result is not kept for a restart: the step runs again, as a sequence around it
   * restarts it for last(), so the steps of its arguments must start over as well.
   * @param feature	The feature required.
   */
  public void require(int feature)
  {
    super.require(feature);

    if (feature == Provider.RESET && isSingleton())
      Argument.requireReset(m_arguments);
  }


  /**
   * Leaves a RegularExpression on the operand stack. It comes from a newly allocated slot when
   * compiled ahead of time, and otherwise from an inline compile call that consumes operands
   * already on the stack.
   */
  protected final void pushRegExp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    assert compilerCache != null : "AbstractRegExpStep::pushRegExp(): compilerCache is null.";
    assert byteCodeOutputStream != null : "AbstractRegExpStep::pushRegExp(): byteCodeOutputStream is null.";

    if (m_regExpIndex >= 0)
    {
      m_localIndex = compilerCache.useFreeLocalIndex();
      compilerCache.addInitializer(this);
      CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
    }
    else
      compileRegExp(compilerCache, byteCodeOutputStream);
  }


  /**
   * Expects two CharArrayReference operands on top of the stack and replaces them with the
   * compiled RegularExpression. Trace from [a, b]: the lexical string gives [a, b, s], and dup_x2
   * with pop moves it down to [s, a, b]. Local 1 then goes through the same pair, giving [s, r, a,
   * b], which matches the compile parameters.
   */
  protected final void compileRegExp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    assert compilerCache != null : "AbstractRegExpStep::compileRegExp(): compilerCache is null.";
    assert byteCodeOutputStream != null : "AbstractRegExpStep::compileRegExp(): byteCodeOutputStream is null.";

    ConstantPool constantPool = compilerCache.getConstantPool();
    short regExp = constantPool.addClass(REG_EXP);
    short compile = constantPool.addMethodRef(regExp, COMPILE_NAME, COMPILE_DESCRIPTOR);

    CodeGenerator.pushConstant(constantPool.addString(getLexicalForm()), byteCodeOutputStream);
    byteCodeOutputStream.write(91); // dup_x2
    byteCodeOutputStream.write(87); // pop
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
    byteCodeOutputStream.write(91); // dup_x2
    byteCodeOutputStream.write(87); // pop
    byteCodeOutputStream.invokeStatic(compile);

    if (checkMatchEmpty())
      checkMatchEmpty(compilerCache, byteCodeOutputStream);
  }


  /**
   * Reads the precompiled expression from the StaticContext singleton at compile time; returns
   * null when the generated code compiles the expression.
   */
  protected final RegularExpression getRegularExpression()
  {
    return (m_regExpIndex >= 0 ? StaticContext.getInstance().retrieve(m_regExpIndex) : null);
  }


  protected final boolean isRegularExpressionStatic()
  {
    return m_regExpIndex >= 0;
  }


  protected boolean checkMatchEmpty()
  {
    return false;
  }


  /**
   * Takes the RegularExpression on top of the stack and leaves it there. Trace from [R]: dup gives
   * [R, R]; the string and a swap give [R, s, R]; local 1 and a swap give [R, s, r, R]. The void
   * static call then consumes the top three.
   */
  protected final void checkMatchEmpty(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    assert compilerCache != null : "AbstractRegExpStep::checkMatchEmpty(): compilerCache is null.";
    assert byteCodeOutputStream != null : "AbstractRegExpStep::checkMatchEmpty(): byteCodeOutputStream is null.";

    ConstantPool constantPool = compilerCache.getConstantPool();
    short regExp = constantPool.addClass(REG_EXP);
    short checkMatchEmpty = constantPool.addMethodRef(regExp, CHECK_MATCH_EMPTY_NAME, CHECK_MATCH_EMPTY_DESCRIPTOR);

    byteCodeOutputStream.write(89); // dup
    CodeGenerator.pushConstant(constantPool.addString(getLexicalForm()), byteCodeOutputStream);
    byteCodeOutputStream.write(95); // swap
    CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
    byteCodeOutputStream.write(95); // swap
    byteCodeOutputStream.invokeStatic(checkMatchEmpty);
  }


  protected void resetArguments(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
  {
    for (int i = 0; i < m_arguments.length; i++)
      m_arguments[i].reset(compilerCache, byteCodeOutputStream);
  }


  /**
   * These cache the Class lookups made by the static field initializers above. They have no
   * initializers of their own, so they keep the values assigned earlier in textual initialization
   * order.
   */
  static Class regularExpressionClass;
  static Class regExpClass;
  static Class abstractRegExpStepClass;

  /**
   * Wraps a missing class in the unchecked NoClassDefFoundError, so it can be thrown from a static
   * field initializer and fails loading of this class.
   */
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
