package com.drabenix.parser;

import com.drabenix.error.TLException;

/**
 * The class <code>WellFormedException</code> reports that a document is
 * not well-formed XML.
 */
public class WellFormedException
    extends TLException
{
    /** The code of every well-formedness error. */
    public static final String CODE = "xml-wellformed-10000";

    /**
     * Creates an exception.
     *
     * @param message the parser's description of the error.
     * @param documentURI the URI of the document, or <code>null</code>.
     * @param line the line number, or -1 if unknown.
     * @param column the column number, or -1 if unknown.
     * @param cause the underlying exception, or <code>null</code>.
     */
    public WellFormedException(String message, String documentURI, int line, int column, Throwable cause)
    {
        super(
            CODE,
            ((documentURI != null) ? "The document {1} is not well-formed" : "The document is not well-formed")
                + ((line < 0) ? ": {0}" : " (line {2}, column {3}): {0}"),
            new Object[] {
                message,
                documentURI,
                String.valueOf(line),
                String.valueOf(column) },
            cause);
    }
}
