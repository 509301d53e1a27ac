/*
 * Holds the Class objects that Queriable's descriptor constants fill lazily; classForName turns
 * ClassNotFoundException into NoClassDefFoundError, so a missing class fails as an Error.
 */
package com.drabenix.xquery;

class QueriableClasses {

	static Class queriableClass;
	static Class qNameClass;
	static Class objectClass;
	static Class queryRuntimeClass;
	static Class inputSequenceClass;
	static Class charArrayReferenceClass;

	 static Class classForName(String name) {
		 try {
			 return Class.forName(name);
		 } catch (ClassNotFoundException e) {
			 throw new NoClassDefFoundError(e.getMessage());
		 }
	 }
}
