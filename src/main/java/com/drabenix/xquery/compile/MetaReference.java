/*
 * Tracks one schema node reached along a compile-time path as a node in a tree of references,
 * owned by at most one MetaReferenceSet through a back pointer that the set assigns in add and
 * clears in remove. Children join through add, which raises a counter, and leave through release;
 * when the counter reaches zero, invalidate drops the reference from its set and releases it from
 * its parent, so pruning can cascade up the tree. Handles and ordering read the node, the parent
 * and the generic state of both sets.
 */
package com.drabenix.xquery.compile;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.MetaNode;

import java.util.HashSet;
import java.util.Iterator;

public class MetaReference implements Comparable {
	private MetaReference m_parent;
	private MetaNode m_reference;
	private MetaNode m_context;
	private HashSet m_children;
	private MetaReferenceSet m_referenceSet = null;
	/**
	 * Counter of holders, raised once per added child and by incrementRefCount; only at zero does
	 * invalidate do anything.
	 */
	private int m_refCount;
	public MetaReference(MetaReference parent, MetaNode reference, MetaNode context) {
		m_parent = parent;
		m_reference = reference;
		m_children = new HashSet();
		m_context = context;
		m_refCount = 0;
	}

	public MetaReference(MetaReference parent, MetaNode reference) {
		this(parent, reference, null);
    }

	public MetaReference(MetaNode reference) {
		this(null, reference, null);
    }

	/**
	 * Orders by node handle, breaking ties by the parents' node handles only when both have
	 * parents; e.g. handles 5 and 5 with parent handles 2 and 7 give -5.
	 */
	public final int compareTo(Object o) {
		MetaReference other = (MetaReference)o;
		int compared = m_reference.getHandle() - other.m_reference.getHandle(); 
		if (compared == 0 && m_parent != null && other.m_parent != null) {
			compared = m_parent.m_reference.getHandle() - other.m_parent.m_reference.getHandle(); 
		}
		return compared;
	}

	public final MetaReference correlateTo(MetaReferenceSet set) {
		MetaReference ref = this;
		while (ref != null && !set.contains(ref)) {
			ref = ref.m_parent;
		}
		return ref;
	}

	/**
	 * When this reference's set and its parent's set both have active generic tracking, the
	 * generic handle of this set's decoration replaces the node's own handle.
	 */
	public final int getHandle() {
		if (m_parent != null &&
			m_parent.m_referenceSet != null &&
			m_referenceSet.isGenericActive() &&
			m_parent.m_referenceSet.isGenericActive()) {
			return m_referenceSet.getGenericDecoration().getGenericHandle();
		}
		return m_reference.getHandle();
    }

	public final int getParentHandle() {
		return m_parent != null ? m_parent.getHandle() : 0;
    }

	protected final MetaReferenceSet getReferenceSet() {
		return m_referenceSet;
    }

	protected final void setReferenceSet(MetaReferenceSet referenceSet) {
		m_referenceSet = referenceSet;
    }

	public final MetaReference getParent() { return m_parent; }
	public final Iterator getReferences() { return m_children.iterator(); }
	public final MetaNode getMetaNode() { return m_reference; }
	public final MetaNode getContext() { return m_context; }

	public final void add(MetaReference reference) {
		m_children.add(reference);
		m_refCount++;
    }

	/**
	 * Reaching zero calls invalidate, which can release this reference from its own parent in
	 * turn, so a chain with one child per level unwinds up to the first ancestor still holding
	 * other children.
	 */
	public final void release(MetaReference reference) {
		m_children.remove(reference);
		m_refCount--;
		if (m_refCount == 0) {
			//reference count is zero, then this meta reference is not being used anymore,
			//prune it!
			invalidate();
		}
	}

	/**
	 * Counts current children, which can differ from m_refCount because incrementRefCount and
	 * decrementRefCount change only the counter.
	 */
	public final int getReferenceCount() { return m_children.size(); }

	/**
	 * With a nonzero count the call does nothing; at zero it leaves its set and then its parent,
	 * in that order.
	 */
	public final void invalidate() {
		if (m_refCount == 0) {
			if (m_referenceSet != null) {
				m_referenceSet.remove(this);
			}
			if (m_parent != null) {
				m_parent.release(this);
			}
		}
    }
	/**
	 * Removes each child from its own set and subtracts their number from the counter, but never
	 * goes through invalidate, even when the count reaches zero.
	 */
	public void clear() {
		for (Iterator iter = m_children.iterator(); iter.hasNext();) {
			MetaReference ref = (MetaReference)iter.next();
			ref.getReferenceSet().remove(ref);
		}
		//update refCount
		m_refCount -= m_children.size();
		m_children.clear();
	}

	// Overriding equals()
	public boolean equals(Object object) {
		// Equality ignores parent and context and compares only the MetaNode, while hashCode
		// hashes only the node's name, with 0 for an unnamed node.
		if (object instanceof MetaReference) {
			return ((MetaReference)object).getMetaNode().equals(m_reference);
		}
		return false;
	}
	public final int hashCode() {
		QName name = m_reference.getName();
		return (name != null) ? name.hashCode() : 0;
	}
	/**
	 * Builds a slash-separated path from the root reference down; e.g. a parent printing as a and
	 * a node printing as b give a/b.
	 */
	public String toString() {
		if (m_reference != null) {
			if (m_parent != null) {
				return m_parent.toString() + "/" + m_reference.toString();
			}
			return m_reference.toString();
		}
		return "<null>";
	}
	public void decrementRefCount() {
		m_refCount--;
	}
	public void incrementRefCount() {
		m_refCount++;
	}
}
