package com.drabenix.parser.nodes;

import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;

/**
 * The class <code>DocTypeDeclarationMetaNode</code> is a document type declaration event as an object.
 */
public class DocTypeDeclarationMetaNode
{
    /** The document type name. */
    private final CharArrayReference m_name;

    /** The external identifier. */
    private final CharArrayReference m_externalId;

    /** The internal subset, or null. */
    private final CharArrayReference m_internalSubset;

    /** The markup, or null. */
    private final DocTypeMarkup m_markup;

    /** True if this is the last fragment. */
    private final boolean m_complete;

    /**
     * Creates the node.
     */
    public DocTypeDeclarationMetaNode(
        CharArrayReference name,
        CharArrayReference externalId,
        CharArrayReference internalSubset,
        DocTypeMarkup markup,
        boolean complete)
    {
        // Only the internal subset and the markup are documented as optional. Nothing is checked
        // here, so the caller supplies the name and external identifier. Fragments with complete
        // set to false are followed by more, and only the last one has complete set to true.
        m_name = name;
        m_externalId = externalId;
        m_internalSubset = internalSubset;
        m_markup = markup;
        m_complete = complete;
    }

    /**
     * Returns the document type name.
     */
    public final CharArrayReference getName()
    {
        return m_name;
    }

    /**
     * Returns the external identifier.
     */
    public final CharArrayReference getExternalId()
    {
        return m_externalId;
    }

    /**
     * Returns the internal subset, or null.
     */
    public final CharArrayReference getInternalSubset()
    {
        return m_internalSubset;
    }

    /**
     * Returns the markup, or null.
     */
    public final DocTypeMarkup getMarkup()
    {
        return m_markup;
    }

    /**
     * Returns true if this is the last fragment.
     */
    public final boolean isComplete()
    {
        return m_complete;
    }
}
