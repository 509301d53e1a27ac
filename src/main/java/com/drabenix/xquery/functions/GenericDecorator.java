package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;

/**
 * In some cases the functions just work in a generic way
 * and are not interested in the base they issue on. These
 * functions can use this generic base decorator.
 *
 */
public class GenericDecorator
implements  Decorator
{
    /**
     * Returns the virtual base for the function's arguments.
     * @param arguments The function's arguments.
     * @return the virtual base
     * @throws TLException
     */
    public final MetaReferenceSet getBase(ArgumentList arguments)
    throws TLException
    {
        // some of the built-in functions are generic and
        // do not have a base, in these cases they use
        // the virtual base
        return StaticContext.getVirtualBase();
    }

    /**
     * Returns a shared instance; the class holds no state, so one instance serves every function.
     */
    public static final GenericDecorator getInstance()
    {
        return INSTANCE;
    }

    /**
     * Created during class initialisation, so getInstance never returns null.
     */
    private static final GenericDecorator INSTANCE = new GenericDecorator();
}
