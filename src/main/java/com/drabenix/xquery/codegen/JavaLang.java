package com.drabenix.xquery.codegen;

/**
 * Constant-pool references to <code>java.lang</code> members used by generated code.
 */
public interface JavaLang {

	/**
	 * java.lang.Object
	 */
	public static final ClassInfo OBJECT = new ClassInfo(Object.class);

	/**
	 * Object.hashCode()
	 */
	public static final MethodInfo HASH_CODE = new MethodInfo(Object.class, "hashCode", int.class);
}
