/*
 * Abstract base for occurrence-checking functions such as fn:one-or-more: getBase returns the
 * first argument's meta-information, and subclasses supply simplification and translation.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;

public abstract class FNOccurrenceCheck
implements Decorator, Simplifier, Transformer
{

    public MetaReferenceSet getBase(ArgumentList args)
        throws TLException
    {
        return args.argumentAt(0).getMetaInfo();
    }
}
