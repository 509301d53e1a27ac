package com.drabenix.parser;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;

/**
 * The class <code>ParserOptions</code> names the options that a parser
 * reads through {@link ParserContext#getOption(QName)}.
 */
public final class ParserOptions
{
    /** The namespace of the parser options. */
    private static final CharString NAMESPACE = new CharString("http://www.drabenix.com/parser/options");

    /** If true, well-formedness errors report the line and column. */
    public static final QName TRACK_LINE_NUMBERS = new QName(NAMESPACE, new CharString("track-line-numbers"));

    /**
     * The class cannot be instantiated; it only holds option names.
     */
    private ParserOptions()
    {
    }
}
