package com.drabenix.xquery.language;

import com.drabenix.error.XqException;

/**
 * The errors in the settings of the query language, such as prolog option values. Each factory
 * gives its message code and its message.
 */
public class LanguageException extends XqException {

	/**
	 * Creates a language exception.
	 * @param code the message code
	 * @param messageFormat the message with {0}-style placeholders
	 * @param args the arguments of the message
	 */
	protected LanguageException(final String code, final String messageFormat, final Object[] args) {
		// Protected, so instances come only from the static factories, each pairing a fixed code
		// with its message.
		super(code, messageFormat, args);
	}

	/**
	 * Code xq-language-00000: The decimal scale <i>value</i> is not a number of digits; 20 is used.
	 * @param value the value of the decimal scale option
	 * @return the exception
	 */
	public static final LanguageException decimalScaleInvalid(final String value) {
		// The value is passed unchanged as the only argument, filling {0}. The message itself
		// announces the 20-digit fallback.
		return new LanguageException("xq-language-00000",
			"The decimal scale {0} is not a non-negative whole number; 20 digits are used.",
			new Object[] { value });
	}
}
