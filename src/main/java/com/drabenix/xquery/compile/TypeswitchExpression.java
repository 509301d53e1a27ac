package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.InstanceOf;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.Temporary;
import com.drabenix.xquery.plan.physical.typeswitch.BeginTypeswitch;
import com.drabenix.xquery.plan.physical.typeswitch.EndTypeswitch;
import com.drabenix.xquery.plan.physical.typeswitch.NextType;
import com.drabenix.xquery.plan.physical.typeswitch.ResetSwitch;
import com.drabenix.xquery.plan.physical.typeswitch.TypeClause;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * TypeswitchExpression generates the steps of a typeswitch expression.
 *
 * The structure of the XQuery expression is as follows:
 * <pre>
 * <code>
 * typeswitch(bound)
 *   case Clause[1].sequenceType( binding )  return Clause[1].Sequence
 *        ...
 *   case Clause[n].sequenceType( binding )  return Clause[n].Sequence
 *   default [binding] return defaultSequence.
 * </code>
 * </pre>
 * The last clause in the clause list is the default clause.
 */
public class TypeswitchExpression extends Expression {

    private Sequence m_bound;
    private ArrayList m_clauses;
    private boolean m_getsAssigned;
    private static final int CLASS_ID = Expression.getUniqueClassId();
    
    /**
     * 
     * @param bound the expression whose type is tested by the clauses.
     * @param caseClauses the typeswitch cases, the default clause last. 
     */
    public TypeswitchExpression(Sequence bound, ArrayList caseClauses) {
        // Clause positions must stay under 256.
        assert caseClauses.size() < 256 : "Unsupported.";
        m_bound = bound;
        m_clauses = caseClauses;
    }
    
    private TypeswitchExpression(TypeswitchExpression typeswitchExpression) {
        super(typeswitchExpression);
        m_bound = typeswitchExpression.m_bound.copy();
        int nClauses = typeswitchExpression.m_clauses.size();
        m_clauses = new ArrayList(nClauses);
        for (int clause = 0; clause < nClauses; clause ++) {
            TypeswitchClause oldClause = (TypeswitchClause) typeswitchExpression.m_clauses.get(clause);
            TypeswitchClause newClause = 
                new TypeswitchClause(oldClause.getSequenceType(), 
                                     oldClause.getSequence().copy(), 
                                     oldClause.getBoundName());
            m_clauses.add(newClause);
        }
    }
    
    /**
     * Inlines the bound expression and each clause's sequence, with the
     * clause variable bound to the bound expression while inlining.
     * @return this expression.
     */
    public Sequence inline() throws TLException {
        m_bound = m_bound.inline();
        Iterator clauseIter = m_clauses.iterator();
        while (clauseIter.hasNext()) {
            TypeswitchClause clause = (TypeswitchClause) clauseIter.next();
            // The clause variable must be bound while its sequence is inlined, so that references
            // to it resolve to the bound expression.
            clause.bind(m_bound);
            clause.setSequence( clause.getSequence().inline() );
            clause.unbind();
        }
        return this;
    }

    public boolean isStatic() {
        return m_bound.isStatic();
    }
    
    
    public Sequence simplify() throws TLException {
        assert m_clauses.size() > 0 : "TypeswitchExpression::simplify - there is no default case.";

        m_bound = m_bound.simplify();
        SequenceType boundSTP = m_bound.getSequenceType();
        ItemType boundItemType = boundSTP.lowestCommonAncestor();
        
        // For untyped input the static type cannot rule out a case, so no clause is removed.
        boolean untypedNode = 
            AnalysisTools.isUntyped(boundSTP.getBasicType())
            &&
            ! (boundItemType != null && boundItemType.isUserDefined());
        
        Iterator clauseIter = m_clauses.iterator();
        while (clauseIter.hasNext()) {
            TypeswitchClause clause = (TypeswitchClause) clauseIter.next();
            // Ranges over every clause except the last one, the default, which is always kept.
            // A branch that cannot be taken is dropped before its sequence is simplified, so
            // its case variable is not checked against an operand it never receives.
            if (clauseIter.hasNext() 
                    && !untypedNode
                    && ! m_bound.getSequenceType().matches(clause.getSequenceType()) ) {
                clauseIter.remove();  // eliminate branches that cannot be taken
                continue;
            }
            Sequence clauseSeq = clause.getSequence().simplify();
            clause.setSequence(clauseSeq);
            // The result type is merged only from clauses that are kept, so branches that can
            // never be taken do not widen it.
            if (m_sequenceType == null) {
                m_sequenceType = new SequenceType(clauseSeq.getSequenceType());
            } else {
                m_sequenceType.merge(clauseSeq.getSequenceType(), false);
            }
        }
        // When only the default clause is left, its sequence takes the place of the whole
        // typeswitch.
        if (m_clauses.size() == 1) {
            return ((TypeswitchClause) m_clauses.get(0)).getSequence();
        } else {
            return this;
        }
    }

    /**
     * Generates the steps of the bound expression, a BeginTypeswitch step,
     * an InstanceOf test and NextType jump for each case clause, then the
     * steps of each case clause, the steps of the default clause, and
     * finally the EndTypeswitch step.
     */
    public Provider translate(final ExecutionPlan executionPlan, final Provider contextStep) throws TLException { 
        Provider bound = m_bound.translate(executionPlan, contextStep);
        
        CharArrayReference inputVar = m_bound.getLexicalValue();
        // Sets how a bound variable reads the input: a value that can hold more than one item is
        // buffered in a Temporary, and a single item is read in place by a consuming step.
        boolean varReading = ! m_bound.getSequenceType().mayBeMultiple(); 

        if (m_getsAssigned) {
            int inputMode = m_bound.inputMode(false);

            // A value with many items is stored in a Temporary, so that every clause reads the
            // same items again and does not use up the stream.
            if (! bound.isSingleton() && ! varReading) {
                bound = new Temporary(inputVar, bound, inputMode );
                executionPlan.add(bound);
                bound = bound.indirect(inputMode, bound.getType(), false);
                executionPlan.add(bound);
            }
            
            if ( varReading ) {
                // The case variables read the item in place, as a node or as a typed value.
                bound.require(Provider.STORE_ALL);
                executionPlan.add((new Consume(bound, false)));
                bound = bound.indirect(inputMode, bound.getType(), true);
                executionPlan.add(bound);
            } 
        }
        
        NextType[] jumps = new NextType[ m_clauses.size() ];
        // A failed case test resets the bound value before the next case tests it again.
        if (jumps.length > 2) {
            bound.require(Provider.RESET);
        }
        BeginTypeswitch typeSwitch = new BeginTypeswitch( bound,
                                                          this.getSequenceType(),
                                                          jumps.length,
                                                          inputVar);
        executionPlan.add(typeSwitch);
        int l;
        // There is no test for the last clause, the default: it is reached when no case matches.
        for (l = 0; l < jumps.length - 1; l ++) {
            SequenceType st = ((TypeswitchClause) m_clauses.get(l)).getSequenceType();
            executionPlan.add(new InstanceOf(m_bound.getLexicalValue(),
                                             bound,
                                             st, 
                                             false, m_bound.isFNDataApplied()));
            executionPlan.add(jumps[l] = new NextType(typeSwitch, l));
        }
        
        Provider[] lists = new Provider[jumps.length];
        NOP endTypeswitch = new NOP(); 
        // Clauses jump to endTypeswitch after their steps run, so that endTypeswitch is added at
        // the very end.
        ResetSwitch evDefault = (ResetSwitch) executionPlan.add(new ResetSwitch(typeSwitch, endTypeswitch));
        // default needs to be last in the sequence.
        PhysicalStep defaultNOP = new NOP();
        boolean hasOutput = false;
        int singletonCount = 0;
        
        for (l = 0; l < m_clauses.size() - 1; l ++) {
            TypeswitchClause currentClause = (TypeswitchClause) m_clauses.get(l);
            Sequence returnSeq = currentClause.getSequence();
            
            Variable boundVar = currentClause.getBoundVariable();
            if (boundVar != null) {
                if (varReading) {
                    boundVar.forBind(m_bound);
                }
                boundVar.setProvider(bound);
            }

            // Each jump is aimed at the step before its clause: the NOP for the first clause, and
            // for the others the TypeClause made after the clause before.
            executionPlan.add(jumps[l].setTarget(defaultNOP));
            lists[l] = returnSeq.translate(executionPlan, contextStep);
            boolean hasSingle = lists[l].isSingleton();
            
            hasOutput |= hasSingle;
            if ( hasSingle ) { 
                singletonCount ++; 
            }

            // This TypeClause sits between this clause's steps and the next one's, and the next
            // clause's jump targets it.
            defaultNOP = new TypeClause(evDefault, lists[l].isSingleton());
        }

        TypeswitchClause defaultClause = (TypeswitchClause) m_clauses.get(l);
        Sequence defaultSeq = defaultClause.getSequence();
        Variable boundVar = defaultClause.getBoundVariable();
        if (boundVar != null) {
            if (varReading) {
                boundVar.forBind(m_bound);
            }
            boundVar.setProvider(bound);
        }
        // Needs at least one case clause besides the default; with only a default, simplify has
        // already replaced the typeswitch.
        jumps[jumps.length - 2].setDefault( (TypeClause) defaultNOP );
        
        executionPlan.add(defaultNOP); 
        lists[l] = defaultSeq.translate(executionPlan, contextStep);
        boolean hasSingle = lists[l].isSingleton();
        hasOutput |= hasSingle;
        
        if ( hasSingle ) { 
            singletonCount ++; 
        }
        // If any branch yields a single item, the begin step must handle singletons.
        if (hasOutput) { 
            typeSwitch.handleSingleton();
        }
        EndTypeswitch end = typeSwitch.getEnd();
        end.setSteps(lists, evDefault, singletonCount);
        executionPlan.add(end);
        executionPlan.add(endTypeswitch);
        return end;
    }
    
    public Sequence copy() {
        return new TypeswitchExpression(this);
    }

    public int getClassId() {
        return CLASS_ID;
    }
    
    public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition scsLookup, Stack vmsBindings)
        throws TLException {
        assert m_clauses.size() > 0 : "TypeswitchExpression::simplify - there is no default case.";
        // The bound and each clause are treated as in a predicate, so that base references are not
        // shared with the surrounding path.
        if (baseReferences != null) { baseReferences.incrementRefs(); }
        m_bound.setBase(baseReferences, true, scsLookup, vmsBindings);
        Iterator clauseIter = m_clauses.iterator();
        while (clauseIter.hasNext()) {
            TypeswitchClause clause = (TypeswitchClause) clauseIter.next();
            Sequence clauseSeq = clause.getSequence();
            if (clause.getBoundName() != null) {
                // The variable must be bound while the clause is resolved, and this records that
                // translate has to buffer the bound value. A case variable is typed by the
                // case's type (a treat that adds no step and leaves the shared operand
                // unatomized), the default's by the operand's.
                clause.bind(clauseIter.hasNext()
                            ? new CastExpression(false, clause.getSequenceType().resolve(), m_bound, m_bound.getLexicalValue(), true)
                            : m_bound);
                m_getsAssigned = true;
            }
            clauseSeq.setBase(baseReferences, true, scsLookup, vmsBindings);
            clause.unbind();
            if (clauseIter.hasNext()) {
                clause.setSequenceType( clause.getSequenceType().resolve() );   // the default clause has no type
            }
        }
    }
        
    /**
     * Sets the sequence of the default clause.
     * 
     * @param sequence the expression with which the default sequence field
     *                 is to be initialized.
     */
    public void setDefaultSequence(Sequence sequence) {
        // The default clause is always last, so there must be at least one clause.
        TypeswitchClause defaultClause = (TypeswitchClause) m_clauses.get(m_clauses.size() - 1);
        defaultClause.setSequence(sequence);
    }

}
