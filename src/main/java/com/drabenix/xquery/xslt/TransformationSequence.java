package com.drabenix.xquery.xslt;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.error.DynamicException;

import javax.xml.transform.TransformerException;

public class TransformationSequence extends Cache {
	
	// =====================================================================
	// Instance fields
	
	/** 
	 * The final output sequence.
	 */
	protected OutputSequence m_outputSequence;

	/** 
	 * The cache entry that contains all the data in SAX
	 * compatible form.
	 */
	protected CacheEntry m_cacheEntry;

	/** 
	 * The actual transformer.
	 */
	protected SAXTransformation m_transformation;

	/** 
	 * True if we already performed the transformation.
	 */
	protected boolean m_isComplete;

	// =====================================================================
	// Constructors
	
	/**
	 * Initialize the TransformationSequence.
	 */
	public TransformationSequence(
		QueryRuntime queryRuntime,
		OutputSequence outputSequence,
		CharArrayReference transformationURI) {
		
		super(queryRuntime);
		assert outputSequence != null : "TransformationSequence(): outputSequence is null.";
		
		m_outputSequence = outputSequence;
		// A single cache entry collects all incoming content; it is transformed as a whole only
		// when setComplete is called.
		m_cacheEntry = createCacheEntry(1);
		m_transformation = new SAXTransformation(transformationURI);
	}
		
	// =====================================================================
	// OutputSequence
	
	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#notify(com.drabenix.util.log.Priority, com.drabenix.error.TLException)
	 */
	public void notify(Priority priority, TLException exception) throws TLException {
		// pass notifications on directly.
		m_outputSequence.notify(priority, exception);
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storePI(com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, int, com.drabenix.util.CharArrayReference, boolean)
	 */
	public void storePI(CharArrayReference target, CharArrayReference data, int depth, CharArrayReference whiteSpace, boolean isComplete) throws TLException {
		// Processing instructions at depth zero are dropped, so only those inside elements reach
		// the cache and the stylesheet.
		if (depth > 0) {
			super.storePI(target, data, depth, whiteSpace, isComplete);
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.cache.Cache#setComplete()
	 */
	public final void setComplete() throws TLException {
		// Guards against running the transformation twice; repeated calls are no-ops.
		if (! m_isComplete) {
			super.setComplete();

			// write all footers.
			m_cacheRenderer.putAllFooter();
			endCacheEntry(m_cacheEntry, true);
			try {
				m_transformation.transform(m_queryRuntime, m_outputSequence, getVirtualSequence(0, 0));
			} catch (TransformerException tex) {
				// Transformer failures are reported through the run time instead of propagating to
				// the caller.
				m_queryRuntime.error(DynamicException.outboundTransformationFailure(tex));
			} finally {
				// Marked complete and closed in finally, so a failed transformation is never
				// retried and the cache is released either way.
				m_isComplete = true;
				close();
			}
		}
	}
}
