/*
 * Binds a compiled query's dynamic input sequences to a concrete Queriable at run time. Each
 * DynamicInputSequence registers here in creation order. bind() stores the Queriable, runs
 * decorate() over all sequences and then bind() over all of them, and finally starts the first
 * one. decorate() resolves a sequence's generic meta node to the concrete schema nodes it matches,
 * starting from the parent sequence's matches and working down through intermediate generic nodes.
 * Document and collection loads return root dynamic sequences whose content comes from the bound
 * Queriable.
 */
package com.drabenix.xquery.binding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.generic.GenericMetaNode;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.QueryIOException;

public class DynamicQueriableInstance
	extends DynamicQueriable
	implements CollectionStatistics
{
	private Queriable m_queriable;
	/**
	 * Registered sequences in registration order; only the first m_count entries are used.
	 */
	private DynamicInputSequence m_sequences[] = new DynamicInputSequence[ALLOCATION_SIZE];
	private int m_count = 0;
	/**
	 * Scratch stack and iterators shared by every decorate() call on this instance.
	 */
	private final Stack m_scratch = new Stack();
	private final SchemaIterator m_scratchIterator1 = new SchemaIterator();
	private final SchemaIterator m_scratchIterator2 = new SchemaIterator();

	DynamicQueriableInstance(DynamicQueriable base) {
		super(base);
	}

	public int getVersion() {
		return 1;
	}

	public CharArrayReference getURI() {
		return (m_queriable != null) ? m_queriable.getURI() : null;
	}
	
	public boolean documentExists()
		throws TLException
	{
		return (m_queriable != null) ? m_queriable.documentExists() : false;
	}

	public InputSequence loadCollection(QueryRuntime context)
		throws TLException
	{
		return new RootDynamicInputSequence(context, this, false);
	}
	
	public InputSequence loadDocument(QueryRuntime context)
		throws TLException
	{
		return new RootDynamicInputSequence(context, this, true);
	}

	/**
	 * Unlike the template, an instance reports no feature as supported.
	 */
	public boolean isFeatureSupported(QName logicalFeature, QName physicalFeature, Object additionalInfo) {
		return false;
	}

	/**
	 * Targets the document identified by the given URI through the bound Queriable.
	 *   
	 * @param context The current QueryRuntime.
	 * @param document The root dynamic sequence to retarget, or null to create a new one.
	 * @param uri The identifier of the targeted document.
	 * @return An InputSequence that represents the targeted document.
	 * @throws TLException Thrown if an error occurs in the QueryRuntime or the
	 *                     underlying Queriables.
	 */
	public InputSequence targetDocument(QueryRuntime context, InputSequence document, CharArrayReference uri)
		throws TLException
	{
		InputSequence input;

		// An existing root keeps its identity, and only its binding is swapped for what the bound
		// Queriable returns for the new URI; otherwise a new document root is created and bound.
		if (document != null) {
			RootDynamicInputSequence dynamicDocument = (RootDynamicInputSequence)document;
			InputSequence bound = (InputSequence)dynamicDocument.getBinding();
			bound = m_queriable.targetDocument(context, bound, uri);
			dynamicDocument.setBinding(bound);
			input = dynamicDocument;
		} else {
			input = new RootDynamicInputSequence(context, this, true);
			((RootDynamicInputSequence)input).setBinding(m_queriable.targetDocument(context, null, uri));
		}

		return input;
	}

	public void release(InputSequence input) {
		if (input != null) {
			// Releases the underlying sequence, not the dynamic wrapper.
			m_queriable.release((InputSequence)((RootDynamicInputSequence)input).getBinding());
		}
	}

	public final long getDocumentCount(boolean exactValue)
		throws TLException
	{
		long count = 0;
		if (m_queriable != null) {
			// Delegates when the bound Queriable offers document counts; otherwise it counts by
			// scanning.
			if (m_queriable.isFeatureSupported(XQueryFeatures.COLLECTION_STATISTICS,
				XQueryFeatures.DOCUMENT_COUNT, null)) {
				CollectionStatistics statistics = (CollectionStatistics)m_queriable.discover(XQueryFeatures.COLLECTION_STATISTICS);
				return statistics.getDocumentCount(exactValue);
			} else {
				InputSequence inputSequence = m_queriable.isCollection() ?
					m_queriable.loadCollection(DynamicContext.getInstance()) :
					m_queriable.loadDocument(DynamicContext.getInstance());
				try {
					// Opens the self axis at handle 0, the handle decorate() treats as the root,
					// and counts each successful next(); end() runs even if a step throws.
					inputSequence.create(AxisTypes.SELF, InputMode.NAVIGATE_CONTEXT, false);
					inputSequence.includeMetaNode(0, 0);
					inputSequence.start();
					while (inputSequence.next()) {
						count++;
					}
				} finally {
					inputSequence.end();
				}
			}
		}
		// Stays 0 when nothing is bound.
		return count;
	}

	public final long getNodeCount(int nodeType)
		throws TLException
	{
		// isDocument() returns true from the base class, so node type 0 gives 1 and every other
		// type gives Long.MAX_VALUE.
		return (isDocument() && (nodeType == 0)) ? 1 : Long.MAX_VALUE;
	}

	public final long getMatchCount(int nodeType, int operator, TypedValue values[])
		throws TLException
	{
		return Long.MAX_VALUE;
	}

	public final long getLastUpdateTime()
		throws TLException
	{
		return Long.MAX_VALUE;
	}

	/**
	 * Binds the registered sequences to the given Queriable.
	 */
	public final void bind(QueryRuntime context, Queriable queriable)
		throws TLException
	{
		m_queriable = queriable;
		// Every sequence is decorated before any is bound, so each empty flag and binding set is
		// final before a child loads from its parent. Sequences made by load() register after the
		// sequence they came from, which both passes rely on.
		for (int i = 0; i < m_count; i++) {
			m_sequences[i].decorate(queriable);
		}
		for (int i = 0; i < m_count; i++) {
			m_sequences[i].bind(queriable);
		}
		// Requires at least one registered sequence.
		m_sequences[0].startBinding();
	}
	
	public final void bind(QueryRuntime context, Queriable queriable, TypedValue contentType)
		throws TLException
	{
		assert(contentType != null) : "DynamicQueriableInstance::bind(): contentType is null.";
		
		m_queriable = queriable;
		// Binding goes ahead when there is no Queriable, when the content type is empty, or when
		// the Queriable streams content types; otherwise the query fails with a content-type error
		// that names the URI.
		if ((m_queriable == null) || (contentType.isEmpty()) ||
		    m_queriable.isFeatureSupported(XQueryFeatures.STREAMING_CONTENT_TYPE, null, null)) {
			for (int i = 0; i < m_count; i++) {
				m_sequences[i].decorate(queriable);
			}
			for (int i = 0; i < m_count; i++) {
				m_sequences[i].bind(queriable, contentType);
			}
			m_sequences[0].startBinding();
		}
		else {
			context.fatal(QueryIOException.contentTypeNotSupported(contentType.toString(), m_queriable.getURI().toString()));
		}
	}
	
	public final void register(DynamicInputSequence input) {
		// Grows by ALLOCATION_SIZE when full: with 4 entries, the fifth registration copies into
		// an array of 8.
		if (m_count == m_sequences.length) {
			DynamicInputSequence enlarged[] = new DynamicInputSequence[m_count + ALLOCATION_SIZE];
			System.arraycopy(m_sequences, 0, enlarged, 0, m_count);
			m_sequences = enlarged;
		}
		m_sequences[m_count] = input;
		m_count++;
	}

	public final boolean decorate(SchemaIterator bindings, SchemaIterator parentBindings,
		MetaNode parentNode, MetaNode metaNode)
	{
		assert(bindings != null) : "DynamicQueriableInstance::decorate(): childIterator is null.";
		assert(metaNode != null) : "DynamicQueriableInstance::decorate(): metaNode is null.";
		
		// Without a bound Queriable the set stays empty and false is returned.
		bindings.clear();
		if (m_queriable != null) {
			SchemaDefinition schemaDefinition = m_queriable.getSchemaDefinition();
			bindings.target(schemaDefinition);
			// A root meta node matches only handle 0.
			if (metaNode.getHandle() == 0) {
				bindings.clear();
				bindings.include(0);
			} else {
				assert(metaNode instanceof GenericMetaNode) : "DynamicQueriableInstance::decorate(): metaNode is neither a root nor is it generic.";
				if (metaNode != parentNode) {
					// Collect the ancestors between the meta node and the parent node.
					m_scratch.clear();
					// Walks up until the parent node is reached, so metaNode ends as the ancestor
					// directly below it, and the stack holds the nodes beneath that ancestor with
					// the deepest at the bottom.
					while (metaNode.getParent() != parentNode) {
						m_scratch.push(metaNode);
						metaNode = metaNode.getParent();
					}
					assert((metaNode.getParent().getHandle() == 0) ||
					       (metaNode.getParent() == parentNode)) : "DynamicQueriableInstance::decorate(): top-level ancestor is not the root.";
					boolean isImmediate = m_scratch.isEmpty();
					// Matches are resolved one level at a time, alternating between the two
					// scratch iterators, and the last level is written into bindings. For a chain
					// P, A, B, C with C as metaNode, A is matched from parentBindings into
					// iterator 1, B from iterator 1 into iterator 2, then C from iterator 2 into
					// bindings.
					if (!isImmediate) {
						annotate(schemaDefinition, parentBindings, m_scratchIterator1, (GenericMetaNode)metaNode);
						SchemaIterator source = m_scratchIterator1;
						SchemaIterator target = m_scratchIterator2;
						while (!m_scratch.isEmpty()) {
							metaNode = (GenericMetaNode)m_scratch.pop();
							annotate(schemaDefinition, source, m_scratch.isEmpty() ? bindings : target, (GenericMetaNode)metaNode);
							SchemaIterator temp = source;
							source = target;
							target = temp;
						}
					} else {
						annotate(schemaDefinition, parentBindings, bindings, (GenericMetaNode)metaNode);
					}
				} else {
					// A node equal to its parent's node inherits the parent's matches unchanged; the
					// shared parent iterator is rewound, as a sibling's include() left it exhausted.
					parentBindings.reset();
					bindings.include(parentBindings);
				}
			}
		}
		// The calling sequence stores the negation of this result as its empty flag.
		return bindings.getCount() > 0;
	}

	/**
	 * Fills target with the schema nodes reached by the generic node's axis, name and type test
	 * from each source node; a null source, as when a sequence has no dynamic parent, starts from
	 * PSEUDO_ROOT instead.
	 */
	private final void annotate(SchemaDefinition schemaDefinition, SchemaIterator source, SchemaIterator target, GenericMetaNode generic) {
		assert(schemaDefinition != null) : "DynamicQueriableInstance::annotate(): schemaDefinition is null.";
		assert(target != null) : "DynamicQueriableInstance::annotate(): childIterator is null.";

		target.clear();
		target.lock();
		if (source != null) {
			// Match the generic node against each parent binding.
			source.reset();
			while (source.hasNext()) {
				schemaDefinition.getMetaNodes(target, generic.getAxisType(), generic.getName(), generic.getTypeTest(), source.next());
			}
		} else {
			schemaDefinition.getMetaNodes(target, generic.getAxisType(), generic.getName(), generic.getTypeTest(), SchemaDefinition.PSEUDO_ROOT);
		}
		target.unlock();
	}

	/**
	 * Initial capacity of m_sequences and the step it grows by.
	 */
	private static final int ALLOCATION_SIZE = 4;
}
