/*
 * Exposes the engine's registered function signatures as an XQuery input sequence: a
 * SignaturesIterator over the registry's functions is bound to an IteratorInputSequence. That
 * iterator yields one declaration string per signature and skips experimental descriptors.
 */
package com.drabenix.xquery.functions;

import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.java.IteratorInputSequence;

import java.util.Iterator;

public final class TIGListFunctionSignatures
{
    /**
     * Not instantiable; the class only carries the static listFunctionSignatures factory.
     */
    private TIGListFunctionSignatures()
    {
    }

    public static final InputSequence listFunctionSignatures()
    {
        IteratorInputSequence iteratorInputSequence = new IteratorInputSequence(new XSString(),false);

        DynamicContext dynamicContext = DynamicContext.getInstance();
        XQueryEngine xqueryEngine = dynamicContext.getQueryEnvironment().getXQueryEngine();
        Iterator functions = xqueryEngine.getFunctionRegistry().getFunctions();
        iteratorInputSequence.bind(new SignaturesIterator(functions));

        return iteratorInputSequence;
    }
}
