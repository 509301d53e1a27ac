package com.drabenix.xquery;

import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.Item;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * An interface which represents an external (global) variable known to the compiler
 */
public interface ExternalVariable {
	/**
	 * Names the variable, its declared SequenceType and its bound Item value.
	 */
	public QName getName();
	public SequenceType getType();
	public Item getValue();
}
