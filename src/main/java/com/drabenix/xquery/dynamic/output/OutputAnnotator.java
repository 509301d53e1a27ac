/*
 * Writes element and attribute markup to an output sequence, with a schema type annotation chosen
 * by a numeric type id from the runtime's in-scope schemas. Each annotator has one annotation
 * object that every call resets and refills instead of creating a new one. The static entry points
 * reach the annotator held by the current DynamicContext, so callers need not hold the annotator
 * themselves.
 */
package com.drabenix.xquery.dynamic.output;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.DynamicContext;

/**
 * An OutputAnnotator manages calls to the markup generator, ensuring
 * optimal efficiency by minimizing the number of temporary objects needed.
 */
public final class OutputAnnotator
{
	/**
	 * Looked up once at construction; the typeId values passed to the store methods are resolved
	 * against it through get().
	 */
	private final ValidationDocument m_inScopeSchemas;
	/**
	 * Shared by both store methods, so its contents hold only until the next store call on this
	 * annotator.
	 */
	private final ElementAnnotation  m_elementAnnotation;
	
	public OutputAnnotator(QueryRuntime queryRuntime)
	{
		assert queryRuntime != null : "OutputAnnotator(): queryRuntime is null.";
		m_inScopeSchemas = queryRuntime.getInScopeSchemas();
		m_elementAnnotation = new ElementAnnotation();
	}

	public final static void storeElementStatic
	(
		OutputSequence	outputSequence,
		CharArrayReference	prefix,
		QName			qname,
		int				namespaceIndex,
		ElementAnnotation	typeAnnotation,
		boolean			isEmpty,
		int				typeId
	)
		throws TLException
	{
		// Delegates to the annotator returned for DynamicContext.getInstance(), so that context
		// must be available whenever this path runs.
		DynamicContext.getInstance().getOutputAnnotator().storeElement(outputSequence, prefix, qname, namespaceIndex, typeAnnotation, isEmpty, typeId);
	}

	public final static void storeAttributeStatic
	(
		OutputSequence	outputSequence,
		CharArrayReference	prefix,
		QName			qname,
		CharArrayReference	value,
		int				namespaceIndex,
		TypeAnnotation	typeAnnotation,
		AttributeMarkup	attributeEncoding,
		boolean			isCopy,
		int				typeId
	)
		throws TLException
	{
		// Same delegation as storeElementStatic, here for attributes.
		DynamicContext.getInstance().getOutputAnnotator().storeAttribute(outputSequence, prefix, qname, value, namespaceIndex, typeAnnotation, attributeEncoding, isCopy, typeId);
	}

	public final void storeElement
	(
		OutputSequence	outputSequence,
		CharArrayReference	prefix,
		QName			qname,
		int				namespaceIndex,
		ElementAnnotation	typeAnnotation,
		boolean			isEmpty,
		int				typeId
	)
		throws TLException
	{
		assert outputSequence != null : "OutputAnnotator::storeElement(): outputSequence is null.";
		// Clearing first keeps state left by the previous element or attribute out of this
		// annotation before the schema type is set.
		m_elementAnnotation.reset();
		m_elementAnnotation.setSchemaType(m_inScopeSchemas.get(typeId));
		outputSequence.storeElement(prefix, qname, namespaceIndex, m_elementAnnotation, isEmpty);
	}

	public final void storeAttribute
	(
		OutputSequence	outputSequence,
		CharArrayReference	prefix,
		QName			qname,
		CharArrayReference	value,
		int				namespaceIndex,
		TypeAnnotation	typeAnnotation,
		AttributeMarkup	attributeEncoding,
		boolean			isCopy,
		int				typeId
	)
		throws TLException
	{
		assert outputSequence != null : "OutputAnnotator::storeAttribute(): outputSequence is null.";
		m_elementAnnotation.reset();
		m_elementAnnotation.setSchemaType(m_inScopeSchemas.get(typeId));
		outputSequence.storeAttribute(prefix, qname, value, namespaceIndex, m_elementAnnotation, attributeEncoding, isCopy);
	}
}
