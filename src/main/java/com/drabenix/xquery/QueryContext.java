/*
 * Gives query code its base URI, logging at a priority for three message forms, bindings as an
 * Iterator, and indexed input streams with a count. It also provides the implicit context
 * Queriable and get/set access to options keyed by QName. TIG_USER_ID and TIG_SESSION_ID are plain
 * strings that use the tig prefix.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public interface QueryContext 
{

	public static final String TIG_USER_ID = "tig:user-id";
	public static final String TIG_SESSION_ID = "tig:session-id";
	public CharArrayReference getBaseURI() throws TLException;
	public boolean log(int priority, String message);
	public boolean log(int priority, CharArrayReference message);
	public boolean log(int priority, TLMessageEnabled message);
	public Iterator getBindings();
	public InputStream getStream( int index) throws IOException;
	public int getStreamCount() throws IOException;
	public Queriable getImplicitContext();
	public CharArrayReference getOption( QName name);
	public void setOption(QName name, CharArrayReference value);
}
