/*
 * Reads an input sequence's creation time into a caller-supplied XSDateTime and returns that same
 * object rather than a new one.
 */
package com.drabenix.xquery.compile.functions.extended;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;

public class TIGCreationTime {
	public static final XSDateTime getResult(XSDateTime result,
			InputSequence inputSequence) throws TLException {
		// Both parameters must be non-null; checked only with assertions enabled.
		assert result != null : "TIGLastUpdateTime::getCreationTime(): result is null.";
		assert inputSequence != null :
			"TIGLastUpdateTime::getCreationTime(): inputSequence is null.";
	
		inputSequence.getProperty(result, InputSequenceProperties.TIG_CREATION_TIME);
		return result;
	}
}
