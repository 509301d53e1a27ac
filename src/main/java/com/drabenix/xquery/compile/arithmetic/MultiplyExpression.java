package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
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

//-----------------------------------------------------------------------------
//
public class MultiplyExpression 
  extends ArithmeticExpression
{
  public final static int    CLASS_ID   = Expression.getUniqueClassId();
  public final static String CLASS_NAME = "*";

  /**
   * Shared by both zero-duration literals; offsets 0 and 3 with length 3 select "P0Y" for the
   * year-month value and "P0D" for the day-time value.
   */
  private static final char[] ZERO_DURATION =  { 'P', '0', 'Y', 'P', '0', 'D' };
  private static final LiteralExpression ZERO_YM_DURATION = 
    new LiteralExpression(new XSYearMonthDuration(ZERO_DURATION, 0, 3));
  private static final LiteralExpression ZERO_DT_DURATION = 
    new LiteralExpression(new XSDayTimeDuration(ZERO_DURATION, 3, 3));

  //-----------------------------------------------------------------------------
  //
  public MultiplyExpression() 
  {
  }

  //-----------------------------------------------------------------------------
  //
  public MultiplyExpression(Sequence lhs, Sequence rhs) 
  {
    super(lhs, rhs);
  }

  //-----------------------------------------------------------------------------
  //
  private MultiplyExpression(MultiplyExpression multiplyExpression) 
  {
    super(multiplyExpression);
  }

  //-----------------------------------------------------------------------------
  //
  protected final boolean includeScale()
  {
    return false;
  }

  //-----------------------------------------------------------------------------
  //
  public Sequence copy() 
  {
    return new MultiplyExpression(this);
  }

  //-----------------------------------------------------------------------------
  // <summary>Peform simplification of certain special cases. 
  // <list>
  // <item>multiply by zero (additive identity),</item>
  // <item>multiply by one (multiplicative identity)</item>
  // </list></summary>
  protected Sequence foldStaticSide(boolean leftIsStatic, TypedValue staticValue, int staticType) 
    throws TLException
  {
    if (AnalysisTools.isNumeric(staticType))
    {
      XSNumeric value = (XSNumeric) staticValue;
      if (value.isZero())
      {
        // A zero numeric factor with a duration result must still yield a duration, so a zero
        // duration of the result type replaces the whole expression.
        if (m_sequenceType.matchesItemType(BaseAtomicType.XDT_YEAR_MONTH_DURATION))
        {
          return ZERO_YM_DURATION;
        }
        if (m_sequenceType.matchesItemType(BaseAtomicType.XDT_DAY_TIME_DURATION))
        {
          return ZERO_DT_DURATION;
        }
        // xs:integer or xs:decimal, of the result's own type (NaN * 0 is NaN)
        if ((staticType == TypedValue.XS_INTEGER || staticType == TypedValue.XS_DECIMAL) &&
            m_sequenceType.getBasicType() == staticType) 
        {
          // Returns the zero literal itself, whichever side it was on.
          return leftIsStatic ? m_lhs : m_rhs;
        }
      }
      else
      {
        // Multiplying by one returns the other operand, so 1 * x and x * 1 both compile to x.
        if (Numerics.compare(ONE, value) == 0)
        {
          return leftIsStatic ? m_rhs : m_lhs;
        }
      }
    }
    else
    {
      // A non-numeric static side is treated as a duration; a zero duration times any number is
      // that same zero duration.
      if (Dates.durationIsZero(staticValue))
      {
        return leftIsStatic ? m_lhs : m_rhs;
      }
    }
    return this;
  }

  //-----------------------------------------------------------------------------
  // <summary>Multiply two double literals.</summary>
  protected void foldLiterals(XSDouble result, XSDouble lhs, XSDouble rhs) 
  {
    Numerics.multiply(result, lhs, rhs);
  }

  //-----------------------------------------------------------------------------
  // <summary>Multiply two float literals.</summary>
  //
  protected void foldLiterals(XSFloat result, XSFloat lhs, XSFloat rhs) 
  {
    Numerics.multiply(result, lhs, rhs);
  }

  //-----------------------------------------------------------------------------
  // <summary>Multiply two decimal literals.</summary>
  //
  protected void foldLiterals(XSDecimal result, XSDecimal lhs, XSDecimal rhs) 
  {
    Numerics.multiply(result, lhs, rhs);
  }

  //-----------------------------------------------------------------------------
  //
  protected void foldLiterals(XSInteger result, XSInteger lhs, XSInteger rhs) 
  {
    Numerics.multiply(result, lhs, rhs);
  }

  //-----------------------------------------------------------------------------
  //
  protected String getOperatorName() 
  {
    return CLASS_NAME;
  }

  //-----------------------------------------------------------------------------
  //
  public int getClassId()
  {
    return CLASS_ID;
  }

  //-----------------------------------------------------------------------------
  //
  protected TypedValue foldDates(int lhsPrimitiveTypeId, int rhsPrimitiveTypeId) 
    throws TLException
  {
    // Both arguments are assumed to be literals here, since date folding is only reached once both
    // sides are static.
    TypedValue staticValue1 = ((LiteralExpression) getLeftArgument()).getValue();
    TypedValue staticValue2 = ((LiteralExpression) getRightArgument()).getValue();

    return DynamicDispatch.multiplyDates(
      staticValue1, staticValue1.getTypeId(), staticValue2, staticValue2.getTypeId());
  }

  //-----------------------------------------------------------------------------
  // <summary>Return the dynamic dispatch. In this case finding out the
  // right operation depends on the actual types of the operands.</summary>
  protected final Arithmetic.Dispatch useDynamicDispatch()
  {
    return DYNAMIC_DISPATCH;
  }

  //-----------------------------------------------------------------------------
  // <summary>Resolve the overloaded multiply operator and return a dispatch 
  // object describing the opperation resolved.</summary>
  //
  protected Arithmetic.Dispatch determineResultType(ItemType lhsDataType, ItemType rhsDataType)
  {
    assert m_lhs != null : "MultiplyExpression::determineResultType(): m_lhs is null.";
    assert m_rhs != null : "MultiplyExpression::determineResultType(): m_rhs is null.";

    Arithmetic.Dispatch result = null;

    // If either of the operands is untyped we can't know ahead of
    // time what the possible cases are. One may be string and the
    // other may be integer for example, dynamically this is a valid
    // combnation if the string turns out to be an integer at 
    // runtype like "10"*10.
    if (AnalysisTools.isUntyped(lhsDataType.getBasicType())) 
    {
      if (AnalysisTools.isUntyped(rhsDataType.getBasicType())) 
      {
        // untypedValue * untypedValue => use dynamic dispatch
        result = DYNAMIC_DISPATCH;
      } 
      else if (isLegalOperandType(rhsDataType)) 
      {
        // untypedValue * T => use dynamic dispatch where:
        //   T is numeric.
        //   T is day-time-duration.
        //   T is year-month-duration.
        // TODO: Add an imply rule here reflecting the
        // assumption that the untyped value will be of
        // the same type as T.
        result = DYNAMIC_DISPATCH;
      }
    } 
    else if (AnalysisTools.isUntyped(rhsDataType.getBasicType())) 
    {
      if (isLegalOperandType(lhsDataType)) 
      {
        // T * untypedValue => use dynamic dispatch where:
        //   T is numeric.
        //   T is day-time-duration.
        //   T is year-month-duration.
        // TODO: Add an imply rule here reflecting the
        // assumption that the untyped value will be of
        // the same type as T.
        result = DYNAMIC_DISPATCH;
      }
      // This assignment runs regardless of the check above, so T * untyped always uses dynamic
      // dispatch here, even for an illegal T.
      result = DYNAMIC_DISPATCH;
    }
    else if (lhsDataType.matches(BaseAtomicType.FS_NUMERIC) && rhsDataType.matches(BaseAtomicType.FS_NUMERIC)) 
    {
      // numeric-op-numeric
      // Find the most inclusive of the two types as seen by supertype.
      ItemType resultType = 
        lhsDataType.lowestCommonAncestor(rhsDataType).lowestCommonAncestor(BaseAtomicType.XS_INTEGER);
      // These codes match the base type ids of double, float, decimal and integer; any other
      // ancestor leaves result null.
      switch (resultType.getBasicType()) 
      {
        case TypedValue.XS_DOUBLE: result = OP_NUMERIC_MULTIPLY_DOUBLE; break;
        case TypedValue.XS_FLOAT: result = OP_NUMERIC_MULTIPLY_FLOAT; break;
        case TypedValue.XS_DECIMAL: result = OP_NUMERIC_MULTIPLY_DECIMAL; break;
        case TypedValue.XS_INTEGER: result = OP_NUMERIC_MULTIPLY_INTEGER; break;
        default: break;
      }
    }
    else if (rhsDataType.matches(BaseAtomicType.XS_DECIMAL))
    {
      if (lhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION))
      {
        // No flip here, since the duration is already on the left as the decimal operator expects.
        result = OP_MULTIPLY_YEARMONTHDURATION;
      }
      else if (lhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION))
      {
        result = OP_MULTIPLY_DAYTIMEDURATION;
      }
    }
    else if (lhsDataType.matches(BaseAtomicType.XS_DECIMAL))
    {
      if (rhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION))
      {
        result = OP_MULTIPLY_YEARMONTHDURATION;
        // A decimal on the left is swapped so the duration comes first, as the operator expects.
        flipArguments();
      }
      else if (rhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION))
      {
        result = OP_MULTIPLY_DAYTIMEDURATION;
        flipArguments();
      }
    }
    else if (rhsDataType.isPromotableTo(BaseAtomicType.XS_DOUBLE))
    {
      if (lhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION))
      {
        // No flip here, since the duration is already on the left as the double operator expects.
        result = OP_MULTIPLY_YEARMONTHDURATION_DOUBLE;
      }
      else if (lhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION))
      {
        result = OP_MULTIPLY_DAYTIMEDURATION_DOUBLE;
      }
    }
    else if (lhsDataType.isPromotableTo(BaseAtomicType.XS_DOUBLE))
    {
      if (rhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION))
      {
        result = OP_MULTIPLY_YEARMONTHDURATION_DOUBLE;
        // The double factor is on the left, so the arguments are swapped to put the duration
        // first.
        flipArguments();
      }
      else if (rhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION))
      {
        result = OP_MULTIPLY_DAYTIMEDURATION_DOUBLE;
        flipArguments();
      }
    }
    // A null result means no overload matched these operand types; handling that is left to the
    // caller.
    return result;
  }

  //-----------------------------------------------------------------------------
  // <summary>Return true for numeric, day-time duration and year-month
  // duration types.</summary>
  //
  private boolean isLegalOperandType(ItemType dataType)
  {
    return dataType.matches(BaseAtomicType.FS_NUMERIC) ||
           dataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION) ||
           dataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION);
  }

  //-----------------------------------------------------------------------------
  // <summary>Dyanamic dispatch used in many cases.</summary>
  //
  private final static Arithmetic.Dispatch DYNAMIC_DISPATCH =
    new Arithmetic.Dispatch(
      DynamicDispatch.CLASS,
      DynamicDispatch.MULTIPLY,
      BaseAtomicType.XDT_UNTYPED_ATOMIC,
      BaseAtomicType.XDT_UNTYPED_ATOMIC,
      BaseAtomicType.XDT_UNTYPED_ATOMIC,
      false);

  //-----------------------------------------------------------------------------
  // <summary>Multiply double operator.</summary>
  //
  private final static Arithmetic.Dispatch OP_NUMERIC_MULTIPLY_DOUBLE =
    new Arithmetic.Dispatch(
      Numerics.CLASS,
      Numerics.MULTIPLY_DOUBLE,
      BaseAtomicType.XS_DOUBLE,
      BaseAtomicType.XS_DOUBLE,
      BaseAtomicType.XS_DOUBLE,
      false);

  //-----------------------------------------------------------------------------
  // <summary>Multiply float operator.</summary>
  //
  private final static Arithmetic.Dispatch OP_NUMERIC_MULTIPLY_FLOAT =
    new Arithmetic.Dispatch(
      Numerics.CLASS,
      Numerics.MULTIPLY_FLOAT,
      BaseAtomicType.XS_FLOAT,
      BaseAtomicType.XS_FLOAT,
      BaseAtomicType.XS_FLOAT,
      false);

  //-----------------------------------------------------------------------------
  // <summary>Multiply decimal operator.</summary>
  //
  private final static Arithmetic.Dispatch OP_NUMERIC_MULTIPLY_DECIMAL =
    new Arithmetic.Dispatch(
      Numerics.CLASS,
      Numerics.MULTIPLY_DECIMAL,
      BaseAtomicType.XS_DECIMAL,
      BaseAtomicType.XS_DECIMAL,
      BaseAtomicType.XS_DECIMAL,
      false);

  //-----------------------------------------------------------------------------
  // <summary>Multiply integer operator.</summary>
  //
  private final static Arithmetic.Dispatch OP_NUMERIC_MULTIPLY_INTEGER =
    new Arithmetic.Dispatch(
      Numerics.CLASS,
      Numerics.MULTIPLY_INTEGER,
      BaseAtomicType.XS_INTEGER,
      BaseAtomicType.XS_INTEGER,
      BaseAtomicType.XS_INTEGER,
      false);

  //-----------------------------------------------------------------------------
  // <summary>Multiply year-month duration by decimal operator.</summary>
  //
  private final static Arithmetic.Dispatch OP_MULTIPLY_YEARMONTHDURATION =
    new Arithmetic.Dispatch(
      Dates.CLASS,
      Dates.MULTIPLY_YMD_DECIMAL,
      BaseAtomicType.XDT_YEAR_MONTH_DURATION,
      BaseAtomicType.XDT_YEAR_MONTH_DURATION,
      BaseAtomicType.XS_DECIMAL,
      false);

  //-----------------------------------------------------------------------------
  // <summary>Multiply day-time duration by decimal operator.</summary>
  //
  private final static Arithmetic.Dispatch OP_MULTIPLY_DAYTIMEDURATION =
    new Arithmetic.Dispatch(
      Dates.CLASS,
      Dates.MULTIPLY_DTD_DECIMAL,
      BaseAtomicType.XDT_DAY_TIME_DURATION,
      BaseAtomicType.XDT_DAY_TIME_DURATION,
      BaseAtomicType.XS_DECIMAL,
      false);

  //-----------------------------------------------------------------------------
  // <summary>Multiply year-month duration by double operator.</summary>
  //
  private final static Arithmetic.Dispatch OP_MULTIPLY_YEARMONTHDURATION_DOUBLE =
    new Arithmetic.Dispatch(
      Dates.CLASS,
      Dates.MULTIPLY_YMD_DOUBLE,
      BaseAtomicType.XDT_YEAR_MONTH_DURATION,
      BaseAtomicType.XDT_YEAR_MONTH_DURATION,
      BaseAtomicType.XS_DOUBLE,
      false);

  //-----------------------------------------------------------------------------
  // <summary>Multiply day-time duration by double operator.</summary>
  //
  private final static Arithmetic.Dispatch OP_MULTIPLY_DAYTIMEDURATION_DOUBLE =
    new Arithmetic.Dispatch(
      Dates.CLASS,
      Dates.MULTIPLY_DTD_DOUBLE,
      BaseAtomicType.XDT_DAY_TIME_DURATION,
      BaseAtomicType.XDT_DAY_TIME_DURATION,
      BaseAtomicType.XS_DOUBLE,
      false);
}

// eof "MultiplyExpression.java"
