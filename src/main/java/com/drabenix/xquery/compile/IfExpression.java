package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.update.PartialUpdateExpression;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.PartialUpdate;
import com.drabenix.xquery.plan.physical.Conditional;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Goto;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;
import com.drabenix.xquery.plan.physical.update.Update;

/**
 * Implements the logic for the <code>if</code> expression.
 *
 * Container class which holds two ExprSingle items. If the 'test' portion of the
 * if statement evaluates to true then the 'success' expression is evaluated. If
 * the test evaluates to false then the 'failure' expression is evaluated.
 * If <code>m_isUpdate</code> is flagged true then the then and else branches
 * contain updates.
 */

public class IfExpression extends Expression {

    public static final int CLASS_ID = Expression.getUniqueClassId();

    public int getClassId() {
        return CLASS_ID;
    }
    
    private Sequence m_success;
    private Sequence m_failure;
    private Sequence m_test;
    private boolean m_isUpdate;
    private boolean m_isResultIgnored;
    private boolean m_isTransform;
    /**
     * The update whose processor the updates of this if share, when it is a branch of an if of
     * updates; null otherwise.
     */
    private Update m_parentUpdate;

    public IfExpression(Sequence test, Sequence success, Sequence failure) {
        this(test, success, failure, false);
    }

    public IfExpression(Sequence test, Sequence success, Sequence failure, boolean isUpdate) {
        m_test = test;
        m_success = success;
        m_failure = failure;
        m_isUpdate = isUpdate;
    }

    //
    // Constructor without an else branch.
    //
    public IfExpression(Sequence test, Sequence success) {
        this(test, success, null, false);
    }

    /**
     * copy constructor
     */
    private IfExpression(IfExpression src) {
        super(src);
        m_success = src.m_success != null ? src.m_success.copy() : null;
        m_failure = src.m_failure != null ? src.m_failure.copy() : null;
        m_test = src.m_test != null ? src.m_test.copy() : null;
        m_isUpdate = src.m_isUpdate;
        m_isTransform = src.m_isTransform;
    }

    /**
     * Message 10 sets the result-ignored flag and 12 the transform flag; 10, 11 and 12 reach the
     * branches, any other message is dropped. Assumes both branches are non-null.
     */
    public final void tell(int msg) {

        switch (msg) {
        case SequenceProperties.IGNORE_RESULT:
            // Result is ignored; falls through to pass the message on.
            m_isResultIgnored = true;
        case SequenceProperties.IN_COMPLEX_UPDATE:
        case SequenceProperties.IS_TRANSFORM_UPDATE:
            if (msg == SequenceProperties.IS_TRANSFORM_UPDATE) m_isTransform = true;
            m_success.tell(msg);
            m_failure.tell(msg);
            break;
        }
    }

    public void setIsUnordered(boolean flag) {

        super.setIsUnordered(flag);
        m_test.setIsUnordered(flag);
        m_success.setIsUnordered(flag);
        m_failure.setIsUnordered(flag);

    }

    public final boolean isStatic() {
        if (m_test.isStatic()) {
            // A static test chooses its branch now, so only the chosen branch has to be static as
            // well.
            return m_test.effectiveBooleanValue() == FNTrue.TRUE ?
                    m_success.isStatic() : m_failure.isStatic();
        }
        return false;
    }

    public void setBase(MetaReferenceSet base, boolean mustInvalidate,
            SchemaDefinition schema, Stack scope) throws TLException {

        if (m_sequenceType != null)
            m_sequenceType.resolve();

        // Each call adds one reference to the shared base; all three parts are then set against
        // that same base with invalidation on.
        if (base != null)
            base.incrementRefs();

        if (m_test != null)
            m_test.setBase(base, true, schema, scope);

        if (m_success != null)
            m_success.setBase(base, true, schema, scope);

        if (m_failure != null)
            m_failure.setBase(base, true, schema, scope);
    }

    /**
     * Passes fn:data() on to both branches, whose items the conditional hands on.
     */
    public void callFnData() throws TLException {
        super.callFnData();
        m_success.callFnData();
        m_failure.callFnData();
    }

    public Sequence copy() {
        return new IfExpression(this);
    }

    public Sequence inline() throws TLException {

        m_success = m_success != null ? m_success.inline() : null;
        m_failure = m_failure != null ? m_failure.inline() : null;
        m_test = m_test != null ? m_test.inline() : null;

        return this;
    }

    public MetaReferenceSet getMetaInfo() {
        return verifyGenericallyDecorated();
    }

    /**
     * A test that resolves statically removes the if and leaves only the chosen branch. Otherwise
     * both arms are simplified and the result type is derived from them.
     */
    public final Sequence simplify() throws TLException {

        m_test = m_test.simplify();

        //
        // If the test expression was statically resolvable...
        //
        if (m_test.isStatic()) {

           //
           // Return the corresponding result expression.
           //
           Sequence toReturn = 
               m_test.effectiveBooleanValue() == FNTrue.TRUE 
                   ? m_success.simplify() 
                   : m_failure.simplify();

           //
           // Empty results become ZERO for updates, EMPTY otherwise.
           //
           if (toReturn == null || toReturn.getCount() == 0) {
        	   // An update always has to produce a value, so an empty chosen branch turns into the
        	   // literal zero and not into the empty sequence.
        	   return m_isUpdate ? LiteralExpression.ZERO : EMPTY;
              
           }
           	   
           return toReturn;

        } 

        //
        // Simplify our arms.
        //
        m_success = m_success != null ? m_success.simplify() : null;
        // Nulls are only replaced after this call, so in the non-update path both arms must
        // already be non-null here.
        m_failure = m_failure != null ? m_failure.simplify() : null;

        
        //
        //if...then...elses are updates
        //
        if (m_isUpdate) {
        	 // We always return something for updates but a 0 rather than an empty
            m_success = null==m_success ? LiteralExpression.ZERO : m_success;
            // A missing else branch becomes zero for updates, so compose can translate both arms
            // without checking for null.
            m_failure = null==m_failure ? LiteralExpression.ZERO : m_failure;

            // updates always yield an integer
            setSequenceType(ImmutableSequenceType.ONE_INTEGER);

            // short circuits
            if (m_success.getCount() == 0) {
                // If both arms are empty the whole update reduces to zero. If only the then arm is
                // empty, it becomes zero so that both arms return one integer.
                if (m_failure.getCount() == 0)
                    return LiteralExpression.ZERO;
                else
                    m_success = LiteralExpression.ZERO;
            }
            
            if (m_failure.getCount() == 0)
                m_failure = LiteralExpression.ZERO;
        
        }
        else {

         //
         // Special case 'empty' else conditions
         //
         if (m_success.getCount() == 0) {

             if (m_failure.getCount() == 0) {

                 //
                 // Short-circuit empty if-then-else.
                 //
                 return EMPTY;

             }

             // When one arm is empty the result keeps the other arm's type but allows zero items.
             // For example, a then arm of one integer gives zero-or-one integers.
             setSequenceType(new SequenceType(m_failure.getSequenceType()));
             m_sequenceType.makeZeroAllowed();

         } else if (m_failure.getCount() == 0) {

             setSequenceType(new SequenceType(m_success.getSequenceType()));
             m_sequenceType.makeZeroAllowed();

         } else {

             //
             // Derive the SequenceType.
             //
             SequenceType st = new SequenceType(m_success.getSequenceType());
             // The type has to cover both arms, so the else type is merged into the then type.
             st.merge(m_failure.getSequenceType(), false);
             setSequenceType(st);

         }
        }
        return this;
    }

    /**
     * Composes the low-level plan corresponding to this expression.
     * The <code>test</code> is wrapped in an EBV step unless it already
     * yields a single value of the expected type. The <code>then</code>
     * branch is followed by a jump past the <code>else</code> branch.
     */
    public Provider compose(ExecutionPlan plan, Provider context)
            throws TLException {
        // Update plans open with a PartialUpdate step; all other plans open with a composition.
        if(m_isUpdate)
            plan.add(new PartialUpdate());
        else
            plan.addComposition();

        plan.increaseScope();

        NOP exitCondition = new NOP();
       
        Provider testProvider = m_test.translate(plan, context);

        // The test goes through EBV unless it already yields one value of type 12, so Conditional
        // always receives a single boolean-like input.
        if (!testProvider.isSingleton() || testProvider.getType() != 12) {
            testProvider = new EBV(m_test.getLexicalValue(), 
                    testProvider, true);
            plan.add(testProvider);
        }

        // The Conditional is added before either branch, so its success target is simply the step
        // that follows it.
        Conditional conditional = (Conditional) plan.add(new Conditional(
                getLexicalValue(), testProvider)); 

       Provider trueResultProvider;
        // When the result is ignored, each branch is only translated (an if in it is composed
        // bare) and is never composed into the output.
        if (m_isResultIgnored)
            trueResultProvider = translateBranch(m_success, plan, context, m_parentUpdate);
        else
            trueResultProvider = m_success.compose(plan, context);
        
        conditional.setSuccess(trueResultProvider);
        // A transform's update leaves nothing on the stack, so the zero of an empty branch is
        // popped again.
        if (m_isTransform && m_success == LiteralExpression.ZERO)
            plan.add(new Consume(trueResultProvider, false));

        //
        // Jump over the else branch once the then branch is done
        //
        plan.add(new Goto(exitCondition));

        //
        // False evaluation will jump to here
        //
        conditional.setTarget((PhysicalStep ) plan.add(new NOP()));       

       Provider falseResultProvider;
       // In a loop, an update in the else branch shares the processor of the then branch's
       // update, found through the conditionals of the ifs nested there, so the changes of both
       // branches reach one document.
       Provider update = trueResultProvider;
       while (m_isResultIgnored && update instanceof Conditional)
           update = ((Conditional) update).getSuccess();
       Update parent = m_parentUpdate;
       if (m_isResultIgnored && update.getDisposition() == Disposition.UPDATE && !((Update) update).isTransform())
           parent = (Update) update;
       if (m_isResultIgnored)
           falseResultProvider = translateBranch(m_failure, plan, context, parent);
       else
           falseResultProvider = m_failure.compose(plan, context);
        
        conditional.setFailure(falseResultProvider);
        if (m_isTransform && m_failure == LiteralExpression.ZERO)
            plan.add(new Consume(falseResultProvider, false));
        // The update chain is found through the success side, so an empty then branch swaps in
        // the else branch's update there; the two sides only give the type otherwise.
        if (m_isUpdate && m_success == LiteralExpression.ZERO) {
            conditional.setSuccess(falseResultProvider);
            conditional.setFailure(trueResultProvider);
        }

        //
        // Execution continues here after either branch
        //
        plan.add(exitCondition);

        // Every increaseScope must be matched here, whichever branch was built.
        plan.decreaseScope();

        return conditional;
    }

    /**
     * Translates a branch whose result is ignored; an update in it, or in an if in it, which is
     * composed so that its conditional leads to its updates, shares the processor of parent.
     */
    private static Provider translateBranch(Sequence branch, ExecutionPlan plan, Provider context,
            Update parent) throws TLException {
        if (branch.getClassId() == PartialUpdateExpression.CLASS_ID)
            return ((PartialUpdateExpression) branch).translate(plan, context, parent);
        if (branch.getClassId() != CLASS_ID)
            return branch.translate(plan, context);
        ((IfExpression) branch).m_parentUpdate = parent;
        return branch.compose(plan, context);
    }

    /**
     * Translates this conditional.  Builds a CacheRedirect for this conditional and
     * composes the conditional inside it.
     */
    public final Provider translate(ExecutionPlan plan, Provider context)
            throws TLException {
        
        // The composed conditional writes into this redirect, and callers read its output pipe
        // instead of the Conditional.
        CacheRedirect redirect = 
            new CacheRedirect(getLexicalValue(), inputMode(false), getSequenceType());
                    
        plan.addCacheRedirect(redirect);
        
        compose(plan, context);

        //
        // Tie up, and return the redirect's output pipe.
        //
        return plan.endCacheRedirect(redirect);
    }

    public final void setTest(Sequence test) {
        m_test = test;
    }

    public final Sequence getTestExpression() {
        return m_test;
    }

    public void setSuccess(Sequence success) {
        m_success = success;
    }

    public final Sequence getSuccessExpression() {
        return m_success;
    }

    public void setFailure(Sequence failure) {
        // Only the first else branch is kept; any later call leaves an existing else in place.
        if(m_failure == null) {
            m_failure = failure;
        }
    }

    public Sequence getFailureExpression() {
        return m_failure;
    }

    public final void setUpdate(boolean isUpdate) {
        m_isUpdate = isUpdate;
    }
}
