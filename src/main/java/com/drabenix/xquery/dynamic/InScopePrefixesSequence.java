/*
 * Collects namespace prefixes as an output sequence, then replays them as an input sequence of
 * atomic values. During collection, storeNamespace records each distinct prefix once, taken from
 * the fragment flagged complete. A null prefix is stored as an XSString over NULL_REFERENCE and
 * other prefixes as XSNCName; element events are ignored. Reading uses m_prefixesX, which starts
 * at -1, so next() must come before getTypedValue(), and reset() rewinds it. storeAll advances the
 * same cursor, and end() only stops collecting.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSNCName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.RawOutputSequence;

import java.util.ArrayList;

/**
 *  Returns a sequence of the current in scope prefixes of the context node.
 */

public class InScopePrefixesSequence extends AbstractOutputSequence implements InputSequence
{
    /**
     * TypedValue items in first-seen order; stays null until the first prefix arrives.
     */
    protected ArrayList m_prefixes;
    /**
     * Index of the current item; -1 means before the first.
     */
    protected int m_prefixesX = -1;

    public InScopePrefixesSequence() {
    }

    //  OutputSequence
    public void storeElement(CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation elementAnnotation, boolean isNil)
        throws TLException
    {
    }

    public void storeNamespace(CharArrayReference prefix, CharArrayReference namespaceURI,
                               int depth, AttributeMarkup attributeMarkup,
                               boolean isComplete)
    {
        assert m_isCollecting : "InScopePrefixesSequence::storeNamespace(): not collecting.";

        // A prefix is recorded only on the last fragment of its declaration.
        if (isComplete) {
            if (m_prefixes == null)
                m_prefixes = new ArrayList();

            Object prefixValue;
            if (prefix == null)
                prefixValue = new XSString(CharArrayReference.NULL_REFERENCE);
            else
                prefixValue = new XSNCName(prefix);

            // Deduplication relies on contains, that is on the values' equals, so a prefix
            // declared at several depths appears once.
            if (!m_prefixes.contains(prefixValue))
                m_prefixes.add(prefixValue);
        }
    }

    //  InputSequence
    public final boolean isEmpty()
    {
        // Empty when nothing was collected or the cursor is past the last item. At -1 with items
        // present, the sequence is not empty.
        return m_prefixes == null || m_prefixesX >= m_prefixes.size();
    }

    public final void getProperty(TypedValue result, QName propertyName)
    {
        assert result != null : "InScopePrefixesSequence::getProperty(): result is null.";

        result.makeEmpty();
    }

    public void getDocumentURI(XSString result)
        throws TLException
    {
        throw new UnsupportedOperationException();
    }

    public void getNodeKind(XSString result)
        throws TLException
    {
        throw new UnsupportedOperationException();
    }

    public void getNodeName(XSQName result)
        throws TLException
    {
        throw new UnsupportedOperationException();
    }

    public ItemType getItemType()
        throws TLException
    {
        // Every item is reported as xs:string, including those stored as XSNCName.
        return BaseAtomicType.XS_STRING;
    }

    public void create(int axis, int inputMode, boolean isResetRequired)
        throws TLException
    {
    }

    
    public void includeMetaNode(int parent, int index)
    {
    }
    
    public InputSequence load(int axis, int inputMode, boolean isResetRequired)
        throws TLException
    {
        throw new UnsupportedOperationException();
    }

    public void start()
        throws TLException
    {
    }

    public boolean hasNext()
        throws TLException
    {
        // Peeks one position ahead without moving the cursor.
        return m_prefixes != null &&  m_prefixesX + 1 < m_prefixes.size() ? true : false;
    }

    public boolean next()
        throws TLException
    {
        // Pre-increments on every call once a list exists. With two prefixes, successive calls
        // give index 0 true, index 1 true, then index 2 false.
        return m_prefixes != null && ++m_prefixesX < m_prefixes.size() ? true : false;
    }

    public void storeAll(OutputSequence outputSequence, int depth)
        throws TLException
    {
        final int prefixesSize = m_prefixes == null ? 0 : m_prefixes.size();

        // Starts after the current position and leaves the cursor at the size. If next() has
        // already reached index 0, storeAll writes items from index 1 on.
        while (++m_prefixesX < prefixesSize) {
            outputSequence.storeTypedValue((TypedValue)m_prefixes.get(m_prefixesX));
        }
    }

    public void storeAsBinary(RawOutputSequence rawOutputSequence)
        throws TLException
    {
        throw new UnsupportedOperationException();
    }

    public void end()
        throws TLException
    {
        m_isCollecting = false;
    }

    public void reset()
    {
        m_prefixesX = -1;
    }

    public TypedValue getTypedValue()
    {
        // Valid only after next() has returned true. At -1, or with no list, the get call throws.
        return (TypedValue)m_prefixes.get(m_prefixesX);
    }

    public UniqueId getUniqueId()
        throws TLException
    {
        // Prefix items have no node identity.
        return null;
    }
}
