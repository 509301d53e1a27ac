package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.facets.simple.XSDQName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;

/**
 * Static implementations of the QName functions. Each one writes into a caller-supplied result
 * object and returns that same reference, so callers can reuse result objects across calls.
 */
public final class QNames
{
    /**************************************************************************\
     *                          Interface Functions                           *
    \**************************************************************************/

    /**
     *  fn:resolve-QName($qname as xs:string?, $element as element()) as xs:QName?
     *
     *  This function returns an xs:QName value computed by resolving qname,
     *  relative to the in-scope namespaces of element.
     *
     *  Rules:
     *  1. Let qname be the supplied parameter value. If this is the empty
     *     sequence, the empty sequence is returned.
     *  2. If qname is not a lexical QName according to the definition in
     *     [Namespaces in XML] then an error is raised
     *     [err:FORG0001].
     *  3. Search element for a namespace declaration for the prefix in the
     *     QName.  If the default prefix is used then the effective URI is
     *     allowed to be empty.  If no namespace declaration is found then an
     *     error is raised [err:FORG0001].
     *
     * @param  result      Reference to receive the result of the function.
     * @param  qName       The xs:string?
     * @param  namespaces  The namespaces of the element that we will be
     *                     resolving relative to.  If they do not contain a
     *                     namespace declaration for the prefix within qName
     *                     then an error occurs.
     *
     * @return A reference to the result object.
     */
    public static XSQName resolveQName
    ( XSQName result
    , XSString qName
    , InputSequence namespaces
    )
    throws TLException
    {
        assert result != null
        : "QNames::resolveQName(): result is null.";
        assert qName != null
        : "QNames::resolveQName(): qName is null.";
        assert namespaces != null 
        : "QNames::resolveQName(): namespaces is null.";

        // An empty qName is the empty-sequence case of rule 1: the result is made empty and no
        // namespace lookup takes place.
        if( qName.isEmpty() )
        {
            result.makeEmpty();
        }
        else if( !XSDQName.isLegalQName(qName) )
        {
            // Rule 2: an illegal lexical QName is logged as a dynamic error at level 2, and the
            // result is returned untouched.
            DynamicUtility.log
            ( 2
            , DynamicException.invalidQName
              ( qName.toString()
              , "fn:resolveQName"
              )
            );
        }
        else
        {
            // The constructor splits qName at its first colon and attaches it to result. When
            // there is no colon, it also sets the namespace URI to a zero-length string, so an
            // unprefixed name counts as resolved even if no default namespace is declared.
            ResolveQNameSequence resolveQNameSequence 
            = new ResolveQNameSequence(qName,result);

            // Every namespace binding of the element is streamed into the resolver, and a binding
            // whose prefix matches fills in result.
            namespaces.storeAll(resolveQNameSequence,0);

            // The URI is still null only if a prefixed name found no matching declaration; that is
            // rule 3's error case.
            if( result.getNamespaceURI() == null )
            {
                DynamicUtility.log
                ( 2
                , DynamicException.noNamespaceFoundForPrefix
                  ( result.getPrefix().toString()
                  )
                );
            }
        }

        return result;
    } // end resolveQName(XSQName,XSString,InputSequence)

    /**
     *  fn:QName($paramURI as xs:string?, $paramQName as xs:string) as xs:QName
     *
     *  This function returns an xs:QName with the namespace URI given in
     *  $paramURI. If $paramURI is the zero-length string, the resulting
     *  xs:QName has no namespace URI.
     *
     *  For the implementation defined limit on the lexical form please refer
     *  to the XSDQName.isLegalNCName method.
     *
     * @param  result     Reference to receive the result of the function.
     * @param  paramURI   The xs:string?
     * @param  paramLocal The xs:string
     *
     * @return A reference to the result object.
     */
    public static XSQName expandedQName
    ( XSQName result
    , XSString paramURI
    , XSString paramLocal
    )
    {
        // The zero-length-URI branch below relies on these two preconditions being assertions
        // only. They stop nothing when assertions are disabled.
        assert result != null
        : "QNames::expandedQName(): result is null.";
        assert paramURI != null
        : "QNames::expandedQName(): paramURI is null.";
        assert paramLocal != null 
        : "QNames::expandedQName(): paramLocal is null.";
        assert paramURI.isEmpty() == false
        : "QNames::expandedQName(): paramURI is empty.";
        assert paramLocal.isEmpty() == false
        : "QNames::expandedQName(): paramLocal is empty.";
        
        // The local name is copied, so later changes to paramLocal do not show through the result.
        // It is attached first, as attaching clears the namespace URI.
        result.attach(paramLocal.copyValue(false));

        // A zero-length URI is stored as null, meaning "no namespace". This is the same null that
        // getNamespaceURIFromQName turns into an empty result.
        result.setNamespaceURI
        ( paramURI.length() == 0
        ? null
        : paramURI.copyValue(false)
        );

        return result;
    } // end expandedQName(XSQName,XSString,XSString)

    /**
     *  fn:namespace-uri-from-QName($arg as xs:QName) as xs:string
     *
     *  This function returns the namespace URI part from an xs:QName.
     *
     *  The function is stable.
     *
     *  Rules:
     *  1. Return the namespace URI part of the qName operand as a string value.
     *     If the QName has no namespace URI, this function returns the empty
     *     sequence.
     *
     * @param  result   Reference to receive the result of the function.
     * @param  srcval   The xs:QName to take the namespace URI from. 
     *
     * @return A reference to the result object.
     */
    public static XSString getNamespaceURIFromQName
    ( XSString result
    , XSQName srcval
    )
    {

        // A null URI means the QName has no namespace. It is reported as an empty result rather
        // than as a zero-length string.
        CharArrayReference namespaceURI = srcval.getNamespaceURI();
        if( namespaceURI == null )
        {
            result.makeEmpty();
        }
        else
        {
            result.attach(namespaceURI);
        }

        return result;
    } // end getNamespaceURIFromQName(XSString,XSQName)

    /**
     *  fn:local-name-from-QName($arg as xs:QName) as xs:string
     *
     *  This function returns the local name part from an xs:QName.
     *
     *  The function is stable.
     *
     *  Rules:
     *  1. Return the local name part of the qName operand as a string value.
     *
     * @param  result   Reference to receive the result of the function.
     * @param  srcval   The xs:QName to take the local name from. 
     *
     * @return A reference to the result object.
     */
    public static XSString getLocalNameFromQName
    ( XSString result
    , XSQName srcval
    )
    {

        // The local name is attached, not copied, so the result refers to the same characters as
        // srcval.
        result.attach(srcval.getLocalName());

        return result;
    } // end getLocalNameFromQName(XSString,XSQName)

    /**
     *  The fn:namespace-uri-for-prefix function returns the namespace URI of
     *  one of the in-scope namespaces for $element, identified by its namespace
     *  prefix. 
     * 
     *  If there is an in-scope namespace whose prefix matches the supplied
     *  value, the function returns the namespace URI associated with that
     *  prefix; otherwise, it returns the empty sequence.
     *
     * @param  result    Reference to receive the result of the function.
     * @param  prefix    The xs:string which is a case-sensitive match of the
     *                   prefix.  This parameter may be the empty sequence or a
     *                   zero-length string representing the default namespace.
     * @param  element   The element to find the namespace declaration from.
     * 
     * @return A reference to the result object.
     */
    public static XSString getNamespaceURIForPrefix
    ( XSString result
    , XSString prefix
    , InputSequence element
    )
    throws TLException
    {
        // The result is filled by the sequence while the element's namespaces are streamed into
        // it. If nothing matches the prefix, result is left as it was passed in.
        NamespaceURIForPrefixSequence uriForPrefixSequence
        = new NamespaceURIForPrefixSequence(prefix,result);

        element.storeAll(uriForPrefixSequence,0);

        return result;
    } // end getNamespaceURIForPrefix(XSString,XSString,InputSequence)

    /**
     *  The fn:in-scope-prefixes function returns the prefixes of the in-scope
     *  namespaces for $element.
     * 
     * @param  namespaces The namespaces to find the in-scope prefixes of.  
     * 
     * @return The xs:string* sequence of prefixes. 
     */
    public static InputSequence getInScopePrefixes
    ( InputSequence namespaces
    )
    throws TLException
    {
        // The returned sequence is populated here, before return, by streaming every namespace
        // binding into it.
        InScopePrefixesSequence result = new InScopePrefixesSequence();
        namespaces.storeAll(result, 0);
        return result;
    } // end getInScopePrefixes(InputSequence)
} // end class QNames
