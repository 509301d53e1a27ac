package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Arithmetic;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.verify.CheckAtomic;

import java.util.Iterator;

public abstract class ArithmeticExpression extends BinaryExpression {

    private Arithmetic.Dispatch m_dispatch;
    private boolean m_flipArguments;
    
    /**
     * Shared across instances, so callers must not change it.
     */
    protected static final XSDouble ONE = new XSDouble("1");

    // Default (and minimum) number of significant digits for precision.
    private static final int SIGNIFICANT_DIGITS = 10;
    
    /**
     * Fold results and dispatch results are typed with the same -4 count, also used for
     * ERROR_SEQUENCE_TYPE.
     */
    protected static final SequenceType XS_DOUBLE = new SequenceType(BaseAtomicType.XS_DOUBLE, SequenceType.EXACTLY_ONE);
    protected static final SequenceType XS_DECIMAL = new SequenceType(BaseAtomicType.XS_DECIMAL, SequenceType.EXACTLY_ONE);
    protected static final SequenceType XS_INTEGER = new SequenceType(BaseAtomicType.XS_INTEGER, SequenceType.EXACTLY_ONE);
    protected static final SequenceType XS_DATE_TIME = new SequenceType(BaseAtomicType.XS_DATE_TIME, SequenceType.EXACTLY_ONE);
    protected static final SequenceType XS_DATE = new ImmutableSequenceType(BaseAtomicType.XS_DATE, SequenceType.EXACTLY_ONE);
    protected static final SequenceType XS_TIME = new ImmutableSequenceType(BaseAtomicType.XS_TIME, SequenceType.EXACTLY_ONE);
    protected static final SequenceType XDT_DAY_TIME_DURATION = new ImmutableSequenceType(BaseAtomicType.XDT_DAY_TIME_DURATION, SequenceType.EXACTLY_ONE);
    protected static final SequenceType XDT_YEAR_MONTH_DURATION = new ImmutableSequenceType(BaseAtomicType.XDT_YEAR_MONTH_DURATION, SequenceType.EXACTLY_ONE);

    /**
     * Given when no valid dispatch can be found, so later type checks see an untyped atomic value.
     */
    protected static final SequenceType ERROR_SEQUENCE_TYPE =
            new ImmutableSequenceType(BaseAtomicType.XDT_UNTYPED_ATOMIC, SequenceType.EXACTLY_ONE);

    private static final String ERROR_CODE = "xq-dynamic-00004";

    /**
     * Constructs an empty ArithmeticExpression.
     */
    public ArithmeticExpression() {
    }

    /**
     * Constructs an ArithmeticExpression with the specified sides.
     *
     * @param lhs Input left-hand side.
     * @param rhs Input right-hand side.
     */
    public ArithmeticExpression(Sequence lhs, Sequence rhs) {
        super(lhs, rhs);
    }

    /**
     * Copy Constructor.
     */
    protected ArithmeticExpression(ArithmeticExpression expression) {
        super(expression);
        m_dispatch = expression.m_dispatch;
        m_flipArguments = expression.m_flipArguments;
    }

    /**
     * Simplify both sides of this expression, then call simplifyDefault
     * to determine the sequence type and eliminate any compile-time
     * operations.
     *
     * @return The result of this simplification.
     *
     */
    public Sequence simplify() throws TLException {

        assert m_lhs != null && m_rhs != null :
            "ArithmeticExpression::simplify: null side.";

        simplifySides();
        return simplifyDefault();
    }
    
    /**
     * Translates this BinaryExpression and its children into a single
     * Provider which may contain additional Providers.  Each of the
     * left-hand and right-hand sides are validated to be singular
     */
    public Provider translate(ExecutionPlan plan, Provider contextStep) throws TLException {
        
        // translateArgs already honours m_flipArguments, so providers[0] may come from m_rhs.
        Provider[] providers = translateArgs(plan, contextStep);
        Arithmetic arithmetic = new Arithmetic(getLexicalValue(), providers[0], providers[1], m_dispatch);
        plan.add(arithmetic);
        return arithmetic;
    }

    protected Provider[] translateArgs(ExecutionPlan plan, Provider contextStep) throws TLException {

        // Swapping happens here, at translate time; simplifyDefault still reads m_lhs and m_rhs
        // unswapped.
        Sequence lhs = m_flipArguments ? m_rhs : m_lhs;
        Sequence rhs = m_flipArguments ? m_lhs : m_rhs;
        SequenceType lhsSequenceType = lhs.getSequenceType();
        SequenceType rhsSequenceType = rhs.getSequenceType();
        CharArrayReference lhsLexicalForm = lhs.getLexicalValue();
        CharArrayReference rhsLexicalForm = rhs.getLexicalValue();

        Provider[] args = new Provider[2];

        // Build the lhs and validate that the lhs is a single value.

        args[0] = lhs.translate(plan, contextStep);
        // A runtime singleton check is added when the static type allows zero or many values, or
        // when the provider cannot prove it returns one value.
        if (lhsSequenceType.isOptional()
                || lhsSequenceType.mayBeMultiple()
                || !args[0].isSingleton()) {

            args[0] = new CheckAtomic(
                            lhsLexicalForm, args[0], ERROR_CODE);
            plan.add(args[0]);
        }

        // Build the rhs and validate that it too is a single value.
    
        args[1] = rhs.translate(plan, contextStep);
        // Uses the same rule as the left side and the same error code, so either side reports one
        // error.
        if (rhsSequenceType.isOptional()
                || rhsSequenceType.mayBeMultiple()
                || !args[1].isSingleton()) {
            args[1] = new CheckAtomic(
                            rhsLexicalForm, args[1], ERROR_CODE);
            plan.add(args[1]);
        }

        return args;
    }

    /**
     * Returns true if both sides of this expression are static.
     *
     * @return true if both sides of this expression are static.
     */
    public boolean isStatic() {
        return m_lhs.isStatic() && m_rhs.isStatic();
    }

    /**
     * Returns the number of significant digits to use when calculating
     * values for arithmetic operations on floating point data types.
     * The value of the StaticContext is used if set; otherwise the
     * input value, but at least SIGNIFICANT_DIGITS.
     */
    public static int determineSignificantDigits(int def) {
        
        // A value from StaticContext is returned unchanged; the floor of SIGNIFICANT_DIGITS
        // applies only to the fallback, so def=4 gives 10 and def=15 gives 15.
        int digits = 0;
        
        try {
            // If no significant digits has been set yet, throw an
            // exception...
            digits = StaticContext.getInstance().getSignificantDigits();
        }
        catch (TLException e) {
            // ... and this catches the exception.
            digits = def < SIGNIFICANT_DIGITS ? SIGNIFICANT_DIGITS : def;
        }
            
        return digits;
    }
    
    /**
     * Indicate that the use of the LHS and RHS should
     * be swapped from the given left- and right-argument.
     * For this to work, neither the name of the operator
     * nor the semantics of the operator can be affected.
     * This is only a compile-time convenience to eliminate
     * a static or simpler expression on one side.
     */
    public final void flipArguments() {
        // Cannot be undone, since no method sets the flag back to false.
        m_flipArguments = true;
    }

    /**
     * Returns the left argument given the state
     * of "m_flipArguments".
     */
    public final Sequence getLeftArgument() {
        return m_flipArguments ? m_rhs : m_lhs;
    }

    /**
     * Returns the right argument given the state
     * of "m_flipArguments".
     */
    public final Sequence getRightArgument() {
        return m_flipArguments ? m_lhs : m_rhs;
    }
    
    /**
     * Build the result to a static fold where one side of the
     * expression is a static literal.  The result should most
     * always be simple and efficient.
     */
    protected abstract Sequence foldStaticSide(boolean staticSideIsLeft, TypedValue value, int typeId) throws TLException;

    /**
     * Perform the double-type fold between the given input
     * arguments.  The folded value is put into the first
     * (result) argument.
     */
    protected abstract void foldLiterals(XSDouble result, XSDouble lhs, XSDouble rhs) throws TLException;

    /**
     * Perform the float-type fold between the given input
     * arguments.  The folded value is put into the first
     * (result) argument.
     */
    protected abstract void foldLiterals(XSFloat result, XSFloat lhs, XSFloat rhs) throws TLException;

    /**
     * Perform the decimal-type fold between the given input
     * arguments.  The folded value is put into the first
     * (result) argument.
     */
    protected abstract void foldLiterals(XSDecimal result, XSDecimal lhs, XSDecimal rhs) throws TLException;
    
    /**
     * Perform the integer-type fold between the given input
     * arguments.  The folded value is put into the first
     * (result) argument.
     */
    protected abstract void foldLiterals(XSInteger result, XSInteger lhs, XSInteger rhs) throws TLException;

    /**
     * Perform the fold when the input arguments are of data type.
     */
    protected abstract TypedValue foldDates(int lhsDataTypeId, int rhsDataTypeId) throws TLException;

    /**
     * Returns a string representing the operator that this
     * expression represents.
     */
    protected abstract String getOperatorName();

    /**
     * Determine the result-type of the expression given the
     * sequence types of the left and right sides.  This method
     * return null if the operation is illegal.
     */
    protected abstract Arithmetic.Dispatch determineResultType(
            ItemType lhsSequenceType, ItemType rhsSequenceType) throws TLException;

    /**
     * Returns whether the scale is included.
     */
    protected abstract boolean includeScale();

    /**
     * If meta-information causes this expression to assume a
     * non-deterministic value, then this method returns one
     * that will assume proper behavior dynamically.
     */
    protected abstract Arithmetic.Dispatch useDynamicDispatch();

    /**
     * Promotes the input TypedValue to a new value with the
     * indicated data-type.  If the input is typed and conforms to
     * the promoted type, the value is returned.
     */
    private TypedValue promote(TypedValue lhs, int promotedTypeId)
            throws TLException {

        int typeId = lhs.getTypeId();

        // An untyped value, or one that does not conform to the target type, is cast into a new
        // value of that type; otherwise the input itself is returned.
        TypedValue promotion = lhs;
        if (AnalysisTools.isUntyped(typeId)
                || !AnalysisTools.conformDataType(typeId, promotedTypeId)) {

            promotion = TypedValueFactory.typedValueFor(promotedTypeId);
            promotion.castFrom(lhs);
        }

        return promotion;
    }

    /**
     * Simplify the expression once each side is simplified to a
     * minimal form.  This method insures that each side of the
     * expression is of an appropriate type.
     * 
     * @return this object or a simpler object, if possible.
     */
    protected Sequence simplifyDefault() throws TLException {
        
        // A side known to be empty makes the whole expression empty before any type checks run.
        if (m_lhs.getCount() == 0 || m_rhs.getCount() == 0) {
            return Expression.EMPTY;
        }

        StaticContext context = StaticContext.getInstance();

        SequenceType lhsPrimeSequenceType = m_lhs.getSequenceType();
        SequenceType rhsPrimeSequenceType = m_rhs.getSequenceType();
        // For mixed item types, each pair of left and right item types is tried, and a single
        // illegal pair reports an error.
        if (lhsPrimeSequenceType.isHeterogeneous()
                || rhsPrimeSequenceType.isHeterogeneous()) {

            boolean isMismatch = false;
            Iterator lhsItemTypes = lhsPrimeSequenceType.getItemTypes();
            while (!isMismatch && lhsItemTypes.hasNext()) {
                
                ItemType lhsItemType = (ItemType)lhsItemTypes.next();
                Iterator rhsItemTypes = rhsPrimeSequenceType.getItemTypes();
                while (!isMismatch && rhsItemTypes.hasNext()) {
                    isMismatch =
                         null == determineResultType(
                            lhsItemType, (ItemType)rhsItemTypes.next());
                }
            }

            if (isMismatch) {
                context.error(TypeException.illegalArithmeticOperation(
                        getOperatorName(),
                        m_lhs.getLexicalValue().toString(),
                        m_lhs.getSequenceType().toString(),
                        m_rhs.getLexicalValue().toString(),
                        m_rhs.getSequenceType().toString()));
            }
            m_dispatch = useDynamicDispatch();
            setSequenceType(ERROR_SEQUENCE_TYPE);
        }
        else {
            // Determine that the left- and right-hand sides involving an
            // arithmetic expression are assigned the correct datatype base.

            SequenceType lhsSequenceType = lhsPrimeSequenceType.fnDataSequenceType(
                context,m_lhs.getLexicalValue());
            // Types are taken from their atomized (fn:data) form, so nodes are judged by their
            // typed values.
            SequenceType rhsSequenceType = rhsPrimeSequenceType.fnDataSequenceType(
                context,m_rhs.getLexicalValue());
 
            // Determine if we are to deal with numeric or date/time rules.
 
            boolean bothSidesAreNumeric =
                    rhsSequenceType.matchesItemType(BaseAtomicType.FS_NUMERIC)
                        && lhsSequenceType.matchesItemType(BaseAtomicType.FS_NUMERIC);
 
            ItemType resultItemType = null;
 
            // Determine the result-type of the expression.
 
            m_dispatch = determineResultType(lhsSequenceType.lowestCommonAncestor(), rhsSequenceType.lowestCommonAncestor());
            if (m_dispatch != null) {
                setSequenceType(
                    new ImmutableSequenceType(
                        m_dispatch.getResultType(), SequenceType.EXACTLY_ONE));
            }
            else {
                setSequenceType(ERROR_SEQUENCE_TYPE);
            }
 
            // Numeric folds use the lowest common ancestor of the result type and xs:integer to
            // pick which fold method runs below.
            if (bothSidesAreNumeric) {
                resultItemType =
                    getSequenceType().getItemType().lowestCommonAncestor(
                        BaseAtomicType.XS_INTEGER);
            }
 
            boolean leftSideIsStatic = m_lhs.isStatic();
            boolean rightSideIsStatic = m_rhs.isStatic();
            if (leftSideIsStatic && rightSideIsStatic) {
 
                TypedValue typedValue = null;
                if (bothSidesAreNumeric) {
 
                    typedValue =
                        TypedValueFactory.typedValueFor(
                            resultItemType.getBasicType());
 
                    // Each branch promotes both literals to the type id it passes, so the casts to
                    // XSDouble, XSFloat and so on match the value created above.
                    if (resultItemType == BaseAtomicType.XS_DOUBLE) {
                        foldLiterals(
                            (XSDouble)typedValue,
                            (XSDouble)promote(
                                ((LiteralExpression)m_lhs).getValue(),
                                18),
                            (XSDouble)promote(
                                ((LiteralExpression)m_rhs).getValue(),
                                18));
                    }
                    else if (resultItemType == BaseAtomicType.XS_FLOAT) {
                        foldLiterals(
                            (XSFloat)typedValue,
                            (XSFloat)promote(
                                ((LiteralExpression)m_lhs).getValue(),
                                22),
                            (XSFloat)promote(
                                ((LiteralExpression)m_rhs).getValue(),
                                22));
                    }
                    else if (resultItemType == BaseAtomicType.XS_INTEGER) {
                        foldLiterals(
                            (XSInteger)typedValue,
                            (XSInteger)promote(
                                ((LiteralExpression)m_lhs).getValue(),
                                33),
                            (XSInteger)promote(
                                ((LiteralExpression)m_rhs).getValue(),
                                33));
                    }
                    else if (resultItemType == BaseAtomicType.XS_DECIMAL) {
                        foldLiterals(
                            (XSDecimal)typedValue,
                            (XSDecimal)promote(
                                ((LiteralExpression)m_lhs).getValue(),
                                17),
                            (XSDecimal)promote(
                                ((LiteralExpression)m_rhs).getValue(),
                                17));
                    }
                    else {
                        // Only the four numeric kinds handled above are expected here.
                        assert false :
                           "ArithmeticExpression::simplifyDefault(): " +
                           "Unknown numeric case.";
                    }
                }
                else {
 
                    typedValue =
                        foldDates(
                            lhsSequenceType.getBasicType(),
                            rhsSequenceType.getBasicType());
 
                    // A null date fold with an untyped side is left to dynamic dispatch instead of
                    // raising a compile-time error.
                    if (typedValue == null) {
 
                        if (lhsSequenceType.isUntyped() ||
                            rhsSequenceType.isUntyped()) {
 
                            m_dispatch = useDynamicDispatch();
                        }
                        else {
                            context.error(
                                TypeException.illegalArithmeticOperation(
                                    getOperatorName(),
                                    m_lhs.getLexicalValue().toString(),
                                    m_lhs.getSequenceType().toString(),
                                    m_rhs.getLexicalValue().toString(),
                                    m_rhs.getSequenceType().toString()));
                        }
                    }
                }
                // A fold that is null or empty does not become a literal, so the expression stays
                // and is evaluated at run time.
                if (typedValue != null && !typedValue.isEmpty()) {
                    return new LiteralExpression(typedValue);
                }
            }
            else {
                // With one or both sides non-static and no legal dispatch, the error is reported,
                // but simplification still carries on.
                if (m_dispatch == null) {
                    context.error(
                        TypeException.illegalArithmeticOperation(
                            getOperatorName(),
                            m_lhs.getLexicalValue().toString(),
                            m_lhs.getSequenceType().toString(),
                            m_rhs.getLexicalValue().toString(),
                            m_rhs.getSequenceType().toString()));
                }
                
                if (rightSideIsStatic || leftSideIsStatic) {
     
                    // Determine which side is the literal and pass
                    // that side.
     
                    TypedValue staticSide =
                        rightSideIsStatic ?
                            ((LiteralExpression)m_rhs).getValue() :
                            ((LiteralExpression)m_lhs).getValue();
     
                    int typeId =
                        rightSideIsStatic ?
                            rhsSequenceType.getBasicType() :
                            lhsSequenceType.getBasicType();
                    SequenceType otherSideType =
                        rightSideIsStatic ? lhsPrimeSequenceType : rhsPrimeSequenceType;
     
                    // A NaN literal of type id 18 or 22 is returned as the whole result when the
                    // result type is numeric; otherwise it is a static error.
                    if ((typeId == TypedValue.XS_DOUBLE ||
                         typeId == TypedValue.XS_FLOAT) &&
                            ((XSNumeric)staticSide).isNaN()) {
     
                        if (m_sequenceType.matchesItemType(BaseAtomicType.FS_NUMERIC)) {
                            return rightSideIsStatic ? m_rhs : m_lhs;
                        }
                        else {
                            context.error(
                                StaticException.argumentIsNotANumber(
                                    getLexicalValue().toString()));
                        }
                    }
                    // A fold keeps the other side's value as it is, so that side must be exactly
                    // one atomic value of the result type: an empty, untyped or other value still
                    // needs the operation.
                    else if (otherSideType.getOccurrenceIndicator() == SequenceType.EXACTLY_ONE
                            && !otherSideType.isUntyped()
                            && otherSideType.getBasicType() == m_sequenceType.getBasicType())
                    {
                        Sequence result =
                            foldStaticSide(
                                leftSideIsStatic, staticSide, typeId);
     
                        // foldStaticSide returns this when it cannot simplify, and then the method
                        // falls through to return this.
                        if (result != this) {
                           return result;
                        }
                    }
                }
            }
        }
        return this;
    }
}
