/*
 * Routes a TLException to the parser context's message report at a chosen severity, rethrowing it
 * when the context does not accept it. It also builds dynamic or update exceptions from a message
 * key and arguments. CLASS and the two MethodInfo constants describe this class and its
 * dynamicException overloads by name, parameter types and return type.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.parser.ParserContext;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.error.DynamicException;

/**
 * Static error methods for dynamically adding messages to the transient message
 * report object maintained by the parser context.
 */

public final class Error {

	/**
	 * Each level method passes its own code (1, 2, 4, 8 or 16) to addMessage; on a false return e
	 * is thrown to the caller instead.
	 */
	public final static void fatal(ParserContext context, TLException e) throws TLException {
		if (!context.addMessage(1, e)) {
			throw e;
		}
	}

	public final static void error(ParserContext context, TLException e) throws TLException {
		if (!context.addMessage(2, e)) {
			throw e;
		}
	}

	public final static void warning(ParserContext context, TLException e) throws TLException {
		if (!context.addMessage(4, e)) {
			throw e;
		}
	}

	public final static void info(ParserContext context, TLException e) throws TLException {
		if (!context.addMessage(8, e)) {
			throw e;
		}
	}

	public final static void debug(ParserContext context, TLException e) throws TLException {
		if (!context.addMessage(16, e)) {
			throw e;
		}
	}

	public static final ClassInfo CLASS = new ClassInfo(Error.class);
	
	/**
	 * The key prefix chooses the type: keys starting with xq-dynamic give a DynamicException and
	 * keys starting with xq-update an XQueryUpdateException, both carrying args; any other key
	 * yields null.
	 */
	private final static TLException createError(String messageKey, Object[] args) {
		TLException result = null;
		if (messageKey.startsWith("xq-dynamic")) { // $NON-NLS-1$
			DynamicException value = new DynamicException(messageKey);
			value.setArguments(args);
			result = value;
		}
		else if (messageKey.startsWith("xq-update")) { // $NON-NLS-1$
			XQueryUpdateException value = new XQueryUpdateException(messageKey);
			value.setArguments(args);
			result = value;
		}
 		return result;
	}
	
	
	public final static TLException dynamicException(String messageKey, String arg) {
		return createError(messageKey, new Object[] {arg});
	}

	public final static TLException dynamicException(String messageKey, String arg1, String arg2) {
		return createError(messageKey, new Object[] {arg1, arg2});
	}
	
	/**
	 * Describes the one-argument overload: message key plus one argument.
	 */
	public final static MethodInfo DYNAMIC_EXCEPTION_1 = new MethodInfo(Error.class,
			"dynamicException", new Class[] { String.class, String.class},
					TLException.class
			);

	/**
	 * Describes the two-argument overload: message key plus two arguments.
	 */
	public final static MethodInfo DYNAMIC_EXCEPTION_2 = new MethodInfo(Error.class,
			"dynamicException", new Class[] { String.class, String.class, String.class},
					TLException.class
			);


}
