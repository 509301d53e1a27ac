package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.io.pushdown.FieldSet;

/**
 * A store that can apply an update to every node of a kind at once.
 */
public interface GlobalUpdate {

	/**
	 * Renames every node the fields select.
	 *
	 * @param fieldSet The nodes to rename.
	 * @param name The new name.
	 * @return The number of nodes renamed.
	 */
	int globalRename(FieldSet fieldSet, QName name) throws TLException;
}
