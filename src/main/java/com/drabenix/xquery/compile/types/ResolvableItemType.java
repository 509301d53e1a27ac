/*
 * Contract for item types that resolve to a final ItemType and can write their lexical form.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;

import java.io.IOException;
import java.io.Writer;

public interface ResolvableItemType {

	ItemType resolve() throws TLException;

	void writeLexicalForm(Writer writer) throws IOException;
}
