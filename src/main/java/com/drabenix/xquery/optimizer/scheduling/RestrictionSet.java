package com.drabenix.xquery.optimizer.scheduling;

import com.drabenix.xquery.plan.logical.Restrict;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Representation of a grouped-by-or set of restrictions.
 */
public class RestrictionSet
{
    // protected constants
    // entries in this set
    protected Entry[] m_entries;
    // number of or-group entries we currently have
    protected int m_orGroupCount;
    // do we have a mixture of path-predicates and non-path-predicates?
    protected boolean m_isMixed;
    // is this set a set of path-predicates or not?
    protected boolean m_isPathPredicateSet;
    // the first path-predicate in this set
    protected Restrict m_firstPathPredicate;
    // number of entries in this set
    protected int m_count;
    // private constants
    // default initial capacity of entries array
    private static final int DEFAULT_INITIAL_SIZE = 4;

    /**
     * Constructor
     */
    public RestrictionSet()
    {
        // Entries are indexed by or-group number, each slot holding a linked list of restrictions
        // in that group.
        m_entries = new Entry[DEFAULT_INITIAL_SIZE];
    }

    /**
     * Obtains the number of or-group entries we have
     *
     * @return The number of or-groups tracked by this set.
     */
    public final int countOrGroups()
    {
        return m_orGroupCount;
    }

    /**
     * Adds the given restriction to the set, cached by it's or-group.
     *
     * @param restriction The restriction to add.
     * @assert restriction != null.
     */
    public final void add(Restrict restriction)
    {
        assert restriction != null : "RestrictionSet::add(): restriction is null.";

        int orGroup = restriction.getOrGroup();

        // Growth is by at least four slots, and always enough to hold the or-group.
        if (orGroup >= m_entries.length)
        {
            Entry[] entries = new Entry[Math.max(m_entries.length + DEFAULT_INITIAL_SIZE,
                                                 orGroup + 1)];
            System.arraycopy(m_entries, 0, entries, 0, m_entries.length);
            m_entries = entries;
        }

        Entry entry = new Entry();
        entry.m_restriction = restriction;
        // New entries go on the head of the list, so the most recently added restriction of a
        // group is the one seen first.
        entry.m_next = m_entries[orGroup];

        m_entries[orGroup] = entry;

        // Mixed is sticky: once two consecutive adds differ in path-predicate kind, later adds
        // never clear it.
        m_isMixed = m_isMixed || m_orGroupCount > 0 &&
                    m_isPathPredicateSet != restriction.isPathPredicate();
        // The count is the highest or-group plus one, not the number of non-empty groups, so lower
        // slots can be null.
        m_orGroupCount = Math.max(m_orGroupCount, orGroup + 1);
        // This reflects only the most recently added restriction, not the whole set.
        m_isPathPredicateSet = restriction.isPathPredicate();

        if (m_isPathPredicateSet && m_firstPathPredicate == null)
        {
            m_firstPathPredicate = restriction;
        }

        ++m_count;
    }

    /**
     * Removes the given restriction from the set, if it is present.
     *
     * @param restriction The restriction to remove.
     * @assert restriction != null.
     */
    public final void remove(Restrict restriction)
    {
        assert restriction != null : "RestrictionSet::remove(): restriction is null.";

        // the or-group must be in bounds
        int orGroup = restriction.getOrGroup();

        assert orGroup >= 0 && orGroup < m_entries.length :
               "RestrictionSet::remove(): orGroup out of range.";
        // The restriction's or-group must already have a list; removing from an empty group fails
        // here with assertions on.
        assert m_entries[orGroup] != null :
               "RestrictionSet::remove(): no canidate restrictions.";

        // scan for the restriction, in this or-group's list
        Entry entry = m_entries[orGroup];

        // attempt to find the restriction
        if (entry.m_restriction != restriction)
        {
            // not there? scan the rest of the list
            for (Entry next = entry.m_next; next != null;
                 next = entry.m_next)
            {
                if (next.m_restriction == restriction)
                {
                    entry.m_next = next.m_next;
                    break;
                }

                entry = next;
            }
        }
        else
        {
            // we've found it
            m_entries[orGroup] = entry.m_next;
        }

        // The count drops even if the restriction was not found in the list, and m_orGroupCount is
        // never reduced.
        --m_count;
    }

    /**
     * Sets the first restriction of each or-group to ignore the stack.
     */
    public final void allIgnoreStack()
    {
        // Only the head of each or-group list is affected, which is the most recently added entry.
        Iterator iterator = iterator(true);

        while (iterator.hasNext())
        {
            ((Restrict) iterator.next()).ignoreStack(true);
        }
    }

    /**
     * Sets the first restriction of each or-group to ignore the stack, only
     * if it belongs to the path predicate/non path predicate set specified.
     */
    public final void allIgnoreStack(boolean isPathPredicate)
    {
        Iterator iterator = iterator(true);

        while (iterator.hasNext())
        {
            Restrict restriction = ((Restrict) iterator.next());

            // Heads of the other kind are left unchanged.
            if (isPathPredicate == restriction.isPathPredicate())
            {
                restriction.ignoreStack(true);
            }
        }
    }

    /**
     * Gets whether this set is mixed (has single predicates and path
     * predicates).
     *
     * @return true if this set has single predicates and path predicates,
     *         false if it only single predicates or only path predicates.
     */
    public final boolean isMixed()
    {
        return m_isMixed;
    }

    /**
     * Gets whether this set is a set of path predicates.
     *
     * @return True if the most recently added restriction is a path
     *         predicate, false otherwise.
     */
    public final boolean isPathPredicateSet()
    {
        return m_isPathPredicateSet;
    }

    /**
     * Gets the first path predicate in this set.
     *
     * @return The first path predicate in this set, null if there are none.
     */
    public final Restrict getFirstPathPredicate()
    {
        return m_firstPathPredicate;
    }

    /**
     * Obtains an iterator that can be used to access the contents of this
     * set.  The set must not be manipulated until after the iterator
     * has been discarded.
     *
     * @param grabOne True to return only one element per or-group.  False
     *                to return all elements.
     * @return An iterator over the contents of this set.
     */
    public final Iterator iterator(boolean grabOne)
    {
        // Iterators read the live arrays and fields, so adding or removing during iteration
        // corrupts the walk.
        return grabOne
               ? (Iterator) new SingleIterator()
               : (Iterator) new AllIterator();
    }

    /**
     * Checks to see if the set is empty (has no restrictions in it).
     *
     * @return true if this RestrictionSet is empty and false otherwise.
     */
    public final boolean isEmpty()
    {
        return m_count == 0;
    }

    /**
     * Clears the set.  Iterators will no longer be useable.
     */
    public final void clear()
    {
        m_count = 0;
        m_orGroupCount = 0;
        m_isMixed = false;
        m_isPathPredicateSet = false;
        m_firstPathPredicate = null;

        // The or-group count, mixed flag and path-predicate fields are reset along with the slots.
        Arrays.fill(m_entries, null);
    }

    /**
     * Returns the first or-group at or after index with a non-null slot, or the or-group count.
     */
    private int nextGroup(int index)
    {
        while (index < m_orGroupCount && m_entries[index] == null)
        {
            ++index;
        }
        return index;
    }

    // keeps track of a particular restriction within this set
    private final static class Entry
    {
        // private constants
        // the restriction
        private Restrict m_restriction;
        // next entry in the list
        private Entry m_next;
    }

    /*
     * Iterator that gets the first element of each or-group.
     */
    private final class SingleIterator implements Iterator
    {
        // private constants
        // the current index in the entries array
        private int m_index;

        /**
         * Checks to see if the iterator has more items left.
         *
         * @return Whether the iterator has more items left.
         */
        public final boolean hasNext()
        {
            // Empty slots below the or-group count are skipped.
            return nextGroup(m_index) < m_orGroupCount;
        }

        /**
         * Returns the next element in the iteration.
         *
         * @return The next element in the iteration.
         */
        public final Object next()
        {
            m_index = nextGroup(m_index);
            return m_entries[m_index++].m_restriction;
        }

        /**
         * Removes the last returned element from its or-group.
         */
        public final void remove()
        {
            // Unlinks the head of the group last returned, without adjusting m_count.
            m_entries[m_index - 1] = m_entries[m_index - 1].m_next;
        }
    }

    /*
     * Iterator that iterates over all elements.
     */
    private final class AllIterator implements Iterator
    {
        // private constants
        private int m_index;
        private Entry m_entry;

        /**
         * Checks to see if the iterator has more items left.
         *
         * @return Whether the iterator has more items left.
         */
        public final boolean hasNext()
        {
            if (m_entry == null)
            {
                // Before the first next(), any non-empty or-group means there is an element.
                return nextGroup(m_index) < m_orGroupCount;
            }
            else
            {
                // Empty or-group slots are skipped.
                return m_entry.m_next != null ||
                       nextGroup(m_index + 1) < m_orGroupCount;
            }
        }

        /**
         * Returns the next element in the iteration.
         *
         * @return The next element in the iteration.
         */
        public final Object next()
        {
            if (m_entry != null)
            {
                m_entry = m_entry.m_next;

                if (m_entry == null)
                {
                    // Moves to the head of the next non-empty or-group slot once the current
                    // list is exhausted.
                    m_index = nextGroup(m_index + 1);
                    m_entry = m_entries[m_index];
                }
            }
            else
            {
                m_index = nextGroup(m_index);
                m_entry = m_entries[m_index];
            }

            return m_entry.m_restriction;
        }

        /**
         * Does nothing.
         */
        public final void remove()
        {
        }
    }
}
