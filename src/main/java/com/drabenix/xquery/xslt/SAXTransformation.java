package com.drabenix.xquery.xslt;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.ContentHandlerOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.streaming.parser.OutputSequenceContentHandler;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.streaming.FileDescriptor;
import com.drabenix.xquery.streaming.HttpDescriptor;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.UserStreamDescriptor;
import com.drabenix.xquery.streaming.ftp.FTPDescriptor;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class SAXTransformation {
	
	// =====================================================================
	// Protected static fields
	
	protected static final TransformerFactory FACTORY = newTransformerFactory();

	/**
	 * Built once for the class and shared by every lookup; each call compiles a fresh Transformer
	 * from it, so no compiled stylesheet is reused between transforms.
	 */
	private static TransformerFactory newTransformerFactory() {
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			// An empty value for ACCESS_EXTERNAL_DTD permits no protocol, so stylesheets cannot
			// pull in external DTDs; factories that do not know the attribute throw
			// IllegalArgumentException, which is ignored so the class still loads.
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		} catch (IllegalArgumentException iae) {
			// attribute not supported by this implementation
		}
		return factory;
	}
	
	// =====================================================================
	// Instance fields
	
	/** 
	 * The URI denoting the transformation.
	 */ 
	protected CharArrayReference m_transformationURI;

	// =====================================================================
	// Constructors

	/**
	 * Construct a transformation given the URI denoting the stylesheet.
	 */
	public SAXTransformation(CharArrayReference transformationURI) {
		assert transformationURI != null : "SAXTransformation(): transformationURI is null.";
		
		m_transformationURI = transformationURI;
	}
		
	// =====================================================================
	// Public methods

	/**
	 * Transform the input stream.
	 * 
	 * @exception TLException a tl exception.
	 * @exception TransformerException thrown by the transformer.
	 */
	public void transform(
		QueryRuntime queryRuntime,
		OutputSequence outputSequence,
		InputStream inputStream) throws TLException, TransformerException {
		
		// The stylesheet is located and compiled again on every call; lookup returns null when the
		// URI has no protocol, in which case nothing is transformed.
		Transformer transformer = lookup(queryRuntime);
		if (transformer != null) {
			transformer.transform(
				new StreamSource(inputStream),
				new SAXResult(new OutputSequenceContentHandler(outputSequence)));
		}
	}
		
	/**
	 * Transform the input stream.
	 * 
	 * @exception TLException a tl exception.
	 * @exception TransformerException thrown by the transformer.
	 */
	public void transform(
		QueryRuntime queryRuntime,
		Result result,
		InputStream inputStream) throws TLException, TransformerException {
		
		Transformer transformer = lookup(queryRuntime);
		if (transformer != null) {
			transformer.transform(new StreamSource(inputStream), result);
		}
	}
		
	/**
	 * Transform the input sequence.
	 * 
	 * @exception TLException a tl exception.
	 * @exception TransformerException thrown by the transformer.
	 */
	public void transform(
		QueryRuntime queryRuntime,
		OutputSequence outputSequence,
		InputSequence inputSequence) throws TLException, TransformerException {
		
		Transformer transformer = lookup(queryRuntime);
		// The empty InputSource is only a placeholder required by SAXSource;
		// OutputSequenceReader.parse ignores it and reads from the wrapped input sequence.
		// lookup returns null once it has reported a stylesheet it could not load or compile.
		if (transformer != null) {
			transformer.transform(
				new SAXSource(new OutputSequenceReader(inputSequence), new InputSource()),
				new SAXResult(new OutputSequenceContentHandler(outputSequence)));
		}
	}
		
	// =====================================================================
	// Protected methods
	
	/**
	 * Look up the transformer denoted by the transformation URI.
	 * 
	 * @param queryRuntime the run time.
	 * @return the transformer, or null if the URI has no protocol.
	 */
	protected Transformer lookup(QueryRuntime queryRuntime) throws TLException {
		assert queryRuntime != null : "TransformationProvider::lookup(): queryRuntime is null.";
		
		Transformer result;
		// The URI is resolved against the run time on each lookup, so the same reference can yield
		// a different stylesheet under a different run time.
		URI uri = new URI(queryRuntime, m_transformationURI);
		CharArrayReference protocol =	uri.getProtocol();
		if (protocol != null) {
			StreamDescriptor streamDescriptor = null;
			// Only the exact protocol names file, http, ftp and user map to stream descriptors;
			// any other protocol is treated as the name of a queriable.
			if (protocol.equals("file")) {
				streamDescriptor = new FileDescriptor(uri.getURI());
			} else if (protocol.equals("http")) {
				streamDescriptor = new HttpDescriptor(uri.getURI());
			} else if (protocol.equals("ftp")) {
				streamDescriptor = new FTPDescriptor(uri.getURI());
			} else if (protocol.equals("user")) {
				streamDescriptor = new UserStreamDescriptor(queryRuntime, uri.getURI());
			}
			// fall back to a queriable when no stream protocol matched
			if (streamDescriptor != null) {
				result = lookupByStream(queryRuntime, streamDescriptor);
			} else {
				result = lookupByQuery(queryRuntime, uri.getURI());
			}
		} else {
			// A URI without a protocol yields no transformer rather than an error; callers must be
			// prepared for null.
			result = null;
		}
		return result;
	}
	
	/**
	 * Lookup the transformer from the terminal provider resource.
	 * 
	 * @param queryRuntime the run time.
	 * @param streamDescriptor the stream descriptor.
	 */
	protected Transformer lookupByStream(QueryRuntime queryRuntime, StreamDescriptor streamDescriptor) throws TLException {
		assert queryRuntime != null : "TransformationProvider::lookupByStream(): queryRuntime is null.";
		assert streamDescriptor != null : "TransformationProvider::lookupByStream(): streamDescriptor is null.";

		// Reporting through the run time does not return here, so loading continues after the
		// error unless error itself throws.
		if (!streamDescriptor.isDocument()) {
			queryRuntime.error(DynamicException.transformationNotDocument(m_transformationURI.toString()));
		}
		Transformer result = null;
		InputStream inputStream = null;
		try {
			// The stream is closed in finally through the descriptor that opened it, even when
			// compilation fails, and only if it was actually obtained.
			inputStream = streamDescriptor.getStream(queryRuntime);
			result = FACTORY.newTransformer(new StreamSource(inputStream));
		} catch (TransformerConfigurationException tce) {
			queryRuntime.error(DynamicException.illegalTransformationDocument(tce, m_transformationURI.toString()));
		} catch (TLException stlx) {
			queryRuntime.error(DynamicException.errorInTransformationCompile(stlx));
		} finally {
			if (inputStream != null) {
				streamDescriptor.close(inputStream);
			}
		}
		// Null when compilation failed and queryRuntime.error returned instead of throwing.
		return result;
	}
		
	/**
	 * Lookup the transformer from the given queriable.
	 * 
	 * @param queryRuntime the run time.
	 * @param uri the uri of a queriable to be retrieved
	 * from the environment and used to create the Transformer.
	 */
	protected Transformer lookupByQuery(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
		assert queryRuntime != null : "TransformationProvider::lookupByQuery(): queryRuntime is null.";
		assert uri != null : "TransformationProvider::lookupByQuery(): uri is null.";

		InputSequence inputSequence = null;
		try {
			// Failure to find or load the queriable is reported as an illegal transformation
			// document, and inputSequence stays null so no transformer is built.
			Queriable queriable = queryRuntime.getQueriable(uri);
			inputSequence = queriable.loadDocument(queryRuntime);
		} catch (TLException stlx) {
			queryRuntime.error(DynamicException.illegalTransformationDocument(stlx, m_transformationURI.toString()));
		}
		if (inputSequence != null) {
			try {
				try {
					// The sequence must be created, given its meta node and started before the
					// reader walks it; end is called in finally so it is closed whether
					// compilation succeeds or fails.
					inputSequence.create(AxisTypes.CHILD, InputMode.NAVIGATE_ALL, false);
					inputSequence.includeMetaNode(0, 0);
					inputSequence.start();
					return (
						FACTORY.newTransformer(
							new SAXSource(
								new OutputSequenceReader(inputSequence), 
								new InputSource())));
				} finally {
					inputSequence.end();
				}
			} catch (TransformerConfigurationException tce) {
				queryRuntime.error(DynamicException.illegalTransformationDocument(tce, m_transformationURI.toString()));
			}
		}
		// Reached when loading or compilation failed and the error was reported without throwing.
		return null;
	}
	
	// =====================================================================
	// Scopes
	
	/**
	 * The class <code>OutputSequenceReader</code> adapts an InputSequence
	 * to an XMLReader.
	 */
	private static final class OutputSequenceReader implements XMLReader {
		
		// =====================================================================
		// Instance fields
		
		/** 
		 * The <code>InputSequence</code> being read.
		 */ 
		protected InputSequence m_inputSequence;

		/** 
		 * The <code>ContentHandler</code> for the XMLReader.
		 */ 
		protected ContentHandler m_contentHandler;

		/** 
		 * The <code>DTDHandler</code> for the XMLReader.
		 */ 
		protected DTDHandler m_dtdHandler;

		/** 
		 * The <code>ErrorHandler</code> for the XMLReader.
		 */ 
		protected ErrorHandler m_errorHandler;

		// =====================================================================
		// Constructors
		
		/**
		 * Construct a reader over the given input sequence.
		 */
		public OutputSequenceReader(InputSequence inputSequence) {
			super();
			assert inputSequence != null : "OutputSequenceReader(): inputSequence is null.";
			
			m_inputSequence = inputSequence;
			m_contentHandler = null;
		}		
			
		// =====================================================================
		// XMLReader
			
		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#getFeature(java.lang.String)
		 */
		public boolean getFeature(String name)
			throws SAXNotRecognizedException, SAXNotSupportedException {
			// Features and properties are not supported on read; set calls are accepted and
			// ignored so transformers that configure readers do not fail.
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#setFeature(java.lang.String, boolean)
		 */
		public void setFeature(String name, boolean value)
			throws SAXNotRecognizedException, SAXNotSupportedException {
			// Nothing to do.
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#getProperty(java.lang.String)
		 */
		public Object getProperty(String name)
			throws SAXNotRecognizedException, SAXNotSupportedException {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#setProperty(java.lang.String, java.lang.Object)
		 */
		public void setProperty(String name, Object value)
			throws SAXNotRecognizedException, SAXNotSupportedException {
			// Nothing to do.
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#setEntityResolver(org.xml.sax.EntityResolver)
		 */
		public void setEntityResolver(EntityResolver resolver) {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#getEntityResolver()
		 */
		public EntityResolver getEntityResolver() {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#setDTDHandler(org.xml.sax.DTDHandler)
		 */
		public void setDTDHandler(DTDHandler handler) {
			m_dtdHandler = handler;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#getDTDHandler()
		 */
		public DTDHandler getDTDHandler() {
			return m_dtdHandler;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#setContentHandler(org.xml.sax.ContentHandler)
		 */
		public void setContentHandler(ContentHandler handler) {
			m_contentHandler = handler;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#getContentHandler()
		 */
		public ContentHandler getContentHandler() {
			return m_contentHandler;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#setErrorHandler(org.xml.sax.ErrorHandler)
		 */
		public void setErrorHandler(ErrorHandler handler) {
			m_errorHandler = handler;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#getErrorHandler()
		 */
		public ErrorHandler getErrorHandler() {
			return m_errorHandler;
		}

		/**
		 * Parse the input sequence, emitting SAX events to the content handler set with
		 * <code>setContentHandler</code>.
		 */
		public void parse(InputSource input)
			throws IOException, SAXException {
			// parse relies on the transformer having installed a content handler first; every
			// event is forwarded to that handler only.
			assert m_contentHandler != null : "TransformationProvider::parse(): m_contentHandler is null.";

			ContentHandlerOutputSequence outputSequence = new ContentHandlerOutputSequence(m_contentHandler);
			try {
				// Each item of the input sequence is written in turn to the adapter, and
				// setComplete runs only once all items are stored, so the handler sees
				// endDocument-style completion last.
				while (m_inputSequence.next()) {
					m_inputSequence.storeAll(outputSequence, 0);
				}
				outputSequence.setComplete();
			} catch (TLException stlx) {
				// TLException is wrapped so it passes through the SAX and TrAX layers as the cause
				// of a SAXException.
				throw new SAXException(stlx);
			}
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.XMLReader#parse(java.lang.String)
		 */
		public void parse(String systemId) throws IOException, SAXException {
			throw new UnsupportedOperationException();
		}
	}
}
