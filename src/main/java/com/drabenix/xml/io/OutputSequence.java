package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

/**
 * The <code>OutputSequence</code> interface receives a document or a
 * sequence of items as a series of push events.
 * <p>
 * There are no end events; nesting is carried by the depth. The children
 * of a document node, and top-level items, are at depth 0. An element is
 * stored at depth d; its namespaces and attributes follow at depth d+1
 * (namespaces first), then its content at depth d+1. Any later event at a
 * depth less than or equal to d closes the element, and
 * <code>setComplete()</code> closes everything.
 * <p>
 * A value delivered with <code>isComplete</code> set to <code>false</code>
 * is a fragment: the next call of the same kind continues the value.
 */
public interface OutputSequence
{
    /**
     * Returns the name table of this sequence.
     *
     * @return the name table, or <code>null</code> if this sequence has none.
     */
    public QNameTable getNameTable();

    /**
     * Starts a document node.
     *
     * @param documentURI the document URI, or <code>null</code>.
     * @throws TLException
     */
    public void storeDocument(CharArrayReference documentURI)
        throws TLException;

    /**
     * Stores the start of an element.
     *
     * @param prefix the prefix, or <code>null</code>.
     * @param name the element name.
     * @param depth the depth of the element.
     * @param annotation the type annotation, or <code>null</code>.
     * @param isNil <code>true</code> if the element is written as an empty element.
     * @throws TLException
     */
    public void storeElement(
        CharArrayReference prefix,
        QName name,
        int depth,
        ElementAnnotation annotation,
        boolean isNil)
        throws TLException;

    /**
     * Stores a fragment of a namespace declaration.
     *
     * @param prefix the declared prefix, or <code>null</code> for the default namespace.
     * @param uri the fragment of the namespace URI.
     * @param depth the depth of the declaration (the element's depth plus one).
     * @param markup the markup of the declaring attribute, or <code>null</code>.
     * @param isComplete <code>true</code> if this is the last fragment.
     * @throws TLException
     */
    public void storeNamespace(
        CharArrayReference prefix,
        CharArrayReference uri,
        int depth,
        AttributeMarkup markup,
        boolean isComplete)
        throws TLException;

    /**
     * Stores a fragment of an attribute.
     *
     * @param prefix the prefix, or <code>null</code>.
     * @param name the attribute name.
     * @param value the fragment of the value.
     * @param depth the depth of the attribute (the element's depth plus one).
     * @param annotation the type annotation, or <code>null</code>.
     * @param markup the attribute markup, or <code>null</code>.
     * @param isComplete <code>true</code> if this is the last fragment.
     * @throws TLException
     */
    public void storeAttribute(
        CharArrayReference prefix,
        QName name,
        CharArrayReference value,
        int depth,
        TypeAnnotation annotation,
        AttributeMarkup markup,
        boolean isComplete)
        throws TLException;

    /**
     * Stores a fragment of character content.
     *
     * @throws TLException
     */
    public void storeText(CharArrayReference text, int depth, boolean isComplete)
        throws TLException;

    /**
     * Stores a fragment of a CDATA section.
     *
     * @throws TLException
     */
    public void storeCData(CharArrayReference data, int depth, boolean isComplete)
        throws TLException;

    /**
     * Stores a fragment of a comment.
     *
     * @throws TLException
     */
    public void storeComment(CharArrayReference comment, int depth, boolean isComplete)
        throws TLException;

    /**
     * Stores a fragment of a processing instruction.
     *
     * @param target the PI target.
     * @param data the fragment of the PI data.
     * @param depth the depth of the PI.
     * @param markup the whitespace between target and data.
     * @param isComplete <code>true</code> if this is the last fragment.
     * @throws TLException
     */
    public void storePI(
        CharArrayReference target,
        CharArrayReference data,
        int depth,
        CharArrayReference markup,
        boolean isComplete)
        throws TLException;

    /**
     * Stores a fragment of whitespace that belongs to the markup.
     *
     * @throws TLException
     */
    public void storeWhiteSpace(CharArrayReference whiteSpace, int depth, boolean isComplete)
        throws TLException;

    /**
     * Stores a fragment of binary content.
     *
     * @throws TLException
     */
    public void storeBinary(
        CharArrayReference contentType,
        byte[] data,
        int offset,
        int length,
        int depth,
        boolean isComplete)
        throws TLException;

    /**
     * Stores the XML declaration.
     *
     * @param version the version.
     * @param encoding the encoding, or <code>null</code>.
     * @param standalone the standalone value, or <code>null</code>.
     * @param literalMarkup the declaration exactly as written.
     * @throws TLException
     */
    public void storeXMLDeclaration(
        CharArrayReference version,
        CharArrayReference encoding,
        CharArrayReference standalone,
        CharArrayReference literalMarkup)
        throws TLException;

    /**
     * Stores a document type declaration.
     *
     * @param name the document type name.
     * @param externalId the external identifier, or an empty reference.
     * @param internalSubset the internal subset, or <code>null</code>.
     * @param markup the whitespace markup, or <code>null</code>.
     * @param isComplete <code>true</code> if this is the last fragment.
     * @throws TLException
     */
    public void storeDocTypeDeclaration(
        CharArrayReference name,
        CharArrayReference externalId,
        CharArrayReference internalSubset,
        DocTypeMarkup markup,
        boolean isComplete)
        throws TLException;

    /**
     * Stores an atomic value as a top-level item.
     *
     * @throws TLException
     */
    public void storeTypedValue(TypedValue value)
        throws TLException;

    /**
     * Completes this sequence after the last event.
     *
     * @throws TLException
     */
    public void setComplete()
        throws TLException;

    /**
     * Notifies this sequence of an exception.
     *
     * @throws TLException
     */
    public void notify(Priority priority, TLException e)
        throws TLException;
}
