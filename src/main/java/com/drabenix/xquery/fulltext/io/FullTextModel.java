/*
 * Receives XML output events as an OutputSequence and, by default, ignores all of them; subclasses
 * override the events they need and push text and boundaries into the BaseTextIterator given to
 * initialize. BaseTextIterator.initialize passes the runtime and itself here, and
 * AtomizedTextIterator's bind methods then send input through the store methods. refresh and
 * isMoreDataRequired are left to subclasses.
 */
package com.drabenix.xquery.fulltext.io;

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
import com.drabenix.xquery.QueryRuntime;

public abstract class FullTextModel
    implements OutputSequence {

    //
    // Data
    //

    private QueryRuntime m_queryRuntime;
    /**
     * Target of the model's callbacks; protected so subclasses can call assign and the mark
     * methods on it.
     */
    protected BaseTextIterator m_baseTextIterator;

    //
    // Public methods
    //

    public void initialize(QueryRuntime queryRuntime, BaseTextIterator baseTextIterator) {
        m_queryRuntime = queryRuntime;
        m_baseTextIterator = baseTextIterator;
    }

    public abstract void refresh();
    public abstract boolean isMoreDataRequired();

	////////
    // Reporter methods
	////////

    public void notify(Priority priority, TLException e) throws TLException {
    }

	////////
    // OutputSequence methods
	////////

    public QNameTable getNameTable() {
        return m_queryRuntime.getNameTable();
    }

    public void storeDocument(CharArrayReference documentURI) throws TLException {
    }

    public void storeNamespace(CharArrayReference namePrefix,
                               CharArrayReference namespaceURI,
                               int elementDepth,
                               AttributeMarkup attributeMarkup,
                               boolean isComplete) throws TLException {
    }

    /**
     * Attribute values are ignored here, so they produce no words unless a subclass overrides
     * this.
     */
    public void storeAttribute(CharArrayReference namePrefix,
                               QName name,
                               CharArrayReference value,
                               int elementDepth,
                               TypeAnnotation typeAnnotation,
                               AttributeMarkup attributeMarkup,
                               boolean isComplete) throws TLException {
    }

    public void storeBinary(CharArrayReference contentType, byte[] data, int offset, int length, int elementDepth, boolean isComplete) {
    }

    /**
     * CDATA is ignored by default; MixedElementModel sends it on to storeText.
     */
    public void storeCData(CharArrayReference characters, int elementDepth, boolean isComplete) throws TLException {
    }

    public void storeComment(CharArrayReference data, int elementDepth, boolean isComplete) throws TLException {
    }

    public void storeElement(CharArrayReference namePrefix,
                             QName name,
                             int elementDepth,
                             ElementAnnotation elementAnnotation,
                             boolean isNilled) throws TLException {
    }

    public void storePI(CharArrayReference target, CharArrayReference data, int elementDepth, CharArrayReference whiteSpace, boolean isComplete) throws TLException {
    }

    /**
     * Text is dropped by default, so a subclass that does not override this yields no words,
     * including from AtomizedTextIterator.bind(TypedValue), which calls it directly.
     */
    public void storeText(CharArrayReference characters, int elementDepth, boolean isComplete) throws TLException {
    }

    public void storeWhiteSpace(CharArrayReference characters, int elementDepth, boolean isComplete) throws TLException {
    }

    public void storeXMLDeclaration(CharArrayReference xmlVersion,
                                    CharArrayReference xmlEncoding,
                                    CharArrayReference xmlStandalone,
                                    CharArrayReference literalMarkup) throws TLException {
    }

    public void storeDocTypeDeclaration(CharArrayReference name,
                                        CharArrayReference publicOrSystem,
                                        CharArrayReference internalSubset,
                                        DocTypeMarkup docTypeMarkup,
                                        boolean isComplete) throws TLException {
    }

    public void storeTypedValue(TypedValue value) throws TLException {
    }

    /**
     * No final boundary is added by default; MixedElementModel appends a word mark here.
     */
    public void setComplete() throws TLException {
    }

}
