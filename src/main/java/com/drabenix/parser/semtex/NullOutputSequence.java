package com.drabenix.parser.semtex;

import com.drabenix.xml.io.AbstractOutputSequence;

/**
 * The class <code>NullOutputSequence</code> is an output sequence that
 * discards every event.
 */
public final class NullOutputSequence
    extends AbstractOutputSequence
{
    /** The single instance. */
    private static final NullOutputSequence INSTANCE = new NullOutputSequence();

    /**
     * The class has no fields, so one instance serves every caller. The private constructor keeps
     * INSTANCE the only one.
     */
    private NullOutputSequence()
    {
    }

    /**
     * Returns the single instance.
     */
    public static NullOutputSequence getInstance()
    {
        return INSTANCE;
    }
}
