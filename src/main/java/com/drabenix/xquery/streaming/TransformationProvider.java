/*
 * Supplies a query's input by running a SAX transformation, built from the given transformation
 * URI, over the descriptor's stream. next() closes the previous stream and opens the next one.
 * provide() transforms the current stream into the output sequence and reports a transformer
 * failure through the runtime's error method instead of throwing it. Raw routing is not supported.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.RawOutputSequence;
import com.drabenix.xquery.xslt.SAXTransformation;

import java.io.InputStream;

import javax.xml.transform.TransformerException;

final class TransformationProvider
	implements StreamProvider
{
	protected final StreamDescriptor m_streamDescriptor;
	protected final SAXTransformation m_transformation;
	protected InputStream m_inputStream;
	
	public
	TransformationProvider(final StreamDescriptor streamDescriptor,
						   final CharArrayReference transformationURI)
	{
		assert (streamDescriptor != null) :
			"TransformationProvider(): streamDescriptor is null.";
		
		m_streamDescriptor = streamDescriptor;
		m_transformation = new SAXTransformation(transformationURI);
	}


	public final boolean isAggregated()
	{
		final boolean result;
		
		result = false;
		
		return result;
	}

	
	/**
	 * releaseStream closes the stream but does not clear m_inputStream. For a document descriptor
	 * the second call therefore finds the field non-null and returns false; for a collection a new
	 * stream is requested each time until the descriptor returns null.
	 */
	public final boolean next(final QueryRuntime queryRuntime)
		throws TLException
	{
		final boolean result;
		
		releaseStream();
		
		if ((m_inputStream != null) && m_streamDescriptor.isDocument()) {
			result = false;
		} else {
			m_inputStream = m_streamDescriptor.getStream(queryRuntime);
			result = (m_inputStream != null);
		}
		
		return result;
	}
	
	public void provide(final QueryRuntime queryRuntime,final OutputSequence outputSequence)
		throws TLException
	{
		// Only document descriptors are expected here, and the check runs only when assertions are
		// enabled.
		assert m_streamDescriptor.isDocument() :
			"TransformationProvider(): not enabled with non-document descriptors.";
		
		try {
			m_transformation.transform(queryRuntime,outputSequence,m_inputStream);
		} catch (final TransformerException te) {
			queryRuntime.error(DynamicException.inboundTransformationFailure(te,((CharSequence) m_streamDescriptor.getOriginatingURI()).toString()));
		}

	}

	public final CharArrayReference getDocumentURI()
		throws TLException
	{
		final CharArrayReference result;
		
		result = null;
		
		return result;
	}
	
	public void release()
		throws TLException
	{
		releaseStream();
	}
	
	/**
	 * false tells callers that route() is unavailable for this provider; calling it throws
	 * UnsupportedOperationException.
	 */
	public final boolean isDirect()
	{
		final boolean result;
		
		result = false;
		
		return result;
	}

	public final void route(final RawOutputSequence rawOutputSequence)
		throws TLException
	{
		throw new UnsupportedOperationException();
	}


	protected
	void releaseStream()
		throws TLException
	{
		if (m_inputStream != null) {
			m_streamDescriptor.close(m_inputStream);
		}
	}
}
