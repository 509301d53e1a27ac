package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.conditional.AndExpression;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.update.AtomicUpdateExpression;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.OrderKey;
import com.drabenix.xquery.plan.logical.PartialUpdate;
import com.drabenix.xquery.plan.physical.Conditional;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.BeginReorder;
import com.drabenix.xquery.plan.physical.cache.Reorder;
import com.drabenix.xquery.plan.physical.cache.ReorderMultiple;
import com.drabenix.xquery.plan.physical.cache.ReorderSingle;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.update.Update;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// abstract parent of ForExpression and LetExpression
public abstract class FLWRExpression extends Expression {
    public static final int CLASS_ID = Expression.getUniqueClassId();

    protected SequenceType m_explicitType;
    protected Sequence m_bound;
    protected Sequence m_where;
    protected OrderByExpression m_ordering;
    protected Sequence m_return;
    protected Sequence m_lastReturn;                 // most recently appended nested return expression
    protected QName m_boundName;
    protected Variable m_boundVar;
    protected BeginReorder m_orderer;
    protected boolean m_startOrderCache;
    protected boolean m_stableOrdering;
    protected int m_referenceCount;
    protected boolean m_isUpdate;
    protected boolean m_isTransform;                 // set when a transform tells its clauses
    private boolean m_isUpdateConsistencyChecked;
    
    protected FLWRExpression() { m_isUpdate = false; }
    /**
     * The where, order and return parts start null and are filled in later by the setters, so the
     * return part must be set before simplify, translate or setBase run.
     */
    protected FLWRExpression(QName boundName, SequenceType explicitType, Sequence bound) {
        m_boundName = boundName;
        m_explicitType = explicitType;
        m_bound = bound;
        m_ordering = null;
        m_where = null;
        m_return = null;
        m_isUpdate = false;
    }
    /**
     * Deep copy that binds the variable while copying where, order and return, so references
     * inside them resolve to this copy's binding; the orderer is left null, and the update and
     * transform flags are carried over.
     */
    protected FLWRExpression(FLWRExpression parent) {
        super(parent);
        m_explicitType = parent.m_explicitType;
        m_boundName = parent.m_boundName;
        m_bound = parent.m_bound.copy();
        m_orderer = null;
        m_startOrderCache = parent.m_startOrderCache; 
        m_stableOrdering = parent.m_stableOrdering;
        m_referenceCount = parent.m_referenceCount;
        m_isTransform = parent.m_isTransform;
        // Runs before bind(sc) so that subclasses can set up whatever their bind needs.
        performSubCopy(parent);
        StaticContext sc = StaticContext.getInstance();
        
        // bind the Variables in the subsequent operations to be copied
        bind(sc);
        
        if (parent.m_where != null)
            m_where = parent.m_where.copy();
        if (parent.m_ordering != null)
            m_ordering = (OrderByExpression) parent.m_ordering.copy();
        m_return = parent.m_return.copy();
        m_isUpdate = parent.m_isUpdate;

        unbind(sc);
    }

    /**
     * Only message 12 is recorded and passed on to the return expression; every other message is
     * ignored here.
     */
    public final void tell(int msg) {
        if (msg == SequenceProperties.IS_TRANSFORM_UPDATE) {
            m_isTransform = true;
            m_return.tell(msg);
            if (m_return instanceof LetExpression) ((LetExpression) m_return).inlineInTransform();
        }
    }

    public void rewrite(Writer out) throws IOException {
        // "for $x in expr"
        rewriteBinding(out);
        out.write('\n');

        if (m_where != null) {
            out.write("where ");
            m_where.rewrite(out);
            out.write('\n');
        }
        if (m_ordering != null) {
            out.write(m_stableOrdering ? "stable order by " : "order by ");
            m_ordering.rewrite(out);
            OrderByExpression next = m_ordering.getNext();
            while (next != null) {
                out.write(',');
                next.rewrite(out);
                next = next.getNext();
            }
            out.write('\n');
        }
        out.write("return\n");
        m_return.rewrite(out);
    }
    
    public void callFnData() throws TLException {
        // cover the body
        super.callFnData();
        m_return.callFnData();
    }

    /**
     * The bound expression is inlined before the variable is bound, because it cannot refer to its
     * own variable; the other clauses are inlined while the binding is in scope.
     */
    public Sequence inline() throws TLException {
        m_bound = m_bound.inline();
        // now bind the Variables used by the subsequent operations
        StaticContext sc = StaticContext.getInstance();
        bind(sc);
        if (m_where != null)
            m_where = m_where.inline();
        if (m_ordering != null)
            m_ordering = (OrderByExpression) m_ordering.inline();
        m_return = m_return.inline();
        // unbind variables
        unbind(sc);
        return this;
    }

    public boolean isStatic() { return false; }
    
    /**
     * The step order matters: the bound expression is simplified first, then simplifyBinding sets
     * m_boundVar, which later steps read; an always-false where or an empty bound gives EMPTY, or
     * ZERO for an update.
     */
    public Sequence simplify() throws TLException {
        m_bound = m_bound.simplify();
        if (checkEmpty()) {
        	// as part of an update, the result is an update count of 0
        	return m_isUpdate ? LiteralExpression.ZERO : EMPTY;
        }
        simplifyBinding();
        // if we have an explicit type then cast appropriately; a for variable's type is each item's,
        // so its bound sequence may hold any number of them
        SequenceType explicitType = m_explicitType != null && m_boundVar.isExactlyOne()
            ? new SequenceType(m_explicitType, SequenceType.ZERO_OR_MORE) : m_explicitType;
        if (explicitType != null && !m_boundVar.isExternal() && (m_bound.getSequenceType().isUntyped() ||
                AnalysisTools.occurrenceRequiresCheck(m_bound.getSequenceType(), explicitType))) {
            m_bound = new CastExpression(false, explicitType, m_bound, m_bound.getLexicalValue());
            simplifyBinding();
        }
        if (m_where != null)
           	m_where = m_where.simplify();
        // Non-atomic Update restriction
        if (m_isUpdate) {
        	// A fresh list is passed so that every nested binding is gathered from this level
        	// downward.
        	checkUpdateConsistency(new ArrayList());
        }
        m_return = m_return.simplify();
        // A null return only happens for a partial update, and it counts as an update count of
        // zero, as does a partial update whose target is statically empty.
        if (m_return == null || (m_isUpdate && m_return == LiteralExpression.ZERO)) {
        	//	this should be a partial update
            assert m_isUpdate : "FLWRExpression::simplify(): " +
                                "null return and this is not a partial update!";
            return LiteralExpression.ZERO;
        }
        if (explicitType != null && !m_bound.getSequenceType().matches(explicitType))
            explicitTypeMismatch();
        if (m_ordering != null) {
            m_ordering = (OrderByExpression) m_ordering.simplify();
            if (m_ordering == null)
                m_startOrderCache = false;
        }
        if (m_where != null) {
            if (m_where.isStatic()) {
                // A static where that is false makes the whole expression empty, or an update count of 0 for an update.
                boolean test = m_where.effectiveBooleanValue() == FNTrue.TRUE;
                if (!test)
                    return m_isUpdate ? LiteralExpression.ZERO : EMPTY;
                // a where-expression that is always true is dropped
                m_where = null;
            }
            else
                checkWhere();
        }
        // A static sort key cannot change the order, so it is dropped.
        if (m_ordering != null && m_ordering.isStatic())
            m_ordering = null;
        // An update chain is built on the provider of its return, which sorting does not give.
        if (m_isUpdate && m_ordering != null)
            logStaticError(XQueryUpdateException.updateOrderNotSupported(getLexicalValue().toString()));
        SequenceType returnType;
        // a transform gives the copies of its bound items
        if (m_isTransform)
            returnType = new SequenceType(m_bound.getSequenceType());
        else if (m_return.getCount() > 0)
            returnType = new SequenceType(m_return.getSequenceType());
        else
            returnType = SequenceType.EMPTY;
        // With a where clause any iteration may yield nothing, so the result type must allow zero
        // items.
        if (m_where != null)
            returnType.makeZeroAllowed();
        if (m_boundVar.isExactlyOne()) {
            if (m_bound.getSequenceType().mayBeMultiple())
                returnType.allowMultiple();
            // "for $x in E return $x" with nothing else reduces to E; fn:data is moved onto E if
            // the return had it applied.
            if (m_where == null && m_ordering == null && !m_startOrderCache && m_return.getClassId() == VariableExpression.CLASS_ID
                && ((VariableExpression) m_return).getBinding() == m_boundVar) {
            	if (m_return.isFNDataApplied())
            		m_bound.callFnData();
          		return m_bound;
          	}
        }
        setSequenceType(returnType);
        // An inlineable variable with no where or order by means the return expression already
        // stands for the whole FLWR.
        if (m_boundVar.isInlineable() && m_where == null && m_ordering == null)
            return m_return;
        // subclasses may return a replacement expression; else keep going
        Sequence rewrite = postSimplify();
        if (rewrite != this)
            return rewrite;
        if (m_where == null && m_ordering == null && m_return.isStatic()) {
            int occur = m_bound.getSequenceType().getOccurrenceIndicator();
            // For a static return, this occurrence indicator of the bound type allows the loop to
            // be replaced by the return expression alone.
            if (occur == -4)
                return m_return;
        }
        return this;
    }

    public Provider translate(ExecutionPlan plan, Provider step)
        throws TLException {
        assert m_bound != null : "FLWRExpression::translateAsRoot(): m_bound is null.";
        assert m_return != null : "FLWRExpression::translateAsRoot(): m_return is null.";
        // Update FLWRs get a PartialUpdate node and their own plan scope, which must be closed
        // again after translateImpl.
        if (m_isUpdate) {
        	// insert a partial update plan
            plan.add(new PartialUpdate());
            // increase the scope for the FLWR expr to be translated
            plan.increaseScope();
        }
    	Provider returned = translateImpl(plan, step, false);
    	// restore the previous scope for whatever is next to be translated
    	if (m_isUpdate)
    		plan.decreaseScope();
        return returned;
    }

    protected abstract Provider translateImpl(ExecutionPlan plan, Provider step, boolean compose)
        throws TLException;

    public final Sequence  getBoundExpression() { return m_bound; }
    public final void      setBoundExpression(Sequence s) { m_bound = s; }
    public final Sequence  getWhereExpression() { return m_where; }
    /**
     * While clauses are being built, a where belongs to the innermost nested FLWR once one has
     * been attached; a second where is ANDed with the first.
     */
    public final void      setWhereExpression(Sequence s) {
        if (m_lastReturn == null) {
            if (m_where == null)
                m_where = s;
            else
                m_where = new AndExpression(m_where, s);
        }
        else
            ((FLWRExpression)m_lastReturn).setWhereExpression(s);
    }
    public final Sequence  getOrderByExpression() { return m_ordering; }
    public final Sequence  getReturnExpression() { return m_return; }
    /**
     * The first call sets the return; each later call nests a FLWR inside the most recent one and
     * pushes any pending where and order by down into it, so they apply at the innermost level.
     */
    public final void      setReturnExpression(Sequence s) {
        if (m_return == null)
            m_return = s;
        else {
            if (m_lastReturn == null)
                m_lastReturn = m_return;
            if (m_where != null) {
                ((FLWRExpression)m_lastReturn).setWhereExpression(m_where);
                m_where = null;
            }
            if (m_ordering != null) {
                ((FLWRExpression)m_lastReturn).setOrderByExpression(m_ordering);
                // Only the outermost FLWR keeps the order cache start, so the inner one has it
                // cleared.
                if (m_startOrderCache)
                    ((FLWRExpression)m_lastReturn).m_startOrderCache = false;
                m_ordering = null;
            }
            ((FLWRExpression)m_lastReturn).setReturnExpression(s);
            m_lastReturn = s;
        }
    }
    public final QName     getBoundName() { return m_boundName; }
    public final void      setBoundName(QName bind) { m_boundName = bind; }

    /**
     * An unordered context discards the order by, and it also stops the order cache from starting.
     */
    public void setIsUnordered(boolean isUno) {
        if (m_bound != null)
            m_bound.setIsUnordered(isUno);
        if (m_where != null)
            m_where.setIsUnordered(isUno);

        m_return.setIsUnordered(isUno);
        if (isUno && m_ordering != null) {
            m_ordering = null;
        }
        if (isUno)
            m_startOrderCache = false;
    }

    public Provider compose(ExecutionPlan plan, Provider step)
        throws TLException {
        Provider returned = null;
        if (m_isUpdate) {
        	// insert a partial update plan
            plan.add(new PartialUpdate());
            // increase the scope for the FLWR expr to be translated
            plan.increaseScope();
        }
        returned = translateImpl(plan, step, true);
        // restore the previous scope for whatever is next to be translated
        if (m_isUpdate)
        	plan.decreaseScope();
        return returned;
    }

		public final int getClassId() { return CLASS_ID; }

    /**
     * Rebuilds the meta references with this variable bound while the clauses run; the bindings
     * added by this level are pruned from the stack size saved at entry only when invalidate is
     * set.
     */
    public void setBase(final MetaReferenceSet current, final boolean invalidate, final SchemaDefinition definition, final Stack bindings)
        throws TLException {
        m_referenceCount = 0;
        if (m_sequenceType != null)
            m_sequenceType.resolve();
        if (m_explicitType != null)
            m_explicitType.resolve();
        StaticContext sc = StaticContext.getInstance();
        int level = bindings.getSize();
        m_bound.setBase(current, false, definition, bindings);
        bind(sc);
        if (m_where != null)
            m_where.setBase(current, false, definition, bindings);
        if (m_ordering != null)
            m_ordering.setBase(current, false, definition, bindings);
        m_return.setBase(current, false, definition, bindings);
        if (invalidate)
            MetaReferenceSet.prune(level, bindings);
        unbind(sc);
    }

    public MetaReferenceSet getMetaInfo() {
        return m_return.getMetaInfo();
    }

    public String toString() {
        return m_lexicalValue.toString();
    }

    /**
     * Ordering applies only when the bound variable takes one item at a time, as a for does.
     */
    public final boolean isOrdered() { return m_ordering != null && m_boundVar.isExactlyOne(); }

    /**
     * The update flag reaches nested for/let returns, but it does not go into other return kinds.
     */
    public final void setUpdate(boolean isUpdate) {
        m_isUpdate = isUpdate;
        // propagate to a nested for/let return expression
        int classId = m_return.getClassId();
        if (classId == LetExpression.CLASS_ID || classId == ForExpression.CLASS_ID)
            ((FLWRExpression)m_return).setUpdate(isUpdate);
    }

    protected abstract void simplifyBinding() throws TLException;
    protected boolean checkEmpty() { return false; }
    protected abstract void bind(StaticContext sc);
    protected void unbind(StaticContext sc) { sc.removeBinding(m_boundName); }
    /**
     * Sort keys are translated under an OrderKey in their own scope; one key uses ReorderSingle
     * and several use ReorderMultiple. setOrderer must have set m_orderer before this runs, or the
     * call below fails.
     */
    protected Provider doSortAndOrCompose(ExecutionPlan plan, boolean compose, Provider step)
        throws TLException {
        Reorder reorder = null;
        if (m_ordering != null) {
            if (m_ordering.getNext() == null)
                reorder = new ReorderSingle(m_ordering.getLexicalValue(),
                                            m_ordering.isStable(),
                                            StaticContext.getInstance().getUseCacheProxy());
            else
                reorder = new ReorderMultiple(getLexicalValue(),
                                              m_ordering.isStable(),
                                              StaticContext.getInstance().getUseCacheProxy());
            m_orderer.setReorder(reorder);
            OrderKey key = (OrderKey) plan.add(new OrderKey(null));
            plan.increaseScope();
            OrderByExpression child = m_ordering;
            while (child != null) {
                Argument value = (Argument) child.translate(plan, step);
                key.add(value);
                reorder.orderBy(child.getModifier(), value, child.getBasicType());
                child = child.getNext();
            }
            plan.add(reorder);
            plan.decreaseScope();
        }
    	// if there is no return expression, then this node has no operation attached when it is translated,
    	// 			so it needs to be skipped here so that the Consume node below is not added
        boolean isNoReturnExpr = (m_return == EMPTY) ? true : false;
        // translate the return expression, possibly depending on sort key result
        // the update notifications are only relevant if a return-expression will actually be created & executed.
        if (m_isUpdate && !isNoReturnExpr) {
            m_return.tell(SequenceProperties.IGNORE_RESULT);
            m_return.tell(SequenceProperties.IN_COMPLEX_UPDATE);
        }
        // finish up
        Provider rtnval;
        if (m_ordering == null && !compose)
            rtnval = m_return.translate(plan, step);
        else {
            rtnval = m_return.compose(plan, step);
            if (m_ordering != null) {
                // With sorting, output comes from the reorder entry ender, so no provider is
                // returned.
                rtnval = null;
                plan.add(reorder.entryEnder());
            }
        }
    	// the returned plan needs a Consume node; it is not added if the return expression is a for or let expression
    	if (m_isUpdate && !isNoReturnExpr)
    	{
    		Provider temp = rtnval;
    		// find the final update, and see if it is a transform or not
    		while (temp.getDisposition() != Disposition.UPDATE)
    			temp = ((Conditional)temp).getSuccess();
    		// check transform...
    		boolean isTransform = ((Update)temp).isTransform();
    		if (!isTransform)
    		{
	    		int classId = m_return.getClassId();
	      	// Nested for/let returns add their own Consume node, so one is not added here as well.
	      	if (classId != ForExpression.CLASS_ID && classId != LetExpression.CLASS_ID)
		    		plan.add(new Consume(rtnval, false));
    		}
    	}
        if (m_ordering != null) {
            plan.implyIterates();
        }
        return rtnval;
    }

    public void setOrderByExpression(OrderByExpression key) {
        startOrderCache();
        if (m_lastReturn != null) {
            // A let hands the start on to the for below it; if that is not the innermost FLWR,
            // the innermost one must not start a second order cache.
            boolean startsInside = ((FLWRExpression)m_lastReturn).m_startOrderCache;
            ((FLWRExpression)m_lastReturn).setOrderByExpression(key);
            if (m_startOrderCache || !startsInside)
                ((FLWRExpression)m_lastReturn).m_startOrderCache = false;
            m_stableOrdering = key.isStable();
        }
        else if (m_ordering == null)
            m_ordering = key;
        else
            m_ordering.setNext(key);
    }

    protected abstract void startOrderCache();
    protected abstract void checkWhere();
    /**
     * Passes the orderer down to the first nested FLWR that has an order by; it returns false if
     * none is found. CLASS_ID here is this abstract class's own id.
     */
    protected boolean setOrderer(BeginReorder o) {
        if (m_ordering == null) {
            int classId = m_return.getClassId();
            if (classId == ForExpression.CLASS_ID || classId == CLASS_ID) {
                FLWRExpression flwrStep = (FLWRExpression) m_return;
                return flwrStep.setOrderer(o);
            }
            else
                return false;
        }
        else {
            m_orderer = o;
            return true;
        }
    }
    protected void explicitTypeMismatch() throws TLException {
        // raise staticerror
        StaticContext sc = StaticContext.getInstance();
        sc.error(StaticException.flwrExplicitTypeMismatch(m_explicitType.toString(), m_bound.getLexicalValue().toString(), m_return.getSequenceType().toString()));
    }
    protected Sequence postSimplify() throws TLException {
        return this;
    }
    protected void performSubCopy(FLWRExpression parent) {}
    protected abstract void rewriteBinding(Writer out) throws IOException;

    /**
     * Two different exactly-one variables in one update chain count as an update join, and that is
     * reported as a static error.
     */
    private final void verifyInnerBinding(List bindings) throws TLException {
		// if the bound variable is exactly-one, any other exactly-one binding
		//   collected in bindings is an unsupported update join
		if (m_boundVar.isExactlyOne()) {
			// check for exactly-one
			Iterator iter = bindings.iterator();
			while (iter.hasNext()) {
				Variable b = (Variable)iter.next();
				if (b != m_boundVar && b.isExactlyOne()) {
					Sequence expr = b.getBoundSequence();
					logStaticError(XQueryUpdateException.updateJoinNotSupported(getLexicalValue().toString(), expr.getLexicalValue().toString()));
				}
			}
		}

    }

    private final void checkUpdateConsistency(List bindings) throws TLException
    {
    	checkUpdateConsistency(this, bindings);
    }

    /**
     * A flag makes the check run at most once for each expression; bound variables that are not
     * external are gathered from the outer levels down to the inner ones before the atomic update
     * is checked against them.
     */
    private final void checkUpdateConsistency(Sequence caller, List bindings) throws TLException {
        if (!m_isUpdateConsistencyChecked) {
	        m_isUpdateConsistencyChecked = true;
	        // verify binding of item expression
	        if (!m_boundVar.isExternal()) {
			bindings.add(m_boundVar);
	        }
	        // now see if the sub-expression is another flwr, let or conditional
	        int classId = m_return.getClassId();
	        if (classId == ForExpression.CLASS_ID || classId == LetExpression.CLASS_ID)
	        {
			((FLWRExpression)m_return).checkUpdateConsistency(bindings);
			verifyInnerBinding(bindings);
	        }
	        else if (classId == IfExpression.CLASS_ID)
	        {
	        	Sequence success = ((IfExpression)m_return).getSuccessExpression();
		    if (success.getClassId() == AtomicUpdateExpression.CLASS_ID)
		    {
		        ((AtomicUpdateExpression)success).checkUpdateConsistency(caller, bindings);
		    }
	        }
	        else
	        {
	        	if (classId == AtomicUpdateExpression.CLASS_ID)
	        	{
	        		// this is where the real check takes place...
	        		((AtomicUpdateExpression)m_return).checkUpdateConsistency(caller, bindings);
	        	}
	        }
        }
    }
}
