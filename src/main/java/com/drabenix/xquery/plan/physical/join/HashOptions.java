/*
 * Immutable bundle of hash join settings. It holds an identifier, which when non-null makes
 * ForHashAlgorithm hash a cached provider, and the shallow and global flags that pick the hash
 * form and registry release.
 */
package com.drabenix.xquery.plan.physical.join;

import com.drabenix.util.CharArrayReference;

public class HashOptions {
	
	private final CharArrayReference m_identifier;
	
	private final boolean m_isShallow;

	private final boolean m_isGlobal;
	
	public HashOptions(CharArrayReference identifier, boolean  isShallow, boolean isGlobal) {
		m_identifier = identifier;
		m_isShallow = isShallow;
  		m_isGlobal = isGlobal;
	}

	public final CharArrayReference getIdentifier() {
		return m_identifier;
	}
	
	public final boolean isShallow() {
		return m_isShallow;
	}
	
	public final boolean isGlobal() {
		return m_isGlobal;
	}
	
}
