package com.drabenix.xquery.common;

import com.drabenix.util.BitVector;

/**
 * This class is a client access iterator that is meant to be used
 * for binding a set of nodes from a schema definition for processing
 * by recipient functions.
 **/
public class SchemaIterator
{
   /**
    * This is the definition reference for all nodes included in this set.
    * The reference may be <b>null</b>. However if it is not <b>null</b>, there
    * must be a one to one map from the {@link #m_nodeSet set's} node handles
    * and the definition's meta nodes contained in this set.
    **/
   private SchemaDefinition m_schemaDefinition;

   /**
    * This is the internal set of node IDs included in this set.
    **/
   private BitVector m_nodeSet;

   /**
    * This is the iterator used to walk the set when navigating as a sequence.
    * It is initialized on the first call to {@link #hasNext()} or
    * {@link #next()} and remains active until it is dropped by the
    * {@link #clear()} method.
    **/
   private BitVector.Iterator m_iterator;

   /**
    * This is the handle that the next call to {@link #next()} returns,
    * or a negative value once the iteration is exhausted.
    **/
   private int m_next;

   /**
    * This is the number of nodes included in the set.
    */
   private int m_count;

   /**
    * This flag indicates whether or not this set's contents are locked.
    * If set, {@link #clear} calls keep the set's contents and only reset
    * the iteration state.
    */
   private boolean m_isLocked;

   /**
    * This method constructs an empty schema iterator that may later be
    * associated with a definition and populated with nodes.
    */
   public SchemaIterator()
   {
      // m_isLocked is left at its default of false, so a new set starts unlocked and clear()
      // empties it.
      m_schemaDefinition = null;
      m_nodeSet = new BitVector();
      m_iterator = null;
      m_next = 0;

      // NOTE: m_count does not need to be initialized.
   }

   /**
    * This is a hidden copy constructor that may be used by subclasses to
    * create a new (unlocked) set bound to the same definition and sharing
    * the same member nodes. Note that this is a <b>shallow</b> copy so
    * attempts to modify the new set (except for its iteration state)
    * are not supported.
    *
    * @param schemaIterator The schema iterator to be shallow copied.
    */
   private SchemaIterator(SchemaIterator schemaIterator)
   {
      // The copy shares the parent's BitVector rather than duplicating it, so later changes
      // through either set are seen by both; only the iteration fields are private to the copy.
      assert schemaIterator != null : "SchemaIterator(): schemaIterator is null.";

      m_schemaDefinition = schemaIterator.m_schemaDefinition;
      m_nodeSet = schemaIterator.m_nodeSet;
      m_iterator = null;
      m_next = 0;

      // NOTE: m_count does not need to be initialized.
   }

   /**
    * This method locks this set so that {@link #clear()} keeps its contents.
    */
   public final void lock()
   {
      m_isLocked = true;
   }

   /**
    * This method unlocks this set so that {@link #clear()} empties it again.
    */
   public final void unlock()
   {
      m_isLocked = false;
   }

   /**
    * This method iterates the set as a sequence.
    *
    * @return Returns true if there are more nodes unvisited.
    *         Otherwise, this method returns false.
    */
   public boolean hasNext()
   {
      // The iterator is created lazily so that includes made before the first hasNext() or next()
      // are seen by the walk; an iterator taken earlier may not reflect them.
      if (m_iterator == null)
      {
         // If the iterator was not initialized i.e. first access or after
         // a clear, (re)initialized it and seed handle reference with the
         // first handle.
         m_iterator = m_nodeSet.iterator();
         m_next = m_iterator.next();
      }

      // A negative handle from the bit vector iterator marks the end of the set, so an empty set
      // reports false on the first call.
      return (m_next >= 0);
   }

   /**
    * This method returns the next meta node as a sequence.
    *
    * @return Returns the next MetaNode.
    */
   public MetaNode next()
   {
      // Without a definition there is no way to turn a handle into a MetaNode, so next() needs
      // target() to have been called first.
      assert m_schemaDefinition != null : "SchemaIterator::next(): m_schemaDefinition is null.";

      if (m_iterator == null)
      {
         m_iterator = m_nodeSet.iterator();
         m_next = m_iterator.next();
      }

      MetaNode metaNode = null;

      // Once exhausted, next() keeps returning null and does not advance the underlying iterator
      // again.
      if (m_next >= 0)
      {
         metaNode = m_schemaDefinition.getMetaNode(m_next);
         // The handle is looked ahead by one step, which lets hasNext() answer without advancing
         // and lets remove() act on the upcoming handle.
         m_next = m_iterator.next();
      }

      return metaNode;
   }

   /**
    * This method resets the iterator to allow another iteration recycle.
    */
   public void reset()
   {
      // Create a fresh iterator and seed the handle reference with
      // the first handle.
      m_iterator = m_nodeSet.iterator();
      // Unlike clear(), reset() keeps the contents even on an unlocked set and restarts the walk
      // at once instead of lazily.
      m_next = m_iterator.next();
   }

   /**
    * This method clears the contents of this set. The state of any existing
    * iteration is also reset. The contents are kept if this set is
    * {@link #lock() locked}.
    */
   public void clear()
   {
      // A locked set keeps both its bits and m_count, so getCount() stays valid across clear().
      if (!m_isLocked)
      {
         m_count = 0;
         m_nodeSet.clear();
      }

      // Clearing also resets any active sequence iteration.
      m_iterator = null;
      // Dropping the iterator makes the next hasNext() or next() start again from the first
      // handle.
      m_next = 0;
   }

   /**
    * This method associates this set with the specified schema definition.
    *
    * @param schemaDefinition The definition for retrieving meta nodes.
    */
   public void target(SchemaDefinition schemaDefinition)
   {
      m_schemaDefinition = schemaDefinition;
   }

   /**
    * This method adds the specified handle to this set. In the
    * {@link #target associated} version, this method must only be called
    * with valid handles. 
    *
    * @param handle The handle of the meta node to be included
    *               in this set.
    */
   public void include(int handle)
   {
      // The count only grows for a handle not already present, so including a duplicate leaves
      // getCount() unchanged.
      if (!m_nodeSet.test(handle))
         ++m_count;

      m_nodeSet.set(handle);
   }

   /**
    * This method includes a schema iterator in this set. In the
    * {@link #target associated} version, this method must only be called with
    * the a schema iterator associated with this definition.
    *
    * @param nodes The schema iterator to include.
    */
   public void include(SchemaIterator nodes)
   {
      assert nodes != null : "SchemaIterator::include(): nodes is null.";

      // This walks the argument's own iteration state, so nodes partly iterated already only
      // contributes its remaining members, and it is left exhausted afterwards.
      while (nodes.hasNext())
         include(nodes.next().getHandle());
   }

   /**
    * This method returns the number of nodes in the set.
    *
    * @return Returns the number of nodes in the set.
    */
   public int getCount()
   {
      return m_count;
   }

   /**
    * This method tests to see if the set contains the specified handle.
    * In the {@link #target associated} version, this method must only be
    * called with valid handles.
    *
    * @param handle The handle to be tested.
    *
    * @return Return true, if the set contains a node with the
    *         specified handle. Otherwise, this method returns false.
    */
   public final boolean contains(int handle)
   {
      return m_nodeSet.test(handle);
   }

   /**
    * This method tests to see if the set contains the specified meta node.
    * If this set is {@link #target associated} with a definition, the
    * argument, in thorough mode, must be part of that definition.
    *
    * @param metaNode The meta node to be tested.
    * @param isThorough If set, the metanode must also be part of the definition
    *                   as well as belong to this set.
    *
    * @return Return true, if the set contains the specified node.
    *         Otherwise, this method returns false.
    */
   public boolean contains(MetaNode metaNode, boolean isThorough)
   {
      assert metaNode != null : "SchemaIterator::contains(): metaNode is null.";

      boolean contains = false;

      // The bit test comes first so that the definition lookup in thorough mode only runs for
      // handles that are members.
      if (m_nodeSet.test(metaNode.getHandle()))
      {
         // Thorough mode compares by identity, so an equal node from another definition that has
         // the same handle is not counted as contained.
         if (isThorough)
            contains = m_schemaDefinition.getMetaNode(metaNode.getHandle()) == metaNode;
         else
            contains = true;
      }

      return contains;
   }

   /**
    * This method returns a {@link SchemaIterator.RestrictedView restricted view}
    * of this set that only yields the specified meta node. The node is
    * expected to be a member of this set.
    *
    * @param metaNode The meta node to be used.
    *
    * @return A restricted view based on the specified meta node.
    */
   public final SchemaIterator restrictViewTo(MetaNode metaNode)
   {
      assert metaNode != null : "SchemaIterator::restrictViewTo(): metaNode is null.";
      // The view is an inner class tied to this set and shares its bits, so it sees later changes
      // to this set.
      return new RestrictedView(metaNode.getHandle());
   }

   /**
    * This method intersects the nodes of this schema set with the nodes
    * of another set and stores the outcome in the specified result set.
    *
    * @param result A pre-allocated output set for receiving intersected
    *               members.
    * @param schemaIterator The other schema set to be intersected.
    *
    * @return A reference to the output set, which takes on this set's
    *         definition.
    */
   public final SchemaIterator intersect(SchemaIterator result, SchemaIterator schemaIterator)
   {
      assert result != null : "SchemaIterator::intersect(): result is null.";
      assert schemaIterator != null : "SchemaIterator::intersect(): schemaIterator is null.";

      // This checks that this set and the other set share a definition, which result is given in
      // the next step.
      assert m_schemaDefinition == schemaIterator.m_schemaDefinition :
             "SchemaIterator::intersect(): definitions are disjoint.";

      result.m_schemaDefinition = m_schemaDefinition;
      // result receives a new vector, replacing its old one, so result's previous bits are never
      // modified and any view sharing them is left as it was.
      result.m_nodeSet = m_nodeSet.intersect(schemaIterator.m_nodeSet);
      // The count is recomputed because the intersection gives no incremental count.
      result.m_count = result.m_nodeSet.count();

      return result;
   }

   /**
    * This method removes the handle that the next call to {@link #next()}
    * would return from the schema set's node collection.
    */
   public final void remove()
   {
      // m_next is only meaningful once iteration has started; before that it is 0 and after
      // exhaustion it is negative, which trips the assertion in remove(int).
      remove(m_next);
   }

   /**
    * This method removes the specified meta node from the set's node collection.
    * No check is made to insure that the node is actually in the set before
    * removal is attempted.
    *
    * @param metaNode The meta node to be removed.
    */
   public final void remove(MetaNode metaNode)
   {
      assert metaNode != null : "SchemaIterator::remove(): metaNode is null.";
      remove(metaNode.getHandle());
   }

   /**
    * This method removes the specified handle from the set's node collection.
    * No check is made to insure that the node is actually in the set before
    * removal is attempted.
    *
    * @param handle The handle to be removed.
    */
   public final void remove(int handle)
   {
      assert handle >= 0 : "SchemaIterator::remove(): handle is negative.";

      // The count only drops when the handle was present, so removing a non-member leaves
      // getCount() unchanged.
      if (m_nodeSet.test(handle))
         --m_count;

      m_nodeSet.unset(handle);
   }


   /**
    * This method reduces the node set to only those nodes present in the
    * specified nodeset.
    *
    * @param nodeSet The nodeset whose common nodes are to be retained.
    */
   public final void keepOnly(BitVector nodeSet)
   {
   	   assert nodeSet != null : "SchemaIterator::keepOnly(): nodeSet is null.";

   	   // The intersection is done in place, so every view sharing this vector sees the reduced set
   	   // too.
   	   m_nodeSet.intersectLocal(nodeSet);
   	   m_count = m_nodeSet.count();
   }

   /**
    * This method returns an iterator over the raw bits of the set.
    */
   public final BitVector.Iterator getNodes()
   {
   	   // Each call gives a fresh, independent iterator that does not disturb the sequence state
   	   // used by hasNext() and next().
   	   return m_nodeSet.iterator();
   }

   /**
    * This class defines a view of a parent set that constitutes a subset
    * containing a uniquely defined element of the parent set.
    */
   private final class RestrictedView extends SchemaIterator
   {
      /**
       * This is the handle of the single node of the parent set that this
       * view is restricted to.
       */
      private final int m_index;

      /**
       * This flag is set until the restricted node has been returned by
       * {@link #next()}, and set again by {@link #reset()}.
       */
      private boolean m_hasNext;

      /**
       * This method constructs a new restricted view of the enclosing parent.
       *
       * @param index The index restriction.
       */
      private RestrictedView(int index)
      {
         // Request that the super class perform a shallow copy.
         super(SchemaIterator.this);

         // Membership is only checked by assertion; with assertions off, a view over a non-member
         // handle is still built and its next() returns that node.
         assert m_nodeSet.test(index) :
            "RestrictedView(): index is not contained in parent set.";

         // The view ignores the shared vector for iteration and yields only this handle.
         m_index = index;
         m_hasNext = true;
      }

      /**
       * This method returns false if a node has been returned via a call
       * to next. This method returns true, prior to the first next call
       * or after a reset.
       *
       * @return Returns true, if next has <b>not</b> been called yet.
       */
      public final boolean hasNext()
      {
         // The shared bit vector is never consulted, so removing the handle from the parent does
         // not stop the view from returning it.
         return m_hasNext;
      }

      /**
       * This method iterates the generated set as a sequence. It iterates only
       * once prior to a reset.
       *
       * @return Returns the restricted meta node on the first call, otherwise
       *         null.
       */
      public MetaNode next()
      {
         MetaNode metaNode = null;

         if (m_hasNext)
         {
            m_hasNext = false;
            // The definition is read through the shared field, so this relies on the parent having
            // been targeted before the view was made.
            metaNode = m_schemaDefinition.getMetaNode(m_index);
         }

         return metaNode;
      }

      /**
       * This method resets the iterator to allow another iteration recycle.
       */
      public void reset()
      {
         m_hasNext = true;
      }

      /**
       * This override of the super class methods throws an unsupported
       * operation exception to prohibit clients from attempting to clear
       * restricted views.
       */
      public final void clear()
      {
         // Clearing would empty the parent's shared vector, so it is refused here.
         throw new UnsupportedOperationException("Cannot clear restricted views");
      }

      /**
       * This method implementation prohibts clients form binding on a new
       * target definition.
       */
      public final void target(SchemaDefinition schemaDefinition)
      {
         // The shared definition is bound to the parent, and rebinding only the view would break
         // the one-to-one handle mapping.
         throw new UnsupportedOperationException("Cannot target new definition on restricted views");
      }

      /**
       * This method implementation prohibts clients from including new handles
       * into the restricted view.
       */
      public final void include(int handle)
      {
         // include(int) is also what include(SchemaIterator) calls, so that overload fails too on
         // a view.
         throw new UnsupportedOperationException("Cannot include new nodes on restricted views");
      }

      /**
       * This override returns a count of 1.
       *
       * @return Returns the count as 1.
       */
      public final int getCount()
      {
         // The count is fixed because the view always holds exactly its one restricted node,
         // whatever the parent's count.
         return 1;
      }

      /**
       * This method overrides the super class to return true, if the
       * specified meta node matches the node index used to restrict the view.
       *
       * @param metaNode The meta node to be tested.
       * @param isThorough If set, the meta node must also be the one held by
       *                   the definition.
       *
       * @return Return true, if the set contains only the specified node.
       *         Otherwise, this method returns false.
       */
      public boolean contains(MetaNode metaNode, boolean isThorough)
      {
         assert metaNode != null : "RestrictedView::contains(): metaNode is null.";

         // Membership here is purely the handle match; the parent's current bits are not
         // rechecked.
         return (metaNode.getHandle() == m_index &&
                 (!isThorough || (m_schemaDefinition.getMetaNode(m_index) == metaNode)));
      }
   }
}
