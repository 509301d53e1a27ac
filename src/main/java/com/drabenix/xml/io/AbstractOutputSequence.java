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
 * The class <code>AbstractOutputSequence</code> is a base for output
 * sequences that handle only some of the events: every method here
 * discards its event, so a subclass overrides only the events it needs.
 */
public class AbstractOutputSequence
    implements OutputSequence
{
    /**
     * Creates a new instance.
     */
    public AbstractOutputSequence()
    {
    }

    /**
     * This sequence has no name table.
     *
     * @return <code>null</code>.
     */
    public QNameTable getNameTable()
    {
        // Callers read null as "no name table"; OutputSequenceSerializer overrides this to create
        // one on first use, while ContentHandlerOutputSequence also returns null. Every other
        // method here does nothing, so an instance of this class discards a whole sequence without
        // error, including setComplete and notify.
        return null;
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeDocument(com.drabenix.util.CharArrayReference)
     */
    public void storeDocument(CharArrayReference documentURI)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeElement(CharArrayReference, QName, int, ElementAnnotation, boolean)
     */
    public void storeElement(
        CharArrayReference prefix,
        QName name,
        int depth,
        ElementAnnotation annotation,
        boolean isNil)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeNamespace(CharArrayReference, CharArrayReference, int, AttributeMarkup, boolean)
     */
    public void storeNamespace(
        CharArrayReference prefix,
        CharArrayReference uri,
        int depth,
        AttributeMarkup markup,
        boolean isComplete)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeAttribute(CharArrayReference, QName, CharArrayReference, int, TypeAnnotation, AttributeMarkup, boolean)
     */
    public void storeAttribute(
        CharArrayReference prefix,
        QName name,
        CharArrayReference value,
        int depth,
        TypeAnnotation annotation,
        AttributeMarkup markup,
        boolean isComplete)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeText(CharArrayReference, int, boolean)
     */
    public void storeText(CharArrayReference text, int depth, boolean isComplete)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeCData(CharArrayReference, int, boolean)
     */
    public void storeCData(CharArrayReference data, int depth, boolean isComplete)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeComment(CharArrayReference, int, boolean)
     */
    public void storeComment(CharArrayReference comment, int depth, boolean isComplete)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storePI(CharArrayReference, CharArrayReference, int, CharArrayReference, boolean)
     */
    public void storePI(
        CharArrayReference target,
        CharArrayReference data,
        int depth,
        CharArrayReference markup,
        boolean isComplete)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeWhiteSpace(CharArrayReference, int, boolean)
     */
    public void storeWhiteSpace(CharArrayReference whiteSpace, int depth, boolean isComplete)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeBinary(CharArrayReference, byte[], int, int, int, boolean)
     */
    public void storeBinary(
        CharArrayReference contentType,
        byte[] data,
        int offset,
        int length,
        int depth,
        boolean isComplete)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeXMLDeclaration(CharArrayReference, CharArrayReference, CharArrayReference, CharArrayReference)
     */
    public void storeXMLDeclaration(
        CharArrayReference version,
        CharArrayReference encoding,
        CharArrayReference standalone,
        CharArrayReference literalMarkup)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeDocTypeDeclaration(CharArrayReference, CharArrayReference, CharArrayReference, DocTypeMarkup, boolean)
     */
    public void storeDocTypeDeclaration(
        CharArrayReference name,
        CharArrayReference externalId,
        CharArrayReference internalSubset,
        DocTypeMarkup markup,
        boolean isComplete)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeTypedValue(TypedValue)
     */
    public void storeTypedValue(TypedValue value)
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#setComplete()
     */
    public void setComplete()
        throws TLException
    {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#notify(Priority, TLException)
     */
    public void notify(Priority priority, TLException e)
        throws TLException
    {
    }
}
