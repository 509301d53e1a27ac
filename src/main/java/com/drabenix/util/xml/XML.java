package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The fixed markup of XML.
 */
public final class XML
{
    /**
     * The start of a CDATA section.
     */
    public static final CharArrayReference CDATA_OPENER = new CharString("<![CDATA[");

    /**
     * The end of a CDATA section.
     */
    public static final CharArrayReference CDATA_CLOSER = new CharString("]]>");

    /**
     * The start of a comment.
     */
    public static final CharArrayReference COMMENT_OPENER = new CharString("<!--");

    /**
     * The end of a comment.
     */
    public static final CharArrayReference COMMENT_CLOSER = new CharString("-->");

    /**
     * The start of a processing instruction.
     */
    public static final CharArrayReference PI_OPENER = new CharString("<?");

    /**
     * The end of a processing instruction.
     */
    public static final CharArrayReference PI_CLOSER = new CharString("?>");

    /**
     * The name, or prefix, of namespace declaration attributes.
     */
    public static final CharArrayReference XMLNS = new CharString("xmlns");

    /**
     * Disallow construction of constant class.
     */
    private XML()
    {
    }
}
