package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicComparison;

/**
 * Greater-than-or-equal operator ">=" / "ge", with static folding for literal operands.
 */
public class GreaterThanOrEqualExpression extends ComparisonExpression
{
  //-----------------------------------------------------------------------------------------
  // Public methods.

  public int getClassId () { return CLASS_ID; }

  //-----------------------------------------------------------------------------------------

  public final int getOperand ()
  {
    return 5;
  } // end of getOperand ()

  //-----------------------------------------------------------------------------------------

  public final String getOperatorName ()
  {
    return m_generalComparison ? GENERAL_OPERATOR : VALUE_OPERATOR;
  } // end of getOperatorName ()

  //-----------------------------------------------------------------------------------------
  // Protected methods.

  protected final ItemType [] getSupportedTypes ()
  {
    return SUPPORTED_TYPES;
  } // end of getSupportedTypes ()

  //-----------------------------------------------------------------------------------------

  protected final boolean compare ()
  {
    try
      {
      // A zero or positive result means greater or equal.
      return DynamicComparison.greaterThan (((LiteralExpression) m_lhs).getValue (),
                                            ((LiteralExpression) m_rhs).getValue ()) >= 0;
      } // end try
    catch (TLException xpe)
      {
      // A static comparison that throws folds to false rather than raising an error.
      return false;
      } // end catch
  } // end of compare ()

  //-----------------------------------------------------------------------------------------

  protected Sequence compareSingleStaticSide (boolean a_lhsIsStatic)
  {
    TypedValue tv = (a_lhsIsStatic ? ((LiteralExpression) m_lhs).getValue () :
                     ((LiteralExpression) m_rhs).getValue ());

    int type = tv.getTypeId ();

    // A static right side of length zero is not folded here, because the other side may be
    // an empty sequence at run time.
    if (AnalysisTools.conformDataType (type, 48))
      {
      /** Keep a literal empty string argument for run time. */
      if (!a_lhsIsStatic && (tv.getLength () == 0))
        return this;
      } // end if
    else if (AnalysisTools.isNumeric (type))
      {
      XSNumeric v = (XSNumeric) tv;

      /** +INF on the left or -INF on the right is always greater or equal. */
      if (a_lhsIsStatic)
        {
        if (v.isPositiveInfinity ())
          return FNTrue.TRUE;
        } // end if
      else
        {
        if (v.isNegativeInfinity ())
          return FNTrue.TRUE;
        } // end if
      } // end if


    // No shortcut applies, so the comparison is kept for run time.
    return this;
  } // end of compareSingleStaticSide (boolean)

  //-----------------------------------------------------------------------------------------

  public Sequence copy () { return new GreaterThanOrEqualExpression (this); }

  //-----------------------------------------------------------------------------------------
  // Protected methods.

  protected final int getOperator ()
  {
    return Operators.GREATER_EQUAL;
  } // end of getOperator ()

  //-----------------------------------------------------------------------------------------
  // Constructors.

  public GreaterThanOrEqualExpression (Sequence a_lhs,
                                       Sequence a_rhs,
                                       boolean  a_generalComp)
  {
    super (a_lhs, a_rhs, a_generalComp);
  } // end of GreaterThanOrEqualExpression (Sequence, Sequence, boolean)

  //-----------------------------------------------------------------------------------------
  // Private constructors.

  private GreaterThanOrEqualExpression (GreaterThanOrEqualExpression a_el)
  {
    super (a_el);
  } // end of GreaterThanOrEqualExpression (GreaterThanOrEqualExpression)

  //-----------------------------------------------------------------------------------------
  // Private data.

  private static final BaseAtomicType [] SUPPORTED_TYPES =
    {
    BaseAtomicType.XS_STRING,
    BaseAtomicType.XS_DECIMAL,
    BaseAtomicType.XS_DOUBLE,
    BaseAtomicType.XS_FLOAT,
    BaseAtomicType.XS_DATE,
    BaseAtomicType.XS_TIME,
    BaseAtomicType.XS_DATE_TIME,
    BaseAtomicType.XDT_DAY_TIME_DURATION,
    BaseAtomicType.XDT_YEAR_MONTH_DURATION,
    BaseAtomicType.XS_BOOLEAN,
    BaseAtomicType.XDT_UNTYPED_ATOMIC
    };

  //-----------------------------------------------------------------------------------------
  // Public data.

  /**
   *  Class id.
   **/
  public static final int CLASS_ID = Expression.getUniqueClassId ();

  private static final String GENERAL_OPERATOR = ">=";
  private static final String VALUE_OPERATOR = "ge";

  //-----------------------------------------------------------------------------------------

} // end of GreaterThanOrEqualExpression class
