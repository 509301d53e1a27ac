package com.drabenix.xquery.common;

import com.drabenix.util.BitVector;
import com.drabenix.xquery.Queriable;

/**
 * This class is a client access iterator that is meant to be used
 * for replaying a set of data sources captured for use from a set
 * of nodes from a source definition for processing by recipient functions.
 **/
public class SourceIterator extends BitVector
{
   /**
    * This is the query environment used to resolve queriables for this iterator.
    **/
   private final QueryEnvironment m_queryEnvironment;

   /**
    * This is the inner bit vector iterator used to replay data sources.
    **/
   private BitVector.Iterator m_iterator;

   /**
    * This is the cardinality of bits set in the bit vector. It is
    * maintained by the {@link #set} method.
    */
   private int m_count;

   /**
    * This method constructs an empty source iterator that may later be
    * populated with sources.
    */
   public SourceIterator(QueryEnvironment queryEnvironment)
   {
      // The capacity of 1 is only a starting size passed to BitVector.
      super(1);

      assert queryEnvironment != null : "SourceIterator(): query environment is null.";
      m_queryEnvironment = queryEnvironment;

      // The iterator is taken when the vector is empty; reset() takes a new one after clearing so
      // replay starts from the first bit.
      m_iterator = iterator();
   }

   /**
    * This method adds the specified handle to this set. This method
    * <b>must</b> only be called with valid handles.
    *
    * @param handle The handle of the source to be included
    *               in this set.
    */
   public void set(int handle)
   {
      // The count only grows for a new bit, so a duplicate set() does not make a single source
      // look multi-sourced.
      if (!test(handle))
      {
         ++m_count;
         super.set(handle);
      }
   }

   /**
    * This method tests whether the set contains multiple elements.
    */
   public final boolean isMultiSourced()
   {
      return (m_count > 1);
   }

   /**
    * This method returns the next handle of the iterator as a sequence.
    */
   public final int next()
   {
      // next() and nextQueriable() advance the same iterator, so mixing the two skips handles.
      return m_iterator.next();
   }

   /**
    * This method advances the iterator and returns the queriable of the
    * next handle, or null if there are no more handles.
    */
   public final Queriable nextQueriable()
   {
      int next;
      Queriable queriable = null;

      // A negative handle means the replay is exhausted, and null is returned in that case.
      if ((next = m_iterator.next()) >= 0)
         queriable = m_queryEnvironment.getQueriable(next).getQueriable();

      return queriable;
   }

   /**
    * This method resets the iterator state and clears the vector bits.
    */
   public final void reset()
   {
      // The count is reset together with the bits so that isMultiSourced() reflects only sources
      // set after the reset.
      clear();
      m_iterator = iterator();
      m_count = 0;
   }
}
