/*
 * Collects namespace declarations as an output sequence and keeps the URI of the first declaration
 * whose prefix equals the requested one. The constructor empties the caller-supplied result
 * holder, which this object then fills, and getURIForPrefixSequence returns that same holder. A
 * null incoming prefix is compared as NULL_REFERENCE. Element events are ignored.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.types.XSString;

/**
 *  Returns the namespace URI of one of the in-scope namespaces for the context node (a constructed element).
 */

public class NamespaceURIForPrefixSequence extends AbstractOutputSequence
{
    protected XSString m_prefix;
    protected XSString m_namespaceURI;
    
    public NamespaceURIForPrefixSequence(XSString prefix, XSString result) {
        m_prefix = prefix;
        m_namespaceURI = result;
        m_namespaceURI.makeEmpty();
    }
    
    /*package*/ XSString getURIForPrefixSequence() {
        return m_namespaceURI;
    }

    public void storeElement(CharArrayReference prefix, QName name, int depth,
            ElementAnnotation elementAnnotation, boolean isNil) throws TLException {
    }
    
    public void storeNamespace(CharArrayReference prefix, CharArrayReference namespaceURI, int depth,
            AttributeMarkup attributeMarkup, boolean isComplete) {
        assert m_isCollecting : "NamespaceURIForPrefixSequence::storeNamespace(): not collecting.";

        // While the holder is empty, any matching declaration attaches its URI. After that the
        // empty check skips later matches, so the first match wins.
        if (m_namespaceURI.isEmpty() && m_prefix.equals(prefix == null ? CharArrayReference.NULL_REFERENCE : prefix)) {
            m_namespaceURI.attach(namespaceURI);
        }
    }
}
