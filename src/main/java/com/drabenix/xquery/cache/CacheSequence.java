package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.RawOutputSequence;

/**
 * The <code>CacheSequence</code> class defines
 * the methods for manipulating a sequence of items in
 * a materialized form.
 *<P>
 */
public abstract class CacheSequence implements InputSequence, com.drabenix.xquery.io.Iterable {

	protected final QueryRuntime	m_queryRuntime;
	protected final CacheDescriptor	m_cacheDescriptor;

	protected final int				m_identifier;
	protected final CacheSequence	m_parent;
	
	protected int					m_position;
	protected int					m_positionInContext;

	protected CacheEntry			m_currentEntry;
	protected int					m_entryIndex;

	private UniqueId				m_id;
	private Atomizer				m_atomizer;

/**
 * Class constructor for the <code>CacheSequence</code>
 * class.  This class provides concrete implementations that are
 * shared by all sequence properties.
 *
 * @param cacheDescriptor <code>CacheDescriptor</code> defining the sequence stored in the cache.
 *
 */
	public CacheSequence(QueryRuntime queryRuntime, CacheDescriptor cacheDescriptor, int identifier) {
		this(queryRuntime, cacheDescriptor, identifier, null);
	}


/**
 * Class constructor for the <code>CacheSequence</code>
 * class.  This class provides concrete implementations that are
 * shared by all sequence properties.
 *
 * @param cacheDescriptor <code>CacheDescriptor</code> defining the sequence stored in the cache.
 * @param parentSequence <code>CacheSequence</code> containing the parent sequence.
 * @param identifier <code>int</code> containing the identifier of the context construction process.
 *
 */
	public CacheSequence(QueryRuntime queryRuntime, CacheDescriptor cacheDescriptor, int identifier, CacheSequence parentSequence) {
		// Both references are required; the assertion messages name the descriptor even for the
		// runtime.
		assert (queryRuntime != null)		: "CacheSequence(): cacheDescriptor is null.";
		assert (cacheDescriptor != null)	: "CacheSequence(): cacheDescriptor is null.";

		m_queryRuntime		= queryRuntime;
		m_cacheDescriptor	= cacheDescriptor;
		m_identifier		= identifier;
		m_parent			= parentSequence;

		m_position			= 0;
		// -1 means no entry has been read yet, so the first advance fetches entry 0.
		m_entryIndex		= -1;
	}


//### Access Methods

	public final void useIteration() throws TLException {
		// not used
	}


	public final NodeIterator getIterator() {
		return new CacheIterator();
	}


/**
 * Returns a <code>boolean</code> set <code>true</code>
 * if the <code>InputSequence</code> contains any items.
 *
 * @return <code>boolean</code> indicating if the sequence is empty.
 *
 */
	public final boolean isEmpty() {
		// Only negative positions count as empty, which happens after a failed advance sets the
		// position to -1.
		return (m_position < 0);
	}


	public final void getProperty(TypedValue result, QName property) {
		assert (result != null) : "CacheSequence::getProperty(): result is null.";

		result.makeEmpty();
	}


/**
 * Returns the URI of the input document containing the
 * current item.
 *
 * @param uri <code>XSString</code> receiving the URI of the document currently being input.
 *
 */
	public final void getDocumentURI(XSString uri) throws TLException {
		assert (uri != null) : "CacheSequence::getDocumentURI(): xsString is null.";

		// The entry's current id moves with any sequence that reads the entry, such as one over its
		// content, so the URI is taken from the id this sequence kept for its own current item.
		CharArrayReference id = m_id.getDocumentId();
		if ((id == null) || (id.getArray() == null))
			uri.makeEmpty();
		else
			uri.attach(id);
	}


/**
 * @param nodeKind <code>XSString</code> that will receive the type of a node, one of (TEXT, COMMENT, PI, ATTRIBUTE, NAMESPACE, ELEMENT) expressed as lower-case.
 * 
 */
	public final void getNodeKind(XSString nodeKind) throws TLException {
		assert (nodeKind != null) : "CacheDescriptor::getNodeKind(): xsString is null.";

		if (m_currentEntry != null)
			m_currentEntry.getNodeKind(nodeKind);
		else
			nodeKind.makeEmpty();
	}


/**
 * @param nodeName <code>XSQName</code> that will receive the node name of the current node.
 * 
 */
	public final void getNodeName(XSQName nodeName) throws TLException {
		assert (nodeName != null) : "CacheDescriptor::getNodeName(): xsQName is null.";

		if (m_currentEntry != null) {
			// A sequence over the entry's content, as an atomizing one, moves the entry's read
			// position, so the entry is first set back at this sequence's current item.
			if (m_position > 0)
				m_currentEntry.next(m_identifier, m_parent, m_position - 2, false);
			m_currentEntry.getNodeName(m_queryRuntime, nodeName);
		}
		else
			nodeName.makeEmpty();
	}


	public final ItemType getItemType() throws TLException {
		assert (m_currentEntry != null) : "CacheSequence::getItemType(): m_currentEntry is null.";

		// The item type is looked up at two less than the current position.
		return m_currentEntry.getItemType(m_queryRuntime, m_position - 2);
	}


	public void create(int axis, int inputMode, boolean isResetRequired) {
		throw new UnsupportedOperationException("CacheSequence::create");
	}


/**
 * Used by a tree copy operation to write the new tree structure.
 * Not supported by a <code>CacheSequence</code>.
 *
 * @param parent <code>int</code> containing the number of the parent node.
 * @param self <code>int</code> containing the number of the node.
 */
	public final void includeMetaNode(int parent, int self) {
		throw new UnsupportedOperationException("CacheSequence::includeMetaNode");
	}


/**
 * The <code>load</code> method is used to create a new
 * <code>CacheSequence</code> from an
 * existing <code>CacheSequence</code>.
 *
 * @param inputId <code>int</code> containing the identifier of the input sequence.
 * @param inputMode <code>int</code> containing the input mode of the new InputSequence.
 * @param isResetRequired <code>boolean</code> reset flag (not used).
 * @return InputSequence <code>InputSequence</code> defining the requested items, or <code>null</code> for an unsupported input mode.
 *
 */
	public final InputSequence load(int inputId, int inputMode, boolean isResetRequired) {
		// Input modes 0, 3, 4, 5, 6, 9, 10 and 11 navigate whole entries, as render stores them; 1 and 8
		// navigate content. Any other input mode returns null, or fails the assertion when assertions
		// are enabled.
		switch (inputMode) {
			case InputMode.NAVIGATE_ALL:
			case InputMode.NAVIGATE_COMMENT:
			case InputMode.NAVIGATE_CONTEXT:
			case InputMode.NAVIGATE_PI:
			case InputMode.NAVIGATE_TEXT:
			case InputMode.NAVIGATE_NAMESPACE:
			case InputMode.NAVIGATE_CDATA:
			case InputMode.NAVIGATE_CHILDREN:
				return new NavAllCacheSequence(m_queryRuntime, m_cacheDescriptor, inputId, this);
	
			case InputMode.NAVIGATE_CONTENT:
			case InputMode.NAVIGATE_ATOMIZE:
				return new NavContentCacheSequence(m_queryRuntime, m_cacheDescriptor, inputId, this, inputMode);
	
			default:
				assert false : "HashJoinTable::getVirtualSequence(): unsupported input mode.";
		}
		return null;
	}


/**
 * Concrete implementation of abstract method in InputSequence superclass -- tells the property
 * to initialize starting from the beginning.
 *
 */
	public final void start() {
	}


/**
 * Returns a <code>boolean</code> set <code>true</code>
 * if the <code>InputSequence</code> contains additional
 * items that can be read.
 *
 * @return <code>boolean</code> indicating if additional items can be read.
 *
 */
	public boolean hasNext() {
		// A child sequence reads from its parent's current entry; only a root sequence moves on to
		// the following entry.
		CacheEntry context = (m_parent == null)? m_currentEntry : m_parent.m_currentEntry;
		int position = m_position;
		// The lookahead flag true asks the entry to peek without consuming anything.
		position = (context != null)? context.next(m_identifier, m_parent, m_position, true) : -1;
		if (position < 0 && m_parent == null) {
			context = m_cacheDescriptor.getEntry(m_entryIndex + 1);
			position = (context != null)? context.next(m_identifier, m_parent, 0, false) : -1;
		}
		// Position 0 is the start and never an item, so only values above zero mean more data.
		return (position > 0);
	}


/**
 * Advances the <code>InputSequence</code> to the next
 * item contained in the sequence.  If a next item is found
 * and can be read, this method returns <code>true</code>.
 * Otherwise, <code>false</code> is returned.
 *
 * @return <code>boolean</code> indicating if the next item exists and can be read.
 *
 */
	public boolean next() {
		if (m_parent != null) {
			CacheEntry parent = m_parent.m_currentEntry;
			// When the parent moves to another entry, the child restarts at position 0 inside it.
			if (parent != m_currentEntry) {
				m_currentEntry = parent;
				m_positionInContext = m_position = 0;
			}
		}

		int position = (m_currentEntry != null)? m_currentEntry.next(m_identifier, m_parent, m_position, false) : -1;
		if (position < 0 && m_parent == null) {
			// A root sequence moves on to the next descriptor entry when the current one runs out;
			// getEntry returning null ends the sequence with -1.
			m_currentEntry = m_cacheDescriptor.getEntry(++m_entryIndex);
			m_position = 0;
			m_position = (m_currentEntry != null)? m_currentEntry.next(m_identifier, m_parent, m_position, false) : -1;
		}
		else
			m_position = position;

		boolean hasNext = (m_position > 0);
		if (hasNext) {
			// The unique id is captured only on success, so after a failed advance it still holds
			// the last item's id.
			m_id = m_currentEntry.getUniqueId();
			m_positionInContext++;
		}
		return hasNext;
	}


/**
 * The <code>storeAsBinary</code> method converts a cached sequence that is
 * managing a reference to an in-memory cache into a binary form.
 *
 * @param outputSequence <code>RawOutputSequence</code> receiving the InputSequence in binary form.
 */
	public void storeAsBinary(RawOutputSequence outputSequence) throws TLException {
		storeAll(outputSequence, outputSequence.getDepth());
	}


/**
 * Concrete implementation of abstract method in InputSequence superclass -- tells the property
 * that it will no longer be called.
 *
 */
	public void end() {
		if (m_atomizer != null)
			m_atomizer.release();
		reset();
	}


	public TypedValue getTypedValue() {
		// A whole node, as a text, comment, PI or CDATA step loads it, has the value the atomizer
		// collects from it, as in an input sequence that keeps no typed value of its own.
		if (m_atomizer == null)
			m_atomizer = new Atomizer();
		return m_atomizer.atomize(this);
	}


	public UniqueId getUniqueId() {
		return m_id;
	}


	public final void reset() {
		if (m_parent == null) {
			m_entryIndex = -1;
			m_currentEntry = null;
		} else {
			// A child resets to its parent's current entry, not to the start.
			m_entryIndex = m_parent.m_entryIndex;
			m_currentEntry = m_parent.m_currentEntry;
		}
		m_position			= 0;
		m_positionInContext	= 0;
	}


/**
 * @return <code>int</code> containing the cumulative position within this <code>CacheSequence</code> (as the union of all of its subsequences).
 *
 */
	public final int getPosition() {
		return m_positionInContext;
	}


	public final CacheEntry shadow() {
		// Needs a current entry; calling it before next() fails on null.
		return m_currentEntry.shadow(m_position, m_identifier);
	}


	static Class classForName(String className){ 
		try{return Class.forName(className);}
		catch (ClassNotFoundException x) {throw new NoClassDefFoundError(x.getMessage());}
	}


	private final class CacheIterator implements NodeIterator {
		private CacheEntry	m_cacheEntry;			// cache entry containing the item (identity triggers an iterator reset)
		private int			m_sequencePosition;		// sub-sequence identifier in m_cacheEntry containing the item (identity triggers an iterator reset)
		private int			m_contentPosition;		// position of the content item within m_cacheEntry
		private int			m_contentOffset;		// last offset of the m_contentPosition

		final public boolean nextNode(OutputSequence result) throws TLException {
			// A change of entry or position restarts the content scan at offset -1.
			if ((m_cacheEntry != m_currentEntry) || (m_sequencePosition != m_position)) {
				m_cacheEntry		= m_currentEntry;
				m_sequencePosition	= m_position;
				m_contentPosition	= 0;
				m_contentOffset		= -1;
			}
			// A negative offset returned means no more content nodes for this item; it is not kept,
			// so later calls stay at the end instead of restarting the item.
			int contentOffset = m_currentEntry.storeNext(m_queryRuntime, result, 0, m_position, m_contentOffset);
			if (contentOffset >= 0) {
				m_contentOffset = contentOffset;
				m_contentPosition++;
				return true;
			}
			else return false;
		}


		final public int getPosition() throws TLException {
			return m_id.getUniqueId() + m_contentPosition;
		}


		final public void resetSequence() throws TLException {
			// unused
		}
	}


	/**
	 * Built at class initialisation; the Class field is cached on first resolution.
	 */
	final public static ClassInfo CLASS = new ClassInfo(CacheSequence.cacheSequenceClass == null
		? (CacheSequence.cacheSequenceClass = classForName("com.drabenix.xquery.cache.CacheSequence")) : CacheSequence.cacheSequenceClass);

	static Class cacheSequenceClass;
}
