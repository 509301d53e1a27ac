/*
 * Passes the wrapped sequence, the text flag and the runtime to OutputSequenceWrapper, along with
 * a fixed UTF-8 encoding name.
 */
package com.drabenix.xquery.webservices.encoding;

import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.OutputSequenceWrapper;

public class SOAPOutputSequenceWrapper extends OutputSequenceWrapper 
{
	public SOAPOutputSequenceWrapper( OutputSequence outputSequence, boolean storeAsText, QueryRuntime queryRuntime ) 
	{
		super( outputSequence, null, storeAsText, new CharString("UTF-8"), queryRuntime );
	}
}
