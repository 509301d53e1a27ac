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

/**
  * The NotEqualExpression compares two sequences for inequality.
  */
public class NotEqualExpression
    extends ComparisonExpression
{
    // Static members
    //

    // The unique class identifier for the expression type.
    public static final int CLASS_ID = Expression.getUniqueClassId();


    // Constructors
    //

    /**
      * This constructor creates the comparison of two sequences.
      */
    public NotEqualExpression(Sequence lhs, Sequence rhs, boolean generalComp)
    {
        super(lhs, rhs, generalComp);
    }

    /**
      * This constructor is for internal use.
      */
    private NotEqualExpression(NotEqualExpression notEqualExpression)
    {
        super(notEqualExpression);
    }


    // Semi-public members
    //

    // This method returns a unique identifier for the class.
    public int getClassId()
    {
        return CLASS_ID;
    }


    // Protected members
    //

    /**
      * This method returns the numeric operator for the comparison operation.
      */
    protected final int getOperator()
    {
        return Operators.NOT_EQUAL;
    }


    /**
      * This method returns the lexical operator for the comparison operation.
      * Overrides: ComparisonExpression.
      */
    public final int getOperand()
    {
        return 1;
    }

    /**
      * This method returns the string operator for the comparison operation.
      * Overrides: ComparisonExpression.
      */
    public String getOperatorName()
    {
        // The general comparison prints as "!=" and the value comparison as "ne".
        return m_generalComparison? GENERAL_OPERATOR : VALUE_OPERATOR;
    }


    /**
      * Override ComparisonExpression.
      */
    protected ItemType[] getSupportedTypes()
    {
        return SUPPORTED_TYPES;
    }


    /**
      * This method compares two literal sequences.
      * Overrides: ComparisonExpression.
      */
    protected final boolean compare()
    {
        SequenceType lhsSequenceType = m_lhs.getSequenceType();
        SequenceType rhsSequenceType = m_rhs.getSequenceType();

        // compare() is only reached when both sides are literals, so these casts assume a
        // LiteralExpression on each side.
        TypedValue lhs = ((LiteralExpression) m_lhs).getValue();
        TypedValue rhs = ((LiteralExpression) m_rhs).getValue();

        // XSDouble and XSFloat are handled separately.
        boolean lhsIsDouble = lhsSequenceType.matchesItemType(BaseAtomicType.XS_DOUBLE);
        boolean rhsIsDouble = rhsSequenceType.matchesItemType(BaseAtomicType.XS_DOUBLE);

        // Double wins over float: if either side is xs:double both are compared as doubles, so a
        // float paired with a double is widened rather than the double narrowed.
        if (lhsIsDouble || rhsIsDouble)
        {
            // Promote the LHS or RHS to XSDouble if needed.
            lhs = (lhsIsDouble)? lhs : TypedValueFactory.typedValueFor(TypedValue.XS_DOUBLE, lhs);
            rhs = (rhsIsDouble)? rhs : TypedValueFactory.typedValueFor(TypedValue.XS_DOUBLE, rhs);

            // The comparison result is zero only for equal values, so any nonzero result means
            // "not equal".
            return Numerics.equal((XSDouble) lhs, (XSDouble) rhs) != 0;
        }
        else
        {
            boolean lhsIsFloat =  lhsSequenceType.matchesItemType(BaseAtomicType.XS_FLOAT);
            boolean rhsIsFloat =  rhsSequenceType.matchesItemType(BaseAtomicType.XS_FLOAT);

            // Float promotion is only tried once neither side is a double, keeping the double
            // branch first in precedence.
            if (lhsIsFloat|| rhsIsFloat)
            {
                // Promote the LHS or RHS to XSFloat if needed.
                lhs = (lhsIsFloat)? lhs : TypedValueFactory.typedValueFor(TypedValue.XS_FLOAT, lhs);
                rhs = (rhsIsFloat)? rhs : TypedValueFactory.typedValueFor(TypedValue.XS_FLOAT, rhs);
                return Numerics.equal((XSFloat) lhs, (XSFloat) rhs) != 0;
            }
        }

        try
        {
            // This re-reads the original literal values, not the promoted locals, which are only
            // used by the numeric branches.
            return DynamicComparison.equal(((LiteralExpression) m_lhs).getValue(),
                                           ((LiteralExpression) m_rhs).getValue()) != 0;
        }
        catch (TLException tlException)
        {
            // Values that cannot be compared are treated as unequal.
            return true;
        }
    }


    /**
      * This method compares a single static sequence to a dynamic one.
      * Overrides: ComparisonExpression.
      */
    protected Sequence compareSingleStaticSide(boolean leftIsStatic)
    {
        // Don't distribute atomic != *
        return this;
    }


    /**
      * This method returns a copy of the expression.
      * Overrides: ComparisonExpression.
      */
    public Sequence copy()
    {
        return new NotEqualExpression(this);
    }


    // Members
    //

    private static final BaseAtomicType[] SUPPORTED_TYPES =
    {
        BaseAtomicType.XS_STRING,
        BaseAtomicType.XS_DECIMAL,
        BaseAtomicType.XS_FLOAT,
        BaseAtomicType.XS_DOUBLE,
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

    private static final String GENERAL_OPERATOR = "!=";
    private static final String VALUE_OPERATOR = "ne";
}
