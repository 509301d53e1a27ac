package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;

/**
 * Resolves a namespace prefix to the namespace URI bound to it.
 */
public interface NamespaceResolver
{
    /**
     * Returns the namespace URI bound to the prefix.
     * @param prefix the prefix
     * @return CharArrayReference the URI, or null if the prefix is not bound
     */
    CharArrayReference resolve(CharArrayReference prefix);
}
