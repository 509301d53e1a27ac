package com.drabenix.xquery.test;

import com.drabenix.util.exception.ChainableException;

/**
 * UseCaseException.
 */
public class UseCaseException 
	extends ChainableException {


	/**
	 * unknownUseCase.
	 * 
	 * @param caseURI The URI of the requested use case.
	 * @return A UseCaseException.
	 */
	public static final UseCaseException unknownUseCase(CharSequence caseURI) {
		// The {0} placeholder is filled with caseURI.
		return new UseCaseException(
			"xq-test-00000",
			"No test use case is available with URI {0}.",
			new Object[]{caseURI});
	}	


	/**
	 * UseCaseException.
	 * 
	 * @param messageCode The message code.
	 * @param message The message.
	 * @param arguments The message arguments.
	 */
	protected UseCaseException(
		String messageCode,
		String message,
		Object[] arguments) {
		super(messageCode, message, arguments);
	}

	/**
	 * UseCaseException.
	 * 
	 * @param messageCode The message code.
	 * @param message The message.
	 * @param arguments The message arguments.
	 * @param chainedException The cause.
	 */
	public UseCaseException(
		String messageCode,
		String message,
		Object[] arguments,
		Throwable chainedException) {
		super(messageCode, message, arguments, chainedException);
	}
}
