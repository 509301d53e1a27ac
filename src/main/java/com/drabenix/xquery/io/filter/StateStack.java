package com.drabenix.xquery.io.filter;

/** Stack of state sets used by the matching algorithm.
 *
 * Each finished state set is stored as its states followed by its size. The states of the set
 * under construction (m_count of them) are kept above the last finished set. */

class StateStack
   {
   protected int[] m_stack;
   protected int m_pointer;
   /** The current number of elements in the state set under construction. */
   protected int m_count;

   protected static final int DEFAULT_INITIAL_SIZE = 32;

   StateStack() {
      m_stack = new int[DEFAULT_INITIAL_SIZE];
      m_pointer = 0;
      m_count = 0;
      }

   /** Clear the stack and reset it to its initial state. */
   void clear() {
      m_pointer = 0;
      m_count = 0;
      }

   /** Get the entry at the top of the StateStack, or 0 if it is empty. */
   int getActive() {
      return m_pointer > 0 ? m_stack[m_pointer-1] : 0;
      }

   /** Return the state at position "index" below the set under construction and its boundary. */
   int next(int index) {
      assert (index >=0 && m_pointer > 0) : "StateStack::next(): index out of range.";
      // Skips the m_count states under construction and the boundary size slot. Index 0 is
      // therefore the topmost state of the last finished set.
      return m_stack[m_pointer-index-m_count-2];
      }

   /** Add state to the last finished state set. */
   void addToCurrent(int state) {
      // With finished sets stored as states then size, the states of the last set sit just below
      // idx, at idx-size through idx-1.
      int idx = m_pointer-m_count-1; // boundary holding the size of the last finished set
      int size = m_stack[idx];
      if (m_pointer == m_stack.length)
         {
         int newStack[] = new int[m_pointer+DEFAULT_INITIAL_SIZE];
         // When growing, everything below the last finished set is copied unchanged, and
         // everything from its first state upward is copied one slot higher to open a gap.
         System.arraycopy(m_stack, 0, newStack, 0, idx-size);
         // This shifts the last set, its size slot and the set under construction up by one. That
         // makes room at idx-size for the new state.
         System.arraycopy(m_stack, idx-size, newStack, idx-size+1, m_count+size+1);
         m_stack = newStack;
         }
      else
         System.arraycopy(m_stack, idx-size, m_stack, idx-size+1, m_count+size+1);
      // After the shift, the boundary has moved to idx+1.
      m_stack[idx+1]++; // add one to the boundary state
      m_stack[idx-size] = state;
      m_pointer++;
      }

   /** Insert state into the state set under construction, keeping it sorted. */
   void addToNext(int state) {
      if (m_pointer == m_stack.length) {
         int newStack[] = new int[m_pointer+DEFAULT_INITIAL_SIZE];
         System.arraycopy(m_stack, 0, newStack, 0, m_pointer);
         m_stack = newStack;
         }
      // Insert the new state in the appropriate index.
      int i = 0;
      // Insertion sort from the top, with larger states shifted upward. Equal states are not
      // merged, so duplicates are kept.
      while (i < m_count && m_stack[m_pointer-i-1] < state) {
         m_stack[m_pointer-i] = m_stack[m_pointer-i-1];
         i++;
         }
      m_stack[m_pointer-i] = state;
      m_pointer++;
      m_count++;
      }

   /** Close the state set under construction by pushing its size. */
   void finish() {
      if (m_pointer == m_stack.length) {
         int newStack[] = new int[m_pointer+DEFAULT_INITIAL_SIZE];
         System.arraycopy(m_stack, 0, newStack, 0, m_pointer);
         m_stack = newStack;
         }
      m_stack[m_pointer] = m_count;
      m_pointer++;
      m_count = 0;
      }

   /** Remove the topmost finished state set. */
   void unwind() {
      assert (m_pointer > 0) : "StateStack::unwind(): state stack is empty.";
      // Pops the states of the top set plus its size slot. This is valid only when no set is under
      // construction, because m_count is not considered.
      m_pointer -= m_stack[m_pointer-1]+1;
      }

   /** Debug print */
   public String toString() {
      StringBuffer stringBuffer = new StringBuffer();
      int x = 0;
      stringBuffer.append("[" + x + ":" + m_count + "] {");
      int i = 0;
      while (i < m_count) {
         stringBuffer.append(m_stack[m_pointer-i-1]);
         if (i+1 < m_count) stringBuffer.append(",");
         i++;
         }
      stringBuffer.append('}');
      i = m_pointer-m_count-1;
      // Walks the finished sets downward. Each size slot is read first and then its states, from
      // top to bottom.
      while(i > 0) {
         x++;
         int size = m_stack[i--];
         stringBuffer.append(", [" + x + ":" + size + "] {");
         int j = 0;
         while (j < size) {
            stringBuffer.append(m_stack[i--]);
            if (j+1 < size) stringBuffer.append(",");
            j++;
            }
         stringBuffer.append('}');
         }
      return stringBuffer.toString();
      }
   }
