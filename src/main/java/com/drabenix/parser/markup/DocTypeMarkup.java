package com.drabenix.parser.markup;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>DocTypeMarkup</code> holds the whitespace of a document
 * type declaration as it was written.
 */
public class DocTypeMarkup
{
    /** The whitespace between <code>&lt;!DOCTYPE</code> and the name. */
    private final CharArrayReference m_whiteSpaceBeforeName;

    /** The whitespace between the name and the external identifier. */
    private final CharArrayReference m_whiteSpaceBeforeExternalId;

    /** The whitespace before the internal subset. */
    private final CharArrayReference m_whiteSpaceBeforeMarkup;

    /** The whitespace before the closing <code>&gt;</code>. */
    private final CharArrayReference m_whiteSpaceBeforeClosingTag;

    /**
     * Creates the markup of a document type declaration.
     *
     * @param whiteSpaceBeforeName the whitespace before the name.
     * @param whiteSpaceBeforeExternalId the whitespace before the external identifier.
     * @param whiteSpaceBeforeMarkup the whitespace before the internal subset.
     * @param whiteSpaceBeforeClosingTag the whitespace before the closing bracket.
     */
    public DocTypeMarkup(
        CharArrayReference whiteSpaceBeforeName,
        CharArrayReference whiteSpaceBeforeExternalId,
        CharArrayReference whiteSpaceBeforeMarkup,
        CharArrayReference whiteSpaceBeforeClosingTag)
    {
        // These asserts, like those of AttributeMarkup, run only with assertions enabled. Absent
        // whitespace is passed as an empty reference, never null.
        assert whiteSpaceBeforeName != null : "DocTypeMarkup(): whiteSpaceBeforeName is null.";
        assert whiteSpaceBeforeExternalId != null : "DocTypeMarkup(): whiteSpaceBeforeExternalId is null.";
        assert whiteSpaceBeforeMarkup != null : "DocTypeMarkup(): whiteSpaceBeforeMarkup is null.";
        assert whiteSpaceBeforeClosingTag != null : "DocTypeMarkup(): whiteSpaceBeforeClosingTag is null.";

        // All four fields are final, so the markup never points at other references after
        // construction. The references themselves are stored without a copy, so their characters
        // stay under the caller's control.
        m_whiteSpaceBeforeName = whiteSpaceBeforeName;
        m_whiteSpaceBeforeExternalId = whiteSpaceBeforeExternalId;
        m_whiteSpaceBeforeMarkup = whiteSpaceBeforeMarkup;
        m_whiteSpaceBeforeClosingTag = whiteSpaceBeforeClosingTag;
    }

    /**
     * Returns the whitespace before the name.
     */
    public final CharArrayReference getWhiteSpaceBeforeName()
    {
        return m_whiteSpaceBeforeName;
    }

    /**
     * Returns the whitespace before the external identifier.
     */
    public final CharArrayReference getWhiteSpaceBeforeExternalId()
    {
        return m_whiteSpaceBeforeExternalId;
    }

    /**
     * Returns the whitespace before the internal subset.
     */
    public final CharArrayReference getWhiteSpaceBeforeMarkup()
    {
        return m_whiteSpaceBeforeMarkup;
    }

    /**
     * Returns the whitespace before the closing bracket. (The callers spell
     * the name this way.)
     */
    public final CharArrayReference getWhiteSpaceBeforeClosingtag()
    {
        // The field ends in ClosingTag but the getter ends in Closingtag. Renaming either one
        // means updating every caller as well.
        return m_whiteSpaceBeforeClosingTag;
    }
}
