/*
 * Unchecked error carrying the text of a constant too long to encode.
 */
package com.drabenix.xquery.codegen;

class ConstantSizeExceededException extends RuntimeException
{
	ConstantSizeExceededException (final CharSequence constantValue)
	{
		super (constantValue.toString ());
	}
}
