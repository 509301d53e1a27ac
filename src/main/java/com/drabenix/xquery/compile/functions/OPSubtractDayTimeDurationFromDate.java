/*
 * Holds the OP_URI name SubtractDayTimeDurationFromDate. Any caller may create an instance, and
 * each builds its own QName. validateArguments accepts all input, and simplify returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPSubtractDayTimeDurationFromDate {
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("SubtractDayTimeDurationFromDate"));

    public QName getName() {
        return NAME;
    }

    public void validateArguments(ArgumentList arguments) throws TLException {
    }

    public Sequence simplify(ArgumentList arguments) throws TLException {
        return null;
    }
}
