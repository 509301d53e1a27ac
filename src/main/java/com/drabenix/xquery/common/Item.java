package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.TypedValue;

/**
 * abstract item representation of an xpath or xquery data-model item
 */
public interface Item { 
	public TypedValue getTypedValue();
	/**
	 * Declared to throw because building the id can fail.
	 */
	public UniqueId getUniqueId() throws TLException;
	public int getPosition();
}
