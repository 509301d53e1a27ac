package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.logical.Propositions;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.Iterator;

/**
  * PropositionHeader holds the variables required by a restriction together with its
  * OrExpression. It inserts the bound expressions into the plan when translation
  * or restriction is performed.
  */
public class PropositionHeader
    extends Expression
{
    private Stack   m_variables;
    private OrExpression m_or;


    // This method returns a unique identifier for the class.
    public int getClassId()
    {
        return CLASS_ID;
    }


    PropositionHeader(Stack variables, OrExpression theOr)
    {
        m_variables = variables;
        m_or = theOr;
        // The header takes its type and lexical value from the wrapped OrExpression, so it stands
        // in for that expression in the tree.
        m_sequenceType = m_or.getSequenceType();
        m_lexicalValue = m_or.getLexicalValue();
    }


    // This method is for internal use only.
    private PropositionHeader(PropositionHeader propositionHeader)
    {
        super(propositionHeader);
        // The copy starts with a fresh variable stack that copyPropositions fills while copying
        // the disjunction.
        m_variables = new Stack();
        m_or = (propositionHeader.m_or != null)?
               (OrExpression) propositionHeader.m_or.copyPropositions(m_variables) : null;
    }


    // A proposition header is never static.
    public boolean isStatic()
    {
        return false;
    }


    // Simplification for a proposition merely returns the proposition.
    public Sequence simplify()
        throws TLException
    {
        return this;
    }


    // Ensure that the sequence for each variable is local.
    public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schema, Stack scope)
        throws TLException
    {
        // A null variable stack is treated as no variables here and in inline(), though
        // containsPositionTest() and createProviders() iterate it without that check.
        int count = (m_variables != null)? m_variables.getSize() : 0;
        for (int i = 0; i < count; i++)
        {
            Variable var = (Variable) m_variables.elementAt(i);
            Sequence sequence = var.getBoundSequence();
            sequence.setBase(baseReferences, invalidate, schema, scope);
        }

        // Do the same for the OrExpression
        if (m_or != null)
        {
            m_or.setBase(baseReferences, invalidate, schema, scope);
        }
    }

    /**
      * The translation of a proposition arranges the plan for the variables
      * using arrangePlan, then translates the OR expression.
      */
    public Provider translate(ExecutionPlan executionPlan, Provider contextStep)
        throws TLException
    {
        arrangePlan(executionPlan, contextStep, false);
        return m_or.translate(executionPlan, contextStep);
    }


    // Arrange the plan graph of the proposition
    private Propositions arrangePlan(ExecutionPlan executionPlan, Provider contextStep, boolean isRestrict)
        throws TLException
    {
        boolean predicate = false;

        // The tail is read before propositions are inserted, so it is the step the restrictions
        // are started from.
        LogicalStep plan = (LogicalStep) executionPlan.tail();
        if (isRestrict)
        {
            // Only in restriction mode is the tail taken to be a Proposition whose path-predicate
            // flag is reused.
            predicate = ((Proposition) plan).isPathPredicate();
        }

        // Add an interim propositions set.
        Propositions propositions = executionPlan.insertPropositions(this, m_lexicalValue, isRestrict);

        // Variable providers are created before the propositions are attached, so every variable
        // has a provider when the disjunction is translated or restricted.
        createProviders(executionPlan, contextStep, predicate, propositions);

        // Now attach the propositions to the plan graph.
        propositions.attach(executionPlan.startRestrictions(plan, propositions));

        return propositions;
    }


    // Inline the proposition's sequences and inline the proposition wrapped in the header.
    public final Sequence inline()
        throws TLException
    {
        // Inline the sequences stored in any bound variables.
        int count = (m_variables != null)? m_variables.getSize() : 0;
        for (int i = 0; i < count; i++)
             ((Variable) m_variables.elementAt(i)).getBoundSequence().inline();

        m_or = (m_or != null)?  (OrExpression) m_or.inline() : null;

        return this;
    }


    // A position test is found by examining each of the bound sequences.
    public boolean containsPositionTest()
    {
        Iterator iterator = m_variables.iterator();

        while (iterator.hasNext())
        {
            Variable var = (Variable) iterator.next();

            if (var.getBoundSequence().containsPositionTest())
            {
                return true;
            }
        }

        return false;
    }


    // This method translates the sequence as a restriction provider.
    public Provider restrict(ExecutionPlan executionPlan, Provider step, boolean isPathPredicate)
        throws TLException
    {
        Propositions propositions = arrangePlan(executionPlan, step, true);

        // The restriction represented by the OrExpression is returned.
        Provider ret = m_or.restrict(executionPlan, step, isPathPredicate);

        // The propositions are finished only after the disjunction has added its restrictions.
        propositions.finish(executionPlan);
        return ret;
    }


    // This method returns a copy of the proposition.
    public Sequence copy()
    {
        return new PropositionHeader(this);
    }


    // Create providers for all the variable bindings: each variable is bound to its provider.
    private void createProviders(ExecutionPlan executionPlan, Provider contextStep, boolean isPathPredicate, Propositions anchor)
        throws TLException
    {
        Iterator iterator = m_variables.iterator();

        Variable var;
        Provider provider;

        while (iterator.hasNext())
        {
            var = (Variable) iterator.next();
            if (anchor.isRestriction())
            {
                // In restriction mode each variable gets its own restriction proposition,
                // registered on the anchor and later attached to the variable.
                Proposition restrict = executionPlan.addRestriction(contextStep, isPathPredicate, m_lexicalValue);
                anchor.addProposition(restrict);

                // Restrict the variable sequence in a nested scope.
                executionPlan.increaseScope();
                // The bound sequence is restricted one scope deeper; the scope is lowered again
                // after its Consume is added.
                provider = var.getBoundSequence().restrict(executionPlan, contextStep, isPathPredicate);

                // Mark the provider as a consumer in this plan.
                executionPlan.add(new Consume(provider, true));

                executionPlan.decreaseScope();
                ((PropositionVariable)  var).attachRestriction((Restrict) restrict);
            }
            else
            {
                provider = var.getBoundSequence().translate(executionPlan, contextStep);

                // Mark the provider as a consumer in this plan.
                executionPlan.add(new Consume(provider, true));
            }

            // Note variable provider instantiation to satisfy all variable references.
            var.setProvider(provider);
        }
    }


    // Members
    //

    // The unique class identifier for the expression type.
    private static final int CLASS_ID = getUniqueClassId();

}
