/*
 * Resolves a lexical QName against namespace declarations that are pushed into it as an output
 * sequence. The constructor splits the string at its first colon and preloads the target XSQName.
 * Each storeNamespace call whose prefix equals the split prefix then attaches that declaration's
 * URI together with the stored local name, and element events are ignored. Afterwards
 * QNames.resolveQName reads the target's namespace URI and treats null as an unresolved prefix.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.error.DynamicException;

public class ResolveQNameSequence
extends AbstractOutputSequence
{
    /**************************************************************************\
     *                            Instance Members                            *
    \**************************************************************************/

    protected XSString            m_qName;
    protected CharArrayReference  m_prefix;
    protected CharArrayReference  m_localName;

    protected XSQName       m_resolvedQName;

    protected boolean              m_resolved;

    /**
     * Namespace URI given up front to a name with no prefix, before any declaration arrives.
     */
    private static final CharArrayReference ZERO_LENGTH_STRING = new CharString("");

    /**************************************************************************\
     *                          Constructor Methods                           *
    \**************************************************************************/

    /**
     *  Construct a ResolveQNameSequence so that it will resolve the prefix and
     *  receive the namespace URI.
     *
     * @param  qName  The QName to resolve.
     * @param  resolvedQName The QName object to populate with the resolved
     *                       parts of the QName.
     *
     * @see XSQName
     */
    public ResolveQNameSequence
    ( XSString qName
    , XSQName  resolvedQName
    )
    {
        m_qName = qName;

        // indexOf returns -1 for "item", so the prefix becomes NULL_REFERENCE and the local name
        // starts at 0, which is the whole string; for "xs:integer" it returns 2, giving prefix
        // "xs" and local name "integer" from index 3.
        int colonIndex = qName.indexOf(':');

        m_prefix = ( colonIndex == -1
                     ? CharArrayReference.NULL_REFERENCE
                     : qName.getSubSequence(0,colonIndex) );
        m_localName = qName.getSubSequence(colonIndex+1,qName.getLength());
        m_resolvedQName = resolvedQName;
        m_resolvedQName.attach(qName);
        if( colonIndex == -1 )
        {
            // An unprefixed name gets a zero-length URI at once, so if no default-namespace
            // declaration arrives, the caller's null check still passes and the name resolves to
            // no namespace.
            m_resolvedQName.setNamespaceURI(ZERO_LENGTH_STRING);
        }
        m_resolved = false;
    } // end ResolveQNameSequence(XSString,XSQName)

    /**************************************************************************\
     *                           Accessor Methods                             *
    \**************************************************************************/

    /**
     *  Return the QName that was resolved via the store namespace calls.
     *
     * @return The QName that was resolved.
     */
    XSQName getResolvedQName()
    throws DynamicException
    {
        return m_resolvedQName;
    } // end getResolvedQName()
    
    /**************************************************************************\
     *                               Parsing API                              *
    \**************************************************************************/

    public void storeElement
    ( CharArrayReference   prefix
    , QName                name
    , int                  depth
    , ElementAnnotation    annotation
    , boolean              isNil
    )
    throws TLException
    {
    } // end storeElement(CharArrayReference,QName,int,ElementAnnotation,boolean)

    public void storeNamespace
    ( CharArrayReference prefix
    , CharArrayReference namespaceURI
    , int                depth
    , AttributeMarkup    attributeMarkup
    , boolean            isComplete
    )
    throws TLException
    {
        // Declarations are only accepted while the base sequence is in its collecting state.
        assert m_isCollecting
        : "NamespaceSequence::storeNamespace(): not collecting.";

        if( !m_resolved )
        {
            // A null prefix stands for the default namespace; mapping it to NULL_REFERENCE lets it
            // equal the prefix stored for an unprefixed name.
            if( prefix == null )
            {
                prefix = CharArrayReference.NULL_REFERENCE;
            }
            
            if( m_prefix.equals(prefix) )
            {
                // The resolved name is rebuilt from the declared URI and the stored local name,
                // then the matching prefix is set again so the result keeps it.
                m_resolvedQName.attach(new QName(namespaceURI,m_localName));
                m_resolvedQName.setPrefix(prefix);
            }
        }
    } // end storeNamespace(CharArrayReference,CharArrayReference,int,AttributeMarkup,boolean)
} // end class ResolveQNameSequence
