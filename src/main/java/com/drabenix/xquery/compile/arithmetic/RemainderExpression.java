/*
 * Compiles the XQuery "mod" operator: it picks a run-time numeric remainder routine from the
 * operand types, folds two literal operands at compile time, and rewrites "x mod 1" and "0 mod x"
 * into a literal zero when one side is static. The four Dispatch constants pair a Numerics
 * operation with its result and operand types, and determineResultType chooses among them once
 * untyped operands have been treated as xs:double. Division by a zero literal is logged through
 * the StaticContext rather than thrown, so compilation goes on and the expression stays in the
 * tree.
 */
package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArithmeticExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.plan.physical.Arithmetic;

public class RemainderExpression extends ArithmeticExpression
{
  public static final int CLASS_ID = Expression.getUniqueClassId();

  public static final String CLASS_NAME = "mod";

  // Dispatch objectes for various operands.
  private static final Arithmetic.Dispatch OP_NUMERIC_REMAINDER_DOUBLE =
    new Arithmetic.Dispatch(Numerics.CLASS,
                 Numerics.REMAINDER_DOUBLE,
                 BaseAtomicType.XS_DOUBLE,
                 BaseAtomicType.XS_DOUBLE,
                 BaseAtomicType.XS_DOUBLE,
                 false);
  private static final Arithmetic.Dispatch OP_NUMERIC_REMAINDER_FLOAT =
    new Arithmetic.Dispatch(Numerics.CLASS,
                 Numerics.REMAINDER_FLOAT,
                 BaseAtomicType.XS_FLOAT,
                 BaseAtomicType.XS_FLOAT,
                 BaseAtomicType.XS_FLOAT,
                 false);
  private static final Arithmetic.Dispatch OP_NUMERIC_REMAINDER_DECIMAL =
    new Arithmetic.Dispatch(Numerics.CLASS,
                 Numerics.REMAINDER_DECIMAL,
                 BaseAtomicType.XS_DECIMAL,
                 BaseAtomicType.XS_DECIMAL,
                 BaseAtomicType.XS_DECIMAL,
                 false);
  private static final Arithmetic.Dispatch OP_NUMERIC_REMAINDER_INTEGER =
    new Arithmetic.Dispatch(Numerics.CLASS,
                 Numerics.REMAINDER_INTEGER,
                 BaseAtomicType.XS_INTEGER,
                 BaseAtomicType.XS_INTEGER,
                 BaseAtomicType.XS_INTEGER,
                 false);

  // Needed for transformations.
  private static final char[] ZERO_CA = { '0' };
  /**
   * Shared zero values built from the one-character digit array at offset 0, length 1;
   * foldStaticSide hands back the matching literal instead of allocating a new one on each
   * rewrite.
   */
  private static final XSInteger ZERO_INTEGER = new XSInteger(ZERO_CA, 0, 1);
  private static final XSDecimal ZERO_DECIMAL = new XSDecimal(ZERO_CA, 0, 1);
  private static final LiteralExpression ZERO_INT_LE =
    new LiteralExpression(ZERO_INTEGER);
  private static final LiteralExpression ZERO_DEC_LE =
    new LiteralExpression(ZERO_DECIMAL);

  public RemainderExpression()  { }

  public RemainderExpression(Sequence lhs, Sequence rhs)
  {
    super(lhs, rhs);
  }

  private RemainderExpression(RemainderExpression s)
  {
    super(s);
  }

  protected final boolean includeScale()  { return false; }

  public Sequence copy()  { return new RemainderExpression(this); }

  /**
   * Called with the value and basic type of whichever side is a literal; only xs:integer and
   * xs:decimal statics are handled, so float, double and other types always return this unchanged,
   * and any rewrite returns a literal in place of the whole expression.
   */
  protected Sequence foldStaticSide(
    boolean leftIsStatic, TypedValue staticValue, int type)
    throws TLException
  {
    if (type == TypedValue.XS_INTEGER || type == TypedValue.XS_DECIMAL) {
      XSNumeric sValue = (XSNumeric) staticValue;
      if (!leftIsStatic) {
        // The static side is the RHS.
        // Change "x mod 1" to "0".
        if (Numerics.compare(ONE, sValue) == 0 &&
            m_sequenceType.getBasicType() == TypedValue.XS_INTEGER)  {
          // Any integer x mod 1 is zero, so the whole expression becomes a literal zero of the
          // same type as the static side; a decimal or double x keeps its fraction or NaN.
          return type == TypedValue.XS_INTEGER ? ZERO_INT_LE : ZERO_DEC_LE;
        }
        // A zero divisor is only logged at level 2; control falls through to return this, so the
        // expression is kept rather than folded.
        if (sValue.isZero()) {
          // We've been asked to divide by zero; report it.
          StaticContext sc = StaticContext.getInstance();
          sc.log(2,
                 StaticException.divisionByZero(null, toString()));
        }
      } else {
        // The static side is the LHS.
        // Change "0 mod x" to "0", no matter what "x" evaluates to, when the result has the zero's
        // own type (0 mod NaN is NaN).
        if (sValue.isZero() && m_sequenceType.getBasicType() == type)  {
          // The static left operand is itself the zero literal, so it serves directly as the
          // folded result.
          return m_lhs;
        }
      }
    }
    return this;
  }

  protected void foldLiterals(XSDouble result, XSDouble lhs, XSDouble rhs)
  {
    Numerics.remainder(result, lhs, rhs);
  }

  protected void foldLiterals(XSFloat result, XSFloat lhs, XSFloat rhs)
  {
    Numerics.remainder(result, lhs, rhs);
  }

  /**
   * Numerics.remainder signals a zero decimal divisor with TLException; it is caught and logged as
   * a division-by-zero static error with the exception as cause, so folding does not abort
   * compilation.
   */
  protected void foldLiterals(XSDecimal result, XSDecimal lhs, XSDecimal rhs)
    throws TLException
  {
    try {
      Numerics.remainder(result, lhs, rhs);
    } catch (TLException e) {
      StaticContext sc = StaticContext.getInstance();
      sc.log(2,
             StaticException.divisionByZero(e, toString()));
    }
  }

  /**
   * Same handling as the decimal overload: a zero integer divisor is logged, not rethrown.
   */
  protected void foldLiterals(XSInteger result, XSInteger lhs, XSInteger rhs)
    throws TLException
  {
    try {
      Numerics.remainder(result, lhs, rhs);
    } catch (TLException e) {
      StaticContext sc = StaticContext.getInstance();
      sc.log(2,
             StaticException.divisionByZero(e, toString()));
    }
  }

  /**
   * Returns null for every date or duration pair, so no date or duration operands are ever folded
   * by this operator.
   */
  protected TypedValue foldDates(int lhsBasicType, int rhsBasicType)
    throws TLException
  {
    return null;  // The MOD operation is not defined on dates/durations.
  }

  protected String getOperatorName()  { return CLASS_NAME; }

  public int getClassId()  { return CLASS_ID; }

  /**
   * The xs:double remainder serves as the fallback whenever the operand types are not settled at
   * compile time.
   */
  protected final Arithmetic.Dispatch useDynamicDispatch()
  {
    // Just return the Dispatch object associated with Doubles.
    return OP_NUMERIC_REMAINDER_DOUBLE;
  }

  protected Arithmetic.Dispatch determineResultType(
    ItemType lhsDataType, ItemType rhsDataType)
  {
    assert m_lhs != null :
      "RemainderExpression::determineResultType(): m_lhs is null.";
    assert m_rhs != null :
      "RemainderExpression::determineResultType(): m_rhs is null.";

    // Stays null when either operand is non-numeric or the common ancestor matches none of the
    // four numeric types.
    Arithmetic.Dispatch result = null;
    // An untyped operand is cast to xs:double, as for the other arithmetic operators.
    if (AnalysisTools.isUntyped(lhsDataType.getBasicType()))
      lhsDataType = BaseAtomicType.XS_DOUBLE;
    if (AnalysisTools.isUntyped(rhsDataType.getBasicType()))
      rhsDataType = BaseAtomicType.XS_DOUBLE;
    if (lhsDataType.matches(BaseAtomicType.FS_NUMERIC) &&
        rhsDataType.matches(BaseAtomicType.FS_NUMERIC))
    {
      // Example: xs:integer mod xs:decimal has the common ancestor xs:decimal, which skips the
      // double, float and integer tests and selects the decimal remainder.
      ItemType resultType = lhsDataType.lowestCommonAncestor(rhsDataType);
      if (resultType.matches(BaseAtomicType.XS_DOUBLE)) {
        result = OP_NUMERIC_REMAINDER_DOUBLE;
      } else if (resultType.matches(BaseAtomicType.XS_FLOAT)) {
        result = OP_NUMERIC_REMAINDER_FLOAT;
      } else if (resultType.matches(BaseAtomicType.XS_INTEGER)) {
        result = OP_NUMERIC_REMAINDER_INTEGER;
      } else if (resultType.matches(BaseAtomicType.XS_DECIMAL)) {
        result = OP_NUMERIC_REMAINDER_DECIMAL;
      }
    }
    return result;
  }

}
