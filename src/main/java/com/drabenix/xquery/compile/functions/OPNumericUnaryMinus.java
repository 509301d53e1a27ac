/*
 * Describes the numeric-unary-minus operator in the OP_URI namespace and maps it to the Numerics
 * class with the string "negate". Its QName is static, so all callers share one object. getName,
 * validateArguments and simplify are final, and getImplementor loads and caches the class on its
 * first call.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPNumericUnaryMinus {
    private static final QName NAME = new QName(Namespaces.OP_URI, new CharString("numeric-unary-minus"));
    private static OPNumericUnaryMinus INSTANCE = new OPNumericUnaryMinus();

    public static OPNumericUnaryMinus getInstance() {
        return INSTANCE;
    }

    private OPNumericUnaryMinus() {
        //Prevent instante creation
    }

    public final QName getName() {
        return NAME;
    }

    public final void validateArguments(ArgumentList arguments) throws TLException {
    }

    /**
     * Returns null for every argument list, so the result must be checked before it is used as a
     * Sequence.
     */
    public final Sequence simplify(ArgumentList arguments) throws TLException {
        return null;
    }

    static Class numericsClass;

    public Class getImplementor() {
        return numericsClass == null ? (numericsClass = loadClass("com.drabenix.xquery.dynamic.Numerics")) : numericsClass;
    }

    public String getImplementation() {
        return "negate";
    }

	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError and carries its message
	 * along.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
