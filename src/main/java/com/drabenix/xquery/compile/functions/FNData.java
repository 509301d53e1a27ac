/*
 * Simplifies fn:data by atomizing its argument in place. simplify marks the first argument with
 * callFnData and returns that same sequence, so the argument replaces the call and no plan step of
 * its own is built.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNData implements Simplifier {

    public static final QName NAME = new QName(Namespaces.FN_URI,
                                               new CharString("data"));

    private static final FNData INSTANCE = new FNData();

    public static FNData getInstance() {
        return INSTANCE;
    }

    private FNData() {
    }

    /**
     * Precondition: argument 0 exists. The returned object is the argument itself, changed in
     * place, so any other reference to it sees the change.
     */
    public Sequence simplify(ArgumentList arguments) throws TLException {
        Sequence simple = arguments.argumentAt(0);
        simple.callFnData();
        return simple;
    }
}
