/*
 * Represents a document type declaration as a node: it holds the root element name, external ID,
 * internal subset declarations and markup, and replays them to an OutputSequence through store.
 * The constructor keeps the passed references without calling copy on them, yet release later
 * releases the name, external ID and declarations, so the node takes over those three. Most
 * mutators and the name and item-type queries throw UnsupportedOperationException; only the
 * completeness flag can change after construction. Equality compares all four declaration parts by
 * value, with a null part equal only to another null.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;

public class DocumentType extends Node {

    /*
     * member variables
     */
    private CharArrayReference m_name;

    private CharArrayReference m_externalId;

    private CharArrayReference m_declarations;

    private DocTypeMarkup m_markup;

    private boolean m_isComplete;

    /*
     * constructor
     */
    public DocumentType( int nodeIndex,
                         CharArrayReference name,
                         CharArrayReference externalId,
                         CharArrayReference declarations,
                         DocTypeMarkup markup,
                         boolean isComplete )
    {
        super( null, nodeIndex );
        // These references are stored as given, not copied, but release() releases them, so the
        // caller should not release or reuse them after handing them over.
        m_name = name;
        m_externalId = externalId;
        m_declarations = declarations;
        // The markup is used only by store and equals; release() leaves it untouched.
        m_markup = markup;
        // The flag is forwarded as the last argument of storeDocTypeDeclaration, whereas
        // Document's nested declaration always passes true.
        m_isComplete = isComplete;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeType()
     */
    public final int getNodeType() {
        /* document type node */
        return 10;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#store(com.drabenix.xml.io.OutputSequence, int)
     */
    public final void store( OutputSequence eventSink, int nestingDepth )
        throws TLException
    {
        // The nesting depth is ignored here, so unlike Document.store this never rejects a
        // non-zero depth.
        eventSink.storeDocTypeDeclaration( m_name, m_externalId,
                                           m_declarations, m_markup,
                                           m_isComplete );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#attach(com.drabenix.xml.types.TypedValue)
     */
    public TypedValue attach( TypedValue value )
        throws TLException
    {
        throw new UnsupportedOperationException( "DocumentType::attach()" );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getAtomizedType()
     */
    public final SchemaComponent getAtomizedType() {
        // A doctype atomizes to xs:string, while Document and Element fall back to untyped atomic.
        return BasicTypes.XS_STRING;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getName(com.drabenix.xml.types.XSQName)
     */
    public void getName( XSQName value )
        throws TLException
    {
        // Callers must check the node type (10) before asking for a name; Document instead answers
        // with an empty QName.
        throw new UnsupportedOperationException( "DocumentType::getName()" );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeKind(com.drabenix.xml.types.XSString)
     */
    public void getNodeKind( XSString value ) {
        assert value != null : "DocumentType::getNodeKind(): xsString is null.";
        // Kind 10 matches getNodeType.
        NodeKind.attach( 10, value );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#release()
     */
    public void release() {
        // Each part is released once and then nulled, so a second release() call does nothing.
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

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#isComplete()
     */
    public final boolean isComplete() {
        return m_isComplete;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.drabenix.xquery.io.filter.Node#merge(com.drabenix.xquery.io.filter.Node)
     */
    @Override
    public final void merge( Node node ) {
        throw new UnsupportedOperationException( "DocumentType::merge()" );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getDepth()
     */
    public final int getDepth() {
        // Reports depth 0, whereas Document reports -1.
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getItemType()
     */
    public final ItemType getItemType() {
        // Code that derives item types from nodes must not reach a doctype node, or it fails here.
        throw new UnsupportedOperationException( "DocumentType::getItemType()" );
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
        throw new UnsupportedOperationException( "DocumentType::setName()" );
    }

    /*
     * (non-Javadoc)
     * @see
     * com.drabenix.xquery.io.filter.Node#setValue(com.drabenix.xml.types.TypedValue)
     */
    @Override
    public final void setValue( TypedValue value ) {
        throw new UnsupportedOperationException( "DocumentType::setValue()" );
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object object ) {
        boolean result = false;
        if( object instanceof DocumentType ) {
            DocumentType documentType = (DocumentType) object;
            // Parts are compared with their own equals, unlike Element.equals, which compares name
            // and type by identity.
            result = equalOrBothNull( m_name, documentType.m_name )
                     && equalOrBothNull( m_externalId, documentType.m_externalId )
                     && equalOrBothNull( m_declarations, documentType.m_declarations )
                     && equalOrBothNull( m_markup, documentType.m_markup );
        }
        return result;
    }

    /* the optional parts of a document type declaration may be null */
    private static boolean equalOrBothNull( Object first, Object second ) {
        // Two nulls are equal and a null first part never equals a non-null second; when only the
        // second is null, first.equals(null) decides.
        return ( first == null ) ? second == null : first.equals( second );
    }
}
