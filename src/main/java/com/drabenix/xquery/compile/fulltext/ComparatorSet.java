package com.drabenix.xquery.compile.fulltext;

import com.drabenix.util.IntStack;

/**
 * Tracks stacks of active comparators for a corresponding tree of full text 
 * operands.
 *
 */
final class ComparatorSet
{
   /**
    * Starts at -1 so the first addNewComparator() pre-increments to index 0.
    */
   private int m_comparatorCount;
   private final IntStack m_comparatorStack;
   
   
   ComparatorSet()
   {
      // Indices come from a counter that only grows, so a comparator popped by revertScope is
      // never reissued.
      m_comparatorCount = -1;
      m_comparatorStack = new IntStack();
   }
   
   
   /**
    * Creates a new active comparator and returns its index.
    */
   public final int addNewComparator()
   {
      // For example, three calls return 0, 1, 2 even if scopes were reverted in between.
      m_comparatorStack.push(++m_comparatorCount); 
      return m_comparatorCount;
   }
   
   
   /**
    * Keeps the existing comparator by duplicating it on the comparator stack.
    * @return The duplicated comparator.  If no comparator currently obtains,
    * -1 is returned. 
    */
   public final int keepExistingComparator()
   {
      if (m_comparatorStack.isEmpty())
         return -1;
      
      int keptComparator = m_comparatorStack.peek();
      // The duplicate lets the matching revertScope pop just this scope and leave the enclosing
      // scope's comparator in place.
      m_comparatorStack.push(keptComparator); 
      return keptComparator;
   }

   
   /**
    * @return The current comparator or -1 if no current comparator obtains.
    */
   public final int getCurrentComparator()
   {
      return m_comparatorStack.isEmpty() ? -1 : m_comparatorStack.peek(); 
   }
   
   
   /**
    * Removes the last comparator addition to return to the prior scope's comparator.
    */
   public final void revertScope()
   {
      // Popping an empty stack is silently ignored, so unbalanced reverts do not throw.
      if (!m_comparatorStack.isEmpty()) 
         m_comparatorStack.pop();
   }
}
