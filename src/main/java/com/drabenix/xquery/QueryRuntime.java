/*
 * Extends ParserContext with what query code calls while running. It resolves a URL to a Queriable
 * or Writeable, gives in-scope schemas as a ValidationDocument and parser factories by type, and
 * reads user streams by index. It also traces messages and reports a TLException at five
 * severities from fatal to debug. Each reporting method itself declares TLException, so an
 * implementation may throw rather than only record.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;

public interface QueryRuntime extends ParserContext {
	public void log(int priority, TLMessageEnabled message) throws TLException;
	public CharArrayReference getBaseURI() throws TLException ;
	public int getUserStreamCount() throws TLException;
	public InputStream getUserStream(int i) throws IOException;
	// to retrieve the in scope Schemas as a ValidationDocument object
	public ValidationDocument getInScopeSchemas();
	public Queriable getQueriable(CharArrayReference url) throws TLException;
	public Writeable getWriteable(CharArrayReference url) throws TLException;
	public void trace( CharArrayReference message) throws TLException;
	public ParserFactory getParserFactory(CharArrayReference type);
	public void fatal(TLException exc) throws TLException;
	public void error(TLException exc) throws TLException;
	public void warning(TLException exc) throws TLException;
	public void info(TLException exc) throws TLException;
	public void debug(TLException exc) throws TLException;
}
