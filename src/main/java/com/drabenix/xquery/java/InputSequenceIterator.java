package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;

import java.util.Iterator;

/**
 * Simple wrapper iterator over a query result sequence, bound to a physical iterator.
 */
public class InputSequenceIterator implements Iterator {
    
    /**
     * The XQ evaluated (and bound) sequence of items.
     */
    private InputSequence m_inputSequence;
    
    
    /**
     * Checks for existence of further items in the sequence.
     * @return true whether other items exist, false otherwise or on error
     */
    public boolean hasNext() {
        assert m_inputSequence != null : "InputSequenceIterator::hasNext(): no sequence bound.";
        // Errors from the sequence are swallowed and reported as the end of the iteration.
        try { return m_inputSequence.hasNext(); } catch (TLException tlException) { return false; }
    }
    
    /**
     * Retrieves the next item in the bound input sequence.
     * The item value is copied into a new Java object.
     * @return the new Java object. On error or when no item is left, NULL
     */
    public Object next() {
        assert m_inputSequence != null : "InputSequenceIterator::next(): no sequence bound.";
        try {
            // Returns null both at the end and on error, so a null element cannot be told apart
            // from exhaustion.
            if (m_inputSequence.next())
                return ConversionHelper.convertObjectGeneral(m_inputSequence.getTypedValue());
        }
        catch (TLException tlException) { }
        return null;
    }
    
    /**
     * Unaccessible method for unsupported remove() iterator operation.
     */
    public final void remove() { throw new UnsupportedOperationException("remove()"); }
    
    /**
     * Constructor.
     */
    public InputSequenceIterator() { }
    
    /**
     * Binds to the specified input sequence the current iterator.
     * @param inputSequence the sequence to iterate over
     */
    public final void bind(InputSequence inputSequence) {
        assert inputSequence != null : "InputSequenceIterator::bind(): inputSequence is null.";
        m_inputSequence = inputSequence;
        // Binding rewinds the sequence, so iteration always starts at the first item.
        if (inputSequence != null) inputSequence.reset();
    }
}
