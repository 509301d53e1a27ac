/*
 * Adapts an InputSequence to java.util.Iterator, returning each item's typed value converted by
 * ConversionHelper.convertObjectGeneral. bind must be called before iterating, since hasNext and
 * next both assert that a sequence is bound.
 */
package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.java.ConversionHelper;

import java.util.Iterator;

public class InputSequenceIterator implements Iterator {
    private InputSequence m_inputSequence;

    // ********************************************************************
    // Iterator interface.
    // ********************************************************************

    public boolean hasNext() {
        assert (m_inputSequence != null) : "InputSequenceIterator::hasNext(): no sequence " +
                                           "bound.";
        try {
            // A TLException from the sequence is treated as the end of iteration rather than
            // propagated.
            return m_inputSequence.hasNext();
        } catch (TLException e) {
            // Errors on the sequence end the iteration.
        }
        return false;
   }

    public Object next() {
        assert (m_inputSequence != null) : "InputSequenceIterator::next(): no sequence bound.";
        try {
            // next advances with the sequence's own hasNext before reading the typed value. At the
            // end, or on a TLException, it returns null instead of throwing
            // NoSuchElementException.
            return (m_inputSequence.hasNext())
                ? ConversionHelper.convertObjectGeneral(m_inputSequence.getTypedValue()) : null;
        } catch (TLException e) {
            // Errors on the sequence yield no value.
        }
        return null;
   }

    public final void remove() {
        throw new UnsupportedOperationException("remove()");
   }


    // Provide a means to bind the input sequence prior to starting the execution cycle.
    public final void bind(InputSequence inputSequence) {
        assert (inputSequence != null) : "InputSequenceIterator::bind(): inputSequence is null.";
        // Each call replaces any sequence bound earlier.
        m_inputSequence = inputSequence;
    }

    static Class inputSequenceIteratorClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
