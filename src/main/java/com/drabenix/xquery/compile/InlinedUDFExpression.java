package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.optimized.ArgumentCheckExpression;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A let binding produced by inlining a user-defined function call: the
 * argument at the given index, wrapped in an argument check, is bound to the
 * function's parameter variable around the inlined function body.
 */
public final class InlinedUDFExpression extends LetExpression {

    private final ArgumentVariable m_originator;
    private final boolean          m_isCopy;

    private final UDFToken  m_token;
    private final int       m_index;
    
    public InlinedUDFExpression(UDFToken token, int index,
            Sequence base, ArgumentVariable v, boolean isCopy) {
        // The call argument is wrapped in a check against the parameter's declared type before it
        // is bound to the parameter name.
        super(v.getName(), wrapInArgumentCheck(token, v, token.argumentAt(index)));
        m_token = token;
        m_index = index;
        m_return = base;
        m_referenceCount = v.getReferenceCount();
        // The bound variable takes the parameter's reference count, so the inlining decision later
        // on reflects how often the body uses the parameter.
        m_boundVar = new InternalVariable(v.getName(), m_bound, false, m_referenceCount);
        m_originator = v;
        m_isCopy = isCopy;
        setLexicalValue(base.getLexicalValue());
    }
    
    
    public SequenceType getSequenceType() {
        return m_return.getSequenceType();
    }
    
    public int getBasicType() {
        return m_return.getBasicType();
    }
    
    /**
     * The binding is inlined when the inlining heuristics allow it or when it
     * is referenced fewer than twice. In that case the inlined body is
     * returned in place of this expression.
     */
    public Sequence inline() throws TLException {

        // The bound expression must not inline into this expression, because it would then bind to
        // itself.
        m_bound = m_bound.inline();
        assert m_bound != this;

        // A copied call binds its variable only while the body is inlined, and unbinds it right
        // after.
        if (m_isCopy)
            bind(StaticContext.getInstance());

        // A parameter used zero times or once can be substituted directly; otherwise only the
        // heuristics allow it.
        boolean doSub = checkHeuristicInlining() || m_referenceCount < 2;
      
        if (doSub) {
            ((InternalVariable)m_boundVar).inline();
        }
         
        m_return = m_return.inline();

        if (m_isCopy)
            unbind(StaticContext.getInstance());

        // After substitution this let disappears and the body stands in its place, so the body's
        // return type is checked here rather than in simplify().
        if (doSub)
            checkReturnType();
        return  doSub ? m_return : this;
    }

    
    public boolean isStatic() {
        return m_return.isStatic();
    }
    
    
    public Sequence simplify() throws TLException {

        m_bound = m_bound.simplify();
        // Both checks run before the let simplification, while the bound argument and the body are
        // still separate.
        checkArgumentType(); //Don't wait until after the call to let type validation
        checkReturnType();   //we can get the return type more easily here.
        return super.simplify(); 

    }
    
    protected Provider translateImpl(ExecutionPlan plan, Provider context, boolean compose) throws TLException {

        translateBinding(plan, context);
        return doSortAndOrCompose(plan, compose, context);
        
    }
    
    /**
     * Copy returns this same instance, so any copy shares the same state as the original.
     */
    public Sequence copy() {return this;} //We always simply edit and return ourself

    
    public void setBase(MetaReferenceSet base, boolean invalidate, SchemaDefinition schema, Stack scope) throws TLException {

        StaticContext context = StaticContext.getInstance();
        
        if(m_sequenceType!=null)
            m_sequenceType.resolve();
        
        int mark = scope.getSize();
        m_bound.setBase(base, false, schema, scope);
        
        this.bind(context);
        m_return.setBase(base, false, schema, scope);
        // Invalidation entries pushed above the mark are pruned only when the caller allows
        // invalidation.
        if(invalidate)
            MetaReferenceSet.prune(mark, scope);
        this.unbind(context);
       
        
    }
    
    
    protected boolean blockSingleLetReferenceOptimization() {
        // An argument check that remains as the bound expression blocks the single-reference let
        // optimization.
        return m_bound.getClass() == (cachedArgumentCheckExpressionClass != null ? cachedArgumentCheckExpressionClass : (cachedArgumentCheckExpressionClass=classForName("com.drabenix.xquery.compile.optimized.ArgumentCheckExpression")));
    }

    
    public final ArgumentVariable getOriginator() {return m_originator;}

    public final void beginOverride() {
        m_originator.override(m_boundVar);
    }
    
    public final void endOverride() {
        m_originator.endOverride();
    }
    
    private final void checkArgumentType() throws TLException {
        
        m_token.verifyArgument(StaticContext.getInstance(), m_index);
    }
    
    private final void checkReturnType() {
    
        SequenceType actual = m_return.getSequenceType();
        SequenceType ret= m_token.getFunction().getReturnType();

        // A body whose type can be promoted to a declared return type of at most one item gets a
        // cast (a cast takes one item). Otherwise a mismatch in occurrence gets a runtime check.
        if(!actual.matches(ret) && !ret.mayBeMultiple() && actual.getItemType().isPromotableTo(ret.getItemType())) {
            m_return = new CastExpression(true, ret, m_return, m_return.getLexicalValue());
        } else if(AnalysisTools.occurrenceRequiresCheck(actual, ret))
            m_return = new ArgumentCheckExpression(ret, m_return, m_token.getInvocationLexical(), getLexicalValue());
    }

    protected void explicitTypeMismatch() throws TLException {
        
        StaticContext.getInstance().error(TypeException.invalidFunctionArguments(
                    m_token.getFunction().getName().toString(),
                    m_originator.getSequenceType().toString(),
                    m_bound.getSequenceType().toString()
                ));
        
    }
    
    private static final Sequence wrapInArgumentCheck(UDFToken token, ArgumentVariable v, Sequence base) {
        return new ArgumentCheckExpression(v.getSequenceType(), base, token.getInvocationLexical(), base.getLexicalValue());
    }

    static Class cachedInlinedUDFExpressionClass;
    static Class cachedArgumentCheckExpressionClass;

    static Class classForName(String className) {

        try {

            return Class.forName(className);

        } catch(ClassNotFoundException cnfe) {

            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
