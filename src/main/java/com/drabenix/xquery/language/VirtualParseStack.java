package com.drabenix.xquery.language;

import com.drabenix.util.IntStack;
import com.drabenix.util.Stack;

/**
 * Parse stacks refer to a parse state, and not necessarily a token.  This
 * class maintains a virtual parse stack that mimics the actual parser
 * stack, but only the "top" states since the rest can never be accessed
 * until the states above them are popped.
 */
public class VirtualParseStack {
    /** The stack being maintained */
    private final Stack m_realStack;
    
    /** The virtual stack of states */
    private final IntStack m_virtualStack;
    
    /** The next location to look in the real stack */
    private int m_realNext;
    
    /**
     * Constructs a virtual stack to be synchronized with a parse stack
     * @param stack The parse stack that is being tracked
     */
    public VirtualParseStack(Stack stack) {
        // The real stack is only read, never changed. Entries are taken from index 0 upward
        // through peek, one at a time, only when the virtual stack empties.
        m_realStack = stack;
        m_virtualStack = new IntStack();
        m_realNext = 0;
        // Seeds the virtual stack with the real top state; if the real stack is empty, the virtual
        // stack starts empty.
        getFromReal();        
    }
    
    /**
     * Indicates whether the virtual parse stack is empty
     * @return True if the virtual parse stack is empty
     */
    public final boolean isEmpty() {
        return m_virtualStack.isEmpty();
    }
    
    /**
     * Gets the state for the top symbol without popping it
     * @return The current state of the top symbol
     */
    public final int getTopOfStack() {
        return m_virtualStack.peek();
    }
    
    /**
     * Pops the top symbol of the parse stack
     */
    public final void pop() {
        // Popping the last virtual state pulls the next deeper real state, so real entries are
        // read lazily, one per time the virtual stack empties.
        m_virtualStack.pop();
        if (m_virtualStack.isEmpty()) {
            getFromReal();
        }
    }
    
    /**
     * Pushes onto the parse stack
     * @param stateNumber The number of the state to push
     */
    public final void push(int stateNumber) {
        m_virtualStack.push(stateNumber);
    }
    
    /**
     * Gets one state from the real symbol stack and puts it in the
     * virtual parse stack
     */
    private void getFromReal() {
        // Once every real entry has been used, a pop can leave the virtual stack empty for good.
        if (m_realNext < m_realStack.getSize()) {
            Symbol stackSymbol = (Symbol)m_realStack.peek(m_realNext);
            m_realNext++;
            // Only the parse state is copied, so later changes to that Symbol are not seen.
            m_virtualStack.push(stackSymbol.parseState);
        }
    }
}
