package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.TypeException;

import java.io.IOException;
import java.io.Writer;

/**
 *      The Binary is the item type for binary content, optionally
 *      constrained by a content type.
 */
public class Binary extends KindTest
{

    /**
     *      The unconstrained binary() item type.
     */
    public static final Binary BINARY =
        new Binary();

    /**
     *      The content type under a binary() matcher if any.
     */
    protected CharArrayReference m_contentType;

    /**
     *      Constructs a Binary item type matcher without a content type.
     */
    public Binary()
    {
        // The no-argument form is the unconstrained binary(), which matches any binary content
        // type.
        this(null);
    }

    /**
     *      Constructs a Binary item type matcher for a content type.
     *
     *      @param contentType the content type; may be null
     */
    public Binary(CharArrayReference contentType)
    {
        m_contentType = contentType;
    }

    /**
     *      Returns the basic type of this XDM component.
     *
     *      @return the basic type of this XDM component
     *      @see    com.drabenix.util.xml.DataTypes
     */
    public int getBasicType()
    {
        return 4;
    }

    /**
     *      Determines the most specific KindTest above another KindTest.
     *
     *      @param kindTest the other KindTest
     *      @return this type if both carry the same content type; otherwise
     *              the unconstrained binary() type
     */
    protected final KindTest determineCommonality(KindTest kindTest)
    {
        Binary otherBinary = (Binary)kindTest;
        // Two constrained types with equal content types keep the constraint. In every other case,
        // including when either side is unconstrained, the result widens to BINARY. The cast
        // assumes the caller only pairs Binary with Binary.
        if ((m_contentType != null) && (otherBinary.m_contentType != null) &&
            (m_contentType.equals(otherBinary.m_contentType)))
        {
            return this;
        } else
        {
            return BINARY;
        }
    }

    /**
     *      Returns the item type resulting from atomization (dynamically).
     *
     *      @param runtime the query runtime
     *      @param content the lexical representation
     *      @return the type the item type resulting from atomization
     */
    public ItemType fnDataItemType(QueryRuntime runtime, CharSequence content)
        throws TLException
    {
        // Atomizing binary content is always reported as an error. The return value is only
        // reached if runtime.error returns without throwing.
        runtime.error(TypeException.illegalBinaryAtomization(
            content.toString()));
        return BaseAtomicType.XDT_UNTYPED_ATOMIC;
    }

    /**
     *      Returns the globally unique object ID.
     *
     *      @param runtime the query runtime
     *      @return the globally unique object ID
     */
    public long getUniqueId(QueryRuntime runtime)
    {
        // Unconstrained binary() uses content id 0, so all unconstrained instances share one
        // unique id. Constrained ones take the id of the content type from the runtime name table,
        // with a null namespace.
        int contentTypeId = 0;
        if (m_contentType != null)
        {
            contentTypeId = runtime.getNameTable().get(null,
                m_contentType).getUniqueId();
        }
        // 18 is the same node type that getNodeType returns. The id and the node type must stay in
        // step.
        return ItemTypeFactory.createUniqueId(18, contentTypeId, 0);
    }

    /**
     *      Returns the node type designating the binary type.
     *
     *      @return the binary node type
     */
    public int getNodeType()
    {
        return 18;
    }

    /**
     *      Returns whether this dynamic item type matches another type.
     *
     *      @param itemType the reference type
     *      @return whether this type matches another type
     */
    public boolean matches(ItemType itemType)
    {
        assert itemType != null : "ItemType::matches: itemType is null.";
        return itemType.isBaseOf(this);
    }

    /**
     *      Returns whether this dynamic item type is the base of another
     *      type.
     *
     *      @param itemType the reference type
     *      @return whether this type is the base of another type
     */
    protected boolean isBaseOf(ItemType itemType)
    {
        boolean isBaseOf = false;
        if (itemType instanceof Binary)
        {
            Binary otherBinary = (Binary)itemType;
            // A constrained base accepts only the same content type, so it rejects an
            // unconstrained derived type as well as a different content type.
            if (m_contentType != null)
            {
                return otherBinary.m_contentType != null ?
                    m_contentType.equals(otherBinary.m_contentType):false;
            } else
            {

                //
                //  Unconstrained matches constrained always.
                //
                return true;
            }
        }
        // Reached only when the other type is not a Binary, and the result is then always false.
        return isBaseOf;
    }

    /**
     *      Writes out the lexical form of the item type.
     *
     *      @param writer the writer
     */
    public void writeLexicalForm(Writer writer) throws IOException
    {
        writer.write(BINARY_KEYWORD.getArray(), BINARY_KEYWORD.getOffset(),
            BINARY_KEYWORD.getLength());
        writer.write('(');
        if (m_contentType != null)
        {
            writer.write(m_contentType.getArray(), m_contentType.getOffset(),
                m_contentType.getLength());
        }
        writer.write(')');
    }

    /**
     *      Returns the string representation of a Binary.
     *
     *      @return the string representation of a Binary
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("binary(");
        if (m_contentType != null)
        {
            buffer.append(m_contentType.getArray(), m_contentType.getOffset(),
                m_contentType.getLength());
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     *      Returns the content type that is a constraining component if any.
     *
     *      @return the content type that is a constraining component; may be
     *              null
     */
    public CharArrayReference getContentType()
    {
        return m_contentType;
    }

    //
    //  The keyword of this item type.
    //
    private static final CharArrayReference BINARY_KEYWORD =
        new CharString("binary");
}
