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
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.DynamicDispatch;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.plan.physical.Arithmetic;

/**
 * Implement the divide binary operator.
 */
public class DivideExpression extends ArithmeticExpression {
    public static final int CLASS_ID = Expression.getUniqueClassId();
    public static final String CLASS_NAME = "div";
    private static final Arithmetic.Dispatch DYNAMIC_DISPATCH = new Arithmetic.Dispatch(DynamicDispatch.CLASS, DynamicDispatch.DIVIDE,
            BaseAtomicType.XDT_UNTYPED_ATOMIC, BaseAtomicType.XDT_UNTYPED_ATOMIC, BaseAtomicType.XDT_UNTYPED_ATOMIC, true);

    private static final Arithmetic.Dispatch OP_NUMERIC_DIVIDE_DOUBLE = new Arithmetic.Dispatch(Numerics.CLASS, Numerics.DIVIDE_DOUBLE,
            BaseAtomicType.XS_DOUBLE, BaseAtomicType.XS_DOUBLE, BaseAtomicType.XS_DOUBLE, true);

    private static final Arithmetic.Dispatch OP_NUMERIC_DIVIDE_FLOAT = new Arithmetic.Dispatch(Numerics.CLASS, Numerics.DIVIDE_FLOAT,
            BaseAtomicType.XS_FLOAT, BaseAtomicType.XS_FLOAT, BaseAtomicType.XS_FLOAT, true);

    private static final Arithmetic.Dispatch OP_NUMERIC_DIVIDE_DECIMAL = new Arithmetic.Dispatch(Numerics.CLASS, Numerics.DIVIDE_DECIMAL,
            BaseAtomicType.XS_DECIMAL, BaseAtomicType.XS_DECIMAL, BaseAtomicType.XS_DECIMAL, true);

    /**
     * Integer divided by integer is registered with an xs:decimal result. Dividing two integers
     * yields decimal, so 7 div 2 is 3.5, not 3.
     */
    private static final Arithmetic.Dispatch OP_NUMERIC_DIVIDE_INTEGER = new Arithmetic.Dispatch(Numerics.CLASS, Numerics.DIVIDE_INTEGER,
            BaseAtomicType.XS_DECIMAL, BaseAtomicType.XS_INTEGER, BaseAtomicType.XS_INTEGER, true);

    /**
     * Duration divided by a decimal gives a duration of the same kind, so the result type equals
     * the left operand type here.
     */
    private static final Arithmetic.Dispatch OP_DIVIDE_YEARMONTHDURATION = new Arithmetic.Dispatch(Dates.CLASS, Dates.DIVIDE_YMD,
            BaseAtomicType.XDT_YEAR_MONTH_DURATION, BaseAtomicType.XDT_YEAR_MONTH_DURATION, BaseAtomicType.XS_DECIMAL, true);

    private static final Arithmetic.Dispatch OP_DIVIDE_DAYTIMEDURATION = new Arithmetic.Dispatch(Dates.CLASS, Dates.DIVIDE_DTD,
            BaseAtomicType.XDT_DAY_TIME_DURATION, BaseAtomicType.XDT_DAY_TIME_DURATION, BaseAtomicType.XS_DECIMAL, true);

    /**
     * Empty Constructor.
     */
    public DivideExpression() {
    }

    /**
     * Constructor.
     *
     * @param lhs LHS of a divide expression.
     * @param rhs RHS of a divide expression.
     */
    public DivideExpression(Sequence lhs, Sequence rhs) {
        super(lhs, rhs);
    }

    /**
     * Copy Constructor.
     *
     * @param expr Expression to copy.
     */
    private DivideExpression(DivideExpression expr) {
        super(expr);
    }

    /**
     * simplify top-level or inner expression.
     *
     * @return this or a new expression.
     * @throws TLException on failure.
     */
    public Sequence simplify() throws TLException {
        assert (m_lhs != null && m_rhs != null) : "Divide Epression has a null side.";
        // Simplify both sides first so a static side can be recognised.
        simplifySides();
        // Do the normal default transformations.
        return simplifyDefault();
    }

    protected final boolean includeScale() {
        return true;
    }

    private boolean isLegalOperandType(ItemType itemType) {
        return (itemType.matches(BaseAtomicType.FS_NUMERIC)
                || itemType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION)
                || itemType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION));
    }

    /**
     * Returns copy of this expression.
     *
     * @return copy of this expression.
     */
    public Sequence copy() {
        return new DivideExpression(this);
    }

    /**
     * Perform all optimizations that rely on the fact that one side is static.
     * <ul>
     * <li><code>SEQ div 1</code> => <code>SEQ</code></li>
     * <li><code>0 div SEQ</code> => <code>0</code> unless the static zero is a float or double</li>
     * <li>a static zero divisor is logged as a static error for integer and decimal types</li>
     * <li>a static zero duration returns the left-hand side</li>
     * </ul>
     *
     * @param leftIsStatic true iff the left-hand side is the static side.
     * @param staticValue  the value of the expression on the static side.
     * @param type         the data type of the staticSide.
     * @return the new enclosing Sequence.
     */
    protected Sequence foldStaticSide(boolean leftIsStatic, TypedValue staticValue, int type) throws TLException {

        if (AnalysisTools.isNumeric(type)) {
            XSNumeric numeric = (XSNumeric) staticValue;
            if (!leftIsStatic) {
                // Dividing by one, of any numeric type, returns the left side unchanged. For
                // example, $x div 1.0 folds to $x.
                if (Numerics.compare(ONE, numeric) == 0) {
                    // Return the LHS for /1
                    return m_lhs;
                } else if (numeric.isZero()) {
                    // division by zero is reported statically for exact numeric types
                    if (type == TypedValue.XS_INTEGER
                            || type == TypedValue.XS_DECIMAL
                            || AnalysisTools.conformDataType(m_sequenceType.getItemType().getBasicType(), 19)) {
                        StaticContext staticContext = StaticContext.getInstance();
                        staticContext.log(2, StaticException.divisionByZero(null, this.toString()));
                    }
                }
            } else if (numeric.isZero() && type != TypedValue.XS_FLOAT && type != TypedValue.XS_DOUBLE) {
                // leftIsStatic is 0.  Transform 0/RHS (RHS is numeric & not undefined) => 0
                return m_lhs;
            }
        } else {
            // For non-numeric static sides, folding is only tried when the result type is a
            // duration.
            if (m_sequenceType.matchesItemType(BaseAtomicType.XS_DURATION)) {
                // it's a duration all right.
                if (Dates.durationIsZero(staticValue)) {
                    // A zero duration divided by any number gives the zero duration again, and a
                    // zero duration on the right is also returned as the left side. This holds for
                    // whichever side is static.
                    return m_lhs;
                }
            }
        }
        return this;
    }

    protected void foldLiterals(XSDouble result, XSDouble lhs, XSDouble rhs) {
        // The final argument of 0 passes no scale, which is consistent with this class reporting
        // includeScale as true only for exact types.
        Numerics.divide(result, lhs, rhs, 0);
    }

    protected void foldLiterals(XSFloat result, XSFloat lhs, XSFloat rhs) {
        Numerics.divide(result, lhs, rhs, 0);
    }

    protected void foldLiterals(XSDecimal result, XSDecimal lhs, XSDecimal rhs) throws TLException {
        // Decimal division is not folded; the result is left empty.
        result.makeEmpty();
    }

    protected void foldLiterals(XSInteger result, XSInteger lhs, XSInteger rhs) throws StaticException {
        // Not expected to be called for integer division.
        assert false : "See comment in source.";
    }

    protected String getOperatorName() {
        return CLASS_NAME;
    }

    public int getClassId() {
        return CLASS_ID;
    }

    public boolean isStatic() {
        // Always returning false keeps a divide expression from being treated as static, so
        // whole-expression constant evaluation is not applied.
        return false;
    }

    /**
     * Fold a literal duration divided by a literal numeric.
     *
     * @param lType data type of m_lhs's literal.
     * @param rType data type of m_rhs's literal.
     * @return TypedValue from the division, or null if the operand types are not handled.
     * @throws TLException on failure.
     */
    protected TypedValue foldDates(int lType, int rType) throws TLException {
        TypedValue result = null;
        switch (lType) {
            case TypedValue.XDT_DAY_TIME_DURATION:
                // Integer divisors share the decimal path, which relies on XSInteger being usable
                // as an XSDecimal, since the cast accepts it. The result is rounded to the static
                // context's significant digits.
                if (rType == TypedValue.XS_DECIMAL
                        || rType == TypedValue.XS_INTEGER) {
                    result = new XSDayTimeDuration();
                    Dates.divide((XSDayTimeDuration) result,
                            (XSDayTimeDuration) ((LiteralExpression) m_lhs).getValue(),
                            (XSDecimal) ((LiteralExpression) m_rhs).getValue(),
                            StaticContext.getInstance().getSignificantDigits());
                } else if (rType == TypedValue.XS_DOUBLE) {
                    result = new XSDayTimeDuration();
                    Dates.divide((XSDayTimeDuration) result,
                            (XSDayTimeDuration) ((LiteralExpression) m_lhs).getValue(),
                            (XSDouble) ((LiteralExpression) m_rhs).getValue(),
                            StaticContext.getInstance().getSignificantDigits());
                }
                break;
            case TypedValue.XDT_YEAR_MONTH_DURATION:
                if (rType == TypedValue.XS_DECIMAL
                        || rType == TypedValue.XS_INTEGER) {
                    result = new XSYearMonthDuration();
                    Dates.divide((XSYearMonthDuration) result,
                            (XSYearMonthDuration) ((LiteralExpression) m_lhs).getValue(),
                            (XSDecimal) ((LiteralExpression) m_rhs).getValue(),
                            StaticContext.getInstance().getSignificantDigits());
                } else if (rType == TypedValue.XS_DOUBLE) {
                    result = new XSYearMonthDuration();
                    Dates.divide((XSYearMonthDuration) result,
                            (XSYearMonthDuration) ((LiteralExpression) m_lhs).getValue(),
                            (XSDouble) ((LiteralExpression) m_rhs).getValue(),
                            StaticContext.getInstance().getSignificantDigits());
                }
                break;
        }
        // A null result means the operand pair is not folded, for example a duration divided by a
        // duration.
        return result;
    }

    protected final Arithmetic.Dispatch useDynamicDispatch() {
        return DYNAMIC_DISPATCH;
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
        assert m_lhs != null : "DivideExpression::determineResultType(): m_lhs is null.";
        assert m_rhs != null : "DivideExpression::determineResultType(): m_rhs is null.";
        boolean isLHSNumeric = lhsDataType.matches(BaseAtomicType.FS_NUMERIC);
        boolean isRHSNumeric = rhsDataType.matches(BaseAtomicType.FS_NUMERIC);
        Arithmetic.Dispatch result = null;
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
            // As in the branch above, this unconditional assignment means an untyped right side
            // always selects dynamic dispatch, whatever the left type is.
            result = DYNAMIC_DISPATCH;
        } else if (isLHSNumeric && isRHSNumeric) {
            // Two integer subtypes are sent to the integer routine, whose registered result is
            // decimal. Without this branch their common ancestor would be integer, which has no
            // case in the switch below.
            if (lhsDataType.matches(BaseAtomicType.XS_INTEGER) && rhsDataType.matches(BaseAtomicType.XS_INTEGER)) {
                result = OP_NUMERIC_DIVIDE_INTEGER;
            } else {
                ItemType lowestCommonAncestor = lhsDataType.lowestCommonAncestor(rhsDataType);
                int type = lowestCommonAncestor.getBasicType();
                switch (type) {
                    case TypedValue.XS_DOUBLE:
                        result = OP_NUMERIC_DIVIDE_DOUBLE;
                        break;
                    case TypedValue.XS_FLOAT:
                        result = OP_NUMERIC_DIVIDE_FLOAT;
                        break;
                    case TypedValue.XS_DECIMAL:
                        result = OP_NUMERIC_DIVIDE_DECIMAL;
                        break;
                }
            }
        } else if (rhsDataType.matches(BaseAtomicType.XS_DECIMAL)) {
            if (lhsDataType.matches(BaseAtomicType.XDT_YEAR_MONTH_DURATION)) {
                result = OP_DIVIDE_YEARMONTHDURATION;
            } else if (lhsDataType.matches(BaseAtomicType.XDT_DAY_TIME_DURATION)) {
                result = OP_DIVIDE_DAYTIMEDURATION;
            }
        }
        return result;
    }
}
