/*
 * Compiles the XQuery binary minus for numbers, durations, dates, times and dateTimes.
 * determineResultType maps the static operand types to one of the Dispatch constants, each naming
 * a Numerics or Dates routine with its result type first and its two operand types after; an
 * untyped operand instead gets a single dynamic dispatch that resolves the operation when the
 * query runs. foldStaticSide removes a zero right-hand side, leaving only the left operand, while
 * the foldLiterals overloads and foldDates compute the value when both sides are literals.
 * foldDates reads the already-resolved sequence type to decide which duration kind a date
 * difference yields.
 */
package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArithmeticExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.DynamicDispatch;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.plan.physical.Arithmetic;

public class SubtractExpression extends ArithmeticExpression
{

  public static final int CLASS_ID = Expression.getUniqueClassId();

  public static final String CLASS_NAME = "-";

  // Dispatch objectes for various operands.
  private static final Arithmetic.Dispatch OP_NUMERIC_SUBTRACT_DOUBLE =
    new Arithmetic.Dispatch(Numerics.CLASS,
                 Numerics.SUBTRACT_DOUBLE,
                 BaseAtomicType.XS_DOUBLE,
                 BaseAtomicType.XS_DOUBLE,
                 BaseAtomicType.XS_DOUBLE,
                 false);
  private static final Arithmetic.Dispatch OP_NUMERIC_SUBTRACT_FLOAT =
    new Arithmetic.Dispatch(Numerics.CLASS,
                 Numerics.SUBTRACT_FLOAT,
                 BaseAtomicType.XS_FLOAT,
                 BaseAtomicType.XS_FLOAT,
                 BaseAtomicType.XS_FLOAT,
                 false);
  private static final Arithmetic.Dispatch OP_NUMERIC_SUBTRACT_DECIMAL =
    new Arithmetic.Dispatch(Numerics.CLASS,
                 Numerics.SUBTRACT_DECIMAL,
                 BaseAtomicType.XS_DECIMAL,
                 BaseAtomicType.XS_DECIMAL,
                 BaseAtomicType.XS_DECIMAL,
                 false);
  private static final Arithmetic.Dispatch OP_NUMERIC_SUBTRACT_INTEGER =
    new Arithmetic.Dispatch(Numerics.CLASS,
                 Numerics.SUBTRACT_INTEGER,
                 BaseAtomicType.XS_INTEGER,
                 BaseAtomicType.XS_INTEGER,
                 BaseAtomicType.XS_INTEGER,
                 false);
  /**
   * Subtracting two durations of the same kind returns a duration of that kind.
   */
  private static final Arithmetic.Dispatch OP_SUBTRACT_YEARMONTHDURATIONS =
    new Arithmetic.Dispatch(Dates.CLASS,
                 Dates.SUBTRACT_YMDS,
                 BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                 BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                 BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                 false);
  private static final Arithmetic.Dispatch OP_SUBTRACT_DAYTIMEDURATIONS =
    new Arithmetic.Dispatch(Dates.CLASS,
                 Dates.SUBTRACT_DTDS,
                 BaseAtomicType.XDT_DAY_TIME_DURATION,
                 BaseAtomicType.XDT_DAY_TIME_DURATION,
                 BaseAtomicType.XDT_DAY_TIME_DURATION,
                 false);
  /**
   * For a date, dateTime or time minus a duration, the result keeps the type of the left operand.
   */
  private static final Arithmetic.Dispatch OP_SUBTRACT_YEARMONTHDURATION_FROM_DATETIME =
    new Arithmetic.Dispatch(Dates.CLASS,
                 Dates.SUBTRACT_DATETIME_YMD,
                 BaseAtomicType.XS_DATE_TIME,
                 BaseAtomicType.XS_DATE_TIME,
                 BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                 false);
  private static final Arithmetic.Dispatch OP_SUBTRACT_YEARMONTHDURATION_FROM_DATE =
    new Arithmetic.Dispatch(Dates.CLASS,
                 Dates.SUBTRACT_DATE_YMD,
                 BaseAtomicType.XS_DATE,
                 BaseAtomicType.XS_DATE,
                 BaseAtomicType.XDT_YEAR_MONTH_DURATION,
                 false);
  private static final Arithmetic.Dispatch OP_SUBTRACT_DAYTIMEDURATION_FROM_DATETIME =
    new Arithmetic.Dispatch(Dates.CLASS,
                 Dates.SUBTRACT_DATETIME_DTD,
                 BaseAtomicType.XS_DATE_TIME,
                 BaseAtomicType.XS_DATE_TIME,
                 BaseAtomicType.XDT_DAY_TIME_DURATION,
                 false);
  private static final Arithmetic.Dispatch OP_SUBTRACT_DAYTIMEDURATION_FROM_DATE =
    new Arithmetic.Dispatch(Dates.CLASS,
                 Dates.SUBTRACT_DATE_DTD,
                 BaseAtomicType.XS_DATE,
                 BaseAtomicType.XS_DATE,
                 BaseAtomicType.XDT_DAY_TIME_DURATION,
                 false);
  private static final Arithmetic.Dispatch OP_SUBTRACT_DAYTIMEDURATION_FROM_TIME =
    new Arithmetic.Dispatch(Dates.CLASS,
                 Dates.SUBTRACT_TIME_DTD,
                 BaseAtomicType.XS_TIME,
                 BaseAtomicType.XS_TIME,
                 BaseAtomicType.XDT_DAY_TIME_DURATION,
                 false);
  /**
   * Subtracting two dates, two dateTimes or two times yields an xdt:dayTimeDuration, so the result
   * type differs from both operand types.
   */
  private static final Arithmetic.Dispatch OP_SUBTRACT_DATES =
    new Arithmetic.Dispatch(Dates.CLASS,
                 Dates.SUBTRACT_DATES_DTD,
                 BaseAtomicType.XDT_DAY_TIME_DURATION,
                 BaseAtomicType.XS_DATE,
                 BaseAtomicType.XS_DATE,
                 false);
  private static final Arithmetic.Dispatch OP_SUBTRACT_DATETIMES =
    new Arithmetic.Dispatch(Dates.CLASS,
                 Dates.SUBTRACT_DATETIMES_DTD,
                 BaseAtomicType.XDT_DAY_TIME_DURATION,
                 BaseAtomicType.XS_DATE_TIME,
                 BaseAtomicType.XS_DATE_TIME,
                 false);
  private static final Arithmetic.Dispatch OP_SUBTRACT_TIMES =
    new Arithmetic.Dispatch(Dates.CLASS,
                 Dates.SUBTRACT_TIMES,
                 BaseAtomicType.XDT_DAY_TIME_DURATION,
                 BaseAtomicType.XS_TIME,
                 BaseAtomicType.XS_TIME,
                 false);

  /**
   * Every slot is xdt:untypedAtomic because the actual operand types, and so the routine
   * DynamicDispatch.SUBTRACT applies, are only known at run time.
   */
  private static final Arithmetic.Dispatch DYNAMIC_DISPATCH = 
    new Arithmetic.Dispatch(DynamicDispatch.CLASS,
                 DynamicDispatch.SUBTRACT,
                 BaseAtomicType.XDT_UNTYPED_ATOMIC,
                 BaseAtomicType.XDT_UNTYPED_ATOMIC,
                 BaseAtomicType.XDT_UNTYPED_ATOMIC,
                 false);

  public SubtractExpression()  { }

  public SubtractExpression(Sequence lhs, Sequence rhs)
  {
    super(lhs, rhs);
  }

  private SubtractExpression(SubtractExpression s)
  {
    super(s);
  }

  protected final boolean includeScale()  { return false; }

  public Sequence copy()  { return new SubtractExpression(this); }

  /**
   * Only a static right operand can be removed: "x - 0" becomes x, whereas "0 - x" is the negation
   * of x, so a static left side always returns this.
   */
  protected Sequence foldStaticSide(
    boolean leftIsStatic, TypedValue staticValue, int type)
  {
    if (leftIsStatic)  return this;
    boolean foldStatic = false;

    switch (type) {
      case TypedValue.XS_INTEGER:
      {
        XSNumeric sValue = (XSNumeric) staticValue;
        foldStatic = sValue.isZero();
        break;
      }
      case TypedValue.XS_DECIMAL:
      {
        XSNumeric sValue = (XSNumeric) staticValue;
        foldStatic = sValue.isZero();
        break;
      }
      case TypedValue.XS_FLOAT:
      case TypedValue.XS_DOUBLE:
      {
        XSNumeric sValue = (XSNumeric) staticValue;
        assert !(sValue.isNaN()) : "NaN passed to foldStatic!";
        // Negative zero is excluded because -0.0 - (-0.0) gives +0.0, not the left operand -0.0;
        // with a positive zero, -0.0 - 0.0 stays -0.0, so returning the left side is exact.
        foldStatic = sValue.isZero() && !(Numerics.isNeg(sValue));
        break;
      }
      case TypedValue.XDT_YEAR_MONTH_DURATION:
      case TypedValue.XDT_DAY_TIME_DURATION:
      {
        // A zero duration of either kind leaves a date, time or duration unchanged, so the left
        // side is returned.
        foldStatic = Dates.durationIsZero(staticValue);
        break;
      }
      default:
        break;
    }
    // The cast gives both branches of the conditional the type Sequence.
    return foldStatic ? m_lhs : (Sequence) this;
  }

  protected void foldLiterals(XSDouble result, XSDouble lhs, XSDouble rhs)
  {
    Numerics.subtract(result, lhs, rhs);
  }

  protected void foldLiterals(XSFloat result, XSFloat lhs, XSFloat rhs)
  {
    Numerics.subtract(result, lhs, rhs);
  }

  protected void foldLiterals(XSDecimal result, XSDecimal lhs, XSDecimal rhs)
  {
    Numerics.subtract(result, lhs, rhs);
  }

  protected void foldLiterals(XSInteger result, XSInteger lhs, XSInteger rhs)
  {
    Numerics.subtract(result, lhs, rhs);
  }

  protected String getOperatorName()  { return CLASS_NAME; }

  public int getClassId()  { return CLASS_ID; }

  /**
   * Casts both operands to LiteralExpression, so it must only be called once both sides are
   * literals; it computes the folded value directly.
   */
  protected TypedValue foldDates(int lhsBasicType, int rhsBasicType)
    throws TLException
  {
    TypedValue lhs = ((LiteralExpression) m_lhs).getValue();
    TypedValue rhs = ((LiteralExpression) m_rhs).getValue();
    TypedValue result = null;

    // Without a resolved sequence type, or with mixed types such as date minus duration, the
    // generic DynamicDispatch.subtractDates does the work.
    if ((m_sequenceType == null) || (lhsBasicType != rhsBasicType)) {
      result = DynamicDispatch.subtractDates(lhs, lhsBasicType,
                                             rhs, rhsBasicType);
    } else {
      // Both basic types are equal here; only dateTime and date pairs are computed locally, and
      // every other same-type pair falls to the default.
      switch (rhsBasicType) {
        case TypedValue.XS_DATE_TIME:
        {
          if (lhsBasicType == TypedValue.XS_DATE_TIME) {
            // The static result type picks the duration kind: a year-month duration if it matches
            // that type, otherwise a day-time duration.
            if (m_sequenceType.matchesItemType(
                  BaseAtomicType.XDT_YEAR_MONTH_DURATION))
            {
              result = new XSYearMonthDuration();
              Dates.subtract(
                (XSYearMonthDuration) result, (XSDateTime) lhs, (XSDateTime) rhs);
            } else {
              result = new XSDayTimeDuration();
              Dates.subtract(
                (XSDayTimeDuration) result, (XSDateTime) lhs, (XSDateTime) rhs);
            }
          }
          break;
        }
        case TypedValue.XS_DATE:
        {
          if (lhsBasicType == TypedValue.XS_DATE) {
            if (m_sequenceType.matchesItemType(
                  BaseAtomicType.XDT_YEAR_MONTH_DURATION))
            {
              result = new XSYearMonthDuration();
              Dates.subtract(
                (XSYearMonthDuration) result, (XSDate) lhs, (XSDate) rhs);
            } else {
              result = new XSDayTimeDuration();
              Dates.subtract(
                (XSDayTimeDuration) result, (XSDate) lhs, (XSDate) rhs);
            }
          }
          break;
        }
        // Same-type pairs such as time minus time or duration minus duration go to the generic
        // routine.
        default:
          result = DynamicDispatch.subtractDates(lhs, lhsBasicType,
                                                 rhs, rhsBasicType);
          break;
      }
    }

    return result;
  }


  // Dispatch object used when the operand types are resolved at run time.
  protected final Arithmetic.Dispatch useDynamicDispatch()  { return DYNAMIC_DISPATCH; }

  /**
   * Returns the Dispatch that evaluates the subtraction for the given static operand types,
   * testing untyped operands first, then numeric, duration and date/time combinations, or null
   * when no rule applies.
   */
  protected Arithmetic.Dispatch determineResultType(
    ItemType lhsDataType, ItemType rhsDataType)
  {
    assert m_lhs != null :
      "DivideExpression::determineResultType(): m_lhs is null.";
    assert m_rhs != null :
      "DivideExpression::determineResultType(): m_rhs is null.";

    Arithmetic.Dispatch result = null;
    // An untyped left side takes the dynamic dispatch only when the right side is also untyped or
    // a type subtraction accepts; otherwise the result stays null.
    if (AnalysisTools.isUntyped(lhsDataType.getBasicType())) {
      if (AnalysisTools.isUntyped(rhsDataType.getBasicType())) {
        result = DYNAMIC_DISPATCH;
      } else if (isLegalOperandType(rhsDataType)) {
        result = DYNAMIC_DISPATCH;
      }
    } else if (AnalysisTools.isUntyped(rhsDataType.getBasicType())) {
      if (isLegalOperandType(lhsDataType)) {
        result = DYNAMIC_DISPATCH;
      }
      result = DYNAMIC_DISPATCH;
    } else if (lhsDataType.matches(BaseAtomicType.FS_NUMERIC) &&
        rhsDataType.matches(BaseAtomicType.FS_NUMERIC))
    {
      ItemType lca = lhsDataType.lowestCommonAncestor(rhsDataType);
      // The common ancestor of both operands is widened again against xs:integer before the
      // switch; for example, xs:integer and xs:decimal give xs:decimal, and xs:decimal with
      // xs:integer is still xs:decimal, selecting the decimal routine.
      ItemType resultType = lca.lowestCommonAncestor(BaseAtomicType.XS_INTEGER);
      switch(resultType.getBasicType())
      {
        case TypedValue.XS_INTEGER:
          result = OP_NUMERIC_SUBTRACT_INTEGER;
          break;
        // A widened type that names none of the four numeric types leaves result null.
        default:
          break;
        case TypedValue.XS_DOUBLE:
          result = OP_NUMERIC_SUBTRACT_DOUBLE;
          break;
        case TypedValue.XS_FLOAT:
          result = OP_NUMERIC_SUBTRACT_FLOAT;
          break;
        case TypedValue.XS_DECIMAL:
          result = OP_NUMERIC_SUBTRACT_DECIMAL;
          break;
      }
    } else if (lhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION) &&
        rhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION))
    {
      // Both operands must be durations of the same kind; mixing a year-month with a day-time
      // duration matches neither branch and yields null.
      result = OP_SUBTRACT_YEARMONTHDURATIONS;
    } else if (lhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION) &&
        rhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION))
    {
      result = OP_SUBTRACT_DAYTIMEDURATIONS;
    } else if (lhsDataType.matches(BaseAtomicType.XS_DATE)) {
      if (rhsDataType.matches(BaseAtomicType.XS_DATE)) {
        result = OP_SUBTRACT_DATES;
      } else if (rhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION)) {
        result = OP_SUBTRACT_YEARMONTHDURATION_FROM_DATE;
      } else if (rhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION)) {
        result = OP_SUBTRACT_DAYTIMEDURATION_FROM_DATE;
      }
    } else if (lhsDataType.matches(BaseAtomicType.XS_DATE_TIME)) {
      if (rhsDataType.matches(BaseAtomicType.XS_DATE_TIME)) {
        result = OP_SUBTRACT_DATETIMES;
      } else if (rhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION)) {
        result = OP_SUBTRACT_YEARMONTHDURATION_FROM_DATETIME;
      } else if (rhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION)) {
        result = OP_SUBTRACT_DAYTIMEDURATION_FROM_DATETIME;
      }
    } else if (lhsDataType.matches(BaseAtomicType.XS_TIME)) {
      // A time on the left accepts only a time or a day-time duration; a year-month duration is
      // not accepted for times and yields null.
      if (rhsDataType.matches(BaseAtomicType.XS_TIME)) {
        result = OP_SUBTRACT_TIMES;
      } else if (rhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION)) {
        result = OP_SUBTRACT_DAYTIMEDURATION_FROM_TIME;
      }
    }
    // Null when the operand pairing matches none of the branches above.
    return result;
  }

  /**
   * Lists the types that may appear opposite an untyped operand and still get the dynamic
   * dispatch: any numeric type, both duration kinds, date, time and dateTime.
   */
  private boolean isLegalOperandType(ItemType type) {
    return type.matches(BaseAtomicType.FS_NUMERIC) || 
           type.matches(BaseAtomicType.XDT_DAY_TIME_DURATION) || 
           type.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION) || 
           type.matches(BaseAtomicType.XS_DATE) || 
           type.matches(BaseAtomicType.XS_TIME) || 
           type.matches(BaseAtomicType.XS_DATE_TIME);
  }

}
