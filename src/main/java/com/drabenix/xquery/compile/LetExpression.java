package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Assignment;
import com.drabenix.xquery.plan.logical.Temp;
import com.drabenix.xquery.plan.physical.Conditional;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.cache.Temporary;
import com.drabenix.xquery.plan.physical.store.StoreAtomic;
import com.drabenix.xquery.plan.physical.update.Update;
import com.drabenix.xquery.plan.physical.update.UpdatePushResult;
import com.drabenix.xquery.plan.physical.verify.Verify;

import java.io.IOException;
import java.io.Writer;

/**
 * Wraps let statements
 */
public class LetExpression extends FLWRExpression {

    /** Set on a let inside a transform's first clause, which is inlined. */
    private boolean m_isInlinedInTransform;

    public LetExpression(Variable bound) {
        // This constructor keeps the given Variable as m_boundVar, so bind() reuses it instead of
        // creating an InternalVariable.
        super(bound.getName(), null, bound.getBoundSequence());
        m_boundVar = bound;
    }

    public LetExpression(QName bindingName, Sequence bound) {
        super(bindingName, null, bound);
    }

    public LetExpression(QName bindingName, SequenceType sequenceType, Sequence bound) {
        super(bindingName, sequenceType, bound);
    }

    public LetExpression(Variable boundVar, SequenceType sequenceType) {
        // The binding name is taken from m_boundVar.
        super(boundVar.getName(), null, boundVar.getBoundSequence());
        m_boundVar = boundVar;
        m_sequenceType = sequenceType;
    }

    public LetExpression(Variable boundVar, Sequence retSeq) {
        super(boundVar.getName(), null, boundVar.getBoundSequence());
        m_boundVar = boundVar;
        m_return = retSeq;
        setLexicalValue(boundVar.getBoundSequence().getLexicalValue());
    }

    public LetExpression(ExternalVariableExpression boundExt, Sequence retSeq) {
        super(boundExt.getName(), boundExt.m_sequenceType, boundExt);
        m_boundVar = boundExt;
        m_return = retSeq;
        setLexicalValue(boundExt.getLexicalValue());
    }

    /**
     * Clone Constructor
     */
    private LetExpression(LetExpression sequence) {
        super(sequence);
    }

    public Provider compose(ExecutionPlan plan, Provider contextItem) throws TLException {
        return translateImpl(plan, contextItem, true);
    }

    protected Provider translateImpl(ExecutionPlan plan, Provider contextItem, boolean compose) throws TLException {
        assert plan != null : "LetExpression::translate(): executionPlan is null.";
        Provider ret;

        // An external variable gets no binding cache or where handling; its value is translated
        // once and the return clause follows directly.
        if (m_boundVar.isExternal()) {
            m_bound.translate(plan, contextItem);
            ret = compose ? m_return.compose(plan, contextItem) : m_return.translate(plan, contextItem);
        } else {
            // A transform whose value is asked for writes its copies into a cache, as a for does.
            CacheRedirect redirect = (m_isTransform && !compose) ? new CacheRedirect(getLexicalValue(), inputMode(false)) : null;
            if (redirect != null) plan.addCacheRedirect(redirect);
            Provider tail = translateBinding(plan, contextItem);
            if (m_where != null) {
                // When the bound provider may yield more than one item, the restriction does not
                // ignore the stack.
                plan.addRestriction(contextItem, false, m_where.getLexicalValue()).getRestrict().ignoreStack(!tail.isSingleton());
                plan.increaseScope();
                m_where.restrict(plan, contextItem, false);
                plan.decreaseScope();
                // The OR group is reset only in translate mode; compose mode keeps it.
                if (!compose) plan.resetOrGroup();
            }
            ret = doSortAndOrCompose(plan, compose || redirect != null, contextItem);
            if (m_isUpdate && (!plan.isInLoop() || m_isTransform)) {
                // the update may be nested under one or more conditionals, the where's among them
                Provider updateRet = ret;
                while (updateRet.getDisposition() != Disposition.UPDATE) updateRet = ((Conditional) updateRet).getSuccess();
                // A transform update pushes no result and stores nothing; as a for's, it reads each
                // bound item whole, and its copies end their cache if it has one.
                if (!((Update) updateRet).isTransform()) {
                    // A for or let return has pushed and stored its own result.
                    if (m_return.getClassId() != CLASS_ID) {
                        plan.add(new UpdatePushResult((Update) updateRet));
                        plan.add(new StoreAtomic(ret, m_return.getLexicalValue()));
                    }
                } else {
                    tail.require(Provider.STORE_ALL);
                    plan.implyIterates();
                    if (redirect != null) ret = plan.endCacheRedirect(redirect);
                }
                return ret;
            }
        }
        return ret;
    }

    /**
     * <code>for</code> and <code>let</code> statements take the same basic form
     *
     * @param plan         executionPlan operator construction is centralized here
     * @param contextSteps <code>Provider</code> passing the context item.
     * @return Provider
     */
    protected Provider translateBinding(ExecutionPlan plan, Provider contextSteps) throws TLException {

        Temp varTemp = plan.addTemp();
        // A transform's let selects its items as a for does, to be read one at a time.
        Assignment binding = m_isTransform ? plan.addAssignment() : null;
        //a new scoping context starts here
        plan.increaseScope();
        //save the state of a few flags
        plan.pushState();
        // The depth and storage flags are reset just for materialising the binding; popState
        // restores the caller's values.
        plan.setDepth(0);
        plan.storeAsBinary(false);
        plan.storeAsText(false);

        //performs all of the operators needed to materialize the contents of this block
        Provider boundProvider = m_bound.translate(plan, contextSteps);

        boundProvider.setIsBound();
        // Non-singleton bindings that may be multiple, a cardinality check, which sees only the
        // items read through it, or any binding when the optimisation is blocked, are cached in a
        // Temporary, using type 4 for nodes and 1 for atomics; a transform's are not.
        if (!m_isTransform && !boundProvider.isSingleton() && (m_bound.getSequenceType().mayBeMultiple()
                || boundProvider instanceof Verify || blockSingleLetReferenceOptimization())) {
            // cache the bound sequence in memory
            boundProvider = new Temporary(m_bound.getLexicalValue(), boundProvider,
                    m_bound.getSequenceType().isNode() ?
                            4 : 1);
            plan.add(boundProvider);
        } else {
            // Record the m_bound in the variable and consume the binding
            // sequence (without caching), or, in a transform, assign it.
            m_boundVar.forBind(m_bound);
            if (binding != null) binding.setEntrypoint(boundProvider);
            else plan.add(new Consume(boundProvider, boundProvider.isSingleton()));
        }
        //keep track of the dependent branch so that we know where to restart the
        //variable branch if this is a nested loop
        varTemp.setEntryPoint(boundProvider);
        // Inside a loop the bound provider needs requirement 2 so it can restart per iteration.
        if (plan.isInLoop()) boundProvider.require(Provider.RESET);
        //restore the saved flags
        plan.popState();
        //add the current Provider to the m_boundVar so that when it is referenced down stream it
        //can be reconstructed easily
        m_boundVar.setProvider(boundProvider);
        plan.decreaseScope();
        return boundProvider;
    }

    protected final void rewriteBinding(Writer buffer) throws IOException {
        buffer.write("let $");
        buffer.write(m_boundName.getClarkForm().toString());
        buffer.write(" := ");
        m_bound.rewrite(buffer);
    }

    protected Sequence postSimplify() throws TLException {
        return this;
    }

    public Sequence inline() throws TLException {
        // A transform's first let binds as a for and is never inlined away.
        if (m_isInlinedInTransform || (!m_isTransform && checkHeuristicInlining())) {
            ((InternalVariable) m_boundVar).inline();
            // If no references to the variable remain,
            // the binding calculation can be removed altogether.
            int referenceCnt = m_boundVar.getReferenceCount();
            // With no references left the bound expression becomes EMPTY, so no work is done for
            // it.
            if (referenceCnt == 0) {
                m_bound = EMPTY;
            }
        }

        return super.inline();
    }

    /**
     * common machinery used to provide <code> m_boundVar </code> a similar interface to both external and internal variables
     */
    protected final void simplifyBinding() throws TLException {
        if (m_bound instanceof ExternalVariableExpression)
            m_boundVar = (ExternalVariableExpression) m_bound;
        else
            bindVariable();
    }

    protected void startOrderCache() {
        // a let never starts an order cache itself
        m_startOrderCache = false;
        // This cast assumes any return expression reaching here is itself an FLWRExpression.
        if (m_return != null) ((FLWRExpression) m_return).startOrderCache();
    }

    protected void checkWhere() {
        // The where clause becomes an if; a false test yields ZERO for updates and EMPTY
        // otherwise, so the sequence type must also allow zero items.
        IfExpression iff = new IfExpression(m_where,
                m_return,
                m_isUpdate ? LiteralExpression.ZERO : Expression.EMPTY);
        m_where = null;
        iff.setMetaInfo(m_return.getMetaInfo());
        iff.setSequenceType(new SequenceType(m_return.getSequenceType()));
        iff.getSequenceType().makeZeroAllowed();
        iff.setLexicalValue(getLexicalValue());
        iff.setUpdate(m_isUpdate);
        // A transform told the return 12 before the where became this if, so the if is told too.
        if (m_isTransform || m_isInlinedInTransform) iff.tell(SequenceProperties.IS_TRANSFORM_UPDATE);
        m_return = iff;
    }

    protected void bind(StaticContext statCont) {
        if (m_boundVar == null) {
            m_boundVar = new InternalVariable(m_boundName, m_bound, false, m_referenceCount);
            statCont.setBinding(m_boundVar);
        } else {
            statCont.setBinding(m_boundVar);
        }

        bindVariable();
    }

    /**
     * Makes a let inside a transform's first clause a plain let that is inlined, so that it is no
     * join and the transform copies the items of that clause, not the let's.
     */
    final void inlineInTransform() {
        m_isTransform = false;
        m_isInlinedInTransform = true;
    }

    /**
     * Binds the variable as a let; a transform's first let binds as a for, so that no reference
     * inlines it away and the transform copies each of its items.
     */
    private void bindVariable() {
        if (m_isTransform)
            m_boundVar.forBind(m_bound);
        else
            m_boundVar.letBind(m_bound);
    }

    protected void unbind(StaticContext statCont) {
    	assert m_boundVar != null : "LetExpression::unbind(): If this gets inlined by a UDF inlining, how do we record its reference count?";
    	// The reference count is saved before unbinding so that a later bind() can build an
    	// InternalVariable with it.
    	m_referenceCount = m_boundVar.getReferenceCount();
        super.unbind(statCont);
    }

    public void setBase(MetaReferenceSet base, boolean invalidate, SchemaDefinition schema, Stack stack) throws TLException {
        super.setBase(base, invalidate, schema, stack);
    }

    @Override
    public Sequence copy() {
        return new LetExpression(this);
    }


    /// HELPER FUNCTIONS  ///////////////////////////////////////

    protected final boolean checkHeuristicInlining() {

        boolean res = false;

        // Only bindings with flag 5 and without flags 0 and 2 are checked against the restriction
        // and for-iteration uses.
        if (m_bound.is(SequenceProperties.IS_QUERIABLE_BASED) && !m_bound.is(SequenceProperties.IS_RESTRICTED) && !m_bound.is(SequenceProperties.IS_PATH_RESTRICTED)) {
            // Variables used for restriction, as the base of a restricted
            // path, or iterated by a for are inlined.
            InternalVariable iv = (InternalVariable) m_boundVar;
            res = iv.isDirectlyRestricted() || iv.isBaseOfRestrictedPath() || iv.isForIterated();
        }
        
        // a reference to another variable is inlined unless that variable is external
        if (m_bound.is(SequenceProperties.IS_VARIABLE)) {
            // A plain variable reference overrides the earlier result: it is inlined exactly when
            // its target is not external.
            res = ((VariableReference)m_bound).getBinding().isExternal() ? false : true;
        }
        
        return res;
    }
    
    /**
     * Returning false lets a single-item let skip the Temporary cache; subclasses may override
     * this.
     */
    protected boolean blockSingleLetReferenceOptimization() {
    	return false;
    }
}
