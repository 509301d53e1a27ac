/*
 * Gives the OP_URI name DivideFloat to one shared object, created with the class and handed out by
 * getInstance. The private constructor blocks other instances. validateArguments accepts every
 * list, and simplify answers null each time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPDivideFloat {
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("DivideFloat"));
    private static final OPDivideFloat INSTANCE = new OPDivideFloat();

    public static OPDivideFloat getInstance() {
        return INSTANCE;
    }

    private OPDivideFloat() {
        //Prevent instante creation
    }

    public QName getName() {
        return NAME;
    }

    public void validateArguments(ArgumentList arguments) throws TLException {
    }

    public Sequence simplify(ArgumentList arguments) throws TLException {
        return null;
    }
}
