package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.functions.Decorator;

/**
 * A shared <code>Decorator</code> that takes the base of
 * a function's arguments from the <code>StaticContext</code>.
 * 
 */

public class GeneralDecorator implements Decorator
{
	private GeneralDecorator()
	{
	}

	/**
	 * Calculates the base of the arguments according to the
	 * <code>getVirtualBase()</code> method of the
	 * <code>StaticContext</code>.
	 * 
	 * @param argumentList The list of arguments to the function call.
	 * @throws TLException This method can throw any
	 *         <code>StaticException</code>.
	 * @see StaticContext
	 */

	public final MetaReferenceSet getBase(ArgumentList argumentList) throws TLException
	{
		return StaticContext.getVirtualBase();
	}

	public static final GeneralDecorator getInstance()
	{
		return INSTANCE;
	}

	/** The only instance of this <code>GeneralDecorator</code>. **/
	protected static final GeneralDecorator INSTANCE = new GeneralDecorator();
}
