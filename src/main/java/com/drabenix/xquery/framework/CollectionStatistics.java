/*
 * Declares queries for a collection's document, node and match counts and its last update time;
 * each may throw TLException.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;

public interface CollectionStatistics {
    public long getDocumentCount(boolean updated) throws TLException;
    public long getNodeCount(int nodeType) throws TLException;
    public long getMatchCount(int nodeType, int operator, TypedValue[] value) throws TLException;
    public long getLastUpdateTime() throws TLException;
}
