/*
 * Acts as both decorator and simplifier for the tig list-functions function, handing each step to
 * FNCollection. getBase builds the compile-time base from the function registry's URI and the
 * call's arguments, and simplify replaces the call with FNCollection's proxy sequence for those
 * arguments.
 */
package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNCollection;

public class TIGListFunctions
implements Decorator, Simplifier
{
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("list-functions"));

    /**
     * Single shared instance; the constructor is private, so callers obtain it through
     * getInstance.
     */
    private static final TIGListFunctions INSTANCE = new TIGListFunctions();

    public static TIGListFunctions getInstance()
    {
        return INSTANCE;
    }

    private TIGListFunctions()
    {
    }

    public final MetaReferenceSet getBase(ArgumentList arguments)
    throws TLException
    {
        return FNCollection.decorate(FunctionRegistry.FUNCTIONS_URI, arguments);
    }

    public Sequence simplify(ArgumentList arguments)
    throws TLException
    {
        return FNCollection.proxy(arguments);
    }
}
