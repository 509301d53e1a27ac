package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;

/**
 * The CacheRenderer class implements logic for storing a
 * CacheSequence using a compact binary format.
 * <P>
 *
 */
public abstract class CacheRenderer implements OutputSequence {
	/**
	 * Marker values sit near 0x7FFF so they fit in a written short and stay below the 0x8000 flag
	 * bit.
	 */
	public static final int	ALL_SEQUENCE_HEADER		= 0x7FF0;
	public static final int ALL_SEQUENCE_FOOTER		= 0x7FF1;
	public static final int CONTENT_HEADER			= 0x7FF2;

	/**
	 * Holds identifier/offset pairs: even slots are identifiers, odd slots are byte positions.
	 */
	protected int[]			m_offsetTable		= new int[OFFSET_TABLE_SIZE];
	protected int			m_offsetTableSize	= 0;

	/**
	 * Next node id for constructed nodes; -1 marks that the top-level node was given an explicit
	 * id from an input sequence.
	 */
	private int				m_nodeId			= 0;
	protected String		m_docURI;

	/**
	 * The table starts with 16 ints, room for 8 pairs, and grows by 16 ints at a time.
	 */
	private static final int		OFFSET_TABLE_SIZE = 16;


	protected CacheRenderer() {
	}


/**
 * Notify the output sequence that the parse needs to be aborted.
 *
 */
	public void notify(Priority priority, TLException exception) throws TLException {
	}


	public final QNameTable getNameTable() {
		return null;
	}


	public final void storeDocument(CharArrayReference documentURI) {
		// Every write reserves space first; the first argument is the fixed byte count, the second
		// the string length.
		ensureCapacity(4, (documentURI != null)? documentURI.length() : 0);
		// Record tag 9 is followed by the URI string; a null URI reserves no string length.
		writeShort(9);
		writeString(documentURI);
	}


/**
 * Stores a single namespace declaration that occurs
 * as part of the markup in an element tag.
 *
 * @param prefix <code>CharArrayReference</code> representing the prefix of the namespace (can be <code>null</code>).
 * @param namespaceURI <code>CharArrayReference</code> representing the uri of the namespace.
 * @param depth <code>int</code> containing the nesting level of the namespace declaration.
 * @param markup <code>AttributeMarkup</code> containing the character positions (and line number) of the namespace declaration as it occurs in the input source.
 * @param isComplete <code>boolean</code> set <code>false</code> to flag the namespace declaration as incomplete.
 *
 */
	public final void storeNamespace(CharArrayReference prefix, CharArrayReference namespaceURI, int depth, AttributeMarkup markup, boolean isComplete) {
		assert (namespaceURI != null) : "ModelWriter::storeNamespace(): namespaceURI is null.";

		ensureCapacity(10, ((prefix != null)? prefix.length() : 0) + namespaceURI.length());
		// Bit 0x8000 is set when the record is not complete; tag 0x000D is a namespace.
		writeShort(0x000D | (isComplete? 0 : 0x8000));
		writeString(prefix);
		writeString(namespaceURI);
		writeShort(depth);
		// The trailing zero short is part of the fixed 10-byte record.
		writeShort(0);
	}


/**
 * Writes a single attribute that occurs as part of the
 * markup in an element tag.
 *
 * @param prefix <code>CharArrayReference</code> representing the name prefix of the attribute (can be <code>null</code>).
 * @param name <code>QName</code> representing the name of the attribute.
 * @param value <code>CharArrayReference</code> representing the value of the attribute.
 * @param depth <code>int</code> containing the nesting level of the attribute.
 * @param annotation <code>TypeAnnotation</code> containing type information for the attribute.
 * @param markup <code>AttributeMarkup</code> containing the character positions (and line number) of the attribute as it occurs in the input source.
 * @param isComplete <code>boolean</code> set <code>false</code> to flag the attribute as incomplete.
 *
 */
	public final void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) {
		// The prefix may be null, but the value must not be, because its length is taken.
		assert (value != null) : "ModelWriter::storeAttribute(): value is null.";

		ensureCapacity(14, ((prefix != null)? prefix.length() : 0) + value.length());
		writeShort(0x0002 | (isComplete? 0 : 0x8000));
		// Only the name's unique id is stored, so readers must resolve it through the same name
		// table.
		writeShort(name.getUniqueId());
		writeString(prefix);
		writeString(value);
		writeShort(depth);
		// Type index 0 means no annotation or no schema type; larger ids are truncated to a short.
		short typeIndex = 0;
		if (annotation != null) {
			SchemaComponent schemaType = annotation.getSchemaType();
			if (schemaType != null)
				typeIndex = (short) schemaType.getUniqueId();
		}
		writeShort(typeIndex);
		writeShort(0);
	}


	public void storeBinary(CharArrayReference contentType, byte[] data, int start, int length, int depth, boolean isComplete) {
		// Payload bytes are counted in the fixed size, and the content type is optional.
		ensureCapacity(8 + length, (contentType == null)? 0 : contentType.getLength());
		// Tag 0x0012 is a binary record; the depth precedes the content type, unlike most string
		// records.
		writeShort(0x0012 | (isComplete? 0 : 0x8000));
		writeShort(depth);
		writeString(contentType);
		writeBinary(data, start, length);
	}


/**
 * Stores a single CDATA section as it occurs in the content
 * area of an element.
 *
 * @param data <code>CharArrayReference</code> containing the content of the CDATA section.
 * @param depth <code>int</code> containing the nesting level of the CDATA section.
 * @param isComplete <code>boolean</code> set <code>false</code> to flag the CDATA section as incomplete.
 *
 */
	public final void storeCData(CharArrayReference data, int depth, boolean isComplete) {
		assert (data != null) : "ModelWriter::storeCData(): data is null.";

		ensureCapacity(6, data.length());
		writeShort(0x0004 | (isComplete? 0 : 0x8000));
		writeShort(depth);
		writeString(data);
	}


/**
 * Stores a single comment that occurs as it occurs within
 * the content area of an element.
 *
 * @param data <code>CharArrayReference</code> containing the content of the comment.
 * @param depth <code>int</code> containing the nesting level of the comment.
 * @param isComplete <code>boolean</code> set <code>false</code> to flag the comment as incomplete.
 *
 */
	public final void storeComment(CharArrayReference data, int depth, boolean isComplete) {
		assert (data != null) : "ModelWriter::storeComment(): data is null.";

		ensureCapacity(6, data.length());
		writeShort(0x0008 | (isComplete? 0 : 0x8000));
		writeShort(depth);
		writeString(data);
	}


/**
 * Stores a single element tag.
 *
 * @param prefix <code>CharArrayReference</code> representing the name prefix of the element (can be <code>null</code>).
 * @param name <code>QName</code> representing the name of the element.
 * @param depth <code>int</code> containing the nesting level of the element.
 * @param annotation <code>ElementAnnotation</code> containing type information for the element.
 * @param isNil <code>boolean</code> set <code>true</code> if the element is nilled.
 *
 */
	public final void storeElement(CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean isNil) {
		assert (name != null) : "ModelWriter::storeElement(): name is null.";

		ensureCapacity(10, (prefix != null)? prefix.length() : 0);
		// For elements the flag is inverted: 0x8000 is set when the element is nilled.
		writeShort(0x0001 | (isNil? 0x8000 : 0));
		writeShort(depth);
		writeShort(name.getUniqueId());
		short typeIndex = 0;
		if (annotation != null) {
			SchemaComponent schemaType = annotation.getSchemaType();
			if (schemaType != null)
				typeIndex = (short) schemaType.getUniqueId();
		}
		writeShort(typeIndex);
		// The prefix is written after the type index, which is the reverse of the attribute
		// layout.
		writeString(prefix);
	}


/**
 * Stores a single processing instruction.
 *
 * @param target <code>CharArrayReference</code> containing the target of the processing instruction.
 * @param data <code>CharArrayReference</code> containing the data in the processing instruction.
 * @param depth <code>int</code> containing the nesting level of the processing instruction.
 */
	public final void storePI(CharArrayReference target, CharArrayReference data, int depth, CharArrayReference whiteSpace, boolean isComplete) {
		assert (target != null) : "ModelWriter::storePI(): target is null.";
		assert (data != null) : "ModelWriter::storePI(): data is null.";

		// The whiteSpace argument is not written; only target and data are stored.
		ensureCapacity(8, target.length() + data.length());
		writeShort(0x0007 | (isComplete? 0 : 0x8000));
		writeShort(depth);
		writeString(target);
		writeString(data);
	}


/**
 * Stores a single textual section as it occurs in the
 * content area of an element.
 *
 * @param data <code>CharArrayReference</code> containing the content of the text section.
 * @param depth <code>int</code> containing the nesting level of the text section.
 * @param isComplete <code>boolean</code> set <code>false</code> to flag the text section as incomplete.
 *
 */
	public final void storeText(CharArrayReference data, int depth, boolean isComplete) {
		assert (data != null) : "ModelWriter::storeText(): data is null.";

		ensureCapacity(6, data.length());
		writeShort(0x0003 | (isComplete? 0 : 0x8000));
		writeShort(depth);
		writeString(data);
	}


/**
 * Stores a single section of white space as it occurs in the
 * content area of an element.
 *
 * @param data <code>CharArrayReference</code> containing the content of the white space section.
 * @param depth <code>int</code> containing the nesting level of the white space section.
 * @param isComplete <code>boolean</code> set <code>false</code> to flag the white space section as incomplete.
 *
 */
	public final void storeWhiteSpace(CharArrayReference data, int depth, boolean isComplete) {
		assert (data != null) : "ModelWriter::storeWhiteSpace(): data is null.";

		ensureCapacity(6, data.length());
		// Whitespace uses tag 0x7FFC, which lies in the marker range, rather than a small tag.
		writeShort(0x7FFC | (isComplete? 0 : 0x8000));
		writeShort(depth);
		writeString(data);
	}


/**
 * Writes the XML declaration that occurs at the beginning of
 * an input XML document.
 *
 * @param version <code>CharArrayReference</code> containing the XML version specified in the declaration.
 * @param encoding <code>CharArrayReference</code> containing the encoding specified in the declaration.
 * @param standalone <code>CharArrayReference</code> containing the standalone flag from the declaration.
 * @param original <code>CharArrayReference</code> containing the entire declaration (including extra whitespace).
 *
 */
	public final void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference original) {
		//do nothing
	}


/**
 * Stores the DOCTYPE declaration or external doctype
 * reference that occurs in the prolog of an input document.
 *
 * @param name <code>CharArrayReference</code> containing the name of the DOCTYPE declaration (can be <code>null</code>).
 * @param externalId <code>CharArrayReference</code> containing the external identifiers (can be <code>null</code>).
 * @param declarations <code>CharArrayReference</code> containing the internal declarations (can be <code>null</code>).
 * @param markup <code>DocTypeMarkup</code> containing the character positions (and line number) of the parts of the declaration as it occurs in the input source.
 *
 */
	public final void storeDocTypeDeclaration(CharArrayReference name, CharArrayReference externalId, CharArrayReference declarations, DocTypeMarkup markup, boolean isComplete) {
		// do nothing
	}


	public final void storeTypedValue(TypedValue value) {
		assert (value != null) : "ModelWriter::storeTypedValue(): typedValue is null.";

		// An empty typed value writes nothing at all, not even the tag 16.
		if (!value.isEmpty()) {
			ensureCapacity(8, value.length());
			writeShort(16);
			writeShort(value.getTypeId());
			// The schema type, if any, is kept by its component id; 0 means none.
			writeShort((value.getType() != null) ? ((SchemaComponent) value.getType()).getUniqueId() : 0);
			writeString(value);
		}
	}

	
/**
 * Called by the user of the RawOutput to indicate that
 * processing is complete.
 *
 */
	public final void setComplete() {
	}


	public abstract boolean hasData(CacheEntry entry);
	public abstract void start(CacheEntry entry);
	public abstract void end(CacheEntry entry);


//### Access Methods

// explicit node id given for the top-level node; -1 falls back to m_nodeId
	public final void putAllHeader(int index, int nodeId) {
		// With -1 this delegates to the counter-based overload.
		if (nodeId == -1)
			putAllHeader(index);
		else {
			// An explicit id is allowed only for the first header or after another explicit id;
			// mixing it with counter ids fails the assertion.
			assert(index == 0 || m_nodeId == -1) : "CacheRenderer::setNodeId - The entry's top-level node was constructed.  Children of constructed nodes should use m_nodeId (pass -1).";
			mark(index, getCurrentPosition());

			String uri = getDocURI();
			ensureCapacity(6, (uri != null)? uri.length() : 0);
			// The 32-bit id is split into a high short and a low short; 0x12345 gives 0x0001 and
			// 0x2345.
			writeShort(nodeId >> 16);
			writeShort(nodeId & 0xFFFF);
			writeString(uri);
			// Setting -1 locks later headers into the explicit-id form.
			m_nodeId	= -1;
		}
	}


// node id taken from m_nodeId, which is then incremented
	public final void putAllHeader(int index) {
		// After an explicit id, only index 0 may fall back to the counter.
		assert(index == 0 || m_nodeId != -1) : "CacheRenderer::setNodeId - The entry's top-level node was rendered" +
				"from an InputSequence.  All child nodes should pass in their node-numbers.";

		// The offset is recorded before writing, so it points at the header start.
		mark(index, getCurrentPosition());
		
		String uri = getDocURI();
		ensureCapacity(6, (uri != null)? uri.length() : 0);
		writeShort(m_nodeId >> 16);
		writeShort(m_nodeId & 0xFFFF);
		writeString(uri);
		// Incremented after writing, so consecutive headers get ids n, n+1, and so on.
		m_nodeId++;
	}


	public final void putAllFooter() {
		ensureCapacity(2, 0);
		writeShort(ALL_SEQUENCE_FOOTER);
	}


	public final void putContentHeader(int identifier, Item item) {
		mark(identifier, getCurrentPosition());

		// A content header is two zero shorts and a null string, which reserves 6 fixed bytes.
		ensureCapacity(6, 0);
		writeShort(0);
		writeShort(0);
		writeString((String) null);
	}


	public void release() {
	}


	protected String getDocURI() {
		return m_docURI;
	}


	public void setDocURI(String uri) {
		m_docURI = uri;
	}


	public void setNodeId(int nodeId) {
		// Rejected once an explicit id has set the -1 marker.
		assert m_nodeId != -1 : "CacheRenderer::setNodeId - The entry's top-level node was renderedfrom an InputSequence.  setNodeId is used only for constructedtop-level nodes.";
		m_nodeId = nodeId;
	}


	protected void mark(int identifier, int offset) {
		// Grows when full; each mark adds two ints, and the length is always even, so one check is
		// enough.
		if (m_offsetTableSize == m_offsetTable.length) {
			int[] newOffsetTable = new int[m_offsetTableSize + OFFSET_TABLE_SIZE];
			System.arraycopy(m_offsetTable, 0, newOffsetTable, 0, m_offsetTableSize);
			m_offsetTable = newOffsetTable;
		}

		m_offsetTable[m_offsetTableSize++] = identifier;
		m_offsetTable[m_offsetTableSize++] = offset;
	}


	protected abstract void ensureCapacity(int index, int entryLength);
	protected abstract void writeShort(int value);
	protected abstract void writeString(CharArrayReference value);
	protected abstract void writeString(String value);
	protected abstract void writeBinary(byte[] data, int start, int length);
	protected abstract int getCurrentPosition();


	static Class classForName(String className){ 
		try{return Class.forName(className);}
		catch (ClassNotFoundException x) {throw new NoClassDefFoundError(x.getMessage());}
	}
	
	static Class cacheRendererClass;
}
