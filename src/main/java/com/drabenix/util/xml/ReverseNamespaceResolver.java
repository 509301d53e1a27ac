package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;

/**
 * Resolves a namespace URI to a prefix bound to it.
 */
public interface ReverseNamespaceResolver
{
    /**
     * Returns a prefix bound to the namespace URI.
     * @param uri the namespace URI
     * @param isAttribute true if the prefix is for an attribute name, which cannot use the
     *        default namespace
     * @return CharArrayReference the prefix, or null if none is bound
     */
    CharArrayReference resolveReverse(CharArrayReference uri, boolean isAttribute);
}
