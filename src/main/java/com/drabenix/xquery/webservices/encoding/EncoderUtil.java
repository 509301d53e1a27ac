package com.drabenix.xquery.webservices.encoding;

/**
 * Helper functions to help with encoding
 * or decoding data. <br>
 * 
 */
public class EncoderUtil {

	/**
	 * Trim trailing '+' from the buffer.
	 *
	 *	@param	buffer		the buffer to trim
	 */
	final public static void trimTrailing(URLEncodingBuffer buffer) {

		assert buffer != null :
			"EncoderUtil::trimTrailing(): buffer is null.";

		// Removes every trailing '+', so "a++" becomes "a" and "+++" becomes empty; an empty
		// buffer is left unchanged.
		while (buffer.length() > 0) {
			char c = buffer.charAt(buffer.length() - 1);
			if (c == '+')
				buffer.deleteLast(1);
			else
				break;
		}
	}
}
// end of EncoderUtil.java
