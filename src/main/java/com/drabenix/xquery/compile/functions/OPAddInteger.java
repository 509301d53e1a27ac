/*
 * Names the operator "add-integer" in the OP_URI namespace and ties it to the lazily loaded
 * Numerics class and the string "add". OPAddFloat returns the same class and string. Only
 * getInstance hands out the object, because the constructor is private.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class OPAddInteger {
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("add-integer"));
    private static final OPAddInteger INSTANCE = new OPAddInteger();

    public static OPAddInteger getInstance() {
        return INSTANCE;
    }

    private OPAddInteger() {
        //Prevent instante creation
    }

    public QName getName() {
        return NAME;
    }

    static Class numericsClass;

    public Class getImplementor() {
        return numericsClass == null ? (numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")) : numericsClass;
    }

	public String getImplementation() {
		return "add";
	}

	/**
	 * A missing class surfaces as NoClassDefFoundError with the lookup's message, so callers
	 * handle no checked exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
