/*
 * Stands in for an input sequence whose document is not known when the query is compiled, and
 * forwards every read to m_bound, which starts as the empty sequence. Calling load() on one of
 * these creates a child that records the axis, input mode and reset flag and registers with the
 * DynamicQueriableInstance. When a document arrives, the instance calls decorate() on every
 * registered sequence and then bind(). decorate() matches this sequence's meta node against the
 * parent's matched schema nodes, and bind() loads the real sequence from the parent's bound
 * sequence using the recorded values. Each child reads its parent's bindings and bound sequence,
 * so a parent must be decorated and bound before its children.
 */
package com.drabenix.xquery.binding;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.Iterable;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.RawOutputSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DynamicInputSequence
	implements InputSequence, Iterable
{
	private final DynamicQueriableInstance m_dynamicQueriable;
	private final DynamicInputSequence m_dynamicParent;
	/**
	 * The sequence every read is forwarded to; it starts as the empty sequence and is replaced by
	 * bind() or setBinding().
	 */
	private InputSequence m_bound;

	private MetaNode m_metaNode;
	/**
	 * Schema nodes matched for m_metaNode, filled by decorate(); bind() includes each of their
	 * handles into the bound sequence, and children read this same object through
	 * m_parentBindings.
	 */
	private final SchemaIterator m_bindings;
	protected int m_axis;
	protected int m_inputMode;
	protected boolean m_isResetRequired;
	/**
	 * True until decorate() finds at least one match or setBinding() gets a non-null sequence;
	 * while it holds, bind() falls back to the empty sequence.
	 */
	private boolean m_isEmpty;
	/**
	 * Stays PSEUDO_ROOT unless includeMetaNode() runs with a dynamic parent, which copies that
	 * parent's meta node; decorate() walks up to this node.
	 */
	private MetaNode m_parentNode;
	private final SchemaIterator m_parentBindings;
	private boolean m_useIteration;
	/**
	 * Every DynamicNodeIterator handed out by getIterator(), kept so that bind() can retarget
	 * them.
	 */
	private List m_nodeIterators;

	private static final TypedValue EMPTY = new XSUntypedAtomic();
	
	protected DynamicInputSequence(DynamicQueriableInstance dynamicQueriable,
		DynamicInputSequence dynamicParent)
	{
		assert(dynamicQueriable != null) : "DynamicInputSequence(): dynamicQueriable is null.";
		
		m_dynamicQueriable = dynamicQueriable;
		m_dynamicParent = dynamicParent;
		m_bindings = new SchemaIterator();
		m_bound = EmptySequence.getInstance();
		m_isEmpty = true;
		// Refers to the parent's iterator object instead of a copy, so this sequence matches
		// against whatever the parent's latest decorate() produced.
		m_parentBindings = (dynamicParent == null) ? null : dynamicParent.m_bindings;
		m_parentNode = SchemaDefinition.PSEUDO_ROOT;
	}
	
	public final void useIteration()
		throws TLException
	{
		m_useIteration = true;
		m_nodeIterators = new ArrayList();
	}
	
	/**
	 * Requires useIteration() first, since that creates the list. Before any bind, the wrapper
	 * reads an iterator of the empty sequence; bind() later swaps its target, so the caller keeps
	 * the same object throughout.
	 */
	public final NodeIterator getIterator()
	{
		DynamicNodeIterator dynamicNodeIterator = new DynamicNodeIterator();
		if (m_bound != null) {
			dynamicNodeIterator.m_nodeIterator = ((Iterable)m_bound).getIterator();
		}
		m_nodeIterators.add(dynamicNodeIterator);
		return dynamicNodeIterator;
	}
	
	/**
	 * Forwards each call to whichever iterator bind() installed last.
	 */
	private final class DynamicNodeIterator
		implements NodeIterator
	{
		private NodeIterator m_nodeIterator;
		
		public final boolean nextNode(OutputSequence os)
			throws TLException
		{
			return m_nodeIterator.nextNode(os);
		}
		
		public final int getPosition()
			throws TLException
		{
			return m_nodeIterator.getPosition();
		}
		
		public final void resetSequence()
			throws TLException
		{
			m_nodeIterator.resetSequence();
		}
	}
	
	public final boolean isEmpty()
		throws TLException
	{
		return m_bound.isEmpty();
	}

	public final void getProperty(TypedValue target, QName property)
		throws TLException
	{
		// Compared by identity, so only that exact QName constant is answered here; every other
		// property comes from the bound sequence.
		if (property == InputSequenceProperties.IS_DYNAMIC_SEQUENCE) {
			target.attach(XSBoolean.TRUE);
		} else {
			m_bound.getProperty(target, property);
		}
	}
	
	public final void getDocumentURI(XSString documentURI)
		throws TLException
	{
		if (m_bound != null) {
			m_bound.getDocumentURI(documentURI);
		} else {
			documentURI.makeEmpty();
		}
	}
	
	public final void getNodeKind(XSString nodeKind)
		throws TLException
	{
		if (m_bound != null) {
			m_bound.getNodeKind(nodeKind);
		} else {
			nodeKind.makeEmpty();
		}
	}
	
	public final void getNodeName(XSQName nodeName)
		throws TLException
	{
		if (m_bound != null) {
			m_bound.getNodeName(nodeName);
		} else {
			nodeName.makeEmpty();
		}
	}

	public final ItemType getItemType()
		throws TLException
	{
		return (m_bound != null) ? m_bound.getItemType() : null;
	}
	
	/**
	 * The axis is kept and, with the other two values, replayed in
	 * createBinding() when the parent's binding is loaded.
	 */
	public void create(int axis, int inputMode, boolean isResetRequired) {
		m_axis = axis;
		m_inputMode = inputMode;
		m_isResetRequired = isResetRequired;
	}

	/**
	 * The parent argument is ignored: the meta node is looked up by index in the schema
	 * definition, and the dynamic parent's meta node becomes the point where decorate() stops
	 * walking up.
	 */
	public final void includeMetaNode(int parent, int index)
		throws TLException
	{
		assert(this.m_metaNode == null) : "DynamicInputSequence::includeMetaNode(): generic meta node already set.";
		
		m_metaNode = m_dynamicQueriable.getMetaNode(index);
		if (m_dynamicParent != null) {
			m_parentNode = m_dynamicParent.m_metaNode;
		}
	}

	public final InputSequence load(int axis, int inputMode, boolean isResetRequired)
		throws TLException
	{
		// The child keeps this sequence as its parent and is registered after it, so the
		// instance's decorate and bind passes reach this sequence first.
		DynamicInputSequence dynamicSequence = new DynamicInputSequence(m_dynamicQueriable, this);
		dynamicSequence.create(axis, inputMode, isResetRequired);
		register(dynamicSequence);
		return dynamicSequence;
	}
	
	public final void start()
		throws TLException
	{
	}

	public final boolean hasNext()
		throws TLException
	{
		return (m_bound != null) ? m_bound.hasNext() : false;
	}

	public final boolean next()
		throws TLException
	{
		return (m_bound != null) ? m_bound.next() : false;
	}
	
	public final void storeAll(OutputSequence os, int depth)
		throws TLException
	{
		if (m_bound != null) {
			m_bound.storeAll(os, depth);
		}
	}
	
	public final void storeAsBinary(RawOutputSequence os)
		throws TLException
	{
		if (m_bound != null) {
			m_bound.storeAsBinary(os);
		}
	}

	public final void end()
		throws TLException
	{
		if (m_bound != null) {
			m_bound.end();
		}
	}

	public final void reset()
	{
		if (m_bound != null) {
			m_bound.reset();
		}
	}
	
	public final TypedValue getTypedValue()
		throws TLException
	{
		return (m_bound != null) ? m_bound.getTypedValue() : EMPTY;
	}

	public final UniqueId getUniqueId()
		throws TLException
	{
		return (m_bound != null) ? m_bound.getUniqueId() : null;
	}

	public final InputSequence getBinding() {
		return m_bound;
	}
	
	public void bind(Queriable q)
		throws TLException
	{
		bind(q, null);
	}

	/**
	 * This method may be polled before the document to which an InputSequence will
	 * be dynamically bound is known so as to determine whether the document, in fact,
	 * matches the scheme described in the XQuery instance and is eligible for
	 * binding.
	 */
	public void decorate(Queriable q)
		throws TLException
	{
		// The Queriable argument is unused, because the instance's own bound Queriable supplies
		// the schema; a false result means no schema node matched.
		m_isEmpty = !m_dynamicQueriable.decorate(m_bindings, m_parentBindings, m_parentNode, m_metaNode);
	}

	public void bind(Queriable q, TypedValue contentType)
		throws TLException
	{
		if (!m_isEmpty) {
			m_bound = createBinding(contentType);
			// Rewound before reading, since a child's decorate() may already have walked it. Each
			// matched schema handle is then included into the freshly loaded sequence.
			m_bindings.reset();
			while (m_bindings.hasNext()) {
				m_bound.includeMetaNode(0, m_bindings.next().getHandle());
			}
			// Iterators handed out before binding are pointed at fresh iterators of the new
			// sequence once iteration is enabled on it.
			if (m_useIteration) {
				Iterable iterableBound = (Iterable)m_bound;
				iterableBound.useIteration();
				DynamicNodeIterator iterator;
				Iterator iterators = m_nodeIterators.iterator();
				while (iterators.hasNext()) {
					iterator = (DynamicNodeIterator)iterators.next();
					iterator.m_nodeIterator = iterableBound.getIterator();
				}
			}
		} else {
			// With no match, the sequence binds to the empty sequence, and existing iterators move
			// onto its iterators so they yield nothing.
			m_bound = EmptySequence.getInstance();
			if (m_useIteration) {
				Iterator iterators = m_nodeIterators.iterator();
				while (iterators.hasNext()) {
					((DynamicNodeIterator)iterators.next()).m_nodeIterator = ((Iterable)m_bound).getIterator();
				}
			}
		}
	}

	protected void register(DynamicInputSequence dynamicSequence) {
		m_dynamicQueriable.register(dynamicSequence);
	}
	
	/*
	 * Binds this sequence directly to the given InputSequence; null binds it to
	 * the empty sequence.
	 */
	protected final void setBinding(InputSequence bound) {
		if (bound != null) {
			m_isEmpty = false;
			m_bound = bound;
		} else {
			m_isEmpty = true;
			m_bound = EmptySequence.getInstance();
		}
	}
	
	protected InputSequence createBinding(TypedValue contentType)
		throws TLException
	{
		// contentType is not used here. The child is loaded from the parent's bound sequence with
		// the values stored by create(), so the parent must already be bound.
		assert(m_dynamicParent != null) : "DynamicInputSequence::createBinding(): m_dynamicParent is null.";
		assert(m_dynamicParent.m_bound != null) : "DynamicInputSequence::createBinding(): m_dynamicParent.m_bound is null.";

		return m_dynamicParent.m_bound.load(m_axis, m_inputMode, m_isResetRequired);
	}
	
	/**
	 * DynamicQueriableInstance calls this on the first registered sequence once every sequence is
	 * bound; this class does nothing at that point.
	 */
	public void startBinding()
		throws TLException
	{
	}
}
