/*
 * Holds the generic schema definition and an index for a dynamically bound input, and serves as
 * the template from which newInstance() makes a DynamicQueriableInstance that shares both. Calls
 * that need a real document throw UnsupportedOperationException here and work only on such an
 * instance. State saving and meta node lookup go straight to the schema definition.
 */
package com.drabenix.xquery.binding;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;

public class DynamicQueriable
	implements Queriable
{
	private int m_index;
	private final GenericSchemaDefinition m_schemaDefinition;

	public DynamicQueriable(GenericSchemaDefinition schemaDefinition) {
		m_schemaDefinition = schemaDefinition;
	}

	/**
	 * Copies the index and shares the same schema definition object; DynamicQueriableInstance
	 * builds on this.
	 */
	protected DynamicQueriable(DynamicQueriable copy) {
		assert(copy != null) : "DynamicQueriable(): dynamicQueriable is null.";

		m_index = copy.m_index;
		m_schemaDefinition = copy.m_schemaDefinition;
	}

	public int getVersion() {
		return 1;
	}

	public CharArrayReference getURI() {
		return null;
	}

	public final SchemaDefinition getSchemaDefinition() {
		return m_schemaDefinition;
	}
	
	public boolean documentExists()
		throws TLException
	{
		throw new UnsupportedOperationException("must be called on dynamic instance");
	}

	public InputSequence loadCollection(QueryRuntime context)
		throws TLException
	{
		throw new UnsupportedOperationException("must be called on dynamic instance");
	}
	
	public InputSequence loadDocument(QueryRuntime context)
		throws TLException
	{
		throw new UnsupportedOperationException("must be called on dynamic instance");
	}

	/**
	 * The logical feature must be in SUPPORTED_FEATURES, and so must the physical one unless it is
	 * null. For example, COLLECTION_STATISTICS with DOCUMENT_COUNT passes, while any feature whose
	 * unique id bit is unset fails.
	 */
	public boolean isFeatureSupported(QName logicalFeature, QName physicalFeature, Object additionalInfo) {
		return 
			SUPPORTED_FEATURES.test(logicalFeature.getUniqueId()) &&
			((physicalFeature == null) || 
			SUPPORTED_FEATURES.test(physicalFeature.getUniqueId()));
	}

	public final void saveState(OutputSequence outputSequence, int startDepth)
		throws TLException
	{
		if (m_schemaDefinition != null) {
			m_schemaDefinition.saveState(outputSequence, startDepth);
		}
	}
	
	public final OutputSequence loadState(QueryEnvironment source)
		throws TLException
	{
		return (m_schemaDefinition != null) ? m_schemaDefinition.loadState(source) : null;
	}

	/**
	 * Returns this object for every feature name; on an instance, that is the CollectionStatistics
	 * implementation which callers cast to.
	 */
	public Object discover(QName featureName)
		throws TLException
	{
		return this;
	}

	/**
	 * Both isDocument() and isCollection() answer true, so callers may treat this either way.
	 */
	public boolean isDocument() {
		return true;
	}

	public boolean isCollection() {
		return true;
	}

	public Queriable refresh(QueryRuntime context, ExecutionContext executionContext)
		throws TLException
	{
		return this;
	}

	/**
	 * This method is not expected to be called on an "un-dynamicized" Queriable.
	 */
	public InputSequence targetDocument(QueryRuntime context, InputSequence document, CharArrayReference uri)
		throws TLException
	{
		throw new UnsupportedOperationException("must be called on dynamic instance");
	}

	/**
	 * This method is not expected to be called on an "un-dynamicized" Queriable.
	 */
	public void release(InputSequence document) {
		throw new UnsupportedOperationException("must be called on dynamic instance");
	}

	public final DynamicQueriable newInstance() {
		return new DynamicQueriableInstance(this);
	}
	
	/**
	 * Needs a non-null schema definition, unlike saveState() and loadState(), which check for
	 * null.
	 */
	public final MetaNode getMetaNode(int handle) {
		return m_schemaDefinition.getMetaNode(handle);
	}
	
	public final int getIndex() {
		return m_index;
	}

	public final void setIndex(int index) {
		m_index = index;
	}

	/**
	 * Bits indexed by each feature QName's unique id; the field is declared before the static
	 * block below, so it exists when that block sets bits.
	 */
	private static final BitVector SUPPORTED_FEATURES = new BitVector();

	static {
		SUPPORTED_FEATURES.set(XQueryFeatures.COLLECTION_STATISTICS.getUniqueId());
		SUPPORTED_FEATURES.set(XQueryFeatures.DOCUMENT_COUNT.getUniqueId());
		SUPPORTED_FEATURES.set(XQueryFeatures.STREAMING_CONTENT_TYPE.getUniqueId());
	}
}
