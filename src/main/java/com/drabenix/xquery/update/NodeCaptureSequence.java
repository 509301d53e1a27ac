/*
 * Captures the items written to an output sequence as a list of node objects and keeps only those
 * that a NodeFilter admits. Each store call reads the current position from the node iterator. It
 * then asks the filter about a node type code, depth and completeness flag, and on acceptance
 * appends a node built from its arguments to the list. setNodeIterator and setFilter must be
 * called before any store call, since every store method uses both. A captured document stays open
 * so that later XML and doctype declarations are attached to it instead of becoming separate
 * nodes, until resetDocument or an uncaptured document clears it.
 */
package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.filter.AtomicValue;
import com.drabenix.xquery.io.filter.Attribute;
import com.drabenix.xquery.io.filter.Binary;
import com.drabenix.xquery.io.filter.CDATASection;
import com.drabenix.xquery.io.filter.Comment;
import com.drabenix.xquery.io.filter.Document;
import com.drabenix.xquery.io.filter.DocumentType;
import com.drabenix.xquery.io.filter.Element;
import com.drabenix.xquery.io.filter.Namespace;
import com.drabenix.xquery.io.filter.ProcessingInstruction;
import com.drabenix.xquery.io.filter.Text;
import com.drabenix.xquery.io.filter.WhiteSpace;
import com.drabenix.xquery.io.filter.XMLDeclaration;

import java.util.ArrayList;

public class NodeCaptureSequence extends AbstractOutputSequence
{
	/**
	 * Used only as the initial capacity of the default list.
	 */
	private static final int ARRAY_RESIZE_INCREMENT = 8;
	
    protected NodeIterator m_nodeIterator;
	protected NodeFilter m_filter;
    private Document m_document;
	/**
	 * Captured nodes in the order their store calls arrived; a raw list holding mixed filter node
	 * types.
	 */
	private ArrayList m_nodes;

    public NodeCaptureSequence()
    {
		m_nodes = new ArrayList(ARRAY_RESIZE_INCREMENT);
    }

    /**
     * Keeps the given list itself, so captures are appended to the caller's list and the caller
     * sees them directly.
     */
    public NodeCaptureSequence(ArrayList nodes)
    {
		assert(nodes != null): "NodeCaptureSequence(): nodes is null.";
		m_nodes = nodes;
    }

	/**
     * Returns the ArrayList of captured nodes.
     */
	public ArrayList getNodes()
	{
		// Returns the live list, not a copy, so the caller's changes and later captures share it.
		return m_nodes;
	}
  
	/**
	 * Returns null.
	 */
	public final QNameTable getNameTable()
	{
		return null;
	}        

	public final void storeDocument(CharArrayReference documentURI) throws TLException
	{
        int nodeIndex = m_nodeIterator.getPosition();
		// Tested at depth 0 as complete, so COMPLETE_FILTER always admits a document; a null URI
		// is kept as null.
		if (m_filter.filter(nodeIndex, 9 /* document */, 0, true)) {
            m_document = new Document(nodeIndex, documentURI != null ? documentURI.copy(true) : null);
		    m_nodes.add(m_document);
        } else {
            /**
             * The document is not captured, so later XML and doctype
             * declarations are captured as separate nodes.
             */
            m_document = null;
        }
	}
   
	public void storeNamespace(CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup attributeMarkup, boolean complete) throws TLException
	{
        int nodeIndex = m_nodeIterator.getPosition();
		// Prefix and uri are passed as given, unlike attribute, comment and text data, which are
		// copied.
		if (m_filter.filter(nodeIndex, 13 /* namespace */, depth, complete))
			m_nodes.add(new Namespace(null, nodeIndex, prefix, uri, depth));
	}

	public void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup attributeMarkup, boolean complete) throws TLException
	{
        int nodeIndex = m_nodeIterator.getPosition();
		if (m_filter.filter(nodeIndex, 2 /* attribute */, depth, complete))
			m_nodes.add(new Attribute(null, nodeIndex, prefix, name, value.copy(true), depth, annotation, complete));
	}

    public void storeBinary(CharArrayReference contentType, byte[] buffer, int offset, int length, int depth, boolean complete) throws TLException
    {
        int nodeIndex = m_nodeIterator.getPosition();
        // Buffer, offset, length and content type are handed to the Binary node as given, with no
        // copy made here.
        if (m_filter.filter(nodeIndex, 18 /* binary */, depth, complete))
            m_nodes.add(new Binary(null, nodeIndex, buffer, offset, length, contentType, depth, complete));
    }
 
    public void storeCData(CharArrayReference data, int depth, boolean complete) throws TLException
    {
        int nodeIndex = m_nodeIterator.getPosition();
		if (m_filter.filter(nodeIndex, 4 /* CDATA */, depth, complete))
			m_nodes.add(new CDATASection(null, nodeIndex, data.copy(true), depth, complete));
	}

	public void storeComment(CharArrayReference data, int depth, boolean complete) throws TLException
	{
        int nodeIndex = m_nodeIterator.getPosition();
		if (m_filter.filter(nodeIndex, 8 /* comment */, depth, complete))
			m_nodes.add(new Comment(null, nodeIndex, data.copy(true), depth, complete));
	}

	public void storeElement(CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean isNil) throws TLException
	{
        int nodeIndex = m_nodeIterator.getPosition();
		// Elements are always tested as complete, so COMPLETE_FILTER admits partial elements too;
		// the isNil flag still goes to the Element.
		if (m_filter.filter(nodeIndex, 1 /* element */, depth, true))
			m_nodes.add(new Element(null, nodeIndex, prefix, name, depth, annotation, isNil));
	}

	public void storePI(CharArrayReference target, CharArrayReference data, int depth, CharArrayReference whiteSpace, boolean complete) throws TLException
	{
        int nodeIndex = m_nodeIterator.getPosition();
		if (m_filter.filter(nodeIndex, 7 /* processing instruction */, depth, complete))
			m_nodes.add(new ProcessingInstruction(null, nodeIndex, target.copy(true), data.copy(true), depth, complete));
	}

	public void storeText(CharArrayReference data, int depth, boolean complete) throws TLException
	{
        int nodeIndex = m_nodeIterator.getPosition();
		if (m_filter.filter(nodeIndex, 3 /* text */, depth, complete))
			m_nodes.add(new com.drabenix.xquery.io.filter.Text(null, nodeIndex, data.copy(true), depth, BasicTypes.XDT_UNTYPED_ATOMIC, complete));	
    }

	public void storeWhiteSpace(CharArrayReference data, int depth, boolean complete) throws TLException
	{
        int nodeIndex = m_nodeIterator.getPosition();
		if (m_filter.filter(nodeIndex, 19 /* white space */, depth, complete))
			m_nodes.add(new WhiteSpace(nodeIndex, data.copy(true), depth, complete));	
	}
	
	public void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference original) throws TLException
	{
        int nodeIndex = m_nodeIterator.getPosition();
		// XML declarations are always tested at depth 0 as complete, whatever the caller's state.
		if (m_filter.filter(nodeIndex, 0 /* XML declaration */, 0, true))
        {
            // With a captured document open, the declaration becomes part of it and no separate
            // node is added; each null part stays null in both branches.
            if (m_document != null)
            {
				m_document.setXMLDeclaration(
					version != null ? version.copy(false) : null,
					encoding != null ? encoding.copy(false) : null,
					standalone != null ? standalone.copy(false) : null,
					original != null ? original.copy(false) : null);
            }
            else
				m_nodes.add(new XMLDeclaration(nodeIndex,
					version != null ? version.copy(false) : null,
					encoding != null ? encoding.copy(false) : null,
					standalone != null ? standalone.copy(false) : null,
					original != null ? original.copy(false) : null));
        }
	}

	public void storeDocTypeDeclaration(CharArrayReference rootName, CharArrayReference externalSubset, CharArrayReference internalSubset, DocTypeMarkup markup, boolean complete) throws TLException
	{
        int nodeIndex = m_nodeIterator.getPosition();
		// Unlike the XML declaration, the caller's completeness flag is passed on, so
		// COMPLETE_FILTER can drop a partial doctype.
		if (m_filter.filter(nodeIndex, 10 /* document type */, 0, complete))
        {
            // Same choice as for the XML declaration: attach to the open document, or else add a
            // standalone DocumentType node.
            if (m_document != null)
            {
                m_document.setDocTypeDeclaration(
                        rootName != null ? rootName.copy(false) : null,
                        externalSubset != null ? externalSubset.copy(false) : null,
                        internalSubset != null ? internalSubset.copy(false) : null, markup);
            }
            else
                m_nodes.add(new DocumentType(nodeIndex, 
                    rootName != null ? rootName.copy(false) : null,
                    externalSubset != null ? externalSubset.copy(false) : null,
                    internalSubset != null ? internalSubset.copy(false) : null, markup, complete));
        }
    }

    public void storeTypedValue(TypedValue typedValue) throws TLException
    {
        int nodeIndex = m_nodeIterator.getPosition();
		// Typed values are tested under the text type code at depth 0 as complete, so a filter
		// cannot tell them from complete text by its arguments; COMPLETE_FILTER, for example,
		// admits both.
		if (m_filter.filter(nodeIndex, 3 /* text */, 0, true))
			m_nodes.add(new AtomicValue(nodeIndex, typedValue.copyValue(true)));
    }

	/**
	 * Source of the position recorded with each node; must be set before storing, or the first
	 * store call throws a NullPointerException.
	 */
	public void setNodeIterator(NodeIterator nodeIterator)
	{
        m_nodeIterator = nodeIterator;
	}

	/**
	 * Decides which store calls produce nodes; must also be set before any store call.
	 */
	public void setFilter(NodeFilter filter)
	{
		m_filter = filter;	
	}

	/**
	 * Set the m_document member to null, so that later XML and doctype
	 * declarations are captured as separate nodes.
	 */
	public void resetDocument()
	{
		m_document = null;
	}
}
