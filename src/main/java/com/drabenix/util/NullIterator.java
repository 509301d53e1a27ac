package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public final class NullIterator implements Iterator
{
    /**
     * The shared instance.
     */
    private static final NullIterator INSTANCE = new NullIterator();

    /**
     * Disallow construction; use {@link #getInstance()}.
     */
    private NullIterator()
    {
    }

    /**
     * Returns the shared instance.
     * @return NullIterator
     */
    public static NullIterator getInstance()
    {
        // The iterator has no state, so one instance serves every caller.
        return INSTANCE;
    }

    public boolean hasNext()
    {
        return false;
    }

    public Object next()
    {
        throw new NoSuchElementException();
    }

    public void remove()
    {
        // next() never returns an element, so there is never one to remove. The Iterator contract
        // calls for IllegalStateException here.
        throw new IllegalStateException("remove");
    }
}
