/*
 * Carries the OP_URI name "dynamic-multiply". It is freely constructible and offers no
 * validateArguments method. simplify returns null for any arguments, so callers must expect a null
 * Sequence.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPDynamicMultiply {
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("dynamic-multiply"));

    public QName getName() {
        return NAME;
    }

    public Sequence simplify(ArgumentList arguments) throws TLException {
        return null;
    }
}
