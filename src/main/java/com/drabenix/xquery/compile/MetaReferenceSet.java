/*
 * Holds the meta references a compile-time expression can reach, in a growable array paired with a
 * validity bit vector: removal only clears a bit, so slot indices stay stable for InvalidationSet
 * bit positions and a removed reference can be revalidated by adding it again. Sets form a parent
 * chain used for ancestry tests, inherited validation marks and child generic decorations.
 * Reference counts on members let prune and invalidate discard unused references. Size estimates
 * come from collection statistics when the queriable offers them, otherwise from a rough rule.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.BitVector;
import com.drabenix.util.Stack;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.decoration.GenericDecoration;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.io.pushdown.FieldSet;
import org.w3c.dom.Node;

import java.util.Arrays;
import java.util.Iterator;

public class MetaReferenceSet {
	private final MetaReferenceSet m_parent;
	private Queriable m_queriable;
	private CollectionStatistics m_collectionStatistics;
	private SchemaDefinition m_schemaDefinition;
	private MetaReference[] m_references;
	private int m_count;
	private FieldSet m_countSet;
	/**
	 * Bit i marks m_references[i] as a live member; slots below m_count are never compacted or
	 * reused for another reference.
	 */
	private final BitVector m_isValid;
	private GenericDecoration m_genericDecoration;
	private boolean m_isConstructed;
	private boolean m_isValidated;
	/**
	 * Sorted snapshot of valid references, built by orderedIterator on first use and reused on
	 * later calls.
	 */
	private MetaReference[] m_ordered;
	public MetaReferenceSet() {
		this(null, null, null, null, false);
    }
	public MetaReferenceSet(SchemaDefinition definition, MetaReferenceSet parent) {
		this(parent != null ? parent.m_queriable : null, definition, parent, null, false);
	}
	public MetaReferenceSet(Queriable queriable) {
		this(queriable, queriable.getSchemaDefinition(), null, null, false);
    }
	public MetaReferenceSet(Queriable queriable, SchemaDefinition definition) {
		this(queriable, definition, null, null, false);
    }
	/**
	 * Builds a sibling rather than a child: it takes the given set's parent, shares its generic
	 * decoration object and copies its constructed and validated marks, but starts with no
	 * references.
	 */
	public MetaReferenceSet(MetaReferenceSet parent) {
		this(parent.m_queriable, parent.m_schemaDefinition, parent.m_parent, parent.m_genericDecoration, parent.m_isConstructed);
		m_isValidated = parent.m_isValidated;
    }
	private MetaReferenceSet(Queriable queriable, SchemaDefinition definition, MetaReferenceSet referenceSet, GenericDecoration genericDecoration, boolean isConstructed) {
		m_queriable = queriable;
		m_schemaDefinition = definition;
		m_references = new MetaReference[DEFAULT_INITIAL_SIZE];
		m_isValid = new BitVector();
		m_count = 0;
		m_parent = referenceSet;
		m_isConstructed = isConstructed;

		// An explicit decoration wins; otherwise a set whose parent tracks generics gets a child
		// of the parent's decoration.
		if (genericDecoration != null) {
			m_genericDecoration = genericDecoration;
		}
		else if (referenceSet != null && referenceSet.m_genericDecoration != null) {
			m_genericDecoration = referenceSet.m_genericDecoration.newChild();
		}
    }
	/**
	 * With two or more valid references they come back sorted by MetaReference.compareTo; with
	 * zero or one, the plain slot-order iterator is used.
	 */
	public final Iterator orderedIterator() {
		int size = m_isValid.count();
		if(size > 1) {
			if(m_ordered == null) {
				m_ordered = new MetaReference[size];
				int j = -1;
				for(int i = 0; i < m_count; i++) {
					if(m_isValid.test(i)) {
						m_ordered[++j] = m_references[i];
					}
				}
				assert j + 1 == size : "MetaReferenceSet::orderedIterator(): valid set is not complete.";
				Arrays.sort(m_ordered);
			}
			return new ArrayIterator(m_ordered);
		}
		return iterator();
	}

	/**
	 * True only when both sets come from the same non-null queriable and neither is marked
	 * constructed.
	 */
	public final boolean isSameDataModel(MetaReferenceSet metareference) {
		return m_queriable != null && !m_isConstructed && !metareference.m_isConstructed && m_queriable == metareference.m_queriable;
	}
	/**
	 * Walks the given set's parent chain, so a set counts as its own ancestor and a null argument
	 * yields false.
	 */
	public final boolean isAncestorOf(MetaReferenceSet metareference) {
		boolean found = false;
		while(!found && metareference != null) {
			if(metareference == this) {
				found = true;
			}
			else {
				metareference = metareference.m_parent;
			}
		}
		return found;
	}
	public final MetaReferenceSet markAsConstructed() {
		m_isConstructed = true;
		return this;
	}

	public final boolean isConstructed() {
		return m_isConstructed;
	}

	/**
	 * Marks this set as the nodes of validated content, typed by the in-scope schemas.
	 */
	public final MetaReferenceSet markAsValidated() {
		m_isValidated = true;
		return this;
	}

	/**
	 * True when this set or one of its parent chain is marked as validated content.
	 */
	public final boolean isValidated() {
		boolean found = false;
		for(MetaReferenceSet set = this; !found && set != null; set = set.m_parent) {
			found = set.m_isValidated;
		}
		return found;
	}

	/**
	 * Replaces any existing decoration with a fresh one over the virtual queriable's schema; sets
	 * created afterwards with this as parent derive child decorations from it.
	 */
	public final void enableGenericTracking() {
		m_genericDecoration = new GenericDecoration(StaticContext.getInstance().getVirtualQueriable().getSchemaDefinition());
	}

	public final boolean isGenericTrackingEnabled() {
		return m_genericDecoration != null;
	}

	/**
	 * These two calls need a decoration to exist, from enableGenericTracking or inheritance, since
	 * it is used directly.
	 */
	public final void decorateGeneric(Step step) {
		m_genericDecoration.decorate(step);
	}

	public final void markGenericActive(boolean active) {
		m_genericDecoration.markActive(active);
	}

	public final boolean isGenericActive() {
		return m_genericDecoration != null ? m_genericDecoration.isActive() : false;
	}

	public final MetaReferenceSet getParent() {
		return m_parent;
	}

	public final MetaReferenceSet addRoot() {
		return add(new MetaReference(SchemaDefinition.PSEUDO_ROOT));
	}
	public final SchemaDefinition getSchemaDefinition() { return m_schemaDefinition; }
	/**
	 * Sets the bit at the slot holding this exact reference; a reference not in the set leaves the
	 * InvalidationSet unchanged.
	 */
	public void markInvalidationSet(InvalidationSet set, MetaReference reference) {
		for (int i = 0; i < m_count; ++i) {
			if (reference == m_references[i]) {
				set.set(i);
				break;
			}
		}
	}
	public void unmarkInvalidationSet(InvalidationSet set, MetaReference reference) {
		boolean found = false;
		for (int i = 0; i < m_count && !found; ++i) {
			if (reference == m_references[i]) {
				set.unset(i);
				found = true;
			}
		}
		assert found : "If the meta reference passed in is not in this set, we have a problem.";
	}
	public MetaReferenceSet add(MetaReference reference) {
		// Capacity is ensured before the duplicate scan, so a slot at m_count always exists.
		ensureCapacity();

		//check for duplicates
		for (int i = 0; i < m_count; ++i) {
			// Duplicates are found by identity and keep their original index; setting the bit
			// again is how a previously removed reference rejoins.
			if (m_references[i] == reference) {
				//dupe found: do not add, because we do not allow dupes
				m_isValid.set(i); //set reference to be valid
				return this;
			}
		}
		//else, this is a new reference
		m_isValid.set(m_count);
		m_references[m_count] = reference;
		m_count++;
		// Records this set as owner, so the reference can take itself out when invalidated.
		reference.setReferenceSet(this);
		return this;
	}
	/**
	 * Calls invalidate on each slot whose bit is set; the bit iterator returns -1 at the end, and
	 * references with a nonzero count ignore the call.
	 */
	public void invalidate(InvalidationSet set) {
		int index;
		for (BitVector.Iterator i = set.iterator(); (index = i.next()) != -1; ) {
			m_references[index].invalidate();
		}
	}
	/**
	 * Clears the valid bit and the owner pointer but leaves the reference in its slot, so indices
	 * and InvalidationSet bits stay meaningful.
	 */
	public void remove(MetaReference reference) {
		boolean found = false;
		for (int i = 0; i < m_count && !found; ++i) {
			if (reference == m_references[i]) {
				m_isValid.unset(i);
				m_references[i].setReferenceSet(null);
				found = true;
			}
		}
		assert found : "If the meta reference passed in is not in this set, we have a problem.";
	}
	public final boolean isEmpty() {
		return m_isValid.iterator().next() == -1;
	}
	/**
	 * Counts valid bits one at a time, giving the same number as getCount.
	 */
	public int size() {
		BitVector.Iterator iter;
		int size = 0;
		for (iter = m_isValid.iterator(); iter.next() != -1; ++size) {}
		return size;
	}
	public final Iterator iterator() {
		return new ReferenceIterator();
	}

	/**
	 * Takes every pseudo-root entry out of the valid set and detaches its children from their own
	 * sets.
	 */
	public void clean() {
		//Remove the root
		final MetaNode root = SchemaDefinition.PSEUDO_ROOT;
		for (int i = 0; i < m_count; ++i) {
			if (m_references[i].getMetaNode() == root) {
				m_isValid.unset(i);
				m_references[i].clear();
			}
		}
	}
	/**
	 * Reads slots rather than valid bits, so it is true only while the one slot ever filled holds
	 * the pseudo root, whether or not that slot is still valid.
	 */
	public boolean isInitialSet() {
		return m_count == 1 && m_references[0].getMetaNode() == SchemaDefinition.PSEUDO_ROOT;
	}
	/**
	 * Under active generic tracking the vector holds only the decoration's generic handle;
	 * otherwise it holds the node handle of each valid member.
	 */
	public BitVector asBitVector() {
		BitVector vector = new BitVector();
		if(!isGenericActive()) {
			for(int i = 0; i < m_count; i++) {
				if(m_isValid.test(i)) {
					vector.set(m_references[i].getMetaNode().getHandle());
				}
			}
		}else {
			vector.set(m_genericDecoration.getGenericHandle()); 
		}
		return vector;
    }

	/**
	 * Statistics are discovered once and cached; a TLException leaves the field null, so the rough
	 * estimate is used and discovery is tried again on the next call.
	 */
	public final long estimateTotalSize() {
		if (m_collectionStatistics == null && m_queriable != null &&
			m_queriable.isFeatureSupported(XQueryFeatures.COLLECTION_STATISTICS, null,
										   null)) {
			try {
				// Cache the collection statistics information.
				m_collectionStatistics = (CollectionStatistics)m_queriable.discover(XQueryFeatures.COLLECTION_STATISTICS);
			}
			catch (TLException e) {}
		}
		return (m_collectionStatistics != null) ? estimateExactTotalSize() : estimateRoughTotalSize();
	}

	public final GenericDecoration getGenericDecoration() { return m_genericDecoration; }
	/**
	 * Equal when both share the same schema definition instance and valid-member count and every
	 * valid node here is also a valid node there, matched by MetaNode identity through contains.
	 */
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o instanceof MetaReferenceSet) {
			MetaReferenceSet other = (MetaReferenceSet)o;
			//only compare reference sets if their schema definitions match
			if ((m_schemaDefinition == other.m_schemaDefinition) && (getCount() == other.getCount())) {
				isEqual = true;
				for (int i = 0; isEqual && i < m_count; ++i) {
					if (m_isValid.test(i)) {
						isEqual = other.contains(m_references[i]);
					}
				}
			}
		}
		return isEqual;
	}

	/**
	 * Walks slots in index order, skipping those whose bit is clear; next returns null instead of
	 * throwing once no valid slot remains, and remove is not supported.
	 */
	public final class ReferenceIterator implements Iterator {
		private int m_index;
		public ReferenceIterator() {
			m_index = 0;
		}
		public boolean hasNext() {
			if (!m_isValid.test(m_index)) { //position on valid
				for (; m_index < m_count; ++m_index) {
					if (m_isValid.test(m_index)) {
						break;
					}
				}
			}
			return m_index < m_count;
		}
		public Object next() {
			if (!m_isValid.test(m_index)) { //position on valid
				for (; m_index < m_count; ++m_index) {
					if (m_isValid.test(m_index)) {
						break;
					}
				}
			}
			Object o = null;
			if (m_isValid.test(m_index)) {
				o = m_references[m_index];
				++m_index;
			}
			return o;
		}
		public void remove() { assert false : "Should not be called."; }
	}

	/**
	 * Doubles the array when at most one free slot remains; e.g. length 4 with m_count 3 grows to
	 * 8, so add can always write at m_count.
	 */
	private void ensureCapacity() {
		if (m_count + 1 >= m_references.length) {
			MetaReference[] copy = m_references;
			m_references = new MetaReference[copy.length << 1];
			System.arraycopy(copy, 0, m_references, 0, copy.length);
		}
    }

	protected int getCount() {
		//logically speaking, the count should be m_count, however, that can be
		//misleading due to invalid references
		return m_isValid.count();
	}

	/**
	 * Matches by MetaNode identity among valid slots, so a different reference to the same node
	 * counts as contained.
	 */
	protected boolean contains(MetaReference reference) {
		MetaNode node = reference.getMetaNode();
		boolean found = false;
		for (int i = 0; i < m_count && !found; ++i) {
			if (m_isValid.test(i) && m_references[i].getMetaNode() == node) {
				found = true;
			}
		}
		return found;
	}
	/**
	 * Both directions touch only the counters of valid members and never call invalidate, so a
	 * count brought to zero takes effect at the next prune or invalidate.
	 */
	public void incrementRefs() {
		for(Iterator i = iterator(); i.hasNext();) {
			((MetaReference)i.next()).incrementRefCount();
        }
	}
	public void decrementRefs() {
		for(Iterator i = iterator(); i.hasNext();) {
			((MetaReference)i.next()).decrementRefCount();
        }
    }

	/**
	 * Invalidates each valid member; members whose count is nonzero stay in the set.
	 */
	public void prune() {
		for(Iterator i = iterator(); i.hasNext();) {
			MetaReference reference = (MetaReference)i.next();
			reference.invalidate();
		}
	}

	/**
	 * Pops and prunes every set above floor; e.g. stack size 7 with floor 4 prunes the top three
	 * sets and leaves four.
	 */
	public static void prune(int floor, Stack stack) {
		int size = stack.getSize() - floor;
		while(size > 0) {
			MetaReferenceSet referenceSet = (MetaReferenceSet)stack.pop();
			referenceSet.prune();
			--size;
		}
	}

	private static final int DEFAULT_INITIAL_SIZE = 4;
	/**
	 * Shared set with no queriable, schema definition or decoration.
	 */
	public static final MetaReferenceSet EMPTY = new MetaReferenceSet();
	public final long estimateExactTotalSize() {
		assert(m_queriable != null) : "MetaReferenceSet::estimateExactTotalSize(): no queriable to work with!";
		assert(m_collectionStatistics != null) : "MetaReferenceSet::estimateExactTotalSize(): no collection statistics to work with!";
		// Zero slots give 0; a single document node gives 1 for a one-document queriable, else the
		// collection's document count.
		if (m_count == 0) {
			return 0;
		}
		else if (m_count == 1 && m_references[0].getMetaNode().getNodeType() == Node.DOCUMENT_NODE) {
			return m_queriable.isDocument() ? 1 : getExactDocumentCount();
		}
		else {
			long total = 0;
			for (int i = 0; i < m_count; ++i) {
				final MetaNode node = (m_references[i]).getMetaNode();
				if (node.getNodeType() == Node.DOCUMENT_NODE) {
					total += (m_queriable.isDocument() ? 1 : getExactDocumentCount());
				}
				else {
					
					total += getExactNodeCount(node.getHandle());
				}
				// The count helpers return Long.MAX_VALUE when a count is unavailable, so adding
				// more wraps negative; e.g. MAX_VALUE plus 3 is negative, and the total is clamped
				// back to MAX_VALUE.
				if (total < 0) {
					//integer overflow
					total = Long.MAX_VALUE;
					break;
				}
			}
			return total;
		}
	}
	/**
	 * Returns Long.MAX_VALUE when the queriable lacks document counts or the lookup throws.
	 */
	public final long getExactDocumentCount() {
		try {
			if (m_queriable.isFeatureSupported(XQueryFeatures.COLLECTION_STATISTICS, XQueryFeatures.DOCUMENT_COUNT, null)) {
				return m_collectionStatistics.getDocumentCount(false);
			}
		}
		catch (TLException e) {}
		return Long.MAX_VALUE;
	}
	/**
	 * Checks support for node-count estimation of just this handle, through the shared FieldSet,
	 * and falls back to Long.MAX_VALUE.
	 */
	public final long getExactNodeCount(int handle) {
		try {
			if (m_queriable.isFeatureSupported(XQueryFeatures.COLLECTION_STATISTICS, XQueryFeatures.ESTIMATE_NODE_COUNT, getCountSet(handle))) {
				return m_collectionStatistics.getNodeCount(handle);
			}
		}
		catch (TLException e) {}
		return Long.MAX_VALUE;
	}
	/**
	 * Without statistics only the empty set and a lone document node get real sizes, 0 and 1;
	 * anything else is Long.MAX_VALUE.
	 */
	private final long estimateRoughTotalSize() {
		if (m_count == 0) {
			return 0;
		}
		else if (m_count == 1 && m_references[0].getMetaNode().getNodeType() == Node.DOCUMENT_NODE) {
			return 1;
		}
		else {
			return Long.MAX_VALUE;
		}
	}
	/**
	 * One FieldSet is reused per set and cleared on each call, so a returned set holds only the
	 * latest handle.
	 */
	private final FieldSet getCountSet(int handle) {
        if (m_countSet == null) {
            m_countSet = new FieldSet();
        }
        else {
            m_countSet.clear();
        }
        m_countSet.include(handle);
        return m_countSet;
	}
}
