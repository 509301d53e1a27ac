package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;

/**
**	An input sequence whose fields can be restricted at run time.
*/
public interface DynamicRestrictable
{
	/**
	**	Apply the supplied restriction to the given field.
	*/
	public abstract int restrictDynamic(int field, SimpleRestriction r)
	throws TLException;

	/**
	**	Reset the restriction on the given field.
	*/
	public abstract void resetRestriction(int field)
	throws TLException;

	/**
	**	Set the value the given field is restricted to.
	*/
	public abstract void defineRestriction(int field, TypedValue value)
	throws TLException;

}
