/*
 * Gives the query engine a single always-present source whose version, statistics and feature
 * answers are fixed, leaving loadDocument and loadCollection to subclasses. It keeps only the URI
 * and schema definition passed to its constructor. Join calls ignore the incoming sequence and
 * load the whole document or collection through the runtime, and joins are accepted only with
 * other QueriableStub instances.
 */
package com.drabenix.xquery.test;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.join.JoinCompatible;

/**
 * Stub for underlying indices.
 */
abstract class QueriableStub
	implements CollectionStatistics, Queriable, JoinCompatible {

	/**
	 * Neither argument is checked; getURI and getSchemaDefinition return them as given.
	 */
	QueriableStub(
		CharArrayReference uri,
		SchemaDefinition schemaDefinition) {
		//
		// Assign...
		//
		m_uri = uri;
		m_schemaDefinition = schemaDefinition;
	}

	public final int getVersion() {
		return 1;
	}

	public final CharArrayReference getURI() {
		return m_uri;
	}

	public final SchemaDefinition getSchemaDefinition() {
		return m_schemaDefinition;
	}

	/**
	 * Features are matched by reference with ==, so only the very QName instances held in
	 * XQueryFeatures match; userData is ignored.
	 */
	public final boolean isFeatureSupported(
		QName logicalFeature,
		QName physicalFeature,
		Object userData) {
		// Only these feature pairs are reported, and random-access cursoring is reported for any
		// physical feature. Join restriction is not: the sample sequences only print it.
		return (
			(logicalFeature == XQueryFeatures.COLLECTION_STATISTICS)
				&& (physicalFeature == XQueryFeatures.DOCUMENT_COUNT))
			|| (logicalFeature == XQueryFeatures.RANDOM_ACCESS_CURSORING);
	}

	/**
	 * The stub has no state, so nothing is written.
	 */
	public final void saveState(
		OutputSequence outputSequence,
		int location) 
		throws ChainableException {
	}

	/**
	 * saveState writes nothing, yet loading always throws, so a save and load round trip fails on
	 * the load side.
	 */
	public OutputSequence loadState(QueryEnvironment queryEnvironment) 
		throws ChainableException {
		throw new UnsupportedOperationException("QueriableStub is stateless.");
	}

	public final boolean documentExists() throws ChainableException {
		return true;
	}

	public Queriable refresh(
		QueryRuntime runtime,
		ExecutionContext executionContext)
		throws TLException {
		// Refresh and discover both hand back this same stub, whatever runtime, context or feature
		// is passed.
		return this;
	}

	public Object discover(QName logicalFeature)
		throws TLException {
		return this;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.join.JoinCompatible#isDocument()
	 */
	public boolean isDocument() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.join.JoinCompatible#isCollection()
	 */
	public boolean isCollection() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.join.JoinCompatible#isCompatible(com.drabenix.xquery.join.JoinCompatible)
	 */
	public boolean isCompatible(JoinCompatible joinCompatible) {
		// Compatibility is decided by type alone: any subclass of QueriableStub joins with any
		// other.
		return joinCompatible instanceof QueriableStub;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.join.JoinCompatible#joinDocument(com.drabenix.xquery.io.InputSequence, com.drabenix.xquery.QueryRuntime)
	 */
	public InputSequence joinDocument(
		InputSequence input,
		QueryRuntime runtime)
		throws TLException {
		// The input sequence is not consulted, so the result matches a plain document load.
		return loadDocument(runtime);
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.join.JoinCompatible#joinCollection(com.drabenix.xquery.io.InputSequence, com.drabenix.xquery.QueryRuntime)
	 */
	public InputSequence joinCollection(
		InputSequence input,
		QueryRuntime runtime)
		throws TLException {
		return loadCollection(runtime);
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.framework.CollectionStatistics#getDocumentCount(boolean)
	 */
	public final long getDocumentCount(boolean accurate) {
		// Statistics are constant: one document, and one node or match whatever mask, operator or
		// values are given.
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.framework.CollectionStatistics#getNodeCount(int)
	 */
	public final long getNodeCount(int nodeMask) throws TLException {
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.framework.CollectionStatistics#getMatchCount(int, int, com.drabenix.xml.types.TypedValue[])
	 */
	public final long getMatchCount(
		int nodeMask,
		int operator,
		TypedValue[] value)
		throws TLException {
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.framework.CollectionStatistics#getLastUpdateTime()
	 */
	public final long getLastUpdateTime() throws TLException {
		// Long.MAX_VALUE is at least any other long, so this time is never earlier than any
		// timestamp it is compared with.
		return Long.MAX_VALUE;
	}

	private CharArrayReference m_uri;
	private final SchemaDefinition m_schemaDefinition;
}
