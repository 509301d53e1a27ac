package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.codegen.ByteCode;

/**
 * The namespace used when a physical plan is rendered as XML. It extends <code>ByteCode</code>
 * so that the steps, which inherit it through <code>Source</code>, can use the opcodes
 * unqualified.
 */
public interface Physical extends ByteCode {

	/**
	 * The prefix of the physical-plan namespace.
	 */
	public static final CharArrayReference NAMESPACE_PREFIX = new CharString("physical");

	/**
	 * The physical-plan namespace.
	 */
	public static final CharArrayReference NAMESPACE_URI = new CharString("http://www.xquery-vendor.example/xquery/physical-plan");
}
