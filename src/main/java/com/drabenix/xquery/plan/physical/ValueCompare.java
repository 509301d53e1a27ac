package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.plan.Disposition;

/**
 * Physical step performing a value comparison.
 *
 * @see          DataTypes
 */
public class ValueCompare extends Compare
{
  /**
   * Local variable index of the flag cleared in the preamble.
   */
  protected short m_flagIndex;
  /**
   * The element name of this step as it would appear in an
   * XML query plan.
   */
  private static final CharArrayReference LOCAL_NAME
      = new CharString("value-compare");
  /**
   * The attribute name of the data type
   * this operator conceptually operates on.
   */
  private static final String TYPE = "type";
  /**
   * The attribute name telling whether this is a general comparison.
   */
  private static final String GENERAL = "general";
  /**
   * The attribute name of the operator token this operator represents.
   */
  private static final String OPERATOR = "operator";
  /**
   * The attribute name used to render this object's hash code.
   */
  private static final String ID = "id";
  /**
   * A lookup table that maps comparison operator constants to negated branch
   * opcodes.
   */
  private static final int[] NOT_CONVERSION
  = {-102,   // IFNE
     -103,   // IFEQ
     -100,   // IFGE
     -99,    // IFGT
     -98,    // IFLE
     -101,   // IFLT
     0,
     0,
     -102,   // IFNE
     -102};  // IFNE

  /**
   * The field is not read in this class.
   */
  static Class valueCompareClass;

  // LIFECYCLE
  /**
   * Builds up a new value comparison step.
   *
   * @param  lexical          the lexical form of this step. Used to
   *                          save and restore query plans.
   * @param  lhs              on-the-fly query evaluator for the left
   *                          hand side.
   * @param  rhs              on-the-fly query evaluator for the right
   *                          hand side.
   * @param  operator         the binary operator the step performs.
   * @param  type             the type this step conceptually represents.
   */
  public ValueCompare(CharArrayReference lexical, Provider lhs, Provider rhs,
                      int operator, int type)
  {
    super(lexical, lhs, rhs, operator, type);
    // This step sets an entry point so its stored result can be reloaded after setEntryPoint.
    m_setsEntryPoint = true;
  }

  // PUBLIC
  /**
   * Determines the disposition of this step.
   *
   * @return  <code>'?'</code>.
   */
  public final char getDisposition()
  {
    return Disposition.COMPARE;
  }

  /**
   * Dumps the intermediate query plan fragment for value comparisons
   * to the supplied output sequence.
   *
   * @param nameTable      conversion table for internal, cached names.
   * @param outputSequence the output sequence to render to.
   * @param depth          level of nesting in output sequence.
   * @exception TLException thrown in case of any I/O-related or other problem.
   * @see Physical#render
   */
  public void render(QNameTable nameTable,
                     OutputSequence outputSequence, int depth) throws TLException
  {
    assert nameTable != null
        : "PhysicalCompare::render(): nameTable is null.";
    assert outputSequence != null
        : "PhysicalCompare::render(): outputSequence is null.";

    QName compare = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
    QName type = nameTable.get(null, TYPE);
    QName general = nameTable.get(null, GENERAL);
    QName operator = nameTable.get(null, OPERATOR);
    QName id = nameTable.get(null, ID);

    outputSequence.storeElement(Physical.NAMESPACE_PREFIX, compare, depth,
                                null, false);
    // The data type is a direct index into DataTypes.NAMES and must lie within that array.
    outputSequence.storeAttribute(null, type, DataTypes.NAMES[m_dataType],
                                  depth + 1, null, null, true);
    outputSequence.storeAttribute(null, general, isGeneral()
                                 ? XSBoolean.TRUE : XSBoolean.FALSE, depth + 1,
                                 null, null, true);
    outputSequence.storeAttribute(null, operator, getOperatorLiteral(),
                                  depth + 1, null, null, true);
    // The hash code is rendered as the id, so it identifies this instance only within one
    // rendering.
    outputSequence.storeAttribute(null, id, new XSInteger(hashCode()),
                                  depth + 1, null, null, true);
    if (getLexicalForm() != null)
    {
      outputSequence.storeText(getLexicalForm(), depth + 1, true);
    }
  }

  /**
   * Returns the type id of this step.
   *
   * @return always <code>12</code>.
   * @see #isGeneral()
   */
  public int getType()
  {
    return 12;
  }

  /**
   * Generates code to set the local index variable designated for storing
   * a flag, initially to the value <code>false</code>.
   *
   * @param compilerCache         available for storing relevant data.
   * @param byteCodeOutputStream  append code operating on this stream.
   * @return the same object to allow chained calls.
   */
  public ByteCodeOutputStream preamble(CompilerCache compilerCache,
                                       ByteCodeOutputStream byteCodeOutputStream)
  {
    assert compilerCache != null
        : "ValueCompare::preamble(): compilerCache is null.";
    assert byteCodeOutputStream != null
        : "ValueCompare::preamble(): byteCodeOutputStream is null.";
    // The flag index is assigned in render, so preamble must be generated after render.
    assert m_flagIndex > 0
        : "ValueCompare::preamble(): flag index not initialized.";

    super.preamble(compilerCache, byteCodeOutputStream);

    // ICONST_0
    byteCodeOutputStream.write(3);
    CodeGenerator.iStore(byteCodeOutputStream, m_flagIndex);

    return byteCodeOutputStream;
  }

  /**
   * Generates code to render a two-valued logic comparison. The values
   * of non-singleton providers are fetched first, then
   * {@link #singleSingle} performs the comparison. The resulting
   * <code>XSBoolean</code> is stored as the step's result.
   *
   * @param compilerCache         needed to optimize code generation
   * @param byteCodeOutputStream  append code for performing a comparison to this stream.
   * @return a reference to the very same stream, to enable nested invocation.
   */
  protected ByteCodeOutputStream render(CompilerCache compilerCache,
                                        ByteCodeOutputStream byteCodeOutputStream)
  {
    assert compilerCache != null
        : "ValueCompare::render(): compilerCache is null.";
    assert byteCodeOutputStream != null
        : "ValueCompare::render(): byteCodeOutputStream is null.";

    ConstantPool constantPool = compilerCache.getConstantPool();
    short xsBoolean
    = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[12]);
    short trueValue = constantPool.addFieldRef(xsBoolean, XMLTypes.TRUE);
    short falseValue = constantPool.addFieldRef(xsBoolean, XMLTypes.FALSE);

    // A fresh slot is taken on each call to render, which must precede preamble.
    m_flagIndex = compilerCache.useFreeLocalIndex();

    initialize(compilerCache);

    // A non-singleton side leaves an extra provider entry; it is dropped and the value fetched,
    // leaving one value per side.
    if (!m_rightHandSide.isSingleton()) {
      // Drop the extra provider entry and fetch the right hand value.
      // POP
      byteCodeOutputStream.write(87);
      byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE,
                                                                compilerCache));
    }

    // The right value is set aside so the left provider entry is on top, then swapped back so the
    // comparison sees left below right.
    if (!m_leftHandSide.isSingleton()) {
      // Move the right hand value aside, drop the extra provider entry,
      // fetch the left hand value and restore the order.
      // SWAP
      byteCodeOutputStream.write(95);
      // POP
      byteCodeOutputStream.write(87);
      // SWAP
      byteCodeOutputStream.write(95);
      byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE,
                                                                compilerCache));
      // SWAP
      byteCodeOutputStream.write(95);
      // ..lhs, rhs
    }

    // ..lhs, rhs
    singleSingle(compilerCache, byteCodeOutputStream);
    // ..BOOL

    m_leftHandSide.reset(compilerCache, byteCodeOutputStream);
    // Both providers are reset before branching, so the result does not depend on the order in
    // which they were consumed.
    m_rightHandSide.reset(compilerCache, byteCodeOutputStream);

    // IFEQ
    byteCodeOutputStream.write(-103);
    // A zero comparison result jumps to the false branch; both branches leave a single XSBoolean
    // reference.
    int ifBranchIndex = byteCodeOutputStream.leap();
    byteCodeOutputStream.getStatic(trueValue);
    // ..true
    // GOTO
    byteCodeOutputStream.write(-89);
    int gotoIndex = byteCodeOutputStream.leap();
    byteCodeOutputStream.land(ifBranchIndex);
    byteCodeOutputStream.getStatic(falseValue);
    // ..false
    byteCodeOutputStream.land(gotoIndex);
    // The result is stored before the entry point so code entering there can reload it without
    // repeating the comparison.
    CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

    setEntryPoint(byteCodeOutputStream, compilerCache);
    CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
    // ..reference(true | false)

    return byteCodeOutputStream;
  }

  /**
   * Returns the maximum stack space required by this step.
   *
   * @return 7.
   */
  public short getStackUsage()
  {
    // Fixed bound for the deepest stack this step emits, including the DUP2 and two boolean checks
    // in singleSingle.
    return 7;
  }

  /**
   * Returns the net stack change of this step: each singleton side
   * releases one entry, each non-singleton side two, and one result
   * is pushed.
   *
   * @return the net stack usage.
   */
  public short getStackNetUsage()
  {
    // Example: two non-singleton sides give -2 - 2 + 1 = -3; two singletons give -1.
    return (short) (-(m_leftHandSide.isSingleton() ? 1 : 2)
                    +  -(m_rightHandSide.isSingleton() ? 1 : 2) + 1);
  }

  /**
   * No general comparison here.
   *
   * @return <i>false</i>, ever.
   */
  public final boolean isGeneral()
  {
    return false;
  }

  // PROTECTED
  /**
   * Compares two single values. If either value is empty, the result
   * is <i>false</i>.
   *
   * @param  compilerCache            access to specialized static methods.
   * @param byteCodeOutputStream      append code to this stream.
   */
  protected void singleSingle(CompilerCache compilerCache,
                              ByteCodeOutputStream byteCodeOutputStream)
  {
    // ..lhs, rhs
    // DUP2
    byteCodeOutputStream.write(92);
    // ..lhs, rhs, lhs, rhs
    byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, compilerCache));
    // ..lhs, rhs, lhs, BOOL(rhs empty)
    // SWAP
    byteCodeOutputStream.write(95);
    // ..lhs, rhs, BOOL(rhs empty), lhs
    byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, compilerCache));
    // ..lhs, rhs, BOOL(rhs empty), BOOL(lhs empty)
    // IADD
    byteCodeOutputStream.write(96);
    // ..lhs, rhs, INT(non-zero if either side is empty)
    // IFNE
    byteCodeOutputStream.write(-102);
    // Any empty side skips the comparison and leaves false, so an empty operand never reaches the
    // type checks.
    int ifBranchIndex = byteCodeOutputStream.leap();
    // ..lhs, rhs
    typeCheck(compilerCache, byteCodeOutputStream, m_rightHandSide);
    // SWAP
    byteCodeOutputStream.write(95);
    // ..rhs, lhs
    typeCheck(compilerCache, byteCodeOutputStream, m_leftHandSide);
    // SWAP
    byteCodeOutputStream.write(95);
    // ..lhs, rhs
    byteCodeOutputStream.invokeStatic(dispatch(compilerCache.getConstantPool()));
    // ..INT
    byteCodeOutputStream.write(NOT_CONVERSION[m_operator]);
    int failureIndex = byteCodeOutputStream.leap();
    // ICONST_1
    byteCodeOutputStream.write(4);
    // GOTO
    byteCodeOutputStream.write(-89);
    int gotoIndex = byteCodeOutputStream.leap();
    byteCodeOutputStream.land(ifBranchIndex);
    // Empty input: drop both values.
    // POP2
    byteCodeOutputStream.write(88);
    // The empty path pops both values then shares the push of false with the failure path.
    byteCodeOutputStream.land(failureIndex);
    // ICONST_0
    byteCodeOutputStream.write(3);
    byteCodeOutputStream.land(gotoIndex);
    // ..BOOL
  }

  /**
   * Compares the left and right hand side values on the stack using the
   * operator of this step and stores the resulting <code>XSBoolean</code>
   * as the step's result.
   *
   * @param compilerCache         access to specialized static methods.
   * @param byteCodeOutputStream  append code to this stream.
   */
  protected void performComparison(CompilerCache compilerCache,
                                   ByteCodeOutputStream byteCodeOutputStream)
  {
    ConstantPool constantPool = compilerCache.getConstantPool();
    short xsBoolean = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[12]);
    short trueValue = constantPool.addFieldRef(xsBoolean, XMLTypes.TRUE);
    short falseValue = constantPool.addFieldRef(xsBoolean, XMLTypes.FALSE);

    // .. lhs, rhs
    // INVOKESTATIC
    byteCodeOutputStream.write(-72);
    // Unlike render, this method branches on CONVERSION and jumps to true on success, and it
    // stores the result without setting an entry point.
    byteCodeOutputStream.appendShort(dispatch(compilerCache.getConstantPool()));
    // .. INT
    byteCodeOutputStream.write(Compare.CONVERSION[m_operator]);
    int success = byteCodeOutputStream.leap();
    // GETSTATIC
    byteCodeOutputStream.write(-78);
    byteCodeOutputStream.appendShort(falseValue);
    // GOTO
    byteCodeOutputStream.write(-89);
    int failure = byteCodeOutputStream.leap();
    byteCodeOutputStream.land(success);
    // GETSTATIC
    byteCodeOutputStream.write(-78);
    byteCodeOutputStream.appendShort(trueValue);
    byteCodeOutputStream.land(failure);
    CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
  }

  /**
   * Returns the operator literal as an abstract character sequence.
   *
   * @return  A character sequence that renders this step's operator.
   */
  protected CharArrayReference getOperatorLiteral()
  {
    // Operator indices match NOT_CONVERSION rows; values outside 0 to 7 render as the null
    // reference.
    switch (m_operator) {

    case Operators.EQUAL :
    {
      return new CharString("eq");
    }
    case Operators.NOT_EQUAL :
    {
      return new CharString("ne");
    }
    case Operators.LESS_THAN :
    {
      return new CharString("lt");
    }
    case Operators.LESS_EQUAL :
    {
      return new CharString("le");
    }
    case Operators.GREATER_THAN :
    {
      return new CharString("gt");
    }
    case Operators.GREATER_EQUAL :
    {
      return new CharString("ge");
    }
    case Operators.EXISTS :
    {
      return new CharString("exists");
    }
    case Operators.ABSENT :
    {
      return new CharString("empty");
    }
    default :
    {
      return CharArrayReference.NULL_REFERENCE;
    }
    }
  }

  static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
