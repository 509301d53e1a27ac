/*
 * Builds a document node in the execution plan. translate logs a level-2 message when the plan is
 * below the top depth and not writing binary output. If no document node is open, it saves the
 * plan state, marks the document node, switches to text storage, adds a StoreDocument step and
 * composes the content under it before restoring the state. A document node met while one is
 * already open is logged as a static error instead. The static type is one document node, or one
 * xs:string when m_fnData is set.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreDocument;

public class DocNodeExpression extends NodeExpression {

	public DocNodeExpression(Sequence value) {
		super(value);
	}

	private DocNodeExpression(DocNodeExpression src) {
		super(src);
	}

	public SequenceType getSequenceType() {
		return m_fnData ? FNDATA_TYPE : SEQUENCE_TYPE;
	}

	public int getNodeType() {
		return 9;
	}

	public Sequence copy() {
		return new DocNodeExpression(this);
	}

	public final Provider translate(ExecutionPlan executionPlan, Provider contextStep) throws TLException {
		if ((executionPlan.getDepth() > 0) && !executionPlan.isBinaryOutput()) {
			StaticContext.getInstance().log(2, TypeException.containedDocumentNode(getLexicalValue().toString()));
		}
		// pushState and popState bracket the in-document mark and the text setting around the
		// content; the else branch covers a document constructor met while the mark is set.
		if (!executionPlan.isInDocumentNode()) {
			executionPlan.pushState();
			executionPlan.markInDocumentNode();
			// A document's atomic content is its text.
			executionPlan.storeAsText(true);
			executionPlan.add(new StoreDocument());
			getValue().compose(executionPlan, contextStep);
			executionPlan.popState();
		} else {
			Expression.logStaticError(TypeException.containedDocumentNode(getLexicalValue().toString()));
		}
		// No provider is returned, so the result lies only in the steps added to the plan.
		return null;
	}

    private static final SequenceType SEQUENCE_TYPE = new SequenceType(Document.DOCUMENT_NODE, SequenceType.EXACTLY_ONE);
    private static final SequenceType FNDATA_TYPE = new SequenceType(BaseAtomicType.XS_STRING, SequenceType.EXACTLY_ONE);

}
