package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ComplexType;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SchemaContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.UserAtomicType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.ValidateBegin;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;

import java.util.ArrayList;
import java.util.List;

/**
 * The validate expression. It wraps an inner sequence between a begin and end validation marker
 * and may narrow its type to a schema component resolved from the context path.
 */
public class ValidateExpression extends Expression {

    public static final int CLASS_ID;
    static {    
        CLASS_ID = Expression.getUniqueClassId();
    }

    //--- Common data members ---------------------------------------------------

    /**
     * The validation mode to be applied this expression's parameter. Possible values
     * are lax (2), strict (0) or skip (1). Default is lax.
     */
    protected int m_validationMode;

    //--- Fields for node validation --------------------------------------------

    /**
     * The list of QNames defining the context path.
     */
    protected List m_contextPath;

    /**
     * The number of steps in the context path.
     */
    protected int m_contextCount;

    /**
     * Flag indicating whether the context path is of the type form which starts with 'type'.
     */
    protected boolean m_isType;

    /**
     * The expression that will be validated.
     */
    protected Sequence m_validate;

    /**
     * Flag that indicates whether the validation is implicit.
     */
    private boolean m_isImplicit;

    /**
     * Resolved from the context path in setBase. Null when there is no context path, in which case
     * simplify keeps the inner sequence's type.
     */
    private SchemaComponent m_resolvedComponent;

    public ValidateExpression(boolean isImplicit) {
        m_validationMode = getValidationMode(StaticContext.getInstance());
        m_isImplicit = isImplicit;
    }

    public ValidateExpression(boolean isImplicit, List schemaContext) {
        this(isImplicit);
        m_contextPath = schemaContext;
        // The count must stay equal to the list size. addContextStep increments both together.
        m_contextCount = (m_contextPath != null) ? m_contextPath.size() : 0;
    }

    private ValidateExpression(ValidateExpression expr) {
        super(expr);
        ArrayList newContexts = null;
        if (expr.m_contextPath != null) {
            newContexts = new ArrayList(expr.m_contextPath.size());
            newContexts.addAll(expr.m_contextPath);
        }
        // The inner sequence is deep copied and the context list is copied into a new list, so
        // editing a copy's path does not change this one's. The QName entries themselves are
        // shared.
        m_validate = expr.m_validate.copy();
        m_contextPath = newContexts;
        m_validationMode = expr.m_validationMode;
        m_contextCount = expr.m_contextCount;
        m_isType = expr.m_isType;
        m_isImplicit = expr.m_isImplicit;
        m_resolvedComponent = expr.m_resolvedComponent;
    }

    public final boolean is(int property) {
        boolean result;
        switch (property) {
            // Property 5 is always false for a validate expression. Every other property is
            // answered by the inner sequence.
            case SequenceProperties.IS_QUERIABLE_BASED:  result = false; break;
            default: result = m_validate.is(property); break;
        }
        return result;
    }

    public void setIsUnordered(boolean isUnordered) {
        super.setIsUnordered(isUnordered);
        m_validate.setIsUnordered(isUnordered);
    }

    public final boolean isStatic() {
        return false;
    }

    public Sequence inline() throws TLException {
        if (m_validate != null) {
            m_validate = m_validate.inline();
        }
        return this;
    }

    /**
     * Set meta-reference information for all the steps
     */
    public final void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schema, Stack scope) throws TLException {
        // The inner sequence is set up first. The context path is resolved only when one exists,
        // so m_resolvedComponent stays null otherwise.
        m_validate.setBase(baseReferences, invalidate, schema, scope);
        if (m_contextPath != null) {
            resolveContextPath();
        }
    }

    public MetaReferenceSet getMetaInfo() {
        return verifyGenericallyDecorated().markAsValidated();
    }

    /**
     * Returns the sequence of low level instructions to evaluate this expression.
     * @param executionPlan The execution plan this expression is to be translated
     *        within.
     * @param contextStep Points to the source to be "dotted".
     * @return The target.
     * @throws TLException - Indicates unsupported functionality.
     */
    public final Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException {
        // The whole validation is wrapped in a cache redirect. endCacheRedirect must match this
        // addCacheRedirect, so compose must not add an unbalanced redirect of its own.
        CacheRedirect cacheRedirect = new CacheRedirect(getLexicalValue(), inputMode(true), m_validate.getSequenceType());
        executionPlan.addCacheRedirect(cacheRedirect);
        compose(executionPlan, contextStep);
        return executionPlan.endCacheRedirect(cacheRedirect);
    }

    /**
     * Returns the sequence of low level instructions to evaluate this expression.
     * @param executionPlan  The execution plan this expression is to be translated
     *        within.
     * @param physicalStep Points to the source to be "dotted".
     * @return The target.
     * @throws TLException - Indicates unsupported functionality.
     */
    public Provider compose(ExecutionPlan executionPlan, Provider physicalStep) throws TLException {
        // Mode and implicit flag are fixed at construction of the begin marker. The resolved
        // component, if any, narrows what it validates against.
        ValidateBegin validateBegin = new ValidateBegin(getLexicalValue(), m_validationMode, m_isImplicit);
        if (m_resolvedComponent != null) {
            validateBegin.refine(m_resolvedComponent);
        }
        executionPlan.add(validateBegin);
        // The inner sequence's steps are placed between the begin marker and its matching end, so
        // validation covers exactly that output.
        Provider output = m_validate.compose(executionPlan, physicalStep);
        executionPlan.add(validateBegin.getEnd());
        return output;
    }

    /**
     * Returns a flag indicating what type of Sequence is represented.
     * @return The class identifier id.
     */
    public final int getClassId() {
        return CLASS_ID;
    }

    /**
     * Simplifies the representation of the Sequence. That is guarantees that the 
     * minimal representation of the sequence is created and returned.
     * @return The simplified canonical form of the sequence.
     * @throws TLException - Indicates the Sequence could not be simplified.
     */
    public final Sequence simplify() throws TLException {
        m_validate = m_validate.simplify();
        // An inner sequence with no items simplifies to EMPTY. Type resolution is skipped in that
        // case.
        if (m_validate.getCount() == 0) return EMPTY;

        if (m_resolvedComponent != null) {
            ItemType itemType;
            // The component class id selects the item type. 1 builds an element, 3 a complex type
            // and 4 an atomic type. Any other id is treated as a resolution failure.
            switch(m_resolvedComponent.getClassId()) {
                case 1:
                    itemType = new Element(m_resolvedComponent.getName(), m_resolvedComponent.getBase());
                    break;
                case 3:
                    itemType = new ComplexType(m_resolvedComponent);
                    break;
                case 4:
                    SchemaComponent base = m_resolvedComponent.getBase();
                    // An atomic component whose basic type differs from its base, or that has no
                    // base, is mapped to a built-in atomic type. Otherwise it keeps its
                    // user-defined atomic type.
                    if (base == null || m_resolvedComponent.getBasicType() != base.getBasicType()) {
                        itemType = BaseAtomicType.getBaseAtomicType(m_resolvedComponent);
                    }
                    else {
                        itemType = new UserAtomicType(m_resolvedComponent);
                    }
                    break;
                default:
                    itemType = null;
                    assert false:
                        "ValidateExpression::simplify(): context path resolved to an unknown component type."; //$NON-NLS-1$
            }
            // The result type uses occurrence -4, which calculateType in VariableExpression also
            // assigns to exactly-one bindings.
            setSequenceType(new SequenceType(itemType, SequenceType.EXACTLY_ONE));
        }
        else {
            setSequenceType(m_validate.getSequenceType());
        }
        return this;
    }

    /**
     * Returns the validation type to be performed on this expression.
     * @param rt QueryRuntime to read the option.
     */
    public final static int getValidationMode(QueryRuntime rt) {
        // Mode numbers are strict 0, skip 1 and lax 2. A missing or unrecognised option value
        // falls back to lax.
        assert(rt != null) : "ValidateExpression::getValidationMode(): queryRuntime is null."; //$NON-NLS-1$
        CharArrayReference xqVMode = rt.getOption(XQueryOptions.VALIDATION_MODE);
        if (xqVMode != null) {
            if (xqVMode.equals(XQueryOptions.VALIDATION_LAX)) {
                return 2;
            } else if (xqVMode.equals(XQueryOptions.VALIDATION_STRICT)) {
                return 0;
            } else if (xqVMode.equals(XQueryOptions.VALIDATION_SKIP)) {
                return 1;
            }
        }
        return 2;
    }

    /**
     * Set the validation mode to be performed on this expression.
     * @param vMode int representing the validation mode.
     * Must be lax, strict or skip.
     */
    public final void setValidationMode(int vMode) {
        // Only 0, 1 and 2 are accepted. With assertions disabled, any int is stored unchecked.
        assert(vMode == 2 || vMode == 1 || vMode == 0) :
            "ValidateExpression::setValidationMode(): validationMode invalid."; //$NON-NLS-1$
        m_validationMode = vMode;
    }

    /**
     * Set the validation mode to be performed on this expression.
     * @param vMode CharArrayReference representing the validation mode.
     * Must be lax, strict or skip.
     */
    public final void setValidationMode(CharArrayReference vMode) {
        assert(vMode.equals(XQueryOptions.VALIDATION_LAX) || 
               vMode.equals(XQueryOptions.VALIDATION_SKIP) ||
               vMode.equals(XQueryOptions.VALIDATION_STRICT))
            : "ValidateExpression::setValidationMode(): validationMode invalid."; //$NON-NLS-1$
        // With assertions disabled, an unrecognised value leaves the current mode unchanged.
        if (vMode.equals(XQueryOptions.VALIDATION_LAX)) {
            m_validationMode = 2;
        } else if (vMode.equals(XQueryOptions.VALIDATION_SKIP)) {
            m_validationMode = 1;
        } else if (vMode.equals(XQueryOptions.VALIDATION_STRICT)) {
            m_validationMode = 0;
        }
    }

    /**
     * Set the isType flag.
     * @param isType boolean. If true 
     * the context path is of the type form.
     */
    public final void setIsType(boolean isType) {
        m_isType = isType;
    }

    /**
     * Add a step to the context path.
     * @param qname QName part of the context path to add.
     */
    public final void addContextStep(XSQName qname) {
        assert(qname != null) : "ValidateExpression::addContextStep(): name is null."; //$NON-NLS-1$
        // The list is created lazily, so a path built only through this method starts from null.
        if (m_contextPath == null) {
            m_contextPath = new ArrayList();
        }
        m_contextPath.add(qname);
        ++m_contextCount;        
    }

    /**
     * Set the validate member for the node validation type.
     * @param validate Expression
     * that will be validated.
     */
    public final void setValidate(Sequence validate) {
        assert(validate != null) : "ValidateExpression::setValidate(): validate is null."; //$NON-NLS-1$
        m_validate = validate;
    }

    /**
     * Returns a newly created expression that is a copy of the present expression. This method
     * avoids up-casting back to class type from java.lang.Object.
     * @return The copied expression.
     */
    public Sequence copy() {
        return new ValidateExpression(this);
    }

    //--- Private implementation ---------------------------------------------------------------

    private void resolveContextPath() throws TLException {
        assert(m_contextPath != null) : "ValidateExpression::resolveContextPath(): m_contextPath is null."; //$NON-NLS-1$
        // Resolves the whole path in order against the current static context's schema. The result
        // may be null.
        m_resolvedComponent = SchemaContext.resolveContext(StaticContext.getInstance(), m_contextPath.iterator());
    }
}
