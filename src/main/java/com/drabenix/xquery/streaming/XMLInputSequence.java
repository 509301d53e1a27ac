/*
 * Presents a described XML source to the query as an input sequence by pairing it with a stream
 * provider. The first constructor picks the provider from the runtime options and the descriptor;
 * the second accepts a ready-made provider. Both pass the provider to ProxiedIOSequence, which
 * stores it as m_outputSequenceProvider, and storeAsBinary forwards raw storage to that provider's
 * route().
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.RawOutputSequence;

public 
class XMLInputSequence 
	extends ProxiedIOSequence
	
{
	/**
	 * Field initializers run after the super constructor, so the provider stored by
	 * ProxiedIOSequence is already set when this cast runs; it must be a StreamProvider.
	 */
	private final StreamProvider m_streamProvider = (StreamProvider) m_outputSequenceProvider;

/**
 * Constructor
 * 
 * @param queryRuntime QueryRuntime instance.
 * @param genericSchemaDef GenericSchemaDefinition instance
 * @param descriptor StreamDescriptor instance.
 */
public XMLInputSequence(QueryRuntime queryRuntime, GenericSchemaDefinition genericSchemaDef, StreamDescriptor descriptor)
{
	// provider chosen by inbound transformation and round tripping options
	super(queryRuntime,getProvider(queryRuntime,descriptor),genericSchemaDef);
}

	public XMLInputSequence(final QueryRuntime queryRuntime,
									final GenericSchemaDefinition genericSchemaDefinition,
									final StreamProvider outputSequenceProvider)
	{
		super(queryRuntime,outputSequenceProvider,genericSchemaDefinition);
	
	}
	
/**
 * Raw storage works only with providers whose route() is supported; with a TransformationProvider
 * this throws UnsupportedOperationException.
 */
public void storeAsBinary(RawOutputSequence rawOutputSequence) throws TLException
{
	m_streamProvider.route(rawOutputSequence);
}
	
public void end() throws TLException
{
	super.end();
}

	protected static OutputSequenceProvider getProvider(QueryRuntime queryRuntime,StreamDescriptor streamDescriptor)
	{
		final OutputSequenceProvider sp;
		final boolean isRoundTripping;
		final CharArrayReference transformation;
		final CharArrayReference roundTrippingOption;
		
		assert queryRuntime != null : "StreamingQueriable::getProvider(): queryRuntime is null.";
		assert streamDescriptor != null : "StreamingQueriable::getProvider(): streamDescriptor is null.";
		
		roundTrippingOption = queryRuntime.getOption(XQueryOptions.ROUND_TRIPPING);
		isRoundTripping = XSDBoolean.parse(roundTrippingOption,false);
		// A transformation from the descriptor takes precedence over round tripping. The
		// round-tripping option is parsed as an xs:boolean with false as the default.
		transformation = streamDescriptor.getTransformation(queryRuntime);
		
		if (transformation != null) {
			sp = new TransformationProvider(streamDescriptor,transformation);
		} else {
			if (isRoundTripping) {
				sp = new RoundTrippingXMLParserProvider(streamDescriptor);
			} else {
				sp = new XMLParserProvider(streamDescriptor);
			}
		}
		
		return sp;
	}
}
