package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>XMLDeclarationMetaNode</code> is an XML declaration event as an object.
 */
public class XMLDeclarationMetaNode
{
    /** The version. */
    private final CharArrayReference m_version;

    /** The encoding, or null. */
    private final CharArrayReference m_encoding;

    /** The standalone value, or null. */
    private final CharArrayReference m_standalone;

    /** The declaration as written. */
    private final CharArrayReference m_markup;

    /**
     * Creates the node.
     */
    public XMLDeclarationMetaNode(
        CharArrayReference version,
        CharArrayReference encoding,
        CharArrayReference standalone,
        CharArrayReference markup)
    {
        // There is no complete flag: the declaration arrives as one event. The encoding and
        // standalone value are null when absent. The markup holds the declaration as written, so
        // the other three fields repeat parts of it.
        m_version = version;
        m_encoding = encoding;
        m_standalone = standalone;
        m_markup = markup;
    }

    /**
     * Returns the version.
     */
    public final CharArrayReference getVersion()
    {
        return m_version;
    }

    /**
     * Returns the encoding, or null.
     */
    public final CharArrayReference getEncoding()
    {
        return m_encoding;
    }

    /**
     * Returns the standalone value, or null.
     */
    public final CharArrayReference getStandalone()
    {
        return m_standalone;
    }

    /**
     * Returns the declaration as written.
     */
    public final CharArrayReference getMarkup()
    {
        return m_markup;
    }
}
