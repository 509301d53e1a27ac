/*
 * Shares one empty stream that reads as end of input at once, obtained through getInstance.
 */
package com.drabenix.xquery.streaming;

import java.io.ByteArrayInputStream;

public final class NullStream
    extends ByteArrayInputStream
{
    private NullStream()
    {
        super(new byte[0]);
    }

    public static final NullStream getInstance()
    {
        return INSTANCE;
    }

    private final static NullStream INSTANCE = new NullStream();
}
