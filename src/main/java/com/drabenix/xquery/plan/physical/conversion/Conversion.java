/*
 * Maps a numeric binding method to the matching argument converter, passing the sequence type,
 * provider and direction through unchanged.
 */
package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Small facade.
 *
 *
 */
public final class Conversion {
	// creates the argument converter for the given binding method
	public static final ArgumentConverter getConverter(int bindingMethod,
													   SequenceType type, 
													   Provider provider,
													   boolean isInputConversion) {
		switch (bindingMethod)
		{
			case 0:
				return new PrimitiveArgumentConverter(type, provider, isInputConversion);
			case 2:
				return new ObjectArgumentConverter(type, provider, isInputConversion);
			case 1:
				return new DOMArgumentConverter(type, provider, isInputConversion);
			default:
				// Any code other than 0, 1 or 2 yields null, so callers must check for it.
				return null;
		}
	}
}
