/*
 * Reads an input sequence's last update time into a caller-supplied XSDateTime and returns that
 * same object rather than a new one.
 */
package com.drabenix.xquery.compile.functions.extended;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;

public class TIGLastUpdateTime {
	public static final XSDateTime getResult(XSDateTime result,
			InputSequence inputSequence) throws TLException {
		// Both parameters must be non-null; checked only with assertions enabled.
		assert result != null : "TIGLastUpdateTime::getProperty(): result is null.";
		assert inputSequence != null :
			"TIGLastUpdateTime::getProperty(): inputSequence is null.";
	
		inputSequence.getProperty(result, InputSequenceProperties.TIG_LAST_UPDATE_TIME);
		return result;
	}
}
