package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * ArgumentVariable is a variable standing for an argument within a
 * function.
 */
public class ArgumentVariable extends Expression implements Variable {

    public static final int CLASS_ID = getUniqueClassId();

    private QName m_name;
    private Provider m_provider;
    private Sequence m_boundSequence;
    private int m_referenceCount;
    private Stack m_overrideStack;

    private static final SequenceType DEFAULT_SEQUENCE_TYPE =
            ImmutableSequenceType.ITEM_STAR;

    
    public ArgumentVariable(QName name, SequenceType sequenceType) {
        
        m_name = name;
        // A variable bound to itself counts as unbound; the copy constructor tests for exactly
        // this self-reference.
        m_boundSequence = this;
        setSequenceType(sequenceType != null ? sequenceType : DEFAULT_SEQUENCE_TYPE);
    }

    private ArgumentVariable(ArgumentVariable variable, boolean isVariableCopy) {
        
        super(variable);
        m_name = variable.m_name;
        // An unbound source keeps its copy unbound by pointing at the copy itself, never at the
        // source.
        if (variable.m_boundSequence != variable) {
            // copyVariable shares the bound sequence, while copy() deep-copies it.
            if (isVariableCopy) {
                m_boundSequence = variable.m_boundSequence;
            }
            else {
                m_boundSequence = variable.m_boundSequence.copy();
            }
        }
        else {
            m_boundSequence = this;
        }
        // Every copy registers itself as a binding in the current StaticContext.
        StaticContext.getInstance().setBinding(this);
    }

    // From Variable.

    /**
     * ArgumentVariables are internal to the implementation are are not
     * externally bindable.
     */
    public final boolean isExternal() {
        return false;
    }
    
    /**
     * Let bind the input sequence to this Variable.
     * <p>
     * NOTE: ArgumentVariables are not bound it terms of static
     * compilation.
     *
     * @param sequence  Sequence to bind.
     */
    public void letBind(Sequence sequence) {}
    
    // From Sequence

    /**
     * Returns the currently bound sequence for this variable.
     * 
     * @return sequence for this ArgumentVariable.
     */
    public Sequence getBoundSequence() {

        Sequence result = m_boundSequence;

        // If there is an outstanding override for this variable, get the
        // currently bound sequence from the top of the override.
        if (m_overrideStack != null && !m_overrideStack.isEmpty()) {
            // The newest override wins, and the call recurses through that variable's own
            // overrides.
            result = ((Variable)m_overrideStack.peek()).getBoundSequence();
        }

        return result;
    }

    /**
     * Binds the input Provider to this Variable.
     *
     * @param provider  Provider to bind.
     */
    public void setProvider(Provider provider) {
        m_provider = provider;
    }
    
    /**
     * For bind the input sequence to this Variable.
     * <p>
     * NOTE: ArgumentVariables are not bound it terms of static
     * compilation.
     *
     * @param sequence  Sequence to bind.
     */
    public void forBind(Sequence sequence) {}
    
    /**
     * Returns true if this Variable is exactly one.  Variables, like all
     * Sequences, maintain both the result type and the result count
     * range.  If the count range is known to be exact one, then the
     * StaticOptimizer in some cases must make that determination.
     */
    public boolean isExactlyOne() {
        return false;
    }
    
    /**
     * Returns the Provider associated with this ArgumentVariable.
     */
    public Provider getProvider() {
        return m_provider;
    }

    /**
     * Returns the name of this ArgumentVariable.
     */
    public QName getName() {
        return m_name;
    }

    /**
     * Copies this ArgumentVariable, sharing its bound sequence.
     */
    public Variable copyVariable() {
        return new ArgumentVariable(this, true);
    }

    /**
     * Returns the outstanding override for this variable, or this
     * variable if there is none.
     */
    public final Variable getForCurrentScope() {
        // Returns the top of the override stack, or this variable when the stack is absent or
        // empty.
        return m_overrideStack != null && !m_overrideStack.isEmpty() ? (Variable) m_overrideStack.peek() : this;
    }
    
    /**
     * Copies this ArgumentVariable.
     *
     * @return      Typed copy of this ArgumentVariable.
     */
    public Sequence copy() {
        return new ArgumentVariable(this, false);
    }

    
    // From Expression.

    /**
     * Returns the class id of this expression.
     * 
     * @return class id of this expression
     */
    public int getClassId() {
        return CLASS_ID;
    }
    
    /**
     * @return Returns true if the Sequence is a static literal.  The only
     * literal is a LiteralExpression.
     */
    public boolean isStatic() {
        return false;
    }
    
    /**
     * Simplify this object and any of it sub-components.  Note that
     * simplification may result in the removal of subcomponents.
     *
     * @return Returns the result of this simplification.  The returned
     *          object may be radically different then that on which this
     *          method was invoked.
     */
    public Sequence simplify() {
        return this;
    }

    /**
     * Иненлининг этого параметра как CasrExpression
     */
    public Sequence inline() {
        // Wraps this variable in a cast to its declared sequence type, labelled with its lexical
        // form.
        return new CastExpression(false, m_sequenceType, this, getLexicalValue());
    }
    
    /**
     * Set (or reset) the base of relative meta-references to the input
     * base.  This method configures this instance to reflect the fact
     * that it is nested within a set of steps in the XML instance
     * described by the input meta-information.  The desired effect is to
     * analyze queries as possible list bounded scans - eliminating the
     * requirement for inexact axis when possible.
     * <p>
     * Each component, relative to the current output type, determines
     * which components of the input reference set it can reference and
     * keeps that reference.
     */
    public void setBase(
            MetaReferenceSet baseReferences,
            boolean invalidate,
            SchemaDefinition xmlSchema,
            Stack scope) {}
    
    
    // From Compilable.

    /**
     * Return the MetaReferences associated with this Expression.
     *
     * MetaReferences are non-static references to Elements and
     * Attributes that this Expression might return.  The MetaInfo does
     * not include other non-static parts of the Expression, such as Type
     * checks, etc.
     *
     * @return MetaInfo for this Expression.
     */
    public MetaReferenceSet getMetaInfo() {
        MetaReferenceSet metaInfo = verifyGenericallyDecorated();
        // An element declared in the in-scope schemas is taken as validated content.
        ItemType itemType = getSequenceType().getItemType();
        return itemType instanceof Element && ((Element) itemType).getNodeName() != null &&
            StaticContext.getInstance().getInScopeSchemas().getElement(((Element) itemType).getNodeName(), null) != null
            ? metaInfo.markAsValidated() : metaInfo;
    }

    /**
     * Translates this Expression into an Provider.
     */
    public Provider translate(ExecutionPlan plan, Provider contextStep) {
        
        // A provider must be set through setProvider before translation; no provider is built
        // here.
        assert m_provider != null : "ArgumentVariable.translate(): provider is null";
        return m_provider;
    }
    
    /**
     * Compose an Provider from this Expression.
     */
    public Provider compose(ExecutionPlan plan, Provider contextStep) {
        
        assert m_provider != null : "ArgumentVariable.compose(): provider is null";
        return m_provider;
    }
    
    /**
     * Determines if this Variable may result in multiple values,
     * according to its sequence type.
     */
    public boolean mayBeMultiple() {
        return m_sequenceType.mayBeMultiple();
    }
    
    // From Variable.

    /**
     * Resolve the type annotations.
     *
     * @throws TLException
     */
    public final void resolveSequenceType() throws TLException {

        if (m_sequenceType == null) {
            // Used only when no type is set; the constructor already defaults to ITEM_STAR.
            m_sequenceType = new SequenceType(Item.ITEM, SequenceType.ZERO_OR_MORE);
        }
        m_sequenceType.resolve();
    }

    /**
     * If the intended behavior is to simply use the currently bound
     * provider for each use of this variable (which inlines the
     * variable), then the variable is inlinable.
     *
     * @return  Returns true if this Variable is inlinable true, false otherwise.
     */
    public final boolean isInlineable() {

        boolean result = false;

        // If there is an outstanding override for this variable, get the
        // inline status from the top of the override.  Otherwise the
        // default is false.
        if (m_overrideStack != null && !m_overrideStack.isEmpty()) {
            // With no override this is always false, so the variable is never inlined on its own.
            result = ((Variable)m_overrideStack.peek()).isInlineable();
        }

        return result;
    }
    
    /**
     * Indicate that this Variable has been referenced.
     *
     */
    public final void reference() {
        m_referenceCount++;
    }
    
    /**
     * Indicate that this Variable has been de-referenced.
     */
    public final void dereference() {
        // Nothing checks for underflow, so the count can go negative if dereferences outnumber
        // references.
        m_referenceCount--;
    }
    
    /**
     * Used to determine if any references to a Variable remain.  If
     * not, the Variable can then be safely removed from the Let or For
     * bindings.
     */
    public final int getReferenceCount() {
        return m_referenceCount;
    }
    
    /**
     * Overrides this variable to the input Variable.
     */
    public final void override(Variable override) {

        if (m_overrideStack == null) {
            m_overrideStack = new Stack();
        }
        // Overrides nest, and each push must be matched by one endOverride call.
        m_overrideStack.push(override);
    }

    /**
     * Ends the current override.
     */
    public final void endOverride() {

        // Popping with no outstanding override fails the assertion when assertions are on;
        // otherwise the Stack itself decides what happens.
        assert m_overrideStack != null && !m_overrideStack.isEmpty() : "ArgumentVariable::endOverride(): no outstanding overrides.";
        m_overrideStack.pop();
    }

    /**
     * Connect each Provider in the ExecutionPlan as applicable with the
     * input Restriction.
     * 
     * @param plan input ExecutionPlan
     */
    public void connectRestriction(com.drabenix.xquery.plan.ExecutionPlan plan) {}
}
