package com.drabenix.validation.model;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.Wildcard;
import com.drabenix.validation.exception.ValidationConstraint;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 *      A content model compiled into a nondeterministic automaton over
 *      element names. Transitions carry an element declaration or a
 *      wildcard; a state of the content is the set of positions reached.
 *      Position 0 is the start. A model without transitions whose start is
 *      final is the empty content model.
 */
public class ParticleContentModel implements ContentModel
{
    /**
     *      The model of empty content.
     */
    public static final ParticleContentModel EMPTY = new ParticleContentModel();

    static
    {
        // The start position is final and no transition is ever added, so only empty content
        // completes.
        EMPTY.setFinal(0);
    }

    /**
     *      Constructs a model with the start position only.
     */
    public ParticleContentModel()
    {
        // Position 0 always exists, because newContext starts from it.
        newPosition();
    }

    /**
     *      Adds a position.
     *
     *      @return the new position
     */
    public int newPosition()
    {
        // Epsilons and transitions are parallel lists indexed by position. The closure cache is
        // dropped because its array was sized for the old number of positions.
        m_epsilons.add(new ArrayList());
        m_transitions.add(new ArrayList());
        m_closures = null;
        return m_epsilons.size() - 1;
    }

    /**
     *      Adds an empty transition.
     *
     *      @param from the source position
     *      @param to the target position
     */
    public void addEpsilon(int from, int to)
    {
        ((List) m_epsilons.get(from)).add(new Integer(to));
        // Closures depend only on empty transitions, so adding one invalidates them; addTransition
        // leaves the cache alone.
        m_closures = null;
    }

    /**
     *      Adds a transition on an element declaration or a wildcard.
     *
     *      @param from the source position
     *      @param term an {@link Element} or a {@link Wildcard}
     *      @param to the target position
     */
    public void addTransition(int from, Object term, int to)
    {
        ((List) m_transitions.get(from)).add(new Object[] { term, new Integer(to) });
    }

    /**
     *      Marks a position as final.
     *
     *      @param position the position
     */
    public void setFinal(int position)
    {
        m_final.set(position);
    }

    /**
     *      @see ContentModel#newContext()
     */
    public ContentModelState newContext()
    {
        BitSet start = new BitSet();
        start.set(0);
        // Starting from the closure of position 0 means positions reachable without any element
        // are already current, and may be final or carry transitions.
        return new ContentModelState(close(start), 0);
    }

    /**
     *      @see ContentModel#accept(ValidationContext, SchemaComponent, ContentModelState, QName)
     */
    public boolean accept(ValidationContext context, SchemaComponent owner,
        ContentModelState state, QName name) throws TLException
    {
        BitSet positions = state.getPositions();
        BitSet next = new BitSet();
        Object matched = null;
        // Every matching transition from every current position is followed, as in a
        // nondeterministic automaton, and next collects all targets.
        for (int p = positions.nextSetBit(0); p >= 0; p = positions.nextSetBit(p + 1))
        {
            List transitions = (List) m_transitions.get(p);
            for (int i = 0; i < transitions.size(); i++)
            {
                Object[] transition = (Object[]) transitions.get(i);
                if (matches(transition[0], name))
                {
                    // An element declaration takes precedence over a wildcard.
                    if (matched == null || (matched instanceof Wildcard && transition[0] instanceof Element))
                    {
                        // Among terms of the same kind, the first one found by ascending position
                        // decides how the child is validated.
                        matched = transition[0];
                    }
                    next.set(((Integer) transition[1]).intValue());
                }
            }
        }
        if (matched == null)
        {
            // With no match the positions stay unchanged, and the child is validated with
            // processing model 1, skip.
            state.setCurrent(null, 1);
            context.error(ValidationConstraint.unexpectedElement(String.valueOf(name),
                String.valueOf(owner)));
            return false;
        }
        // All targets continue. The matched term decides only how the child is validated, not
        // which positions go on.
        state.setPositions(close(next));
        if (matched instanceof Element)
        {
            state.setCurrent((Element) matched, 0);
        }
        else
        {
            state.setCurrent(null, ((Wildcard) matched).getProcessingModel());
        }
        return true;
    }

    /**
     *      @see ContentModel#complete(ValidationContext, SchemaComponent, ContentModelState)
     */
    public boolean complete(ValidationContext context, SchemaComponent owner,
        ContentModelState state) throws TLException
    {
        // The content is complete when any reached position is final.
        if (!state.getPositions().intersects(m_final))
        {
            context.error(ValidationConstraint.incompleteContent(String.valueOf(owner)));
            return false;
        }
        return true;
    }

    private static boolean matches(Object term, QName name)
    {
        if (term instanceof Element)
        {
            QName declared = ((Element) term).getName();
            // A declaration without a name matches only a null name.
            return declared == name || (declared != null && declared.equals(name));
        }
        // Wildcards are tested on the namespace only; the local name plays no part.
        return ((Wildcard) term).allows(name.getNamespaceURI());
    }

    /**
     * Synchronized because the cache is filled lazily and one model object, such as EMPTY, can be
     * used by several validations. closure is only called from here.
     */
    private synchronized BitSet close(BitSet positions)
    {
        if (m_closures == null)
        {
            m_closures = new BitSet[m_epsilons.size()];
        }
        BitSet result = new BitSet();
        for (int p = positions.nextSetBit(0); p >= 0; p = positions.nextSetBit(p + 1))
        {
            // Cached closures are ORed into a fresh set, so callers never hold or change a cached
            // BitSet.
            result.or(closure(p));
        }
        return result;
    }

    private BitSet closure(int position)
    {
        if (m_closures[position] == null)
        {
            BitSet closure = new BitSet();
            List pending = new ArrayList();
            pending.add(new Integer(position));
            closure.set(position);
            while (!pending.isEmpty())
            {
                // Depth-first with an explicit stack, where the visited check ends epsilon cycles.
                // With 0→1, 1→2 and 2→0, closure(0) is {0, 1, 2}.
                int p = ((Integer) pending.remove(pending.size() - 1)).intValue();
                List epsilons = (List) m_epsilons.get(p);
                for (int i = 0; i < epsilons.size(); i++)
                {
                    int q = ((Integer) epsilons.get(i)).intValue();
                    if (!closure.get(q))
                    {
                        closure.set(q);
                        pending.add(new Integer(q));
                    }
                }
            }
            m_closures[position] = closure;
        }
        return m_closures[position];
    }

    private final List m_epsilons = new ArrayList();
    private final List m_transitions = new ArrayList();
    private final BitSet m_final = new BitSet();
    private BitSet[] m_closures;
}
