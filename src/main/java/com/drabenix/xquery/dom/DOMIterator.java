/*
 * Presents an InputSequence as a java.util.Iterator: each next() advances the sequence and renders
 * its current item into a DOM document through a DOMDelegate. target() must be called before
 * iterating. Checked TLExceptions are rethrown wrapped in RuntimeException.
 */
package com.drabenix.xquery.dom;

import com.drabenix.error.TLException;
import com.drabenix.parser.dom.DOMDelegate;
import com.drabenix.xquery.io.InputSequence;

import java.util.Iterator;

/**
 * DOMIterator acts as a bridge between an <code>InputSequence</code> and an
 * <code>Iterator</code> that yields DOM documents.
 */
public class DOMIterator implements Iterator {
    private InputSequence m_inputSequence;
    /**
     * One delegate is reused for every item, and each next() returns the document it produced for
     * that item.
     */
    private final DOMDelegate m_domDelegate = new DOMDelegate();

    public boolean hasNext() {
        assert m_inputSequence != null: 
            "DOMIterator::hasNext(): m_inputSequence is null.";
        
        try {
            return m_inputSequence.hasNext();
            
        } catch (TLException e) {
            throw new RuntimeException(e);    
        }
    }
    
    /**
     * Returns null instead of throwing when the sequence has no further item.
     */
    public Object next() {
        assert m_inputSequence != null: "DOMIterator::next(): m_inputSequence is null.";
        
        try {
            if (m_inputSequence.next()) {
                // Renders the whole current item starting at depth 0.
                m_inputSequence.storeAll(m_domDelegate, 0);
                return m_domDelegate.getDocument();
            }
            
        } catch (TLException e) {
            throw new RuntimeException(e);    
        }
        
        return null;
    }
    
    public void remove() {
        throw new UnsupportedOperationException("remove()");
    }
    
    public final void target(InputSequence inputSequence) {
        assert inputSequence != null: 
            "DOMIterator::target(): inputSequence is null.";
        
        m_inputSequence = inputSequence;
    }
}
