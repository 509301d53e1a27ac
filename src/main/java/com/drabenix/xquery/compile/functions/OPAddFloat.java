/*
 * Names an operator in the OP_URI namespace and links it to a runtime class plus the fixed string
 * "add". The one shared instance comes from getInstance. getImplementor loads the Numerics class
 * on its first call and caches it. validateArguments accepts every list without throwing, and
 * simplify returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPAddFloat {
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("AddFloat"));
    private static final OPAddFloat INSTANCE = new OPAddFloat();

    public static OPAddFloat getInstance() {
        return INSTANCE;
    }

    private OPAddFloat() {
        //Prevent instante creation
    }

    static Class numericsClass;

    /**
     * Looks at the static cache first, so the lookup by class name runs only while numericsClass
     * is still null.
     */
    public Class getImplementor() {
        return numericsClass == null ? (numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")) : numericsClass;
    }

	public String getImplementation() {
		return "add";
	}

    public QName getName() {
        return NAME;
    }

    public void validateArguments(ArgumentList arguments) throws TLException {
    }

    public Sequence simplify(ArgumentList arguments) throws TLException {
        return null;
    }

	/**
	 * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError and keeps its message, so
	 * getImplementor needs no throws clause.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
