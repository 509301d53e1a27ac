/*
 * Implements XQuery less-than in its general (<) and value (lt) forms, supplying the operator, its
 * printed name and the accepted atomic types to ComparisonExpression. compare evaluates two
 * literal operands through DynamicComparison. compareSingleStaticSide folds the cases where one
 * literal decides the result whatever the other operand is. Returning this from
 * compareSingleStaticSide leaves the comparison for run time.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicComparison;

public class LessThanExpression
    extends ComparisonExpression
{
    public LessThanExpression(Sequence lhs, Sequence rhs, boolean isGeneral)
    {
        super(lhs, rhs, isGeneral);
    }

    private LessThanExpression(LessThanExpression expr)
    {
        super(expr);
    }

    /*==============
     * Expression
     *==============*/
    public static final int CLASS_ID = Expression.getUniqueClassId();
    public static final String CLASS_NAME = "lt";
    public int getClassId()
    {
        return CLASS_ID;
    }

    /*===========================
     * Comparison
     *===========================*/
    public final int getOperand()
    {
        return 2;
    }

    @Override
    public final String getOperatorName()
    {
        return m_generalComparison ? GENERAL_OPERATOR
                                   : VALUE_OPERATOR;
    }

    /*===========================
     * ComparisonExpression
     *===========================*/
    protected final int getOperator()
    {
       return Operators.LESS_THAN;
    }

    /*================
     * Distributable
     *================*/
    public Sequence copy()
    {
        return new LessThanExpression(this);
    }

    protected final ItemType[] getSupportedTypes()
    {
        return SUPPORTED_TYPES;
    }

    /**
     * Precondition: both operands are LiteralExpression, or the casts fail. The result is true
     * only when DynamicComparison.lessThan returns a negative value. A TLException from that call
     * is folded to false instead of propagating.
     */
    protected final boolean compare()
    {
        try
        {
            return DynamicComparison.lessThan(
                        ((LiteralExpression) m_lhs).getValue(),
                        ((LiteralExpression) m_rhs).getValue()) < 0;
        }
        catch (TLException tlex)
        {
            return false;
        }

    }

    /**
     * Folds a comparison that has one literal side when that literal alone decides the outcome.
     * Example: with +INF on the left, +INF < x can never hold, so FALSE is returned. With -INF on
     * the right, x < -INF likewise gives FALSE.
     */
    protected Sequence compareSingleStaticSide(boolean isLhsStatic)
    {
        TypedValue value = isLhsStatic ? ((LiteralExpression) m_lhs).getValue()
                                       : ((LiteralExpression) m_rhs).getValue();
        int dataType = value.getTypeId();
        // Literals whose type conforms to the checked type id get only the length test and never
        // reach the numeric branch. A non-empty value, or an empty one on the left, falls through
        // to return this.
        if (AnalysisTools.conformDataType(dataType, 48))
        {
            if (!isLhsStatic && value.getLength() == 0)
            {
                return FNFalse.FALSE; // comparison < with "" is always false.
            }
        }
        else if (AnalysisTools.isNumeric(dataType))
        {
            XSNumeric numValue = (XSNumeric) value;
            // The side decides which infinity matters: positive infinity when the literal is on
            // the left, negative infinity when it is on the right.
            if(isLhsStatic ? numValue.isPositiveInfinity() : numValue.isNegativeInfinity())
            {
                return FNFalse.FALSE;
            }
        }

        return this;
    }


    /**
     * These are the types this operator accepts. getSupportedTypes returns this array itself, not
     * a copy.
     */
    private static final BaseAtomicType[] SUPPORTED_TYPES =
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
    private static final String GENERAL_OPERATOR = "<";
    private static final String VALUE_OPERATOR = "lt";
}

//end com.drabenix.xquery.compile.conditional
