/*
 * Supplies the compile-time base for the tig list-stored-procedures function through one shared
 * decorator instance. getBase takes the static context's virtual queriable reference and annotates
 * the call's arguments with it. It then returns a MetaReferenceSet on that queriable with its root
 * added.
 */
package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;

public class TIGListStoredProcedures
implements Decorator
{
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("list-stored-procedures"));

    private TIGListStoredProcedures()
    {
    }

    public static TIGListStoredProcedures getInstance()
    {
        return INSTANCE;
    }

    public MetaReferenceSet getBase(ArgumentList arguments)
    throws TLException
    {
        StaticContext staticContext = StaticContext.getInstance();
        // Annotates the arguments with the virtual queriable and uses its root as base.
        QueriableReference queriableReference = staticContext.getVirtualQueriableReference();
        arguments.annotate(queriableReference);
        return new MetaReferenceSet(queriableReference.getQueriable()).addRoot();
    }

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to obtain the
     * decorator.
     */
    private static final TIGListStoredProcedures INSTANCE = new TIGListStoredProcedures();
}
