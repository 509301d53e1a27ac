/*
 * Implements XQuery less-than-or-equal in its general (<=) and value (le) forms, giving
 * ComparisonExpression its operator constant, display name and accepted atomic types. compare
 * evaluates two literal operands through DynamicComparison. compareSingleStaticSide folds a single
 * literal side to TRUE when an infinite bound makes the result certain. The structure mirrors
 * LessThanExpression; only the threshold and the special literals differ.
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
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicComparison;

public class LessThanOrEqualExpression
    extends ComparisonExpression
{
    public LessThanOrEqualExpression(Sequence lhs, Sequence rhs, boolean isGeneral)
    {
        super(lhs, rhs, isGeneral);
    }

    private LessThanOrEqualExpression(LessThanOrEqualExpression expr)
    {
        super(expr);
    }

    /**
     * Expression
     */
    public static final int CLASS_ID = Expression.getUniqueClassId();
    public static final String CLASS_NAME = "le";
    public int getClassId()
    {
        return CLASS_ID;
    }

    /**
     * Comparison
     */
    public final int getOperand()
    {
        return 3;
    }

    public final String getOperatorName()
    {
        // General comparisons report the symbol form and value comparisons report the keyword
        // form, both taken from the constants at the end of the class.
        return m_generalComparison ? GENERAL_OPERATOR
                                   : VALUE_OPERATOR;
    }

    /**
     * ComparisonExpression
     */
    protected final int getOperator()
    {
       return Operators.LESS_EQUAL;
    }

    /**
     * Distributable
     */
    public Sequence copy()
    {
        return new LessThanOrEqualExpression(this);
    }

    protected final ItemType[] getSupportedTypes()
    {
        return SUPPORTED_TYPES;
    }

    /**
     * Requires both operands to be LiteralExpression. A result of zero or below counts as
     * less-or-equal, so equal values give true here where LessThanExpression gives false. A
     * TLException from the comparison folds to false.
     */
    protected final boolean compare()
    {
        try
        {
            return DynamicComparison.lessThan(
                        ((LiteralExpression) m_lhs).getValue(),
                        ((LiteralExpression) m_rhs).getValue()) <= 0;
        }
        catch (TLException tlex)
        {
            return false;
        }
    }

    /**
     * Example: -INF on the left makes -INF <= x hold, and +INF on the right makes x <= +INF hold,
     * so both fold to TRUE. No literal folds to FALSE here; every other case returns this
     * unchanged.
     */
    protected Sequence compareSingleStaticSide(boolean isLhsStatic)
    {
        TypedValue value = isLhsStatic ? ((LiteralExpression) m_lhs).getValue()
                                       : ((LiteralExpression) m_rhs).getValue();
        int dataType = value.getTypeId();

        // A literal of the checked type that is non-empty, or empty but on the right, leaves this
        // branch without folding and reaches the final return.
        if (AnalysisTools.conformDataType(dataType, 48))
        {
            // A zero-length string on the left is not folded, because the other side may be an
            // empty sequence at run time.
            if (isLhsStatic && value.getLength() == 0)
            {
                return this;
            }
        }
        else if (AnalysisTools.isNumeric(dataType))
        {
            XSNumeric numValue = (XSNumeric) value;
            // The literal's side chooses the infinity: negative infinity on the left, positive
            // infinity on the right, because those are the bounds that make <= certain.
            if(isLhsStatic ? numValue.isNegativeInfinity() : numValue.isPositiveInfinity())
            {
                return FNTrue.TRUE;
            }
        }

        return this;
    }


    /**
     * These are the same accepted types as in LessThanExpression. getSupportedTypes hands out this
     * array directly.
     */
    private static final BaseAtomicType[] SUPPORTED_TYPES = {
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
                                                        BaseAtomicType.XDT_UNTYPED_ATOMIC};

    private static final String GENERAL_OPERATOR = "<=";
    private static final String VALUE_OPERATOR = "le";
}

//end com.drabenix.xquery.compile.conditional
