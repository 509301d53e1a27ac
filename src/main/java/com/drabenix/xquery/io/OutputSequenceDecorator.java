/*
 * Wraps another output sequence and forwards each store call to it, adding a depth delta to every
 * call that carries a depth, so items written through the wrapper land that many levels deeper in
 * the target. Calls without a depth (document, XML declaration, name table lookup, completion)
 * pass through unchanged. Typed values are rewritten as complete text items placed at the delta
 * itself. Notifications stop here and do not reach the wrapped sequence. The delta can be changed
 * between calls with setDepthDelta, and each later store uses the value current at that moment.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;

/**
 * Represents a basic output sequence decorator.
 * <p>
 * It decorates an output sequence by adding a depth delta to the depth
 * specified in the store methods.
 * 
 */
public class OutputSequenceDecorator implements OutputSequence
{
    
    /**
     * The decorated output sequence.
     */
    protected final OutputSequence m_outputSequence;
    
    /**
     * The depth delta.
     * <p>
     * It is added to the depth specified in the store methods.
     */
    protected int m_depth;
    
    /**
     * Creates a new {@code OutputSequenceDecorator} instance.
     * 
     * @param output the decorated {@code OutputSequence}.
     * @param depth the depth delta.
     */
    public OutputSequenceDecorator(final OutputSequence output,
                                   final int depth)
    {
        // These assertions run only when assertions are enabled; a negative delta would place
        // items above the depth the caller asked for.
        super();
        assert output != null : "OutputSequenceDecorator(): outputSequence is null.";
        assert depth >= 0 : "OutputSequenceDecorator(): depth is negative.";
        
        // The wrapped sequence is fixed for the life of the decorator, while the delta stays
        // mutable.
        m_outputSequence = output;
        m_depth = depth;
    }
    
    /**
     * {@inheritDoc}.
     * <p>
     * This implementation does nothing.
     */
    public void notify(final Priority priority,
                       final TLException exception)
      throws
        TLException
    {
        // Ignore.
    }

    /**
     * {@inheritDoc}.
     */
    public QNameTable getNameTable() {
        // Name lookups use the wrapped sequence's table; the decorator keeps no table of its own.
        return m_outputSequence.getNameTable();
    }
    
    /**
     * {@inheritDoc}.
     */
    public void storeDocument(CharArrayReference documentURI)
      throws
        TLException
    {
        // No depth is involved, so the document call reaches the target exactly as given.
        m_outputSequence.storeDocument(documentURI);
    }
  
    /**
     * {@inheritDoc}.
     */
    public void storeNamespace(CharArrayReference prefix,
                               CharArrayReference namespaceURI,
                               int depth,
                               AttributeMarkup markupInfo,
                               boolean isComplete)
      throws
        TLException
    {
        // With a delta of 2 and a requested depth of 1, the namespace is stored at depth 3 in the
        // wrapped sequence.
        m_outputSequence.storeNamespace(prefix, namespaceURI, m_depth + depth, markupInfo, isComplete);
    }

    /**
     * {@inheritDoc}.
     */
    public void storeAttribute(CharArrayReference prefix,
                               QName attributeName,
                               CharArrayReference value,
                               int depth,
                               TypeAnnotation typeAnnotation,
                               AttributeMarkup markupInfo,
                               boolean isComplete)
      throws
        TLException
    {
        // Only the depth is adjusted; prefix, name, value, type annotation and markup pass through
        // as received.
        m_outputSequence.storeAttribute(prefix, attributeName, value, m_depth + depth, typeAnnotation, markupInfo,
                                        isComplete);
    }
    
    /**
     * {@inheritDoc}.
     */
    public void storeBinary(CharArrayReference contentType,
                            byte[] bytes,
                            int offset,
                            int length,
                            int depth,
                            boolean isComplete)
      throws
        TLException
    {
        // The byte range given by offset and length is forwarded untouched; only the depth gets
        // the delta.
        m_outputSequence.storeBinary(contentType, bytes, offset, length, m_depth + depth, isComplete);
    }
    
    /**
     * {@inheritDoc}.
     */
    public void storeCData(CharArrayReference data,
                           int depth,
                           boolean isComplete)
      throws
        TLException
    {
        // CDATA is shifted by the same delta as every other depth-carrying call.
        m_outputSequence.storeCData(data, m_depth + depth, isComplete);
    }
    
    /**
     * {@inheritDoc}.
     */
    public void storeComment(CharArrayReference data,
                             int depth,
                             boolean isComplete)
      throws
        TLException
    {
        m_outputSequence.storeComment(data, m_depth + depth, isComplete);
    }
    
    /**
     * {@inheritDoc}.
     */
    public void storeElement(CharArrayReference prefix,
                             QName elementName,
                             int depth,
                             ElementAnnotation elementAnnotation,
                             boolean isNil)
      throws
        TLException
    {
        // Elements get the same shift as their attributes and children, so a subtree written
        // through the decorator keeps its relative depths and is only moved down by the delta.
        m_outputSequence.storeElement(prefix, elementName, m_depth + depth, elementAnnotation, isNil);
    }
    
    /**
     * {@inheritDoc}.
     */
    public void storePI(CharArrayReference target,
                        CharArrayReference data,
                        int depth,
                        CharArrayReference whiteSpace,
                        boolean isComplete)
      throws
        TLException
    {
        m_outputSequence.storePI(target, data, m_depth + depth, whiteSpace, isComplete);
    }
    
    /**
     * {@inheritDoc}.
     */
    public void storeText(CharArrayReference data,
                          int depth,
                          boolean isComplete)
      throws
        TLException
    {
        // Text at requested depth 0 lands at the delta, the same depth storeTypedValue uses for
        // typed values.
        m_outputSequence.storeText(data, m_depth + depth, isComplete);
    }
    
    /**
     * {@inheritDoc}.
     */
    public void storeWhiteSpace(CharArrayReference data,
                                int depth,
                                boolean isComplete)
      throws
        TLException
    {
        m_outputSequence.storeWhiteSpace(data, m_depth + depth, isComplete);
    }

    /**
     * {@inheritDoc}.
     */
    public void storeXMLDeclaration(CharArrayReference version,
                                    CharArrayReference encoding,
                                    CharArrayReference standalone,
                                    CharArrayReference markupInfo)
      throws
        TLException
    {
        // Like the document call, the XML declaration has no depth and is forwarded as is.
        m_outputSequence.storeXMLDeclaration(version, encoding, standalone, markupInfo);
    }
    
    /**
     * {@inheritDoc}.
     */
    public void storeDocTypeDeclaration(CharArrayReference rootElementName,
                                        CharArrayReference externalId,
                                        CharArrayReference declarations,
                                        DocTypeMarkup markupInfo,
                                        boolean isComplete)
      throws
        TLException
    {
        m_outputSequence.storeDocTypeDeclaration(rootElementName, externalId, declarations, markupInfo, isComplete);
    }

    /**
     * {@inheritDoc}.
     */
    public void storeTypedValue(TypedValue typedValue)
      throws
        TLException
    {
        // The value does not reach the target through storeTypedValue; it is passed as the data of
        // a complete text item at depth m_depth, with no further offset.
        m_outputSequence.storeText(typedValue, m_depth, true);
    }

    /**
     * {@inheritDoc}.
     */
    public void setComplete()
      throws
        TLException
    {
        // Completion is forwarded, so finishing through the decorator also finishes the wrapped
        // sequence.
        m_outputSequence.setComplete();
    }
    
    /**
     * Sets the depth delta added to the depth specified in the store methods.
     * 
     * @param depth the new depth delta.
     */
    public final void setDepthDelta(final int depth) {
        // Takes effect on the next store call; items already stored keep the depth they were
        // given.
        m_depth = depth;
    }
    
    /**
     * Gets the {@code OutputSequence} {@code this} sequence is wrapping.
     * 
     * @return the wrapped {@code OutputSequence}.
     */
    public final OutputSequence getWrapped() {
        // Gives callers the target itself, so writes made on it directly get no depth shift.
        return m_outputSequence;
    }

}
