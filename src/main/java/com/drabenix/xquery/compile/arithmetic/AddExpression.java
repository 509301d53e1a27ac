/*
 * Compiles the XQuery "+" operator: from the static types of its two operands it picks one runtime
 * add routine, and it folds constant operands ahead of time. determineResultType maps a pair of
 * operand types to an Arithmetic.Dispatch naming a Numerics, Dates or DynamicDispatch routine, and
 * falls back to dynamic dispatch when either side is untyped. foldStaticSide drops a zero that
 * leaves the other operand unchanged, foldLiterals adds numeric literals through Numerics.add, and
 * foldDates adds date or duration literals through DynamicDispatch.addDates. The operands live in
 * the inherited m_lhs and m_rhs fields, which determineResultType may swap through flipArguments.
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
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.DynamicDispatch;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.plan.physical.Arithmetic;

/**
 * Add expression.
 */
public class AddExpression extends ArithmeticExpression {
    /**
     * unique integer id for this class.
     */
    public static final int CLASS_ID = Expression.getUniqueClassId();
    /**
     * readable name for this class.
     */
    public static final String CLASS_NAME = "+";
    // Physical Implementations available.

    // DynamicDispatch.CLASS(DynamicDispatch.ADD)
    private static final Arithmetic.Dispatch DYNAMIC_DISPATCH = new Arithmetic.Dispatch(DynamicDispatch.CLASS, DynamicDispatch.ADD,
            BaseAtomicType.XDT_UNTYPED_ATOMIC, BaseAtomicType.XDT_UNTYPED_ATOMIC, BaseAtomicType.XDT_UNTYPED_ATOMIC, false);
    /**
     * Each numeric dispatcher uses one type for the result and both operands, so the operands must
     * already share that type. determineResultType ensures this by first finding their common
     * ancestor.
     */
    private static final Arithmetic.Dispatch ADD_DOUBLE = new Arithmetic.Dispatch(Numerics.CLASS, Numerics.ADD_DOUBLE,
            BaseAtomicType.XS_DOUBLE, BaseAtomicType.XS_DOUBLE, BaseAtomicType.XS_DOUBLE, false);
    private static final Arithmetic.Dispatch ADD_FLOAT = new Arithmetic.Dispatch(Numerics.CLASS, Numerics.ADD_FLOAT,
            BaseAtomicType.XS_FLOAT, BaseAtomicType.XS_FLOAT, BaseAtomicType.XS_FLOAT, false);
    private static final Arithmetic.Dispatch ADD_DECIMAL = new Arithmetic.Dispatch(Numerics.CLASS, Numerics.ADD_DECIMAL,
            BaseAtomicType.XS_DECIMAL, BaseAtomicType.XS_DECIMAL, BaseAtomicType.XS_DECIMAL, false);
    private static final Arithmetic.Dispatch ADD_INTEGER = new Arithmetic.Dispatch(Numerics.CLASS, Numerics.ADD_INTEGER,
            BaseAtomicType.XS_INTEGER, BaseAtomicType.XS_INTEGER, BaseAtomicType.XS_INTEGER, false);
    /**
     * In the mixed date-time dispatchers that follow, the date, dateTime or time type comes before
     * the duration type. A duration written on the left is therefore swapped to the right before
     * one of them is used.
     */
    private static final Arithmetic.Dispatch OP_ADD_YEARMONTHDURATIONS = new Arithmetic.Dispatch(Dates.CLASS, Dates.ADD_YMDS,
            BaseAtomicType.XDT_YEAR_MONTH_DURATION, BaseAtomicType.XDT_YEAR_MONTH_DURATION,
            BaseAtomicType.XDT_YEAR_MONTH_DURATION, false);
    private static final Arithmetic.Dispatch OP_ADD_DAYTIMEDURATIONS = new Arithmetic.Dispatch(Dates.CLASS,
            Dates.ADD_DTDS, BaseAtomicType.XDT_DAY_TIME_DURATION, BaseAtomicType.XDT_DAY_TIME_DURATION,
            BaseAtomicType.XDT_DAY_TIME_DURATION, false);
    private static final Arithmetic.Dispatch OP_ADD_YEARMONTHDURATION_TO_DATETIME = new Arithmetic.Dispatch(Dates.CLASS,
            Dates.ADD_DATETIME_YMD, BaseAtomicType.XS_DATE_TIME, BaseAtomicType.XS_DATE_TIME,
            BaseAtomicType.XDT_YEAR_MONTH_DURATION, false);
    private static final Arithmetic.Dispatch OP_ADD_YEARMONTHDURATION_TO_DATE = new Arithmetic.Dispatch(Dates.CLASS,
            Dates.ADD_DATE_YMD, BaseAtomicType.XS_DATE, BaseAtomicType.XS_DATE,
            BaseAtomicType.XDT_YEAR_MONTH_DURATION, false);
    private static final Arithmetic.Dispatch OP_ADD_DAYTIMEDURATION_TO_DATETIME = new Arithmetic.Dispatch(Dates.CLASS,
            Dates.ADD_DATETIME_DTD, BaseAtomicType.XS_DATE_TIME, BaseAtomicType.XS_DATE_TIME,
            BaseAtomicType.XDT_DAY_TIME_DURATION, false);
    private static final Arithmetic.Dispatch OP_ADD_DAYTIMEDURATION_TO_DATE = new Arithmetic.Dispatch(Dates.CLASS,
            Dates.ADD_DATE_DTD, BaseAtomicType.XS_DATE, BaseAtomicType.XS_DATE,
            BaseAtomicType.XDT_DAY_TIME_DURATION, false);
    private static final Arithmetic.Dispatch OP_ADD_DAYTIMEDURATION_TO_TIME = new Arithmetic.Dispatch(Dates.CLASS,
            Dates.ADD_TIME_DTD, BaseAtomicType.XS_TIME, BaseAtomicType.XS_TIME,
            BaseAtomicType.XDT_DAY_TIME_DURATION, false);

    /**
     * AddExpression Empty Constructor.
     */
    public AddExpression() {
    }

    /**
     * AddExpression Constructor.
     *
     * @param lhs left hand side of the Add operation.
     * @param rhs right hand side of the Add operation..
     */
    public AddExpression(Sequence lhs, Sequence rhs) {
        // The operands are handed to the inherited constructor, which stores them in m_lhs and
        // m_rhs for the folding and dispatch methods below.
        super(lhs, rhs);
    }

    /**
     * AddExpression Copy Constructor.
     *
     * @param addExpression AddExpression to copy.
     */
    private AddExpression(AddExpression addExpression) {
        // Backs copy(), so the inherited constructor decides how much of the operand state is
        // duplicated.
        super(addExpression);
    }

    protected final boolean includeScale() {
        return false;
    }

    /**
     * CLASS_ID is assigned once, when the class is initialised, so every AddExpression reports the
     * same id.
     */
    public int getClassId() {
        return CLASS_ID;
    }

    /**
     * Get a copy of this add expression value.
     *
     * @return a copy of this add expression.
     */
    public Sequence copy() {
        // Returns a fresh node built with the private copy constructor rather than this instance.
        return new AddExpression(this);
    }

    /**
     * Perform all optimizations that rely on the fact that one side is static.
     * We currently perform the following transformations:
     * <ul>
     * <li>if do nothing removal: replace X+0=0+X=X (if the static zero is numeric or a duration)</li>
     * </ul>
     *
     * @param leftIsStatic true iff the left-hand side is the static side.
     * @param staticValue  the value of the expression on the static side.
     * @param type         the datatype of staticValue
     * @return the new enclosing Sequence.
     */
    protected Sequence foldStaticSide(boolean leftIsStatic, TypedValue staticValue, int type) {
        // the expression we return is either the non-static side or this.
        Sequence otherSide = leftIsStatic ? m_rhs : m_lhs;
        // ret starts as the non-static operand, and each recognised type below sets it back to
        // this unless the static value is an identity for addition.
        Sequence ret = otherSide;

        switch (type) {
            case TypedValue.XS_DECIMAL:
            case TypedValue.XS_INTEGER:
                // For integer and decimal values any zero, of any sign or scale, leaves the other
                // operand unchanged, so for example 5 + 0 folds to 5.
                XSNumeric staticNumeric = (XSNumeric) staticValue;
                // For exact types any zero is an identity, so X+0 folds to X. Folding is only
                // sound because the caller folds only when the other side is exactly one value of
                // the result type.
                ret = staticNumeric.isZero() ? otherSide : this;
                break;
            case TypedValue.XS_FLOAT:
            case TypedValue.XS_DOUBLE:
                // For float and double only -0.0 is an identity. Adding +0.0 changes a -0.0
                // operand, because -0.0 + 0.0 = +0.0, so X + 0.0 must stay an addition. X + -0.0
                // returns X for every X, including -0.0 + -0.0 = -0.0.
                staticNumeric = (XSNumeric) staticValue;
                assert !staticNumeric.isNaN() : "NaN passed to foldStatic!";
                // check for static add of -0.0
                ret = staticNumeric.isZero() && Numerics.isNeg(staticNumeric) ? otherSide : this;
                break;
            case TypedValue.XDT_DAY_TIME_DURATION:
            case TypedValue.XDT_YEAR_MONTH_DURATION:
                // A zero duration of either kind is an identity. For example, a date plus a zero
                // day-time duration folds to the date itself.
                ret = Dates.durationIsZero(staticValue) ? otherSide : this;
                break;
            default:
                // do nothing...
        }
        
        return ret;
    }

    protected void foldLiterals(XSDouble result, XSDouble lhs, XSDouble rhs) {
        // Writes the sum into result rather than returning it. The float, decimal and integer
        // overloads below follow the same contract.
        Numerics.add(result, lhs, rhs);
    }

    protected void foldLiterals(XSFloat result, XSFloat lhs, XSFloat rhs) {
        Numerics.add(result, lhs, rhs);
    }

    protected void foldLiterals(XSDecimal result, XSDecimal lhs, XSDecimal rhs) {
        Numerics.add(result, lhs, rhs);
    }

    protected void foldLiterals(XSInteger result, XSInteger lhs, XSInteger rhs) {
        Numerics.add(result, lhs, rhs);
    }

    protected TypedValue foldDates(int lType, int rType) throws TLException {
        // Both sides must already be LiteralExpression nodes, or these casts throw
        // ClassCastException.
        TypedValue lValue = ((LiteralExpression) m_lhs).getValue();
        TypedValue rValue = ((LiteralExpression) m_rhs).getValue();
        // The type codes are passed alongside the values so addDates can choose which date or
        // duration addition applies.
        return DynamicDispatch.addDates(lValue, lType, rValue, rType);
    }

    /**
     * The same "+" symbol serves as CLASS_NAME and as the operator name.
     */
    protected String getOperatorName() {
        return CLASS_NAME;
    }

    /**
     * Determine the datatype of the result, if any, given the left and right hand data types
     * of some lhsDataType op rhsDataType expression.
     *
     * @param lhsDataType - the datatype of the left hand side.
     * @param rhsDataType - the datatype of the right hand side.
     * @return the Dispatch implementation class.
     */
    protected Arithmetic.Dispatch determineResultType(ItemType lhsDataType, ItemType rhsDataType) {
        assert m_lhs != null : "AddExpression::determineResultType(): m_lhs is null.";
        assert m_rhs != null : "AddExpression::determineResultType(): m_rhs is null.";
        Arithmetic.Dispatch result = null;
        // An untyped left side defers the choice to runtime when the right side is untyped or of a
        // type that has some addition here. Any other right side leaves result null, meaning this
        // pair has no addition.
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
        } else if (lhsDataType.matches(BaseAtomicType.FS_NUMERIC) && rhsDataType.matches(BaseAtomicType.FS_NUMERIC)) {
            // Joining with XS_INTEGER raises integer-derived types to XS_INTEGER, so the switch
            // sees a base numeric code. A code outside the four cases leaves result null.
            ItemType lowestCommonAncestor = lhsDataType.lowestCommonAncestor(rhsDataType).lowestCommonAncestor(BaseAtomicType.XS_INTEGER);
            int type = lowestCommonAncestor.getBasicType();
            switch (type) {
                case TypedValue.XS_DOUBLE:
                    result = ADD_DOUBLE;
                    break;
                case TypedValue.XS_FLOAT:
                    result = ADD_FLOAT;
                    break;
                case TypedValue.XS_DECIMAL:
                    result = ADD_DECIMAL;
                    break;
                case TypedValue.XS_INTEGER:
                    result = ADD_INTEGER;
                    break;
            }
        } else if (lhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION)) {
            if (rhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION)) {
                result = OP_ADD_YEARMONTHDURATIONS;
            } else if (rhsDataType.matches(BaseAtomicType.XS_DATE_TIME)) {
                result = OP_ADD_YEARMONTHDURATION_TO_DATETIME;
                // Swapping makes m_lhs the dateTime and m_rhs the duration, matching the operand
                // order of the chosen dispatcher. Without it the runtime routine would receive its
                // arguments in the wrong order.
                flipArguments();
            } else if (rhsDataType.matches(BaseAtomicType.XS_DATE)) {
                result = OP_ADD_YEARMONTHDURATION_TO_DATE;
                flipArguments();
            }
        } else if (lhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION)) {
            if (rhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION)) {
                result = OP_ADD_DAYTIMEDURATIONS;
            } else if (rhsDataType.matches(BaseAtomicType.XS_DATE_TIME)) {
                result = OP_ADD_DAYTIMEDURATION_TO_DATETIME;
                flipArguments();
            } else if (rhsDataType.matches(BaseAtomicType.XS_DATE)) {
                result = OP_ADD_DAYTIMEDURATION_TO_DATE;
                flipArguments();
            } else if (rhsDataType.matches(BaseAtomicType.XS_TIME)) {
                result = OP_ADD_DAYTIMEDURATION_TO_TIME;
                flipArguments();
            }
        } else if (lhsDataType.matches(BaseAtomicType.XS_DATE)) {
            // A date is already on the left here, so these cases need no flip. A date plus a date
            // or a time has no branch and returns null.
            if (rhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION)) {
                result = OP_ADD_DAYTIMEDURATION_TO_DATE;
            } else if (rhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION)) {
                result = OP_ADD_YEARMONTHDURATION_TO_DATE;
            }
        } else if (lhsDataType.matches(BaseAtomicType.XS_TIME)
                && rhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION)) {
            // Only a day-time duration can be added to a time. A year-month duration matches no
            // branch here and leaves result null.
            result = OP_ADD_DAYTIMEDURATION_TO_TIME;
        } else if (lhsDataType.matches(BaseAtomicType.XS_DATE_TIME)) {
            if (rhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION)) {
                result = OP_ADD_DAYTIMEDURATION_TO_DATETIME;
            } else if (rhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION)) {
                result = OP_ADD_YEARMONTHDURATION_TO_DATETIME;
            }
        }
        // A null result signals that no addition exists for this operand type pair.
        return result;
    }

    protected final Arithmetic.Dispatch useDynamicDispatch() {
        // Gives the untyped-atomic dispatcher so a caller can force a runtime decision without
        // checking types.
        return DYNAMIC_DISPATCH;
    }

    private boolean isLegalOperandType(ItemType itemType) {
        // Lists every type that appears in some typed branch of determineResultType. An untyped
        // operand paired with any of these, or with another untyped operand, is sent to dynamic
        // dispatch.
        return (itemType.matches(BaseAtomicType.FS_NUMERIC)
                || itemType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION)
                || itemType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION)
                || itemType.matches(BaseAtomicType.XS_DATE)
                || itemType.matches(BaseAtomicType.XS_TIME)
                || itemType.matches(BaseAtomicType.XS_DATE_TIME));
    }
}
