package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.store.StoreAtomic;
import com.drabenix.xquery.plan.physical.store.StoreContent;
import com.drabenix.xquery.plan.physical.store.StoreText;

/**
 * Implementation of a variable encapsulated in the Expression interface.
 * Uses the interface Variable to represent the definition.
 *
 */

public class VariableExpression extends Expression implements Distributable, VariableReference {

    public static final int CLASS_ID;
    static {
        CLASS_ID = Expression.getUniqueClassId();
    }

    private QName m_name;
    private Variable m_binding;
    /**
     * Set for distributed copies so the bound sequence is not substituted in place of the
     * reference.
     */
    private final boolean m_isInliningBlocked;
    private BitVector m_properties;

    /**
     * Creates an unbound variable for binding later.
     * @param name QName of this variable.
     */
    public VariableExpression(QName name) {
        m_name = name;
        m_isInliningBlocked = false;
    }

    public VariableExpression(Variable binding) {
        this(binding, false);
    }

    /**
     * Creates a variable with a given name and definition. Will inline
     * the declared sequence at translation by default.
     * @param binding Variable definition.
     * @param isInliningBlocked Blocks inlining when distribution is factored.
     */
    public VariableExpression(Variable binding, boolean isInliningBlocked) {
        m_name = binding.getName();
        m_binding = binding;
        m_isInliningBlocked = isInliningBlocked;
    }

    /**
     * Builds on the variable and links it with the definition passed.
     * @param binding Variable definition.
     * @param sequenceType SequenceType of this variable.
     * @param isInliningBlocked Blocks inlining when distribution is factored.
     */
    public VariableExpression(Variable binding, SequenceType sequenceType, boolean isInliningBlocked) {
        m_name = binding.getName();
        m_binding = binding;
        m_isInliningBlocked = isInliningBlocked;
        setSequenceType(sequenceType);
    }

    /**
     * Creates a genaric variable referencing a given variable.
     * @param variableExpression Variable to be duplicated.
     * @param binding Variable definition.
     */
    protected VariableExpression(VariableExpression variableExpression, Variable binding) {
        super(variableExpression);
        m_name = variableExpression.m_name;
        m_isInliningBlocked = variableExpression.m_isInliningBlocked;
        m_binding = binding;
    }

    public Distributable distribute() {
        // The distributed copy blocks inlining and adds one reference to the binding. The type is
        // copied across because it is not recalculated.
        VariableExpression ret = new VariableExpression(m_binding, true);
        m_binding.reference();
        ret.setSequenceType(m_sequenceType);
        return ret;
    }

    public boolean isOr() {
        return false;
    }

    public boolean is(int property) {
        boolean result;
        switch (property) {
            // Property 6 is always true for a variable reference. Other properties come from the
            // bound sequence, and are false while unbound.
            case SequenceProperties.IS_VARIABLE:
                result = true;
                break;
            default:
                Sequence delegate = (m_binding != null) ? m_binding.getBoundSequence() : null;
                result = (null == delegate) ? false : delegate.is(property);
                break;
        }
        return result;
    }

    public final void tell(int property) {
        if (m_binding != null) {
            m_binding.tell(property);
        }
        if (m_properties == null) {
            // BitVector is constructed with the property as its argument, and that property is
            // then set.
            m_properties = new BitVector(property);
        }
        m_properties.set(property);
    }

    public int getClassId() {
        return CLASS_ID;
    }

    public boolean isStatic() {
        return false;
    }

    /**
     * Initializes the Expression, which includes type resolution and establishing the
     * logical set of nodes over which the expression evaluates.
     * Variables gets bound at this stage (if desired).
     * @throws TLException Some error occured.
     */
    public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schema, Stack scope) throws TLException {
        StaticContext sc = StaticContext.getInstance();
        
        // If we are not bound, and possess an name, bind
        if (m_name != null && m_binding == null) {
            // Name lookup happens only once. An already bound variable keeps its binding.
            m_binding = sc.getBinding(m_name);
        }
        
        if (m_binding == null) {
            sc.error(StaticException.unboundVariable(m_name.toString()));
        }
        else {
            MetaReferenceSet refs = m_binding.getBoundSequence().getMetaInfo();
            if (refs != null) {
                // The shared meta set's reference count is raised before this expression keeps it,
                // so the sharing is counted.
                refs.incrementRefs();
                m_metaReferenceSet = refs;
            }
            // Each resolved reference is counted. inline uses the count to decide whether a deep
            // copy is needed.
            m_binding.reference();
        }
    }

    public final Sequence simplify() throws TLException {
        if (m_binding == null) {
            // An unbound variable has already been reported in setBase. It gets a single atomic
            // type so simplification can go on.
            setSequenceType(AnalysisTools.atomicSequenceType(1));
            return this;
        }
        
        calculateType();
        if (m_sequenceType == SequenceType.EMPTY) {
            return EMPTY;
        }
        else if (m_binding != null && !m_isInliningBlocked && m_binding.isInlineable()) {
            return m_binding.getBoundSequence();
        }
        return this;
    }

    private void calculateType() {
        Sequence boundSequence = m_binding.getBoundSequence();
        
        SequenceType boundType = boundSequence.getSequenceType();
        int occurrence = boundType.getOccurrenceIndicator();

        // A binding with no items makes this reference EMPTY, whatever its declared type.
        if (boundSequence.getCount() == 0) {
            setSequenceType(SequenceType.EMPTY);
            return;
        }
        else if (!m_binding.isExactlyOne() && occurrence != 1) {
            if (occurrence >= 0) {
                occurrence = SequenceType.ZERO_OR_MORE;
            }
        }
        else {
            // An exactly-one binding, or a bound occurrence of 1, becomes -4.
            occurrence = SequenceType.EXACTLY_ONE;
        }

        setSequenceType(new SequenceType(boundType, occurrence));
    }

    /**
     * Returns the sequence of low level instructions to evaluate this expression.
     * @param executionPlan The execution plan this expression is to be translated
     *        within.
     * @param physicalStep Points to the source to be "dotted".
     * @return The target.
     * @throws TLException Some error occured.
     */
    public final Provider compose(ExecutionPlan executionPlan, Provider physicalStep) throws TLException {
        assert executionPlan != null : "VariableExpression::compose(): executionPlan is null."; //$NON-NLS-1$
        assert(m_binding != null) : "VariableExpression::compose(): m_binding is null."; //$NON-NLS-1$
        assert(m_binding.getBoundSequence() != null) : "VariableExpression::compose(): bound sequence is null."; //$NON-NLS-1$
        
        // storing '$x' is necessary as it might be a constructed element so this can maintain the correct
        // nodes identity. Store and retrieve root node only.

        executionPlan.addComposition();
        // The store step is added inside its own scope. decreaseScope must follow every
        // increaseScope, also on this path.
        executionPlan.increaseScope();

        Provider result = translate(executionPlan, physicalStep, inputMode(true));
        SequenceType sequenceType = getSequenceType();

        if (sequenceType.isNode()) {
            // Node type 15 marks mixed node kinds and is passed on to the store as heterogeneous.
            boolean isHeterogenous = (sequenceType.getNodeType() == 15);
            executionPlan.add(new StoreContent(result, executionPlan.getDepth(), executionPlan.isBinaryOutput(), isHeterogenous, executionPlan.isUniqueIdRequired(), getLexicalValue()));
        }
        else if (executionPlan.getDepth() > 0) {
            executionPlan.add(new StoreText(getLexicalValue(), result, executionPlan.getDepth()));
        }
        else {
            executionPlan.add(new StoreAtomic(result, getLexicalValue()));
        }

        executionPlan.decreaseScope();
        return result;
    }

    public final Provider translate(ExecutionPlan executionPlan, Provider physicalStep) throws TLException {
        return translate(executionPlan, physicalStep, inputMode(false));
    }

    public Sequence inline() throws TLException {
        // Checking for inlining. This will help out if the variable exists in an outer
        // expression of a function, in which case it will not be inlined, but substituted.
        // This should not interfere with variables that exist in the original scope of the expression.
        if (m_binding == null) {
            if (m_name != null)
                m_binding = StaticContext.getInstance().getBinding(m_name);
        }
        else {
            // An existing binding is exchanged for the one designated for the current scope before
            // any inlining is decided.
            m_binding = m_binding.getForCurrentScope();
        }

        Sequence inlined = this;
        if (m_binding != null && !m_isInliningBlocked && m_binding.isInlineable()) {
            int references = m_binding.getReferenceCount();
            inlined = m_binding.getBoundSequence().inline();
            // Every reference consumed by inlining releases one count. When more than one
            // reference was counted, a deep copy is made so the inlined trees are not shared.
            if (references > 0) {
                m_binding.dereference();
                if (references > 1)  // If inlining pottencial multiple times, it has to be a deep copy. 
                    inlined = inlined.copy();
            }
            // An fn:data call applied to the reference is moved onto the inlined sequence. A
            // reference past the count, as a case variable's atomized copy of the typeswitch
            // operand, atomizes a copy, so the operand the counted reference got stays whole.
            if (isFNDataApplied()) {
                if (references < 1) inlined = inlined.copy();
                inlined.callFnData();
            }
        }
        // Meta info is taken from the result, which is this expression itself when nothing was
        // inlined.
        setMetaInfo(inlined.getMetaInfo()); 

        return inlined;
    }

    /**
     * Returns the target of the expression, an indirection to the provider of the bound sequence.
     * @param executionPlan The execution plan this expression is to be translated
     *        within.
     * @param physicalStep Points to the source to be "dotted".
     * @param physicalMode The input mode of the indirection.
     * @return The target.
     * @throws TLException Indicates unsupported functionality.
     */
    public final Provider translate(ExecutionPlan executionPlan, Provider physicalStep, int physicalMode) throws TLException {
        assert(m_binding != null) : "VariableExpression::translate(): m_binding is null."; //$NON-NLS-1$
        assert(m_binding.getBoundSequence() != null) : "VariableExpression::translate(): bound sequence is null."; //$NON-NLS-1$

        Provider variableProvider = m_binding.getProvider();

        // The bound sequence is translated only the first time any reference to it is translated.
        // Later references reuse the stored provider.
        if (variableProvider == null)
        {
          variableProvider = m_binding.getBoundSequence().translate(executionPlan, physicalStep);
          m_binding.setProvider(variableProvider);
        }

        assert(m_binding.getProvider() != null) : "VariableExpression::translate(): provider is null."; //$NON-NLS-1$

        // Untyped variables are read as untyped atomic values.
        int requiredType = (m_sequenceType.isUntyped()) ? 4 : getBasicType();
        Provider indirectProvider = variableProvider.indirect(physicalMode, requiredType, m_binding.isExactlyOne());

        Source inScope = executionPlan.getInScope();
        // A reference whose origin is not the current in-scope source, or that is read for each
        // item of a context step (a predicate), within a scope or outside any, is marked with
        // requirement 2 before being added.
        if (physicalStep != null || inScope != null && indirectProvider.getOrigin() != inScope) {
            // The variable originates outside the current scope, so it has to be stored.
            indirectProvider.require(Provider.RESET);
        }

        return (Provider)executionPlan.add(indirectProvider);
    }

    public MetaReferenceSet getMetaInfo() {
        assert m_binding == null || this != m_binding.getBoundSequence();
        return (m_binding != null) ? m_binding.getBoundSequence().getMetaInfo() : m_metaReferenceSet;
    }

    /**
     * Method for selecting source set as determined from the sequence defining this variable.
     * @param executionPlan The ExecutionPlan passed into the select method.
     * @param physicalStep The Provider passed into the select method.
     * @return The target is $X.
     * @throws TLException
     */
    public final Provider select(ExecutionPlan executionPlan, Provider physicalStep) throws TLException {
        // An inlineable variable delegates selection to its bound sequence. Otherwise the generic
        // selection is used.
        if (m_binding.isInlineable()) {
            return m_binding.getBoundSequence().select(executionPlan, physicalStep);
        }
        else {
            return super.select(executionPlan, physicalStep);
        }
    }

    public final Provider restrict(ExecutionPlan executionPlan, Provider physicalStep, boolean passToPredicate) throws TLException {
        // The binding is notified before either path, so restriction hooks run whether or not the
        // variable is inlined.
        m_binding.connectRestriction(executionPlan);
        if (m_binding.isInlineable()) {
            return m_binding.getBoundSequence().restrict(executionPlan, physicalStep, passToPredicate);
        }
        else {
            return super.restrict(executionPlan, physicalStep, passToPredicate);
        }
    }

  public Sequence copy()
  {
    // The current scope's binding for the name is preferred. The existing one is used only when
    // lookup returns null.
    Variable binding = StaticContext.getInstance().getBinding(m_name);
    if (binding == null)
    {
      binding = m_binding;
    }
    if (binding.isInlineable())
    {
      // Returns the bound sequence itself, without copying it.
      return binding.getBoundSequence();
    }
    else
    {
      return new VariableExpression(this, binding);
    }
  }

    /**
     * Get the name for this name for this VariableExpression.
     * @return QName of the variable.
     */
    public final QName getName() {
        return m_name;
    }

    public final void setName(QName name) {
        m_name = name;
    }

    /**
     * Get the set Expression bound to this variable.
     * @return The set binding.
     */
    public final Variable getBinding() {
        return m_binding;
    }

    public final void setBinding(Variable binding) {
        m_binding = binding;
    }

    public boolean equals(Expression expression) {
        // Casts without a type check. The argument must be a VariableExpression or the cast fails.
        return super.equals(expression) && m_name.equals(((VariableExpression)expression).m_name);
    }

    public final boolean isDirectlyRestricted() {
        // Bits 0, 1, 2 and 4 are the properties recorded by tell. They are false until tell has
        // been called at least once.
        return (m_properties != null && m_properties.test(SequenceProperties.IS_RESTRICTED));
    }

    public final boolean isBaseOfPath() {
        return (m_properties != null && m_properties.test(SequenceProperties.IS_PATHED));
    }

    public final boolean isBaseOfRestrictedPath() {
        return (m_properties != null && m_properties.test(SequenceProperties.IS_PATH_RESTRICTED));
    }

    public final boolean isForIterated() {
        return (m_properties != null && m_properties.test(SequenceProperties.IS_ITERATED));
    }

    public String toString() {
        return new StringBuffer("$").append(m_name.toString()).toString();
    }

}
