/*
 * Represents an element start in the filter's node model: prefix, name, depth relative to its
 * root, optional schema type and nil flag, replayed to an OutputSequence by store with the
 * caller's nesting offset added to the depth. The type annotation is reduced to its schema type at
 * construction, and store builds a fresh ElementAnnotation from it on every call. getItemType
 * falls back to xs:anyType and getAtomizedType to untyped atomic when no usable type is set. Name
 * and nil flag can change after construction; attach, setValue, merge and setIsComplete are
 * refused.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

public class Element extends Node {

    /*
     * member variables
     */
    private CharArrayReference m_prefix; /* for serialization */
    /**
     * Replaceable through setName; getName asserts it and its local name are non-null.
     */
    private QName              m_name;
    /**
     * Relative depth; store adds the caller's nesting offset to it.
     */
    private int                m_depth;
    /*
     * The schema type of the element, or null if the element carries no
     * type annotation.
     */
    private SchemaComponent    m_type;

    /* true if xsi:nil is specified as true */
    private boolean            m_isNil;

    /*
     * constructor
     */
    public Element( Node root,
                    int nodeIndex,
                    CharArrayReference prefix,
                    QName name,
                    int depth,
                    ElementAnnotation typeAnnotation,
                    boolean isNil ) {
        // The root is kept by Node and reused by the copy constructor.
        super( root, nodeIndex );
        m_prefix = prefix;
        m_name = name;
        m_depth = depth;
        // Only the schema type survives; the rest of the annotation is dropped.
        m_type = ( typeAnnotation != null ) ? typeAnnotation.getSchemaType()
                                           : null;
        // The nil flag also serves as the emptiness flag read by isEmpty.
        m_isNil = isNil;
    }

    /*
     * copy constructor
     */
    public Element( Element original ) {
        // A null annotation is passed and m_type set afterwards because the original keeps no
        // annotation object; prefix, name, root and type references are shared, so the copy equals
        // the original.
        this( original.m_root, original.m_nodeIndex, original.m_prefix,
              original.m_name, original.m_depth, null, original.m_isNil );
        m_type = original.m_type;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeType()
     */
    public final int getNodeType() {
        /* element node */
        return 1;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#store(com.drabenix.xml.io.OutputSequence, int)
     */
    public void store( OutputSequence eventSink, int nestingDepths )
        throws TLException
    {
        // Stays null for an untyped element, so storeElement then gets no annotation.
        ElementAnnotation typeAnnotation = null;
        if( m_type != null ) {
            typeAnnotation = new ElementAnnotation();
            typeAnnotation.setSchemaType( m_type );
        }
        // Example: an element at relative depth 2 stored with nesting depth 3 is emitted at depth
        // 5.
        eventSink.storeElement( m_prefix, m_name, ( nestingDepths + m_depth ),
                                typeAnnotation, m_isNil );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#attach(com.drabenix.xml.types.TypedValue)
     */
    public TypedValue attach( TypedValue value )
        throws TLException
    {
        throw new UnsupportedOperationException( "Element::attach" );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getName(com.drabenix.xml.types.XSQName)
     */
    public void getName( XSQName value )
        throws TLException
    {
        // These checks run only with assertions enabled.
        assert value != null : "Element::getName(): xsQName is null.";
        assert m_name != null : "Element::getName(): m_name is null.";
        assert m_name.getLocalName() != null : "Element::getName(): local name is null.";
        value.attach( m_name );
        // The prefix overrides whatever attach set; without one the attached QName's prefix is
        // kept.
        if( m_prefix != null )
            value.setPrefix( m_prefix );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getNodeKind(com.drabenix.xml.types.XSString)
     */
    public void getNodeKind( XSString value ) {
        assert value != null : "Element::getNodeKind(): xsString is null.";
        // Kind 1 matches getNodeType.
        NodeKind.attach( 1, value );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#release()
     */
    public void release() {}

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#isComplete()
     */
    public final boolean isComplete() {
        // Elements always report complete, which is why setIsComplete refuses to change them.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setIsComplete(boolean)
     */
    @Override
    public final void setIsComplete( boolean isComplete ) {
        throw new UnsupportedOperationException( "Element::setIsComplete()" );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#setName(com.drabenix.util.xml.QName)
     */
    @Override
    public final void setName( QName name ) {
        // No checks; since equals compares names by identity, a new QName object makes this
        // element unequal to its former copies.
        this.m_name = name;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.drabenix.xquery.io.filter.Node#setValue(com.drabenix.xml.types.TypedValue)
     */
    @Override
    public final void setValue( TypedValue value ) {
        throw new UnsupportedOperationException( "Element::setValue" );
    }

    /*
     * (non-Javadoc)
     * @see
     * com.drabenix.xquery.io.filter.Node#merge(com.drabenix.xquery.io.filter.Node)
     */
    @Override
    public final void merge( Node node ) {
        throw new UnsupportedOperationException( "Element::merge" );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getDepth()
     */
    public final int getDepth() {
        // Returns the relative depth only, without the offset store adds.
        return m_depth;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getItemType()
     */
    public final ItemType getItemType() {
        // A new item type object is built on each call; an untyped element is typed as xs:anyType.
        if( m_type != null )
            return new com.drabenix.xquery.compile.types.Element( m_name, m_type );
        else
            return new com.drabenix.xquery.compile.types.Element(
                                                            m_name,
                                                            BaseAtomicType.XS_ANY_TYPE );
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#isAtomizationRoot()
     */
    public boolean isAtomizationRoot() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Node#getAtomizedType()
     */
    public final SchemaComponent getAtomizedType() {
        // Example: with no type the result is untyped atomic; with a type whose basic type
        // AnalysisTools.isUntyped accepts, it is also untyped atomic; otherwise it is the
        // element's own type.
        SchemaComponent result = ( m_type != null ) ? m_type : BasicTypes.XDT_UNTYPED_ATOMIC;
        if( m_type != null )
            if( AnalysisTools.isUntyped( result.getBasicType() ) )
                result = BasicTypes.XDT_UNTYPED_ATOMIC;
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "element" ).append( ' ' ).append( (Object) m_name.getClarkForm() ).append( ' ' );
        buffer.append( '[' ).append( m_nodeIndex ).append( '-' );
        // An extent of Integer.MAX_VALUE means the end is open, so it is omitted, giving e.g.
        // "[5-,2,...]" instead of adding it to the index; index 5 with extent 7 gives
        // "[5-12,2,...]".
        if( m_extent != Integer.MAX_VALUE )
            buffer.append( m_nodeIndex + m_extent );
        buffer.append( ',' ).append( m_depth ).append( ',' );
        buffer.append( m_isRecursive ).append( ']' );
        return buffer.toString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object object ) {
        boolean result = false;
        if( object instanceof Element ) {
            Element element = (Element) object;
            // Name and type are compared by reference, and prefix, root and node index are
            // ignored, so two elements at different positions can be equal.
            result = ( m_depth == element.m_depth )
                     && ( m_name == element.m_name ) && ( m_type == element.m_type )
                     && ( m_isNil == element.m_isNil );
        }
        return result;
    }

    /**
     * Tests whether this element node is empty.
     * @return True if this node is empty; otherwise, false.
     */
    public final boolean isEmpty() {
        // Emptiness is read from the same flag that store passes as the nil argument.
        return m_isNil;
    }

    /**
     * Marks this element node as non-empty.
     */
    public final void markAsNonEmpty() {
        // Clears the flag that store later passes as the nil argument and that equals compares.
        m_isNil = false;
    }

    /**
     * Marks this element node as empty.
     */
    public final void markAsEmpty() {
        // Sets the flag that store later passes as the nil argument and that equals compares.
        m_isNil = true;
    }
}
