package com.drabenix.xquery.language;

/**
 * This class holds the information associated with a transition in a parse stack.
 *
 */
public class Transition {
	/** Indicates whether the parser needs to push a state */
	public final boolean m_push;
	/** Indicates whether the parser just pushes the default state */
	public final boolean m_xDefault;
	/** The state to push is it needs to store a completely different state */
	public final int m_pushState;
	
	/** Indicates whether the parser needs to pop a state */
	public final boolean m_pop;
	/** The state to transition to in its otherwise */
	public final int m_nextState;
	
	/**
	 * Creates a transition object
	 * @param push Indicates whether the parser needs to push a state
	 * @param xDefault Indicates whether the parser just pushes the default state
	 * @param pushState The state to push is it needs to store a completely different state
	 * @param pop Indicates whether the parser needs to pop a state
	 * @param nextState The state to transition to in its otherwise
	 */
	public Transition(boolean push, boolean xDefault, int pushState,
						boolean pop, int nextState){
		// All fields are final, so a Transition cannot change and one instance can be shared.
		m_push = push;
		m_xDefault = xDefault;
		m_pushState = pushState;
		m_pop = pop;
		m_nextState = nextState;
	}
}
