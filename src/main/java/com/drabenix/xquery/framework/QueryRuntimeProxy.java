package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A
 * <code>QueryRuntimeProxy</code>
 * wraps a
 * <code>QueryRuntime</code>.
 * That is, any call to a method within the
 * <code>QueryRuntimeProxy</code>
 * is executed against the enclosed
 * <code>QueryRuntime</code>
 * instance.
 * 
 * <p>
 * Additionally, the
 * <code>PrefixMapping</code>
 * is copied so as to allow for modification on a per
 * statement basis without corrupting a global
 * <code>PrefixMapping</code>
 * .
 *
 *@keywords	mock, proxy
 */
public class QueryRuntimeProxy implements QueryRuntime
	{
	/**
	 * Reference to actual query runtime.
	 */
	private final QueryRuntime m_queryRuntime;

	/**
	 * Will contain a per statement mapping seeded first from the engine
	 * and subsequently modified based on user input.
	 */
	private final PrefixMapping m_prefixMapping;
	
	
	/**
	 * Copies the runtime's prefix mapping once here, so every proxy starts from the engine's
	 * mapping as it stands at construction time; later changes to the engine mapping are not seen
	 * by this proxy.
	 */
	public QueryRuntimeProxy (QueryRuntime queryRuntime)
		{
		super();

		// With assertions disabled a null runtime is not caught here and fails on the
		// getPrefixMapping call that follows.
		assert queryRuntime != null : "QueryRuntimeProxy(): queryRuntime is null.";
		
		m_queryRuntime = queryRuntime;
		
		// Copy of engine's prefix mapping so that user changes are "per statement."
		m_prefixMapping = queryRuntime.getPrefixMapping().copy ();
		}
	

	/* JAVADOC_INHERIT */
	public final boolean addMessage (int level, TLMessageEnabled message)
		{
		// Every method apart from getPrefixMapping forwards unchanged to the wrapped runtime, and
		// all are final so a subclass cannot split behaviour between the proxy and the wrapped
		// runtime.
		return m_queryRuntime.addMessage (level, message);
		}

	/**
	 * Provides access to underlying query runtime name table.
	 *
	 * @return the underlying query runtime's name table.
	 */
	public final QNameTable getNameTable ()
		{
		// The name table is shared rather than copied, so names interned through the proxy are
		// visible to the underlying runtime and to other statements.
		return m_queryRuntime.getNameTable ();
		}

	/**
	 * Returns a statement specific prefix mapping instance.
	 *
	 * @return this prefix mapping instance is a copy of the underlying query runtime's instance
	 * seeded for this statement.
	 */
	public final PrefixMapping getPrefixMapping ()
		{
		// Returns the per statement copy, never the engine's mapping; prefix declarations made
		// through it leave the global mapping untouched.
		return m_prefixMapping;
		}

	/* JAVADOC_INHERIT */
	public final BufferAllocator getBufferAllocator ()
		{
		return m_queryRuntime.getBufferAllocator ();
		}

	/* JAVADOC_INHERIT */
	public final CharArrayReference getOption (QName key)
		{
		return m_queryRuntime.getOption (key);
		}

	/* JAVADOC_INHERIT */
	public final void read (CharArrayReference uri, OutputSequence sequence)
		throws IOException, TLException
		{
		// Reads go through the wrapped runtime, so uri resolution follows its base URI, not
		// anything set on the proxy.
		m_queryRuntime.read (uri, sequence);
		}

	/* JAVADOC_INHERIT */
	public final InputStream read (CharArrayReference uri) throws IOException, TLException
		{
		return m_queryRuntime.read (uri);
		}
	
	/* JAVADOC_INHERIT */
	public final void log (int level, TLMessageEnabled message) throws TLException
		{
		m_queryRuntime.log (level, message);
		}

	/* JAVADOC_INHERIT */
	public final CharArrayReference getBaseURI () throws TLException
		{
		return m_queryRuntime.getBaseURI ();
		}

	/* JAVADOC_INHERIT */
	public final int getUserStreamCount () throws TLException
		{
		return m_queryRuntime.getUserStreamCount ();
		}

	/* JAVADOC_INHERIT */
	public final InputStream getUserStream (int index) throws IOException
		{
		return m_queryRuntime.getUserStream (index);
		}

	/* JAVADOC_INHERIT */
	public final ValidationDocument getInScopeSchemas ()
		{
		return m_queryRuntime.getInScopeSchemas ();
		}

	/* JAVADOC_INHERIT */
	public final Queriable getQueriable (CharArrayReference uri) throws TLException
		{
		return m_queryRuntime.getQueriable (uri);
		}

	/* JAVADOC_INHERIT */
	public final Writeable getWriteable (CharArrayReference url) throws TLException
		{
		return  m_queryRuntime.getWriteable (url);
		}
	
	/* JAVADOC_INHERIT */
	public final void trace (CharArrayReference message) throws TLException	
		{
		m_queryRuntime.trace (message);
		}
	
	/**
	 * Delegates to the underlying query runtime.
	 *
	 * @param contentType the content type.
	 * @return the parser factory for the content type.
	 */
	public final ParserFactory getParserFactory (CharArrayReference contentType)
		{
		// Parser factories are looked up on the wrapped runtime; this proxy adds no content types
		// of its own.
		return m_queryRuntime.getParserFactory (contentType);
		}

	/* JAVADOC_INHERIT */
	public final void fatal(TLException e) throws TLException
		{
		// Error reporting, including whether a call throws, is decided entirely by the wrapped
		// runtime.
		m_queryRuntime.fatal(e);
		}

	/* JAVADOC_INHERIT */
	public final void error(TLException e) throws TLException
		{
		m_queryRuntime.error(e);
		}

	/* JAVADOC_INHERIT */
	public final void warning(TLException e) throws TLException
		{
		m_queryRuntime.warning(e);
		}

	/* JAVADOC_INHERIT */
	public final void info(TLException e) throws TLException
		{
		m_queryRuntime.info(e);
		}

	/* JAVADOC_INHERIT */
	public final void debug(TLException e) throws TLException
		{
		m_queryRuntime.debug(e);
		}
	}
