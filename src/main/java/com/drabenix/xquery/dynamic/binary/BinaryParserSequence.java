package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses a bound binary input sequence with a parser chosen by content type, and acts as its own
 * consumer for the parsed output.
 */
public class BinaryParserSequence extends ProxiedIOSequence
{
	/**
	 * Constructs an BinaryParserSequence.
	 *
         * @param lexical the input string.
         * @param dynamicContext dynamic evaluation context.
         *
	 */
	public BinaryParserSequence(String lexical, DynamicContext dynamicContext)
	{
		super(dynamicContext, dynamicContext.getVirtualDefinition());

		m_lexical = lexical;
	}

	/**
	 * Sets the content type based upon a String.
	 */
	public final void setContentType(String contentType) throws TLException
	{
		setContentType(new XSString(contentType));
	}

	/**
	 * Sets the content type based upon XSString.
	 */
	public final void setContentType(XSString contentType) throws TLException
	{
		assert contentType != null : "BinaryParserSequence:;setContentType(): contentType is null.";

		m_isContentTypeDeferred = contentType.isEmpty();
		if (m_isContentTypeDeferred)
		{
			// An empty content type defers the choice until binding, where it is read from the
			// bound sequence's item type.
			m_isContentTypeDeferred = true;
		}
		else if (m_contentType == null || !m_contentType.equals(contentType))
		{
			// don't have set the content type or need a new content type.
			//
			setContentTypeImpl(contentType);
		}
	}

	/**
	 * Binds a chunked binary input sequence and parses it into this sequence.
	 *
	 * @param inputSequence the chunked binary representing the xml.
	 *
	 * @exception TLException if contentType is not supported.
	 */
	public final void bindChunked(QueryRuntime queryRuntime, InputSequence inputSequence) throws TLException
	{
		// The deferred content type is resolved before the stream is reset or rebound, so
		// provide() uses a parser factory that matches this input.
		if (m_isContentTypeDeferred)
		{
			setContentType(inputSequence);
		}

		// Every bind clears and re-reads the stream, also a rebind of the same sequence (a dynamic
		// sequence rebound on a loop pass): reset() drops the written data, and bind() refills it.
		if (m_inputStream != null)
		{
			((ChunkedBinaryStream)m_inputStream).reset();
		}

		// create stream first time.
		//
		if (m_lastBound == null)
		{
			// The stream is created only on the first bind. Later bindings reuse it, so it
			// must stay a ChunkedBinaryStream across calls.
			m_inputStream = new ChunkedBinaryStream();
		}

		// cast to ChunkedBinaryStream
		//
		((ChunkedBinaryStream)m_inputStream).bind(inputSequence);

		m_lastBound = inputSequence;

		// Nodes parsed from an earlier binding (an earlier loop pass) are dropped first.
		clear();

		// Provide to this as the consumer.
		//
		provide(queryRuntime, this);
	}

	/**
	 * Binds an iterable binary input sequence and parses it into this sequence.
	 *
	 * @param inputSequence the iterable binary representing the xml.
	 *
	 * @exception TLException if contentType is not supported.
	 */
	public final void bindIterable(QueryRuntime queryRuntime, InputSequence inputSequence) throws TLException
	{
		// The content type is resolved first, so provide() picks a parser factory for this
		// binding.
		if (m_isContentTypeDeferred)
		{
			setContentType(inputSequence);
		}

		// ---------------------------------------------------------------
		// NOTE: This code only works for IteratedBinaryStream,
		//	 since the m_inputStream must be downcast.
		//
		// ---------------------------------------------------------------

		if (inputSequence == m_lastBound)
		{
			// no rebinding needed.
			// need to reset m_inputStream.
			//
			((IteratedBinaryStream)m_inputStream).reset();
		}
		else
		{
			// create stream first time.
			//
			if (m_lastBound == null)
			{
				// Created once and reused afterwards. Mixing bindChunked and bindIterable on one
				// instance would fail the downcast.
				m_inputStream = new IteratedBinaryStream();
			}

			// cast to Iterable
			//
			((IteratedBinaryStream)m_inputStream).bind((com.drabenix.xquery.io.Iterable)inputSequence);

			m_lastBound = inputSequence;
		}
		// Nodes parsed from an earlier binding (an earlier loop pass) are dropped first.
		clear();

		// Provide to this as the consumer.
		//
		provide(queryRuntime, this);
	}

	/**
	 * Parses from the bound m_inputStream and writes to the
	 * output.
	 *
	 * @param queryRuntime		runtime (typically the DynamicContext)
	 * @param output		output sequence.
	 *
	 * @exception TLException.
	 */
	public final void provide(QueryRuntime queryRuntime, OutputSequence output)
		throws TLException
	{
		// With nothing bound, provide() does nothing and emits no output.
		if (m_inputStream != null)
		{
			// get the parser
			//
			if (m_parser == null || !m_parser.isReusable())
			{
				// A parser is rebuilt only when none exists or the last one can't be reused.
				// setContentTypeImpl clears it whenever the factory changes.
				m_parser = m_parserFactory.newParser(queryRuntime, CharArrayReference.NULL_REFERENCE, m_contentType);
			}

			// provide to the parser
			//
			try
			{
				m_parser.parse(queryRuntime, output, m_inputStream);
			}
			catch (IOException ioException)
			{
				// IOException from the parser is rethrown as a query stream error, so callers only
				// deal with TLException.
				throw QueryIOException.streamError(ioException);
			}
		}
	}

	/**
	 * Sets the content type based upon a InputSequence.
	 *
	 * @param inputSequence the chunked binary representing the xml.
	 */
	private final void setContentType(InputSequence inputSequence) throws TLException
	{
		// get contentType from the itemType.
		//
		ItemType itemType = inputSequence.getItemType();

		// assert.
		//
		assert itemType instanceof Binary :
			"BinaryParserSequence::setContentType(): itemType MUST be of a binary type.";

		// A Binary type with no content type falls back to text/xml.
		CharArrayReference contentType = ((Binary)itemType).getContentType();

		// set the content type to text/xml if null.
		//
		if (contentType == null)
		{
			// use default value for binary.
			//
			contentType = TEXT_XML;
		}

		// now compare if differs.
		//
		if (m_contentType == null || !m_contentType.equals(contentType))
		{
			// don't have set the content type or need a new content type.
			//
			setContentTypeImpl(contentType);
		}
	}

	/**
	 * Sets the content type based upon CharArrayReference.
	 *
	 * @param contentType the content type.
	 *
	 * @exception TLException if contentType is not supported.
	 */
	private final void setContentTypeImpl(CharArrayReference contentType)
		throws TLException
	{
		assert contentType != null : "BinaryParserSequence::setContentTypeImpl(): contentType is null.";

		// get the parser factory for the content-type.
		//
		DynamicContext dynamicContext = (DynamicContext)m_queryRuntime;
		// The runtime held by the base class is assumed to be a DynamicContext. The cast fails
		// otherwise.
		XQueryEngine engine = dynamicContext.getQueryEnvironment().getXQueryEngine();
		m_parserFactory = engine.getParserFactory(contentType);

		// reset the parser
		//
		m_parser = null;

		// set the content type
		//
		m_contentType = contentType;
		// The state is stored before the factory check. An unsupported type still keeps the
		// new type, but leaves a null factory.

		// if no parser factory, throw an exception.
		//
		if (m_parserFactory == null)
		{
			throw QueryIOException.contentTypeNotSupported(m_contentType.toString(),
								       m_lexical);
		}
	}

	/**
	 * Used by Java reflection to get dynamic class
	 **/
        static Class classForName(String name)
	{
		try
		{
			// Any missing class fails the class initialiser through NoClassDefFoundError, not a
			// checked exception.
			return Class.forName(name);
		}
		catch (ClassNotFoundException failure)
		{
			// only happens if installed into a bad env.
			throw new NoClassDefFoundError(failure.getMessage());
		}
	}



///////////////////////////////////////////////////////////////////////////////
	// Private data members
	///////////////////////////////////////////////////////////////////////////////

	private final String			m_lexical;	// lexical value for error messages
	private CharArrayReference		m_contentType;
	private InputSequence			m_lastBound;
	private InputStream			m_inputStream;
	private ParserFactory			m_parserFactory;
	private Parser				m_parser;
	private boolean				m_isContentTypeDeferred;

	private final static CharArrayReference TEXT_XML = new CharString("text/xml");




	////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////										  //////////
	//////////              		       Dynamic Class Info			  //////////
	//////////										  //////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	static Class binaryParserSequenceClass;
	static Class dynamicContextClass;
	static Class stringClass;
	static Class xsStringClass;
	static Class queryRuntimeClass;
	static Class inputSequenceClass;
	/**
	 * Reflective descriptors of the constructor and public entry points. The cached Class fields
	 * are filled lazily as each initialiser runs.
	 */
	public final static ClassInfo CLASS = new ClassInfo( binaryParserSequenceClass == null ?
							 binaryParserSequenceClass = classForName("com.drabenix.xquery.dynamic.binary.BinaryParserSequence") :
							 binaryParserSequenceClass);
	public final static ConstructorInfo CONSTRUCTOR =
		new ConstructorInfo(binaryParserSequenceClass == null ?
				    (binaryParserSequenceClass = classForName("com.drabenix.xquery.dynamic.binary.BinaryParserSequence")) :
				    binaryParserSequenceClass,
				    new Class[]{
					    stringClass == null ?
					    (stringClass = classForName("java.lang.String")) :
					    stringClass,
					    dynamicContextClass == null ?
					    (dynamicContextClass = classForName("com.drabenix.xquery.dynamic.DynamicContext")) :
					    dynamicContextClass });
	public final static MethodInfo SET_CONTENT_TYPE_STATIC =
		new MethodInfo(binaryParserSequenceClass == null ?
			       (binaryParserSequenceClass = classForName("com.drabenix.xquery.dynamic.binary.BinaryParserSequence")) :
			       binaryParserSequenceClass, "setContentType",
			       stringClass == null ? (stringClass = classForName("java.lang.String")) :
			       stringClass, void.class);
	public final static MethodInfo SET_CONTENT_TYPE_DYNAMIC =
		new MethodInfo(binaryParserSequenceClass == null ?
			       (binaryParserSequenceClass = classForName("com.drabenix.xquery.dynamic.binary.BinaryParserSequence")) :
			       binaryParserSequenceClass, "setContentType",
			       xsStringClass == null ? (xsStringClass = classForName("com.drabenix.xml.types.XSString")) :
			       xsStringClass, void.class);
	public final static MethodInfo BIND_ITERABLE =
		new MethodInfo(binaryParserSequenceClass == null ?
			       (binaryParserSequenceClass = classForName("com.drabenix.xquery.dynamic.binary.BinaryParserSequence")) :
			       binaryParserSequenceClass, "bindIterable",
			       new Class[] {
				       queryRuntimeClass == null ?
				       (queryRuntimeClass = classForName("com.drabenix.xquery.QueryRuntime")) :
				       queryRuntimeClass,
				       inputSequenceClass == null ?
				       (inputSequenceClass = classForName("com.drabenix.xquery.io.InputSequence")) :
				       inputSequenceClass }, void.class);
	public final static MethodInfo BIND_CHUNKED =
		new MethodInfo(binaryParserSequenceClass == null ?
			       (binaryParserSequenceClass = classForName("com.drabenix.xquery.dynamic.binary.BinaryParserSequence")) :
			       binaryParserSequenceClass,  "bindChunked",
			       new Class[] {
				       queryRuntimeClass == null ?
				       (queryRuntimeClass = classForName("com.drabenix.xquery.QueryRuntime")) :
				       queryRuntimeClass,
				       inputSequenceClass == null ?
				       (inputSequenceClass = classForName("com.drabenix.xquery.io.InputSequence")) :
				       inputSequenceClass },  void.class);

}
