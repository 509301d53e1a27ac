package com.drabenix.xquery.language;

import com.drabenix.error.TLException;

import java.util.Iterator;

/**
 * <code>Lexxer</code> extracts tokens from a statement (character sequence).
 * 
 *
 */
public
interface Lexxer {
   /**
    * Each call tokenizes the whole current sequence.
    */
   public Iterator getTokens() throws TLException;
}
