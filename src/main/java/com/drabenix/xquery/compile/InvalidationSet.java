/*
 * Keeps, as a bit vector, the references to invalidate in one MetaReferenceSet. The instance
 * methods combine two sets. The static methods work on a stack of sets: they fold the sets pushed
 * above a mark into matching sets below it, and commit pops sets so that each one invalidates its
 * MetaReferenceSet.
 */
package com.drabenix.xquery.compile;

import com.drabenix.util.BitVector;
import com.drabenix.util.Stack;

public class InvalidationSet extends BitVector {
    
    /**
     * The static folds pair two sets only when this field is the identical object, and add asserts
     * that callers pass it.
     */
    private MetaReferenceSet m_metaRefSet;

    public InvalidationSet(MetaReferenceSet metaRefSet) {
        m_metaRefSet = metaRefSet;
    }
    
    /**
     * Intersects in place into the smaller set, or into this one on a tie, and returns that set; a
     * null other empties this set.
     */
    public InvalidationSet intersect(InvalidationSet other) {

        if (other != null) {

            if (getSize() <= other.getSize()) {
                intersectLocal(other);
                return this;
            }

            other.intersectLocal(this);
            return other;

        } else
            clear();
        
        return this;
    }

    /**
     * Unites in place into the larger set, or into this one on a tie, and returns it; a null other
     * leaves this set as it is.
     */
    public InvalidationSet union(InvalidationSet other) {

        if (other != null) {

            if (getSize() >= other.getSize()) {
                unionLocal(other);
                return this;
            }

            other.unionLocal(this);
            return other;
        }

        return this;
    }

    public final void add(MetaReferenceSet fromTo, MetaReference toAdd) {

        assert(fromTo == m_metaRefSet) 
            : "IncalidationSet::add - This was created for " + m_metaRefSet + ", and is now being used to" +
              " invalidate " + fromTo + ".";

        fromTo.markInvalidationSet(this, toAdd);
    }

    public final void remove(MetaReferenceSet fromTo, MetaReference toRemove) {
        fromTo.unmarkInvalidationSet(this, toRemove);
    }

    /**
     * Each set above currentTop, taken from the top down, is intersected into the next set for the
     * same MetaReferenceSet at indices newTop+1 to currentTop, then popped; that search moves
     * upward and goes on from the last match.
     */
    public static void intersect(int newTop, int currentTop, Stack errors) {

        int dist = errors.getSize();

        if (newTop == currentTop || currentTop == dist)
            return;

        InvalidationSet left;
        InvalidationSet right;

        outer:
        while (currentTop < dist) {

            right = (InvalidationSet) errors.elementAt(--dist);

            // find the next left set for the same MetaReferenceSet
            do {
                if (newTop >= currentTop)
                    continue outer;

                left = (InvalidationSet) errors.elementAt(++newTop);

            } while (left.m_metaRefSet != right.m_metaRefSet);

            errors.pop();
            left.intersectLocal(right);
        }
    }

    /**
     * Same walk as the static intersect, but it joins each popped set into its partner.
     */
    public static void union(int newTop, int currentTop, Stack errors) {

        int dist = errors.getSize();

        if (newTop == currentTop || currentTop == dist)
            return;

        InvalidationSet left;
        InvalidationSet right;

        outer:
        while (currentTop < dist) {

            right = (InvalidationSet) errors.elementAt(--dist);

            // find the next left set for the same MetaReferenceSet
            do {
                if (newTop >= currentTop)
                    continue outer;

                left = (InvalidationSet) errors.elementAt(++newTop);

            } while (left.m_metaRefSet != right.m_metaRefSet);

            errors.pop();
            left.unionLocal(right);
        }
    }

    /**
     * Pops the sets above errorLevel, topmost first; an errorLevel at or above the stack size pops
     * nothing.
     */
    public static void commit(int errorLevel, Stack errors) {

        int count = errors.getSize() - errorLevel;
        InvalidationSet set;

        for (; count > 0; count--) {
            set = (InvalidationSet) errors.pop();
            set.m_metaRefSet.invalidate(set);
        }
    }

    static Class cachedInvalidationSetClass;

    static Class classForName(String className) {

        try {

            return Class.forName(className);

        } catch(ClassNotFoundException cnfe) {

            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
