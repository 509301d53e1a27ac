/*
 * Holds the OP_URI-qualified name AddYearMonthDurationToDateTime and exposes it through one shared
 * instance from getInstance. It carries no runtime class. validateArguments returns without
 * inspecting the list, so no argument list is rejected here.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPAddYearMonthDurationToDateTime {
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("AddYearMonthDurationToDateTime"));
    private static final OPAddYearMonthDurationToDateTime INSTANCE = new OPAddYearMonthDurationToDateTime();

    public static OPAddYearMonthDurationToDateTime getInstance() {
        return INSTANCE;
    }

    private OPAddYearMonthDurationToDateTime() {
        //Prevent instante creation
    }

    public QName getName() {
        return NAME;
    }

    public void validateArguments(ArgumentList arguments) throws TLException {
    }

    /**
     * Returns null whatever the arguments are, so a caller must check for null before using the
     * result as a Sequence.
     */
    public Sequence simplify(ArgumentList arguments) throws TLException {
        return null;
    }
}
