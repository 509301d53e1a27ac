/*
 * Compiles fn:trace from two child sequences, the traced expression and its label. Unordered mode,
 * simplification, inlining, base setting and copying are each passed on to both children; fn:data
 * goes to the traced child only. Translation adds a Trace step after the children's steps and
 * hands back the traced provider itself. The expression's result and sequence type are therefore
 * those of its traced argument.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Trace;

/**
 * This class implements the fn:trace() function.
 */
public class TraceExpression extends Expression {

    /**
     * Identifier for this class, drawn once from Expression's counter and returned by getClassId.
     */
    public static final int CLASS = Expression.getUniqueClassId();
    
    protected Sequence m_traced;
    protected Sequence m_label;
    
    public TraceExpression(final Sequence traced, final Sequence label) {
        assert traced != null : "TraceExpression(): traced is null.";
        assert label != null : "TraceExpression(): label is null.";
        m_traced = traced;
        m_label  = label;
    }
    
    private TraceExpression(TraceExpression traceExpression) {
        super(traceExpression);
        // Both children are deep-copied, so the copy can be simplified or inlined without changing
        // this instance.
        m_traced = traceExpression.m_traced.copy();
        m_label  = traceExpression.m_label.copy();
    }

    
    public void setIsUnordered(boolean isUnordered) {
        super.setIsUnordered(isUnordered);
        m_traced.setIsUnordered(isUnordered);
        m_label.setIsUnordered(isUnordered);
    }
    
    public final boolean isStatic() { 
        // trace() must never be made static.
        return false;
    }

    public final Sequence simplify() throws TLException {
        m_traced = m_traced.simplify();
        m_label  = m_label.simplify();
        // The result type is the traced argument's type, because trace passes that argument
        // through unchanged.
        setSequenceType( m_traced.getSequenceType() );
        return this;
    }

    public final Provider translate(final ExecutionPlan executionPlan, final Provider currentProvider) throws TLException {
        assert executionPlan != null : "TraceExpression::translate(): executionPlan is null.";
        // The traced value is evaluated against the current context provider, while the label is
        // translated with no context provider.
        Provider provider = m_traced.translate(executionPlan, currentProvider);
        Provider label = m_label.translate(executionPlan, null);        
        // The Trace step gets the expression's lexical value and both providers. The returned
        // provider is the traced one, so consumers read the traced items directly.
        executionPlan.add( new Trace(this.getLexicalValue(), provider, label));
        return provider;
    }
    
    /**
     * Passes fn:data() on to the traced expression, whose items trace() hands on.
     */
    public void callFnData() throws TLException {
        super.callFnData();
        m_traced.callFnData();
    }

    public Sequence copy() {
        return new TraceExpression(this);
    }
    
    public Sequence inline() throws TLException {
        m_label  = m_label.inline();
        m_traced = m_traced.inline();
        return this;
    }

    public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition lookup, Stack vmsBindings) throws TLException {
        m_label.setBase(baseReferences, invalidate, lookup, vmsBindings);
        m_traced.setBase(baseReferences, invalidate, lookup, vmsBindings);
    }

    public final int getClassId() {
        return CLASS;
    }
    
}
