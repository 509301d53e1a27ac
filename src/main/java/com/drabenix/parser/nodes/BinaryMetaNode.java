package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * The class <code>BinaryMetaNode</code> is a binary content event as an object.
 */
public class BinaryMetaNode
{
    /** The content type. */
    private final CharArrayReference m_contentType;

    /** The bytes. */
    private final byte[] m_data;

    /** The offset of the first byte. */
    private final int m_offset;

    /** The number of bytes. */
    private final int m_length;

    /** The depth. */
    private final int m_depth;

    /** True if this is the last fragment. */
    private final boolean m_complete;

    /**
     * Creates the node.
     */
    public BinaryMetaNode(
        CharArrayReference contentType,
        byte[] data,
        int offset,
        int length,
        int depth,
        boolean complete)
    {
        // The array is kept without a copy, and offset and length are not checked against it. The
        // caller must keep offset + length within data.length; for example, offset 4 and length 3
        // select bytes 4, 5 and 6.
        m_contentType = contentType;
        m_data = data;
        m_offset = offset;
        m_length = length;
        m_depth = depth;
        m_complete = complete;
    }

    /**
     * Returns the content type.
     */
    public final CharArrayReference getContentType()
    {
        return m_contentType;
    }

    /**
     * Returns the bytes.
     */
    public final byte[] getData()
    {
        return m_data;
    }

    /**
     * Returns the offset of the first byte.
     */
    public final int getOffset()
    {
        return m_offset;
    }

    /**
     * Returns the number of bytes.
     */
    public final int getLength()
    {
        return m_length;
    }

    /**
     * Returns the depth.
     */
    public final int getDepth()
    {
        return m_depth;
    }

    /**
     * Returns true if this is the last fragment.
     */
    public final boolean isComplete()
    {
        // When this is false, more BinaryMetaNode fragments of the same content follow.
        return m_complete;
    }
}
