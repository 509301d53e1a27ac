package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Assignment;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.Conditional;
import com.drabenix.xquery.plan.physical.Position;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.cache.BeginReorder;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.sequence.Single2Sequence;
import com.drabenix.xquery.plan.physical.store.StoreAtomic;
import com.drabenix.xquery.plan.physical.store.StoreContent;
import com.drabenix.xquery.plan.physical.update.Update;
import com.drabenix.xquery.plan.physical.update.UpdatePushResult;

import java.io.IOException;
import java.io.Writer;

/**
 * Represents a for expression in XQuery. A for expression is used to iterate
 * over a sequence of values, binding those values, usually nodes, to a
 * variable.
 */
public class ForExpression extends FLWRExpression {

    /**
     * The name specified for the position variable, if specified. If the
     * optional <tt>at</tt> clause is not specified, then no position
     * variable is stored and , consequently, the value of one is not
     * assigned to this name field.
     */
    private QName       m_positionName;

    /**
     * The internal variable representing the name of the position variable if
     * specified in a <tt>for</tt> expression.
     */
    private Variable    m_positionVar;


    /**
     * Creates an empty <tt>ForExpression</tt>.
     */
    protected ForExpression() {
        super();
    }


    /**
     * Creates a new <tt>ForExpression</tt> given the name of the variable
     * to which the value of each sub-binding of the <tt>bound</tt>
     * parameter will be assigned. The default type of the bound variable is
     * assumed to be the full set of nodes.
     *
     * @param boundName The name to which the value of the sub-expression
     *                  sub-binding will be assigned.
     * @param bound The expression that identifies the sequence of zero or
     *              more items to be bound to <em>boundName</em>.
     */
    public ForExpression(final QName boundName, final Sequence bound) {
        super(boundName, null, bound);
    }


    /**
     * Creates a new <tt>ForExpression</tt> given the name of the variable
     * to which the value of each sub-binding of the <tt>bound</tt>
     * parameter will be assigned and the name of the variable to which the
     * position of each sub-binding relative to its own parent will be
     * assigned. The default type of the bound variable is assumed to be the
     * full set of nodes.
     *
     * @param boundName The name to which the value of the sub-expression
     *                  sub-binding will be assigned.
     * @param positionName The name to which the position of the current
     *                     sub-binding is to be assigned.
     * @param bound The expression that identifies the sequence of zero or
     *              more items to be bound to <em>boundName</em>.
     */
    public ForExpression(final QName boundName, final QName positionName,
                         final Sequence bound) {
        super(boundName, null, bound);
        m_positionName = positionName;
    }


    /**
     * Creates a new <tt>ForExpression</tt> given the name of the variable
     * to which the value of each sub-binding of the <tt>bound</tt>
     * parameter will be assigned, the sequence type to which the variable
     * evaluated by the <tt>bound</tt> sequence will be limited to at
     * runtime, and the binding sequence itself.
     *
     * @param boundName The name to which the value of the sub-expression
     *            sub-binding will be assigned.
     * @param explicitType The sequence type to which the bound variable will
     *            be constrained at runtime.
     * @param bound The sequence whose resulting value binding will be
     *            assigned to the <em>boundName</em> variable.
     */
    public ForExpression(final QName boundName,
                         final SequenceType explicitType,
                         final Sequence bound) {
        super(boundName, explicitType, bound);
    }


    /**
     * Creates a new <tt>ForExpression</tt> given the name of the variable
     * to which the value of each sub-binding of the <tt>bound</tt>
     * parameter will be assigned, the sequence type to which the variable
     * evaluated by the <tt>bound</tt> sequence will be limited to at
     * runtime, the name of the variable to which the position of each
     * sub-binding relative to its own parent will be assigned, and the
     * binding sequence itself.
     * 
     * @param boundName
     *                  The name to which the value of the sub-expression
     *                  sub-binding will be assigned.
     * @param explicitType The sequence type to which the bound variable will
     *            be constrained at runtime.
     * @param positionName
     *                  The name to which the position of the current
     *                  sub-binding is to be assigned.
     * @param bound
     *                  The sequence whose resulting value binding will be
     *                  assigned to the <em>boundName</em> variable.
     */
    public ForExpression(final QName boundName,
                         final SequenceType explicitType,
                         final QName positionName, final Sequence bound) {
        super(boundName, explicitType, bound);
        m_positionName = positionName;
    }


    /**
     * Creates an identical copy of this <tt>ForExpression</tt>, but with no
     * references whatsoever to the real <tt>ForExpression</tt> being
     * duplicated. The only objects referenced by this new object are those
     * that are immutable or that are also deep copies of the objects
     * referenced by the original <tt>ForExpression</tt>.
     *
     * @param forExpression The for expression to produce this copy from.
     */
    private ForExpression(final ForExpression forExpression) {
        super(forExpression);
    }


    /**
     * Returns a copy of this expression. The copy is a <em>deep copy</em>
     * and is completely independent of this object.
     */
    public Sequence copy() {
        // The private copy constructor only delegates to the superclass. The position variable is
        // not copied and is rebuilt by bind() from the position name.
        return new ForExpression(this);
    }


  //--------------------------------------------------------------------------
  //
  //  Default Expression Translation
  //
  //--------------------------------------------------------------------------


    public void setBase(final MetaReferenceSet baseReferences,
                        final boolean invalidate,
                        final SchemaDefinition schemaDefinition,
                        final Stack scope)
                                throws TLException {
        super.setBase(baseReferences, invalidate, schemaDefinition,
                      scope);

        //- If we have meta-info on this, then we must be able to
        //- generically process this.
        if (getMetaInfo() != null)
            getMetaInfo().enableGenericTracking();
    }


    /**
     * An inlined call's arguments give the result other meta information, so its generic tracking
     * is enabled as setBase does, for the paths over the result that are decorated again.
     */
    public Sequence inline() throws TLException {
        final Sequence inlined = super.inline();
        if (getMetaInfo() != null && !getMetaInfo().isGenericTrackingEnabled())
            getMetaInfo().enableGenericTracking();
        return inlined;
    }


    public final Provider translateImpl(final ExecutionPlan plan,
                                        final Provider contextStep,
                                        final boolean doCompose)
                                            throws TLException {
        assert m_bound != null : "ForExpression::translateAsRoot(): m_bound is null.";
        assert m_return != null : "ForExpression::translateAsRoot(): m_return is null.";

        //- Disable generic processing if necessary.
        if (getMetaInfo() != null && getMetaInfo().isGenericTrackingEnabled())
            getMetaInfo().markGenericActive(false);

        // Paired with popState just before returning. An exception thrown in between leaves the
        // pushed state on the plan.
        plan.pushState();

        //- Reset the primary restriction count.
        plan.enablePrimaryRestrictions();

        //- Our master return point (success pointer).
        Provider master = null;

        //- Our reorder provider, only set when ordering is cached.
        BeginReorder reorder = null;

        //- Cache results or redirect?
        final CacheRedirect maxRedirect;
        final CacheRedirect secRedirect;

        //- Special handling for order-by to make sure we don't return
        //- unique identifiers or the results of other for-in; where;
        //- return expressions, depending on location.
        m_startOrderCache = m_startOrderCache &&
                            !m_isUnordered &&
                            setOrderer(reorder = new BeginReorder(getLexicalValue()));

        //- Determine where to control input to the return expression, to make sure
        //- it's only doing work when unprocessed XML is available.
        if (doCompose)
            maxRedirect = m_startOrderCache ? reorder : null;
        else
            maxRedirect = new CacheRedirect(getLexicalValue(), inputMode(false));
        // Kept as its own final so that the redirect ended near the bottom, and the test that
        // re-enables generic processing, refer to exactly the redirect chosen here.
        secRedirect = maxRedirect;

        //- Increase scope to allow the ordering to not merge with anything above it.
        if (m_startOrderCache) {
            // The scope opened here is closed by the decreaseScope inside the order-cache block
            // further down. Both are guarded by the same flag, so they stay paired.
            plan.addOrder(m_stableOrdering, false, false);
            plan.increaseScope();
        }

        //- Signal to any tree walker that we've encountered a return redirector.
        if (maxRedirect != null)
            plan.addCacheRedirect(maxRedirect);

        //- Add in the reorder if needed.
        if (m_startOrderCache && !doCompose)
                plan.add(reorder);

        //- Add the binding, and make sure we know about it.
        final Assignment binding = plan.addAssignment();
        // Opens a scope for selecting the bound sequence. It is closed once the position counter
        // has been added, before the continuation scope is created.
        plan.increaseScope();

        //- Record the parent's continuation for later resets.
        final Provider parent = plan.getInScopeAssignment();

        //- Select the sequence to be bound.
        Provider bindSequence = m_bound.select(plan, contextStep);

        //- Wrap a singleton so it can be iterated as a sequence.
        if (bindSequence.isSingleton()) {
            // The wrapper replaces bindSequence from here on, so the entry point, the bound flag
            // and the bound variable all see the wrapper, not the singleton.
            bindSequence = new Single2Sequence(bindSequence);
            plan.add(bindSequence);
        }

        //- Now, add the first item provider.
        binding.setEntrypoint(bindSequence);

        //- Optimize away a few conditionals, if we're at the top loop.
        bindSequence.setIsBound();
        // Only an inner loop whose bound sequence is neither the parent itself nor refined
        // directly from the parent re-requires the parent context.
        if (plan.isInInnerLoop() &&
            bindSequence != parent && (!bindSequence.isRefinable() ||
                                       bindSequence.getBase() != parent)) {

            //- We are an inner loop. We must now re-require the parent context.
            bindSequence.require(Provider.RESET);
        }

        //- If there is a position variable specified, then wrap the base in a
        //- counter to count each sequence we see, and then substitute in the
        //- output from the counter
        if (m_positionVar != null) {

            //- Start by substituting the provider for the assignment binding.
            final Provider base = bindSequence.getBase();
            // The counter and the position both sit on the base of the bound sequence, not on the
            // sequence itself. m_positionVar exists only when bind() ran with a position name set,
            // so without an at clause this block is skipped.
            final ConcreteCounter counter = new ConcreteCounter(base);
            plan.add(counter);
            final Position position = new Position(base);
            position.setIsBound();
            m_positionVar.setProvider(position);
        }
        plan.decreaseScope();

        //- Of course, the continuation lives inside this binding
        final Provider posParent = plan.newScope(bindSequence.getBase());

        //- Restrict the scope of the bound variable to the continuation expression.
        m_boundVar.setProvider(bindSequence);

        //- If the where clause is non-null, we will need to insert additional
        //- meta-information based selection.
        if (m_where != null) {
            // The restriction is ANDed onto the restrictions already in place, so any open OR
            // group must be cleared first.
            plan.resetOrGroup();

            //- All external restrictions are already in place and ANDed together.
            //- Now, just AND this one onto it.
            plan.addRestriction(bindSequence, false, m_where.getLexicalValue());

            //- Now, push everything forward physically this time.
            plan.increaseScope();
            // The extra scope keeps the physical where restriction from merging with the enclosing
            // scope. It is closed right after.
            m_where.restrict(plan, bindSequence, false);
            plan.decreaseScope();
        }

        //- We have finished handling order by and where, and are now
        //- finally adding the return expression itself.
        master = doSortAndOrCompose(plan, true, contextStep);

        //- Verify if the previous element iterates.
        final boolean innerFor = plan.isInInnerLoop();

        //- Without an ordering, the loop implies iteration.
        if (m_ordering == null)
            plan.implyIterates();

        //- Do not perform any update pushes in the case that the universe is also
        //- bound. If there is a stored fragment, it has to be saved outside this loop.
        //- A transform's for reads its whole source even inside another loop.
        final boolean bindUniverse = m_return == Expression.EMPTY;
        if (m_isUpdate && !bindUniverse && (!innerFor || m_isTransform)) {
            // Walks the success chain until the provider whose disposition is 'U'. Every provider
            // passed on the way must be a Conditional, or the cast fails; if no such provider is
            // reached, the loop ends on a null or a failed cast.
            while (master.getDisposition() != Disposition.UPDATE)
                master = ((Conditional)master).getSuccess();
            if (!((Update)master).isTransform()) {

                //- Push all results down to the bottom.
                plan.add(new UpdatePushResult((Update)master));

                //- If we're an updating query, convert to atomics and merge.
                plan.add(new StoreAtomic(master, m_return.getLexicalValue()));
            } else {

                //- Handle by converting to skip singles.
                bindSequence.require(Provider.STORE_ALL);
            }
        }

        //- Burn all caches utilized by the sequence ordering.
        if (m_startOrderCache) {

            //- There will be a single end.
            if (doCompose)
                master = plan.endCacheRedirect(reorder);
            else {
                // Without composition, the reorder end becomes a plan step of its own. With
                // composition, it is produced by ending the cache redirect instead.
                master = reorder.getEnd();
                plan.add(master);
            }

            //- Maintain through the rest of the query processing.
            plan.decreaseScope();

            //- Save with an end; atomic values, like mixed items, are spaced apart.
            final boolean mark = m_sequenceType.getNodeType() == 15 || !m_sequenceType.isNode();
            plan.add(new StoreContent(master, plan.getDepth(), plan.isBinaryOutput(),
                                      mark, plan.isUniqueIdRequired(), m_lexicalValue));
        }

        //- Part of the trick on which nodes are returned must be marking all duplicate
        //- nodes as having an origin of the target bound nodes (grand-parent, really)
        //- so that we can return all duplicate entries. This is because otherwise we
        //- would continue on, ultimately, to caching engines, and we would so not want
        //- to push the duplicate, original nodes into the XML cache for every iteration
        //- of the parent loop!
        if (master != null && plan.isInLoop()) {
            // Only a master whose origin differs from the origin of the current scope is
            // re-required. This keeps duplicate nodes tied to the bound nodes rather than cached
            // again on each pass of the parent loop.
            final Source masterSource = master.getOrigin();
            if (masterSource != null && masterSource !=
                                        plan.getInScope().getOrigin())
                master.require(Provider.RESET);
        }

        //- Mark the last time this return expression will execute and store
        //- this.
        if (!doCompose)
            master = plan.endCacheRedirect(secRedirect);

        //- Revert the current scope.
        plan.revertScope(posParent);
        plan.popState();

        //- Re-enable generic processing if necessary.
        if (secRedirect != null && getMetaInfo() != null &&
            getMetaInfo().isGenericTrackingEnabled())
            getMetaInfo().markGenericActive(true);

        return master;
    }


    public Provider compose(final ExecutionPlan plan,
                            final Provider physicalStep)
                                throws TLException {
        return translateImpl(plan, physicalStep, true);
    }


    public final Provider translate(final ExecutionPlan plan,
                                    final Provider contextStep)
                                        throws TLException {
        assert m_bound != null : "ForExpression::translateAsRoot(): m_bound is null.";
        assert m_return != null : "ForExpression::translateAsRoot(): m_return is null.";

        return translateImpl(plan, contextStep, false);
    }


    protected final void rewriteBinding(final Writer out) throws IOException {
        out.write("for $");
        out.write(m_boundName.getClarkForm().toString());
        if (m_positionName != null) {
            out.write(" at $");
            out.write(m_positionName.getClarkForm().toString());
        }
        out.write(" in ");

        m_bound.rewrite(out);
    }


    protected void performSubCopy(final FLWRExpression expr) {
        super.performSubCopy(expr);
        // Only the position name is carried over. The position variable is left for bind() to
        // create on the copy.
        m_positionName = ((ForExpression)expr).m_positionName;
    }


    protected final void simplifyBinding() throws TLException {
        m_boundVar.forBind(m_bound);
    }


    protected boolean checkEmpty() {
        // An empty binding sequence marks the whole expression as empty, whatever its return
        // clause is.
        return m_bound == Expression.EMPTY;
    }


    /**
     * An existing bound variable is reused. It is re-pointed only when the bound sequence object
     * has changed, for example after simplification replaced it.
     */
    protected void bind(final StaticContext staticContext) {
        if (m_boundVar == null)
            m_boundVar = new InternalVariable(m_boundName, m_bound, true);
        else if (m_boundVar.getBoundSequence() != m_bound)
                m_boundVar.forBind(m_bound);

        // The position variable is created only once and is derived from the bound variable, so
        // the bound variable must exist first.
        if (m_positionVar == null && m_positionName != null)
            m_positionVar = new InternalVariable(m_positionName,
                                                 new PositionalExpression(m_boundVar), true);
        // The bound variable is registered before the position variable. Both stay registered
        // until unbind() removes them.
        staticContext.setBinding(m_boundVar);
        if (m_positionName != null)
            staticContext.setBinding(m_positionVar);
    }


    protected void unbind(final StaticContext staticContext) {
        super.unbind(staticContext);
        // The position binding is removed by name, using the same condition under which bind()
        // registered it.
        if (m_positionName != null)
            staticContext.removeBinding(m_positionName);
    }


    public Sequence simplify() throws TLException {

        Sequence ret = this;

        //- Simplify the bound expressions.
        ret = super.simplify();

        //- Inform the bound sequence that it need not worry about zero
        //- handling in this context.
        m_bound.tell(SequenceProperties.IS_ITERATED);

        return ret;
    }


    protected void startOrderCache() {
        // Set before translation; translateImpl clears the flag again if the expression is
        // unordered or no orderer can be set.
        m_startOrderCache = true;
    }


    /**
     * Intentionally empty. Unlike other FLWR forms, a for expression allows its position variable
     * in the where clause.
     */
    protected void checkWhere() {
        //- Position may be used in where, not relevant.
    }


    /**
     * If a position variable name was specified in this for expression,
     * then this field contains the name of that variable. This field
     * optional.
     * 
     * @return The name of the position variable, or <tt>null</tt> if the
     *         value of one (for expressions that do not define a variable
     *         name) or the value of the first position (for expressions that
     *         define a variable name but do not specify a position variable
     *         name) is to be returned.
     */
    public final QName getPositionName() {
        return m_positionName;
    }


    /**
     * This mutator method is used to indicate that a
     * postion variable name has been associated with this for expression.
     * The {@link #getPositionName()} accessor can then be used to
     * retreieve that name.
     * 
     * @param positionName
     *            The name of the position variable, or <tt>null</tt> if the
     *            value of one (for expressions that do not define a variable
     *            name) or the value of the first position (for expressions
     *            that define a variable name but do not specify a position
     *            variable name) is to be returned.
     */
    public final void setPositionName(final QName positionName) {
        m_positionName = positionName;
    }

}
