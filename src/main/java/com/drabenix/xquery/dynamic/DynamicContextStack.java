/*
 * Keeps one thread's stack of dynamic contexts; a child thread's stack starts out sharing its
 * parent's thread and stack. The first push from a thread other than the recorded one swaps in a
 * fresh stack, so a child never pushes onto its parent's. Popping the last entry falls back to the
 * parent's stack, or to none.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.util.Stack;

public final class DynamicContextStack
{

   /**
    * Stack to fall back on once this thread's own entries are all popped; null when not copied
    * from another stack.
    */
   DynamicContextStack m_parentDynamicContextStack;
   Thread m_thread;
   Stack m_dynamicContexts;

   DynamicContextStack()
   {
      m_parentDynamicContextStack = null;
      m_thread = null;
      m_dynamicContexts = null;
   }
   
   DynamicContextStack(DynamicContextStack parentDynamicContextStack)
   {
      m_parentDynamicContextStack = parentDynamicContextStack;
      m_thread = parentDynamicContextStack.m_thread;
      m_dynamicContexts = parentDynamicContextStack.m_dynamicContexts;
   }
   
   void push(DynamicContext dynamicContext)
   {
      // a thread pushing onto an inherited stack starts its own
      if (Thread.currentThread() != m_thread)
      {
         m_thread = Thread.currentThread();
         m_dynamicContexts = new Stack();
      }
      // A null context is not pushed, but the thread has still claimed a fresh stack above.
      if (dynamicContext != null)
         m_dynamicContexts.push(dynamicContext);
   }
   
   DynamicContext pop()
   {
      assert m_parentDynamicContextStack == null
         || m_dynamicContexts != m_parentDynamicContextStack.m_dynamicContexts :
         "DynamicContext::pop(): Attempt by child to pop parent's context.";
      DynamicContext dynamicContext =
         (DynamicContext)m_dynamicContexts.pop();
      // After the last pop, peek and getSize see the parent's contexts again.
      if (m_dynamicContexts.getSize() == 0)
      {
         if (m_parentDynamicContextStack == null)
         {
            m_thread = null;
            m_dynamicContexts = null;
         }
         else
         {
            m_thread = m_parentDynamicContextStack.m_thread;
            m_dynamicContexts = m_parentDynamicContextStack.m_dynamicContexts;
         }
      }
      return dynamicContext;
   }
   
   int getSize()
   {
      return (m_dynamicContexts == null) ? 0 : m_dynamicContexts.getSize();
   }

   boolean isEmpty()
   {
      return m_dynamicContexts == null || m_dynamicContexts.isEmpty();
   }

   /**
    * Fails with a NullPointerException while no stack is held, so check isEmpty first.
    */
   DynamicContext peek()
   {
      return (DynamicContext)m_dynamicContexts.peek();
   }

   
   static Class classForName( String className )
   {
      try
      {
         return Class.forName( className );
      }
      catch( ClassNotFoundException toReport )
      {
         throw new NoClassDefFoundError( toReport.getMessage() );
      }
   }

   static Class dynamicContextStackClass;
}
