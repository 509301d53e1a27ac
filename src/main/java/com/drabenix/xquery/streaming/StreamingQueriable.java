package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.QueryIOException;

/**
 * Exposes a StreamDescriptor as a queriable; each load takes a new descriptor instance so
 * sequences do not share one stream position.
 */
public 
class StreamingQueriable
    implements ContentTypeQueriable
{
	protected StreamDescriptor m_streamDescriptor;
	protected GenericSchemaDefinition m_genericSchemaDefinition;

	/**
	 * Constructor
	 * 
	 * @param descriptor
	 *            StreamDescriptor pertinent to and providing access to a retrieval resource.
	 */
	public StreamingQueriable(StreamDescriptor descriptor) {
		m_streamDescriptor = descriptor;
		
		m_genericSchemaDefinition = new GenericSchemaDefinition();
	}
	
	public final int getVersion() {
		return 1;
	}
	
	/**
	 * getURI
	 * <p>
	 * Returns the URI of the provided 'document'.
	 * 
	 * @return CharArrayReference URI of resource.
	 */
	public final CharArrayReference getURI() {
		return m_streamDescriptor.getOriginatingURI();
	}
	
	/**
	 * getSchemaDefinition
	 * <p>
	 * Returns a SchemaDefinition which encapsulates schematic information relevant to the 
	 * generated resource.
	 * 
	 * @return SchemaDefinition instance representing schema information for the resource.
	 */
	public SchemaDefinition getSchemaDefinition() {
		return m_genericSchemaDefinition;
	}
	
	/**
	 * loadCollection
	 * <p>
	 * Returns an instance of an InputSequence which presents the resource described
	 * by this queriable as a collection.
	 * Operational context must be supplied in the form of a QueryRuntime
	 * instance. A resource that is a single document cannot be loaded as a collection
	 * and results in a QueryIOException being thrown.
	 * 
	 * @param queryRuntime
	 *            QueryRuntime in operational context.
	 * @return InputSequence representation of the resource collection.
	 */
        public InputSequence loadCollection(final QueryRuntime queryRuntime)
	throws TLException
    {
	final InputSequence result;
		
	assert queryRuntime != null : "StreamingQueriable::loadCollection(): queryRuntime is null.";
		
	if (m_streamDescriptor.isDocument()) {
	    // A single document cannot be loaded as a collection.
	    throw QueryIOException.uriNotCollection(m_streamDescriptor.getDocumentURI().toString());
	}
		
	result = new XMLInputSequence(queryRuntime,
				      m_genericSchemaDefinition,
				      m_streamDescriptor.newInstance(false));
		
	return result;
    }
	
	/**
	 * loadDocument
	 * <p>
	 * Returns an instance of an InputSequence which presents the resource described by this
	 * queriable as a '<code>document-node</code>'. Operational context must be supplied in the form 
	 * of a QueryRuntime instance. An object that cannot be loaded as a '<code>document-node</code>' 
	 * results in a QueryIOException being thrown.
	 * 
	 * @param queryRuntime QueryRuntime in operational context.
	 * @return InputSequence representation of the resource document.
	 */
	public InputSequence loadDocument(final QueryRuntime queryRuntime)
		throws TLException
	{
		final InputSequence result;
		
		assert queryRuntime != null : "StreamingQueriable::loadDocument(): queryRuntime is null.";

		if (!(m_streamDescriptor.isDocument())) {
			throw QueryIOException.uriNotDocument(m_streamDescriptor.getOriginatingURI().toString());
		}
		result = new XMLInputSequence(queryRuntime,
							          m_genericSchemaDefinition,
							          m_streamDescriptor.newInstance(true));
		
		return result;
	}
	
	public final boolean isFeatureSupported(final QName logicalFeature,
												final QName physicalFeature,
												final Object negotiationHint)
	{
		final boolean result;
		
		if (physicalFeature != null) {
			result = false;
		} else {
			// Features are compared by reference, so only the shared XQueryFeatures constants
			// match.
			if (logicalFeature == XQueryFeatures.STREAMING_CONTENT_TYPE) {
				result = true;
			} else {
				if (logicalFeature == XQueryFeatures.NODE_ITERATION) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		
		return result;
	}
	
/**
 * saveState
 * 
 * Allows current state to be stored in a state file
 */
public void saveState(OutputSequence stateFile, int depth) throws TLException
{
	if (m_genericSchemaDefinition != null)
	{
		m_genericSchemaDefinition.saveState(stateFile, depth);
	}
}
/**
 * loadState
 * 
 * Will return an OutputSequence which will allow restoring previously saved
 * state information.
 */
public OutputSequence loadState(QueryEnvironment queryEnvironment) throws TLException
{
	OutputSequence stateFile = null;
	
	if (m_genericSchemaDefinition != null)
	{
		stateFile = m_genericSchemaDefinition.loadState(queryEnvironment);
	}
	
	return stateFile;
}
	

	public final boolean documentExists()
	throws TLException
	{
		// Uses the global dynamic context because no runtime is passed in.
		return m_streamDescriptor.exists(DynamicContext.getInstance());
	}

	private static final String TEXT_XML = "text/xml";
	
	public Queriable refresh(QueryRuntime queryRuntime, ExecutionContext context) throws TLException
	{
		return this;
	}


	public InputSequence loadCollection(final QueryRuntime queryRuntime, final CharArrayReference contentType)
	throws TLException
    {
		final InputSequence result;

		assert queryRuntime != null : "StreamingQueriable::loadCollection(): queryRuntime is null.";
		assert contentType != null : "StreamingQueriable::loadCollection(): contentType is null.";
	
		//attempt content type indicated ParserProvider if not default parsing requirements
	
		ParserFactory pf = null;
		// A dedicated parser is used only for a non-null content type other than text/xml that has
		// a registered factory; otherwise pf stays null.
		if ((contentType != null) && (contentType.getArray() != null) && !contentType.equals(TEXT_XML) && ((pf = queryRuntime.getParserFactory(contentType)) != null))
		{			
			result = new XMLInputSequence(queryRuntime, m_genericSchemaDefinition, new ParserProvider(contentType, m_streamDescriptor.newInstance(false), pf));
		}
		else if (!m_streamDescriptor.isDocument() || (pf != null && pf.isAggregated()))
		{		
			result = new XMLInputSequence(queryRuntime, m_genericSchemaDefinition, m_streamDescriptor.newInstance(false));
		}
		else
		{
			throw QueryIOException.uriNotCollection(m_streamDescriptor.getOriginatingURI().toString());
		}
		
		return result;
    }
	
	
		public InputSequence loadDocument(final QueryRuntime queryRuntime, final CharArrayReference contentType)
		throws TLException
	    {
			final InputSequence result;

			assert queryRuntime != null : "StreamingQueriable::loadDocument(): queryRuntime is null.";
			assert contentType != null : "StreamingQueriable::loadDocument(): contentType is null.";
		
		if (!(m_streamDescriptor.isDocument())) {
			throw QueryIOException.uriNotDocument(m_streamDescriptor.getOriginatingURI().toString());
		}

		//attempt content type indicated ParserProvider if not default parsing requirements
			
		ParserFactory pf = null;
		// Same parser choice as loadCollection, but both branches ask for a document instance.
		if ((contentType != null) && (contentType.getArray() != null) && !contentType.equals(TEXT_XML) && ((pf = queryRuntime.getParserFactory(contentType)) != null)) 
		{
			result = new XMLInputSequence(queryRuntime, m_genericSchemaDefinition, new ParserProvider(contentType, m_streamDescriptor.newInstance(true), pf));
		} 
		else
		{		
			result = new XMLInputSequence(queryRuntime, m_genericSchemaDefinition, m_streamDescriptor.newInstance(true));
		}
	return result;
    }

	/**
	 * discover
	 * 
	 * Returns this queriable as the handler for every requested feature.
	 */
	 public Object discover(QName feature) throws TLException
	 {
	 	return this;
	 }
	 
/**
 * isDocument
 * 
 * Defaults to true when the stream descriptor raises an exception.
 */
public boolean isDocument()
{
	// A descriptor that throws is treated as a document.
	boolean result = false;
	try
	{			
		result = m_streamDescriptor.isDocument();
	}
	catch(TLException tle)
	{
		result = true;
	}
		
	return result;
}
	 
/**
 * isCollection
 * 
 * Streams are always treated as collections.
 */
public boolean isCollection()
{
	return true;
}
 
public InputSequence targetDocument(
		final QueryRuntime queryRuntime,
		final InputSequence seq,
		final CharArrayReference uri)
    throws TLException
{
    final XMLInputSequence result;
    
    // Targeting and creating the instance happen under one lock so another thread cannot retarget
    // the shared descriptor between the two steps.
    synchronized(this)
    {
    	// propagate document targeting information to stream descriptor
    	m_streamDescriptor.targetDocument(queryRuntime, uri);
    	
    	// create a new document sequence using stream descriptor 
		result = new XMLInputSequence(queryRuntime, m_genericSchemaDefinition, 
										m_streamDescriptor.newInstance(true));
    }
    
    return result;
}	 

  public void release(InputSequence inputSequence) {}

}
