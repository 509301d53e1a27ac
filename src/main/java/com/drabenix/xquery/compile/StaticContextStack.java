/*
 * Keeps a stack of StaticContext objects bound to one thread. A child stack starts by sharing its
 * parent's thread and storage. push replaces the storage with a fresh stack when called from a
 * different thread, and when pop empties the storage, a child falls back to its parent's storage
 * while a root clears both fields.
 */
package com.drabenix.xquery.compile;

import com.drabenix.util.Stack;

public class StaticContextStack {
	StaticContextStack m_parentStaticContextStack;
	Thread m_thread;
	Stack m_staticContexts;
	
	StaticContextStack() {
		m_parentStaticContextStack = null;
		m_thread = Thread.currentThread();
		m_staticContexts = new Stack();
	}
	
	StaticContextStack(StaticContextStack parentStaticContextStack) {
		m_parentStaticContextStack = parentStaticContextStack;
		m_thread = parentStaticContextStack.m_thread;
		m_staticContexts = parentStaticContextStack.m_staticContexts;
	}
	
	/**
	 * After a root has been cleared, m_thread is null, so the next push always starts a fresh
	 * stack. Null contexts are not pushed.
	 */
	void push(StaticContext staticContext) {
		if (Thread.currentThread() != m_thread) {
			m_thread = Thread.currentThread();
			m_staticContexts = new Stack();
		}
		if(staticContext != null)  
			m_staticContexts.push(staticContext);
	}
	
	/**
	 * The assertion forbids a child from popping while it still shares its parent's storage, since
	 * that would pop the parent's context.
	 */
	StaticContext pop() {
		assert m_parentStaticContextStack == null ||
			   m_staticContexts != m_parentStaticContextStack.m_staticContexts :
			   "StaticContext::pop(): Attempt by child to pop parent's context.";
			   
		StaticContext staticContext = (StaticContext)m_staticContexts.pop();
		
		if (m_staticContexts.getSize() == 0) {
			if(m_parentStaticContextStack == null) {
				m_thread = null;
				m_staticContexts = null;
			}
			else {
				m_thread = m_parentStaticContextStack.m_thread;
				m_staticContexts = m_parentStaticContextStack.m_staticContexts;
			}
		}
		return staticContext;
	}
	
	int getSize() {
		return m_staticContexts.getSize();
	}
	
	boolean isEmpty() {
		return m_staticContexts == null || m_staticContexts.isEmpty();
	}
	
	StaticContext peek() {
		return (StaticContext)m_staticContexts.peek();
	}
	
	static Class staticContextStackClass;
	
	static Class loadClass(String className) {
		try{
			return Class.forName(className);
		}catch(ClassNotFoundException classNotFoundException) {
			throw new NoClassDefFoundError(classNotFoundException.getMessage());
		}
	}
	
	
	
}
