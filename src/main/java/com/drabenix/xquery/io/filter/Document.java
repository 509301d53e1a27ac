package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.error.DynamicException;

/**
 * A document node holds its URI plus an optional XML declaration and document type declaration.
 * Copies share this one instance through a reference count instead of being duplicated.
 */
public class Document extends Node {

    /*
     * private members
     */
    private CharArrayReference m_documentURI;
    private XMLDeclaration     m_xmlDeclaration;
    private DocTypeDeclaration m_docTypeDeclaration;

    /**
     * Starts false. It is changed only through setIsComplete; this class never sets it itself.
     */
    private boolean m_isComplete;

    /**
     * Used to manage the lifecyle of the document object and have the matching
     * of document-related items unhindered by the lifecycles of the XML
     * declaration and of the document type declaration. It is incremented when
     * a copy of the document is taken and decremented when the document is
     * released. When it reaches 0, the XML declaration (if any) and the
     * document type declaration (if any) are released.
     */
    private int m_referenceCount;

    /*
     * constructors
     */
    public Document( int nodeIndex, CharArrayReference documentURI )
    {
        // A document has no root above it, so the root passed up is null.
        super( null, nodeIndex );
        m_documentURI = documentURI;
        m_isComplete = false;
        // The creator holds the first reference. Each copyDocument adds one, and each release
        // removes one.
        m_referenceCount = 1;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeType()
     */
    public final int getNodeType() {
        /* document node */
        return 9;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#store(com.drabenix.xml.io.OutputSequence, int)
     */
    public final void store( OutputSequence eventSink, int nestingDepth )
        throws TLException
    {
        /*
         * Documents cannot be nested in other documents
         */
        if( nestingDepth > 0 )
            throw DynamicException.illegalDocumentNesting();

        // Order matters: the document event goes first, then the XML declaration, then the
        // document type declaration. This matches the order in which they appear in a serialized
        // document.
        eventSink.storeDocument( m_documentURI );
        if( m_xmlDeclaration != null )
            m_xmlDeclaration.store( eventSink );
        if( m_docTypeDeclaration != null )
            m_docTypeDeclaration.store( eventSink );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#attach(com.drabenix.xml.types.TypedValue)
     */
    public TypedValue attach( TypedValue value )
        throws TLException
    {
        // A document carries no typed value that can be attached directly.
        throw new UnsupportedOperationException( "Document::attach" );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getName(com.drabenix.xml.types.XSQName)
     */
    public void getName( XSQName value )
        throws TLException
    {
        // A document node has no name, so the supplied QName is cleared rather than left holding a
        // previous value.
        value.makeEmpty();
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeKind(com.drabenix.xml.types.XSString)
     */
    public void getNodeKind( XSString value ) {
        assert value != null : "Document::getNodeKind(): xsString is null.";
        NodeKind.attach( 9, value );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#release()
     */
    public void release() {
        // Every copyDocument call must be balanced by one release. An extra release drives the
        // count below zero, and the <= test below still treats that as the last release.
        m_referenceCount--;
        // The declarations are released only when the last holder releases. Releasing them earlier
        // would leave other copies storing null or released parts. The URI is not released here.
        if( m_referenceCount <= 0 ) {
            // The field is nulled after release, so a later release or store skips the declaration
            // rather than using released parts.
            if( m_xmlDeclaration != null ) {
                m_xmlDeclaration.release();
                m_xmlDeclaration = null;
            }
            if( m_docTypeDeclaration != null ) {
                m_docTypeDeclaration.release();
                m_docTypeDeclaration = null;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#isComplete()
     */
    public final boolean isComplete() {
        return m_isComplete;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setIsComplete(boolean)
     */
    @Override
    public final void setIsComplete( boolean isComplete ) {
        m_isComplete = isComplete;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setName(com.drabenix.util.xml.QName)
     */
    @Override
    public final void setName( QName name ) {
        throw new UnsupportedOperationException( "Document::setName()" );
    }

    /*
     * (non-Javadoc)
     * @see
     * com.drabenix.xquery.io.filter.Node#setValue(com.drabenix.xml.types.TypedValue)
     */
    @Override
    public final void setValue( TypedValue value ) {
        throw new UnsupportedOperationException( "Document::setValue" );
    }

    /*
     * (non-Javadoc)
     * @see
     * com.drabenix.xquery.io.filter.Node#merge(com.drabenix.xquery.io.filter.Node)
     */
    @Override
    public final void merge( Node node ) {
        throw new UnsupportedOperationException( "Document::merge" );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getDepth()
     */
    public final int getDepth() {
        // Returns -1 rather than a real depth, so a document sits one level above the depth-0
        // values reported by document type nodes.
        return -1;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getItemType()
     */
    public final ItemType getItemType() {
        return com.drabenix.xquery.compile.types.Document.DOCUMENT_NODE;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#isAtomizationRoot()
     */
    public boolean isAtomizationRoot() {
        // Atomization starts at the document node itself.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getAtomizedType()
     */
    public final SchemaComponent getAtomizedType() {
        // A document carries no type annotation, so its atomized value is always untyped atomic.
        return BasicTypes.XDT_UNTYPED_ATOMIC;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object object ) {
        boolean result = false;
        if( object instanceof Document ) {
            Document document2 = (Document) object;
            // Two documents are equal only by URI. Two documents without a URI are equal to each
            // other, and a document without a URI never equals one that has a URI. Declarations
            // and completeness are ignored.
            result = ( m_documentURI == null ) ? document2.m_documentURI == null
                     : document2.m_documentURI != null
                     && m_documentURI.equals( document2.m_documentURI );
        }
        return result;
    }

    public CharArrayReference getDocumentURI() {
        return m_documentURI;
    }

    /**
     * A document is its own owner, so this returns the same URI as getDocumentURI.
     */
    public CharArrayReference getOwnerDocumentURI() {
        return m_documentURI;
    }

    /*
     * public methods
     */

    /**
     * Sets the XML declaration of the document. Any previous XML declaration is
     * released and discarded.
     * @param xmlVersion the XML version, e.g. 1.0, or <code>null</code> if none
     * was defined
     * @param encoding the encoding of the document, or <code>null</code> if
     * none was defined
     * @param standalone the standalone declaration, or <code>null</code> if
     * none was defined
     * @param xmlDeclaration the full XML declaration as it occurs in the
     * document, or <code>null</code> if none
     */
    public final void setXMLDeclaration( CharArrayReference xmlVersion,
                                         CharArrayReference encoding,
                                         CharArrayReference standalone,
                                         CharArrayReference xmlDeclaration )
    {
        // The previous declaration is released before it is replaced, so its parts are not left
        // held when the field is overwritten.
        if( m_xmlDeclaration != null ) {
            m_xmlDeclaration.release();
            m_xmlDeclaration = null;
        }
        // The new declaration takes its own copies of the arguments, so callers keep ownership of
        // what they passed in.
        m_xmlDeclaration = new XMLDeclaration( xmlVersion, encoding,
                                               standalone, xmlDeclaration );
    }

    /**
     * Sets the document type declaration. If a document type declaration was
     * already set, the given declarations are appended to its internal subset
     * and the other arguments are ignored.
     * @param declarationName the name of the root element, or <code>null</code>
     * @param externalId the external ID, or <code>null</code> if none
     * @param declarations the internal subset declarations, or
     * <code>null</code> if none
     * @param markup the document type markup
     */
    public final void setDocTypeDeclaration( CharArrayReference declarationName,
                                             CharArrayReference externalId,
                                             CharArrayReference declarations,
                                             DocTypeMarkup markup )
    {
        // After the first call, further calls only append to the internal subset. A later name,
        // external ID or markup is ignored. Two calls therefore yield one declaration whose subset
        // is the concatenation of both subsets.
        if( m_docTypeDeclaration != null )
            m_docTypeDeclaration.addInternalSubset( declarations );
        else
            m_docTypeDeclaration = new DocTypeDeclaration( declarationName,
                                                           externalId,
                                                           declarations,
                                                           markup );
    }

    /**
     * Declares a copy of the document
     * @return itself
     */
    public final Document copyDocument() {
        // The same instance is returned, not a new object. The caller must call release once when
        // done with it.
        m_referenceCount++;
        return this;
    }

    /**
     * Manages the XML Declaration of a document.
     */
    private final static class XMLDeclaration {

        private CharArrayReference m_version;

        private CharArrayReference m_encoding;

        private CharArrayReference m_standalone;

        private CharArrayReference m_original;

        /*
         * constructor
         */
        private XMLDeclaration( CharArrayReference version,
                                CharArrayReference encoding,
                                CharArrayReference standalone,
                                CharArrayReference original )
        {
            // Each non-null part is copied through copy(false), and null parts stay null, so store
            // can pass absent parts on as null.
            m_version = ( version != null ) ? version.copy( false ) : null;
            m_encoding = ( encoding != null ) ? encoding.copy( false ) : null;
            m_standalone = ( standalone != null ) ? standalone.copy( false )
                                                  : null;
            m_original = ( original != null ) ? original.copy( false ) : null;
        }

        /**
         * Gets the copy of the XML declaration.
         * @return the copy.
         */
        public final XMLDeclaration copy() {
            // A copy is built through the constructor, so it copies every part again and owns its
            // parts independently of this declaration.
            return new XMLDeclaration( m_version, m_encoding, m_standalone,
                                       m_original );
        }

        /**
         * Replays the XML declaration.
         * @param eventSink the event sink.
         * @throws TLException
         */
        public final void store( OutputSequence eventSink )
            throws TLException
        {
            // Parts that were not declared are passed on as null.
            eventSink.storeXMLDeclaration( m_version, m_encoding,
                                           m_standalone, m_original );
        }

        /**
         * Releases the parts of the XML declaration.
         */
        public final void release() {
            // Each part is released at most once, because its field is nulled afterwards.
            if( m_version != null ) {
                m_version.release();
                m_version = null;
            }
            if( m_encoding != null ) {
                m_encoding.release();
                m_encoding = null;
            }
            if( m_standalone != null ) {
                m_standalone.release();
                m_standalone = null;
            }
            if( m_original != null ) {
                m_original.release();
                m_original = null;
            }
        }
    }

    /**
     * Manages the document type declaration of a document.
     */
    private final static class DocTypeDeclaration {

        /*
         * member variables
         */
        private CharArrayReference m_name;

        private CharArrayReference m_externalId;

        private CharArrayReference m_declarations;

        private final DocTypeMarkup m_docTypeMarkup;

        /**
         * Starts false. It becomes true once m_declarations has been replaced by an
         * UnsyncStringBuffer, which the cast in addInternalSubset depends on.
         */
        private boolean m_isBuffered;

        /*
         * constructor
         */
        public DocTypeDeclaration( CharArrayReference name,
                                   CharArrayReference externalId,
                                   CharArrayReference declarations,
                                   DocTypeMarkup docTypeMarkup )
        {
            m_name = ( name != null ) ? name.copy( false ) : null;
            m_externalId = ( externalId != null ) ? externalId.copy( false )
                                                  : null;
            m_declarations = ( declarations != null ) ? declarations.copy( false )
                                                      : null;
            // The markup is shared, not copied, and release never releases it.
            m_docTypeMarkup = docTypeMarkup;
        }

        /**
         * Gets the copy of the document type declaration.
         * @return the copy.
         */
        public final DocTypeDeclaration copy() {
            return new DocTypeDeclaration( m_name, m_externalId,
                                           m_declarations, m_docTypeMarkup );
        }

        /**
         * Adds to the declarations.
         * @param declarations the appended declarations
         */
        public final void addInternalSubset( CharArrayReference declarations ) {
            // On the first append the current subset is moved into a new buffer, so later appends
            // can extend that buffer in place.
            if( !m_isBuffered ) {
                // Example: an existing subset "<!ENTITY a 'x'>" becomes a buffer holding that
                // text, and the appended declarations are added after it.
                m_declarations = new UnsyncStringBuffer().append( m_declarations );
                m_isBuffered = true;
            }
            ( (UnsyncStringBuffer)m_declarations ).append( declarations );
        }

        /**
         * Replays the document type declaration.
         * @param eventSink the event sink.
         * @throws TLException
         */
        public final void store( OutputSequence eventSink )
            throws TLException
        {
            // The declaration nested in a document is always stored as complete (true).
            eventSink.storeDocTypeDeclaration( m_name, m_externalId,
                                               m_declarations, m_docTypeMarkup,
                                               true );
        }

        /**
         * Releases the parts of the document type declaration.
         */
        public final void release() {
            if( m_name != null ) {
                m_name.release();
                m_name = null;
            }
            if( m_externalId != null ) {
                m_externalId.release();
                m_externalId = null;
            }
            if( m_declarations != null ) {
                m_declarations.release();
                m_declarations = null;
            }
        }
    }
}
