/*
 * Gives every constant object a distinct id from one shared counter, incremented under a
 * class-wide lock, starting at 1.
 */
package com.drabenix.xquery.codegen;

abstract class ConstantInfo
{
	private final int m_uniqueId;
	
	protected ConstantInfo ()
	{
		m_uniqueId = createUniqueId ();
	}
	
	public final int getUniqueId ()
	{
		return m_uniqueId;
	}
	
	private final static synchronized int createUniqueId ()
	{
		return ++BASE_UNIQUE_ID;
	}
	
	private static int BASE_UNIQUE_ID = 0;
}
