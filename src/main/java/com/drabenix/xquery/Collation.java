package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The table of supported collations.
 */
public interface Collation 
{
	// The codepoint collation
	public static final CharArrayReference CODEPOINT = 
		new CharString("http://www.w3.org/2003/05/xpath-functions/collation/codepoint");
    
}
