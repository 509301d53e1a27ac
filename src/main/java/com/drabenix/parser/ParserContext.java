package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;
import java.io.InputStream;

/**
 * The interface <code>ParserContext</code> supplies a parser with its
 * environment: the name table, prefix mappings, buffers and options, the
 * resolution of external resources, and the reporting of messages.
 */
public interface ParserContext
{
    /**
     * Reports a message.
     *
     * @param severity 1 fatal, 2 error, 4 warning, 8 info, 16 debug.
     * @param message the message.
     * @return <code>false</code> if the caller must throw the message.
     */
    public boolean addMessage(int severity, TLMessageEnabled message);

    /**
     * Returns the name table that names are interned in.
     */
    public QNameTable getNameTable();

    /**
     * Returns the prefix mappings.
     */
    public PrefixMapping getPrefixMapping();

    /**
     * Returns the buffer allocator.
     */
    public BufferAllocator getBufferAllocator();

    /**
     * Returns the value of an option, or <code>null</code> if it is not set.
     *
     * @param option the option name.
     */
    public CharArrayReference getOption(QName option);

    /**
     * Opens the resource denoted by a URI.
     *
     * @param uri the URI.
     * @return the stream of the resource.
     * @throws IOException
     * @throws TLException
     */
    public InputStream read(CharArrayReference uri)
        throws IOException, TLException;

    /**
     * Reads the document denoted by a URI into an output sequence.
     *
     * @param uri the URI.
     * @param outputSequence the output sequence.
     * @throws IOException
     * @throws TLException
     */
    public void read(CharArrayReference uri, OutputSequence outputSequence)
        throws IOException, TLException;
}
