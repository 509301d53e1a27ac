package com.drabenix.xquery.optimizer;

import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.logical.Propositions;
import com.drabenix.xquery.plan.logical.Restrict;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A list of restrictions grouped by and/or relationships.
 */

public class RestrictionSet {

    /**
     * A trival struct used to store restrictions "grouped" by their
     * "groups".
     */

    private static final class Entry {

        private Proposition m_restriction;
        private Entry m_next;

    }

    /**
     * The default size of the underlying entry array.
     */

    private final static int DEFAULT_INITIAL_SIZE = 4;

    /**
     * An array of "slots" that may potentially contain restricts.
     */

    protected Entry[] m_entries;

    /**
     * The number of groups in this set.
     */

    protected int m_orGroupCount;

    /**
     * Flag yielding whether or not this collection contains mixed
     * restrictions.
     */

    protected boolean m_isMixed;

    /**
     * Flag denoting whether or not this entry is a set of restrictions grouped
     * by path-predicates.
     */

    protected boolean m_isPathPredicateSet;

    /**
     * The first path-predicate in this restriction set.
     */

    protected Restrict m_firstPathPredicate;

    /**
     * The number of restrictions in this set.
     */

    protected int m_count;

    /**
     * The propositions to which this set of restrictions is attached, or null
     * if none was given.
     */

    private Propositions m_propositions;

    /**
     * Create an empty collection.
     */

    public RestrictionSet() {
        // Slots are indexed directly by or-group number, so group 5 needs an array of at least 6.
        m_entries = new Entry[DEFAULT_INITIAL_SIZE];;
    }

    /**
     * Create a continer wth a parent list of propositions.
     */

    public RestrictionSet(Propositions propositions) {
        this();
        m_propositions = propositions;
    }

    /**
     * A getter for the or group count.
     */

    public final int countOrGroups() {
        return m_orGroupCount;
    }

    /**
     * Adds the specified restriction to this collection.
     */

    public final void add(Proposition restriction) {
        assert (restriction != null) : "RestrictionSet::add(): restriction is null.";
        int orGroup = restriction.getOrGroup();

        // Growth is by at least 4 slots and always enough to hold the or-group.
        if (orGroup >= m_entries.length) {
            Entry[] replace = new Entry[Math.max(m_entries.length + DEFAULT_INITIAL_SIZE, orGroup + 1)];
            System.arraycopy(m_entries, 0, replace, 0, m_entries.length);
            m_entries = replace;
        }

        Entry entry = new Entry();
        entry.m_restriction = restriction;
        // New entries are pushed at the head, so the head of each group is the most recently added
        // restriction.
        entry.m_next = m_entries[orGroup];
        m_entries[orGroup] = entry;

        // The set becomes mixed once a restriction differs from the previous one
        // in being a path-predicate.

        m_isMixed = (m_isMixed) ||
            ((m_orGroupCount > 0) && (m_isPathPredicateSet != restriction.isPathPredicate()));
        // The group count is the highest group seen plus one, so empty groups below it count too;
        // adding group 3 alone gives a count of 4.
        m_orGroupCount = Math.max(m_orGroupCount, orGroup + 1);
        m_isPathPredicateSet = restriction.isPathPredicate();

        if (m_isPathPredicateSet && (m_firstPathPredicate == null)) {
            m_firstPathPredicate = restriction.getRestrict();
        }

        ++m_count;
    }

    /**
     * Removes the specified restriction from this collection.
     */

    public final void remove(Proposition restriction) {
        assert (restriction != null) : "RestrictionSet::remove(): restriction is null.";

        int orGroup = restriction.getOrGroup();
        assert (orGroup >= 0) && (orGroup < m_entries.length) :
            "RestrictionSet::remove(): orGroup out of range.";

        assert (m_entries[orGroup] != null) :
            "RestrictionSet::remove(): no canidate restrictions.";

        // Unlink the restriction from the list of its group.

        Entry entry = m_entries[orGroup];
        if (entry.m_restriction != restriction) {
            // The loop advances through entry, which is the predecessor of next, so unlinking only
            // has to rewrite entry.m_next.
            for(Entry next = entry.m_next ; next != null ; next = entry.m_next) {
                if (next.m_restriction == restriction) {
                    entry.m_next = next.m_next;
                    break;
                }
                entry  = next;
            }
        }
        else {

            // The restriction to be removed was the head.

            m_entries[orGroup] = entry.m_next;
        }

        // The count drops even if the restriction was not found in its group, so removing an
        // absent element corrupts m_count.
        --m_count;
    }

    /**
     * Forces all the restricts in this list to ignore their respective contexts.
     */

    public final void allIgnoreStack() {
        // Only the head of each group is visited here, not every restriction.
        Iterator iterator = iterator(true);

        while(iterator.hasNext()) {
            Restrict restriction = (Restrict)iterator.next();
            restriction.ignoreStack(true);
        }
    }

    /**
     * Forces all path-predicate (or non-path-predicate) restricts in this list to ignore
     * their respective contexts.
     */

    public final void allIgnoreStack(boolean isPathPredicate) {
        Iterator iterator = iterator(true);

        while(iterator.hasNext()) {
            Restrict restriction = (Restrict)iterator.next();
            if (isPathPredicate == restriction.isPathPredicate()) {
                restriction.ignoreStack(true);
            }
        }
    }

    /**
     * Returns true if the restrictions are mixed.
     */

    public final boolean isMixed() {
        return m_isMixed;
    }

    /**
     * Returns true of path predicates are isolated.
     */

    public final boolean isPathPredicateSet() {
        return m_isPathPredicateSet;
    }

    /**
     * Returns the first path-predicate in this restriction set.
     */

    public final Restrict getFirstPathPredicate() {
        return m_firstPathPredicate;
    }

    /**
     * Returns an iterator over the restrictions in this collection.
     *
     * @param grabOne if true then will only pick one restrict per group.
     */

    public final Iterator iterator(boolean grabOne) {
        return (grabOne) ? (Iterator)new SingleIterator() : (Iterator)new AllIterator();
    }

    /**
     * Returns true if this set holds no restrictions.
     */

    public final boolean isEmpty() {
        return (m_count == 0);
    }

    /**
     * Clears this list of all it's propositions/restrictions.
     */

    public final void clear() {
        m_count = 0;
        // The or-group count, flags and first path-predicate are reset along with the slots.
        m_orGroupCount = 0;
        m_isMixed = false;
        m_isPathPredicateSet = false;
        m_firstPathPredicate = null;
        Arrays.fill(m_entries, (Entry)null);
    }

    /**
     * Returns the first group at or after index with a non-null head, or the group count.
     */

    private int nextGroup(int index) {
        while ((index < m_orGroupCount) && (m_entries[index] == null)) {
            ++index;
        }
        return index;
    }

    /**
     * Returns the parent propositions of the restrictions containd in this set. If the
     * restriction set was not constructed with a parent list then null is returned.
     */

    public Propositions getPropositions() {
        return m_propositions;
    }

    /**
     * Iterates over all restrictions of all groups. Removal is not supported.
     */

    private final class AllIterator implements Iterator {

        private int m_index;
        private Entry m_entry;

        /**
         * Returns true if this list has more elements when traversing
         * the list in the forward direction.
         */

        public final boolean hasNext() {
            // Empty group slots below m_orGroupCount are skipped.
            return (m_entry == null) ?
                (nextGroup(m_index) < m_orGroupCount) :
                (m_entry.m_next != null) || (nextGroup(m_index + 1) < m_orGroupCount);
        }

        /**
         * Returns the next element in the iteration.
         */

        public final Object next() {
            if (m_entry != null) {
                m_entry = m_entry.m_next;
                if (m_entry == null) {
                    m_index = nextGroup(m_index + 1);
                    m_entry = m_entries[m_index];
                }
            }
            else {
                m_index = nextGroup(m_index);
                m_entry = m_entries[m_index];
            }
            return m_entry.m_restriction;
        }

        /**
         * Not implemented.
         */

        public final void remove() {
            // Void. Use RestrictionSet::remove(Proposition) instead.
        }

    } // class: AllIterator

    /**
     * Iterates over the head restriction of each group.
     */

    private final class SingleIterator implements Iterator {

        private int m_index;

        /**
         * Returns true if this list has more elements when traversing
         * the list in the forward direction.
         */

        public final boolean hasNext() {
            return (nextGroup(m_index) < m_orGroupCount);
        }

        /**
         * Returns the next element in the iteration.
         */

        public final Object next() {
            m_index = nextGroup(m_index);
            return m_entries[m_index++].m_restriction;
        }

        /**
         * Removes the head of the group last returned.
         */

        public final void remove() {
            // Only valid right after next(); it replaces the head of the group just returned with
            // its successor, leaving m_count unchanged.
            m_entries[m_index - 1] = m_entries[m_index - 1].m_next;
        }

    } // class: SingleIterator

} // class: RestrictionSet
