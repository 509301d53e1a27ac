package com.drabenix.xml.io;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * The class <code>OutputSequencePrettyPrinter</code> serializes a series
 * of {@link OutputSequence} events like {@link OutputSequenceSerializer},
 * starting each element that is not in mixed content on a new line
 * indented by its depth, and ending the output with a new line.
 */
public class OutputSequencePrettyPrinter
    extends OutputSequenceSerializer
{
    /**
     * Creates a pretty printer writing to a print stream.
     *
     * @param printStream the print stream.
     * @param encoding the character encoding.
     * @throws UnsupportedEncodingException if the encoding is not supported.
     */
    public OutputSequencePrettyPrinter(PrintStream printStream, String encoding)
        throws UnsupportedEncodingException
    {
        super(printStream, encoding);
        // Set after the superclass constructor and before any event; a PrintStream is an
        // OutputStream, so binary content is written to it as raw bytes.
        m_isIndenting = true;
    }
}
