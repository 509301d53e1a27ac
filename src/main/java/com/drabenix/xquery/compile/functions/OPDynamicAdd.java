/*
 * Names the DynamicAdd operator in the OP_URI namespace and binds it to the Numerics class and the
 * string "add", the same pair the add-integer and AddFloat operators return. A single instance is
 * reached through getInstance. validateArguments accepts any list, and simplify returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPDynamicAdd {
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("DynamicAdd"));
    private static final OPDynamicAdd INSTANCE = new OPDynamicAdd();

    public static OPDynamicAdd getInstance() {
        return INSTANCE;
    }

    private OPDynamicAdd() {
        //Prevent instantiation
    }

    public QName getName() {
        return NAME;
    }

    public String getImplementation() {
        return "add";
    }

    /**
     * A per-class cache: it starts null and is filled by the first getImplementor call, so each
     * later call returns the same Class object.
     */
    static Class numericsClass;

    public Class getImplementor() {
        return numericsClass == null ? (numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")) : numericsClass;
    }

    public void validateArguments(ArgumentList arguments) throws TLException {
    }

    public Sequence simplify(ArgumentList arguments) throws TLException {
        return null;
    }

	/**
	 * Converts ClassNotFoundException into NoClassDefFoundError, which is unchecked, so a missing
	 * Numerics class fails at first use.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
