/*
 * Equality comparison in its general form (=) and its value form (eq). When both sides are
 * literals, compare folds the result. If either side is xs:double, both are compared as doubles;
 * otherwise, if either side is xs:float, both are compared as floats; all other types go to the
 * dynamic equality routine. A single literal side is never folded. The list of supported types is
 * wider than greater-than's list and adds the g* date parts, the binary types, xs:QName, xs:anyURI
 * and xs:NOTATION.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicComparison;
import com.drabenix.xquery.dynamic.Numerics;

public class EqualExpression extends ComparisonExpression
{
  //-----------------------------------------------------------------------------------------
  // Public methods.

  public int getClassId () { return CLASS_ID; }

  //-----------------------------------------------------------------------------------------

  public final int getOperand ()
  {
    return 0;
  } // end of getOperand ()

  //-----------------------------------------------------------------------------------------

  public final String getOperatorName ()
  {
    // The general form is named =, the value form eq.
    return m_generalComparison ? GENERAL_OPERATOR : VALUE_OPERATOR;
  } // end of getOperatorName ()

  //-----------------------------------------------------------------------------------------
  // Protected methods.

  protected final boolean compare ()
  {
    // simplify calls this only when both sides are static, and the casts below rely on that.
    SequenceType sta = m_lhs.getSequenceType ();
    SequenceType stb = m_rhs.getSequenceType ();

    TypedValue a = ((LiteralExpression) m_lhs).getValue ();
    TypedValue b = ((LiteralExpression) m_rhs).getValue ();

    // Double takes precedence over float: if either side is xs:double, the other side is converted
    // to xs:double, so a float 1.5 and a double 1.5 are compared as two doubles.
    boolean aIsDouble = sta.matchesItemType (BaseAtomicType.XS_DOUBLE);
    boolean bIsDouble = stb.matchesItemType (BaseAtomicType.XS_DOUBLE);

    boolean aIsFloat = sta.matchesItemType (BaseAtomicType.XS_FLOAT);
    boolean bIsFloat = stb.matchesItemType (BaseAtomicType.XS_FLOAT);

    if (aIsDouble || bIsDouble)
      {
      a = aIsDouble ? a : TypedValueFactory.typedValueFor (TypedValue.XS_DOUBLE, a);
      b = bIsDouble ? b : TypedValueFactory.typedValueFor (TypedValue.XS_DOUBLE, b);

      // Numerics.equal returns zero for equal values, so only a zero result gives true.
      return Numerics.equal ((XSDouble) a, (XSDouble) b) == 0;
      } // end if
    else if (sta.matchesItemType (BaseAtomicType.XS_FLOAT) ||
             stb.matchesItemType (BaseAtomicType.XS_FLOAT))
      {
      // Reached only when neither side is xs:double; the side that is not xs:float is converted to
      // xs:float.
      a = aIsFloat ? a : TypedValueFactory.typedValueFor (TypedValue.XS_FLOAT, a);
      b = bIsFloat ? b : TypedValueFactory.typedValueFor (TypedValue.XS_FLOAT, b);

      return Numerics.equal ((XSFloat) a, (XSFloat) b) == 0;
      } // end if
    else
      {
      try
        {
        // Reads the values from the literals again and passes them to the dynamic comparison
        // unconverted; a zero result means the values are equal.
        return DynamicComparison.equal (((LiteralExpression) m_lhs).getValue (),
                                        ((LiteralExpression) m_rhs).getValue ()) == 0;
        } // end try
      catch (TLException xpe)
        {
        // A failed static comparison folds to false here, as the ordering operators fold such
        // failures to false.
        return false;
        } // end catch
      } // end else
  } // end of compare ()

  //-----------------------------------------------------------------------------------------

  protected Sequence compareSingleStaticSide (boolean a_lhsIsStatic)
  {
    // Equality with a single static side is never shortened.
    return this;
  } // end of compareSingleStaticSide (boolean)

  //-----------------------------------------------------------------------------------------

  protected ItemType [] getSupportedTypes ()
  {
    return SUPPORTED_TYPES;
  } // end of getSupportedTypes ()

  //-----------------------------------------------------------------------------------------

  public void setCommonDatatype (ItemType a_comparisonType)
  {
    // Sets the common type directly; getComparisonType reads it during translate.
    m_commonDataType = a_comparisonType;
  } // end of setCommonDatatype (ItemType)

  //-----------------------------------------------------------------------------------------

  public Sequence copy () { return new EqualExpression (this); }

  //-----------------------------------------------------------------------------------------
  // Protected methods.

  protected final int getOperator ()
  {
    return Operators.EQUAL;
  } // end of getOperator ()

  //-----------------------------------------------------------------------------------------
  // Constructors.

  public EqualExpression (Sequence a_lhs, Sequence a_rhs, boolean a_generalComp)
  {
    super (a_lhs, a_rhs, a_generalComp);
  } // end of EqualExpression (Sequence, Sequence, boolean)

  //-----------------------------------------------------------------------------------------
  // Private constructors.

  private EqualExpression (EqualExpression a_el)
  {
    // The base copy constructor copies the general flag and the common type.
    super (a_el);
  } // end of EqualExpression (EqualExpression)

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
    BaseAtomicType.XDT_UNTYPED_ATOMIC,
    BaseAtomicType.XS_GDAY,
    BaseAtomicType.XS_GMONTH,
    BaseAtomicType.XS_GMONTHDAY,
    BaseAtomicType.XS_GYEAR,
    BaseAtomicType.XS_GYEARMONTH,
    BaseAtomicType.XS_BASE64_BINARY,
    BaseAtomicType.XS_HEX_BINARY,
    BaseAtomicType.XS_QNAME,
    BaseAtomicType.XS_ANY_URI,
    BaseAtomicType.XS_NOTATION
    };

  //-----------------------------------------------------------------------------------------
  // Public data.

  /**
   *  Class id.
   **/
  public static final int CLASS_ID = Expression.getUniqueClassId ();

  private static final String GENERAL_OPERATOR = "=";
  private static final String VALUE_OPERATOR = "eq";

  //-----------------------------------------------------------------------------------------

} // end of EqualExpression class
