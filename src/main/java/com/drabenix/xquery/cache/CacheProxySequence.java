package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.filter.FilteredInputSequence;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.io.filter.UniqueIdDocument;

/**
 * Proxy sequence for a cache constructor; node identities come from the current node's owner
 * document URI, or from this proxy's own generated URI when there is none.
 */
public class CacheProxySequence extends ProxiedIOSequence implements NodeIdentity {

	private int				m_constructor;
	private int				m_instance;
	private CharArrayReference	m_uri;
	private int				m_nodeNumber;


	public CacheProxySequence(QueryRuntime queryRuntime, GenericSchemaDefinition targetSchema, int constructor) {
		super(queryRuntime, targetSchema);
		m_constructor = constructor;
		m_instance = 0;
		
		// Default document URI is "c" + constructor + "_0", so constructor 7 yields "c7_0"; the
		// filter model is pointed at it before any input arrives.
		m_uri = new CharString("c" + Integer.toString(m_constructor) + "_" + 0);
		m_nodeNumber = 0;
		m_filterModel.setDocument(new UniqueIdDocument(m_nodeNumber, m_uri));
	}


	/**
	 * Used for sub-sequences; takes the parent's URI and leaves the constructor and instance
	 * fields at their defaults.
	 */
	protected CacheProxySequence(FilteredInputSequence parentSequence, int axis, int inputMode, boolean isResetRequired) {
		super(parentSequence, axis, inputMode, isResetRequired);
		m_uri = ((CacheProxySequence) parentSequence).m_uri;
	}


	/**
	 * Starts a new run; the end of the last run dropped the filter model's document, so it is
	 * pointed at this proxy's URI again, as in the constructor.
	 */
	public void start() {
		super.start();
		m_filterModel.setDocument(new UniqueIdDocument(m_nodeNumber, m_uri));
	}

	public UniqueId getUniqueId() throws TLException {
		Node root = m_current.getRoot();
		CharArrayReference uri = m_current.getOwnerDocumentURI();
		uri = (uri != null) ? uri : m_uri;
		// The id adds the current node id to the root's node id, so a node numbered 3 under a root
		// numbered 100 gets 103; with no root the offset is 0.
		return new UniqueId(uri, m_current.getNodeId() + ((root != null) ? root.getNodeId() : 0));
	}


	public void storeDocument(CharArrayReference documentURI) throws TLException {
		// A document with no URI of its own, a constructed one, is stored under this proxy's URI.
		super.storeDocument(documentURI != null ? documentURI : m_uri);
	}


	/**
	 * A document reports its own URI; one stored under this proxy's URI reports none.
	 */
	public void getDocumentURI(XSString documentURI) throws TLException {
		super.getDocumentURI(documentURI);
		if (m_uri.toString().equals(documentURI.toString())) {
			documentURI.makeEmpty();
		}
	}


	/**
	 * With an input sequence, its unique id and document id are taken over; without one, a fresh
	 * document named constructor + "_" + instance is made, for example "7_1", then "7_2".
	 */
	public void setUniqueIdFromInputSequence(InputSequence current) throws TLException {
		UniqueIdDocument document;
		if (current != null) {
			UniqueId uniqueId = current.getUniqueId();
			document = new UniqueIdDocument(uniqueId.getUniqueId(), uniqueId.getDocumentId());
		} else {
			// The instance counter is incremented before use, so the first generated name ends in
			// "_1".
			document = new UniqueIdDocument(0, new CharString(Integer.toString(m_constructor) + "_" + Integer.toString(++m_instance)));
		}
		m_filterModel.setDocument(document);
	}



//### Access Methods

	protected static class SubSequence extends CacheProxySequence {

		protected SubSequence(FilteredInputSequence parentSequence, int axis, int inputMode, boolean isResetRequired) {
			super(parentSequence, axis, inputMode, isResetRequired);
		}

		/**
		 * see com.drabenix.xquery.io.InputSequence for an explanation
		 */
		public void start() {
		}

		/**
		 * see com.drabenix.xquery.io.InputSequence for an explanation
		 */
		public InputSequence loadImpl(int axis, int inputMode, boolean isResetRequired) {
			return new SubSequence(this, axis, inputMode, isResetRequired);
		}
	}


	// Obtains a new InputSequence based on this InputSequence
	protected InputSequence loadImpl(int axis, int inputMode, boolean isResetRequired) {
		// Mode 1 is reset to 0 before the sub-sequence is created.
		if (m_mode == 1)
			m_mode = 0;
		return new SubSequence(this, axis, inputMode, isResetRequired);
	}


	/**
	 * Resolved once at class initialisation; the cached Class field is filled on first use.
	 */
	public static CharArrayReference CLASS_NAME = CodeGenerator.internalizeClassName(
			CacheProxySequence.cacheProxySequenceClass == null? (CacheProxySequence.cacheProxySequenceClass = classForName( "com.drabenix.xquery.cache.CacheProxySequence")) : CacheProxySequence.cacheProxySequenceClass);

	static Class cacheProxySequenceClass;

	/**
	 * A missing class is rethrown as NoClassDefFoundError, so the failure is unchecked.
	 */
	static Class classForName(String className){ 
		try{return Class.forName(className);}
		catch (ClassNotFoundException x) {throw new NoClassDefFoundError(x.getMessage());}
	}
}
