/*
 * Wraps a document or collection lookup that goes through a dynamic queriable, picked at
 * construction from the URI expression's lexical value. simplify, setBase and inline pass on to
 * the URI expression and the optional content-type expression, and copy deep-copies both while
 * sharing the queriable. translate turns each of them into a plan provider, wrapping any
 * non-singleton in an Argument check. It then ends with a BindDocument step keyed by the
 * queriable's index. The static type is a document node for document functions and nodes for
 * collections.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xquery.binding.DynamicQueriable;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.BindDocument;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;

/**
 * Interface to dynamic document manager.
 */
public class DynamicDocumentExpression extends Expression {

    public static final int CLASS_ID = Expression.getUniqueClassId();

    /**
     * Looked up once from the static context; copy shares the same reference rather than looking
     * it up again.
     */
    private final DynamicQueriable m_queriable;
	private Sequence m_uri;
    /**
     * Optional: null means no content type was given, and every pass below skips it.
     */
    private Sequence m_contentType;
	private final boolean m_isDocument;

	private static final SequenceType URI_SEQUENCE_TYPE = new SequenceType(BaseAtomicType.XS_STRING,
																		   -3);

	private static final SequenceType DOC_RESULT_TYPE = new SequenceType(Document.DOCUMENT_NODE,
																		 -3);

    private static final SequenceType COLLECTION_RESULT_TYPE = new SequenceType(SimpleNode.NODE,
    																			-1);
    
    /**
	 * Constructor.
	 * @param lexical	function name
	 * @param uri  		uri expression
	 * @param isDocument true for document functions, false for collections
	 */
    public DynamicDocumentExpression(CharArrayReference lexical, StaticContext context,
									 Sequence uri, Sequence contentType, boolean isDocument) {
		assert uri != null: "DynamicDocumentExpression(): uri is null.";
		// The queriable is chosen from the URI expression's lexical text, so uri must be non-null
		// here; the assert above only checks this when assertions are enabled.
		m_queriable = context.getDynamicQueriable(uri.getLexicalValue());
		m_uri = uri;
		m_contentType = contentType;
		m_isDocument = isDocument;
		setSequenceType(m_isDocument ? DOC_RESULT_TYPE : COLLECTION_RESULT_TYPE);
		setLexicalValue(lexical);
    }
    
    private DynamicDocumentExpression(DynamicDocumentExpression src) {
		super(src);
		m_queriable = src.m_queriable;
		m_uri = (src.m_uri != null) ? src.m_uri.copy() : null;
		m_contentType = (src.m_contentType != null) ? src.m_contentType.copy() : null;
		m_isDocument = src.m_isDocument;
    }

    public boolean is(int propertyCode) {
		boolean result;
		switch (propertyCode) {
			case SequenceProperties.IS_QUERIABLE_BASED:
				result = true;
				break;
			default:
				result = super.is(propertyCode);
		}
		return result;
    }

    public final boolean isStatic() {
        return false;
    }

	/**
	 * Simplify uri expression.
	 */
    public final Sequence simplify() throws TLException {
		m_uri = m_uri.simplify();
		if (m_contentType != null) {
			m_contentType = m_contentType.simplify();
		}
		return this;
    }

	/**
	 * configure uri expression
	 */
    public void setBase(MetaReferenceSet references, boolean invalidate,
												SchemaDefinition schemaManager, Stack scope) throws TLException {
		m_uri.setBase(references, invalidate, schemaManager, scope);
		if (m_contentType != null) {
			m_contentType.setBase(references, invalidate, schemaManager, scope);
		}
    }

    public Sequence inline() throws TLException {
		m_uri = m_uri.inline();
		if (m_contentType != null) {
			m_contentType = m_contentType.inline();
		}
		return this;
    }

	public final Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException {
		Provider metaData = null;
		// The content type is translated before the URI, so its steps come earlier in the plan.
		if (m_contentType != null) {
			metaData = m_contentType.translate(executionPlan, contextStep);
			// A provider that is not a singleton is wrapped in an Argument, checked against the
			// xs:string URI type and added to the plan; a singleton is used as it is. The URI
			// below follows the same rule.
			if (!metaData.isSingleton()) {
				metaData = new Argument(getLexicalValue(), m_contentType.getLexicalValue(), metaData, URI_SEQUENCE_TYPE, 1);
				executionPlan.add(metaData);
			}
		}
		Provider contents = m_uri.translate(executionPlan, contextStep);
		if (!contents.isSingleton()) {
			contents = new Argument(getLexicalValue(), m_uri.getLexicalValue(), contents, URI_SEQUENCE_TYPE, 1);
			executionPlan.add(contents);
		}
		// The collection flag is the inverse of m_isDocument, and the content-type flag is true
		// exactly when metaData is non-null.
		return  (Provider) executionPlan.add(new BindDocument(getLexicalValue(), m_queriable.getIndex(),
									!m_isDocument,
									m_fnData ? 8 : 4,
									m_contentType != null, contents, metaData));
	}

    public final int getClassId() {
        return CLASS_ID;
    }

    public MetaReferenceSet getMetaInfo() {
		return verifyGenericallyDecorated();
    }

    public Sequence copy() {
		return new DynamicDocumentExpression(this);
    }


}
