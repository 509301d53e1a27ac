package com.drabenix.xquery.generic;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.common.SchemaDefinition;

/**
 * The GenericMetaNode class represents schema definition for generic
 * datamodels (data models with no validation info, without names,
 *                  without types, etc.).
 */
public class GenericMetaNode implements MetaNode 
{	
    /**
     * Construct a generic meta node from a nametest. The kindtest is derived from 
     * the axis: attribute for the attribute axis, element otherwise.
     */
    GenericMetaNode( int id, MetaNode parent, QName nameTest, int axis ) 
    {
        // These preconditions are checked only when assertions are enabled; without them a null
        // parent fails later in calculateDepth().
        assert( id >= 0 ) : "GenericMetaNode(): handle is negative.";
        assert( parent != null ) : "GenericMetaNode(): parent is null.";
        assert( nameTest != null ) : "GenericMetaNode(): nameTest is null.";
        // The parent must be the pseudo-root or another GenericMetaNode, because
        // determineIsUnderDescendant() casts any other parent to GenericMetaNode.
        assert( parent == SchemaDefinition.PSEUDO_ROOT || ( parent instanceof GenericMetaNode ) ) : 
            "GenericMetaNode(): parent is invalid.";
        
        // Remember the arguments.
        m_handle = id;
        m_parent = parent;
        m_nameTest = nameTest;
        m_axisType = axis;

        // Attribute axis (2) yields attribute kind (2), otherwise element kind (1).
        m_kindTest = m_axisType == 2 ? 2 : 1;
        
        // Must run after m_parent and m_axisType are set. It reads the parent's depth, so the
        // parent must already be fully constructed.
        calculateDepth();
        
        // Must come after m_axisType and m_parent are set. The field is final, so it is computed
        // only once here and is not updated by later calls to setAxisType().
        m_isUnderDescendant = determineIsUnderDescendant();
    }

    /**
     * Construct a generic meta node without a nametest.  This constructor should be 
     * called for kindtest nodes that don't have a name and do not have any further 
     * children.  For example, '/descendant-or-self::node()' and '//text()' have leaf
     * nodes without a nametest.
     */
    GenericMetaNode( int id, MetaNode parent, int kindTest, int axis )
    {
        assert( id >= 0 ) : "GenericMetaNode(): handle is negative.";
        assert( parent != null ) : "GenericMetaNode(): parent is null.";
        assert( parent == SchemaDefinition.PSEUDO_ROOT || ( parent instanceof GenericMetaNode ) ) : 
            "GenericMetaNode(): parent is invalid.";
        
        // Remember the arguments.
        m_handle = id;
        m_parent = parent;
        m_kindTest = kindTest;
        m_axisType = axis;

        // Same ordering rule as above: depth first, then the descendant flag, both after the
        // fields they read.
        calculateDepth();
        
        m_isUnderDescendant = determineIsUnderDescendant();
    }

    /**
     * Construct a generic meta node, with a nametest, kindtest and type test.  This 
     * constructor should be called for all other nodes.
     */
    GenericMetaNode( int id, MetaNode parent, QName nameTest, int kindTest, int axis, SchemaComponent typeTest )
    {
        assert( id >= 0 ) : "GenericMetaNode(): handle is negative.";
        assert( parent != null ) : "GenericMetaNode(): parent is null.";
        assert( parent == SchemaDefinition.PSEUDO_ROOT || ( parent instanceof GenericMetaNode ) ) : 
            "GenericMetaNode(): parent is invalid.";
        
        // Remember the arguments.
        m_handle = id;
        m_parent = parent;
        m_nameTest = nameTest;
        m_kindTest = kindTest;
        m_axisType = axis;
        m_typeTest = typeTest;

        // Same ordering rule as above: depth first, then the descendant flag, both after the
        // fields they read.
        calculateDepth();

        m_isUnderDescendant = determineIsUnderDescendant();
    }

    /**
     * Return the name test associated with this <code>MetaNode</code>.
     */
    public final QName getName() 
    {
        return m_nameTest;
    }

    /**
     * Return true if this is a complex type node
     */
    public final boolean isComplex() 
    {
        // Generic models carry no complex-type information, so this is always false.
        return false;
    }

    /**
     * Set whether this is a complex node.
     */
    public final void setComplex( boolean isComplex )
    {
        // This is only an assertion; with assertions disabled the call does nothing.
        assert ( false ) : "GenericMetaNode::setComplex(): method should never be called.";
    }

    /**
     * Return the depth.
     */
    public final int getDepth() 
    {
        return m_depth;
    }

    /**
     * Return this node's NodeKind.
     */
    public final int getNodeType() 
    {
        return m_kindTest;
    }

    /**
     * Return this node's data type.
     */
    public final int getDataType() 
    {
        // An explicit type test takes precedence. Without one, the value depends only on whether
        // the kind test is attribute.
        return ( m_typeTest != null ? m_typeTest.getBasicType() : 
            m_kindTest == 2 ? 4 : 1 );
    }

    /**
     * Return this node's content type.
     */
    public final CharArrayReference getContentType() 
    {
        // Returns null when there is no type test.
        return ( m_typeTest != null ? m_typeTest.getName().getLocalName() : null );
    }
    
    /**
     * Return this node's handle.
     */
    public final int getHandle() 
    {
        return m_handle;
    }

    /**
     * Set this node's handle.
     * @param handle - the handle for this node.
     */
    public final void setHandle( int handle ) 
    {
        // GenericSchemaDefinition creates each node with its array index as the handle, so
        // changing it breaks that correspondence.
        m_handle = handle;
    }

    /**
     * Returns this MetaNode's parent.
     */
    public final MetaNode getParent() 
    {
        return m_parent;
    }

    /**
     * The parent is set in the constructor; this method should never be called.
     */
    public final void setParent( MetaNode parent ) 
    {
        assert( false ) : "GenericMetaNode::setParent(): parent should be set in constructor.";
    }

    /**
     * Notifies this context node of child nodes on the specified child axis path.
     *
     * @param nodeCount the number of child nodes.
     * @param childMetaNode the meta node of a child in this context.
     */
    public void childNotification( int nodeCount, MetaNode childMetaNode )
    {
        // This is a no-op for generic models.
    }

    /**
     * Notifies this context node of attribute nodes on the specified attribute axis path.
     *
     * @param nodeCount the number of attribute nodes.
     * @param attributeMetaNode the meta node of an attribute in this context.
     */
    public void attributeNotification( int nodeCount, MetaNode attributeMetaNode )
    {
        // This is a no-op for generic models.
    }

    /**
     * Return true if the node associated with this metanode is under a descendant axis.
     * (Either is the descendant axis or is the descendant of a descendant.)
     */
    public final boolean isUnderDescendant()
    {
        return ( m_isUnderDescendant );
    }

    /**
     * Return the axis type.
     */
    public final int getAxisType() 
    {
        return m_axisType;
    }

    /**
     * Return true if this node denotes the self or descendant-or-self 
     * axis of a path expression that starts with /, //, .
     */
    public final boolean includesAnyRoot() 
    {
        // For example, a self or descendant-or-self step directly under the pseudo-root with no
        // nametest returns true; a wildcard nametest names elements only, so it never takes a
        // document. Any other parent returns false.
        boolean result = false;

        // Self of the pseudo root indicates the root data node.
        // Descendant or self indicates any node in the tree except pseudo root.
        if( m_parent == SchemaDefinition.PSEUDO_ROOT && 
                ( m_axisType == 5 || m_axisType == 7 ) &&
                m_nameTest == null ) 
        {
            result = true;
        }

        return result;
    }
    
    /**
     * Returns the type test expected from this MetaNode.
     * 
     * @return Type test expected from this MetaNode.
     */
    public final SchemaComponent getTypeTest() 
    {
        return m_typeTest;
    }

    public String toString() 
    {
        StringBuffer stringBuffer = new StringBuffer();

        // The axis type is used as an index into AxisTypes.NAMES, so a value outside that array
        // throws.
        stringBuffer.append( AxisTypes.NAMES[ m_axisType ] );
        stringBuffer.append( "::" );

        // With a nametest the output is kind(name) or kind(name, type). Without one it is kind().
        if( m_nameTest != null ) 
        {
            // Append kindTest literal.
            stringBuffer.append( NodeKind.getLiteralForm( m_kindTest ) );
            stringBuffer.append( "(" );

            // Append nametest in Clark form.
            stringBuffer.append( m_nameTest.getClarkForm() );

            // Append typeTest in Clark form.
            if( m_typeTest != null ) 
            {
                stringBuffer.append( ", " );
                stringBuffer.append( m_typeTest.getName().getClarkForm() );
            }
            
            stringBuffer.append( ")" );
        } 
        else 
        {
            // Append kindTest literal.
            stringBuffer.append( NodeKind.getLiteralForm( m_kindTest ) );
            stringBuffer.append( "()" );
        }

        return stringBuffer.toString();
    }
    
    /**
     * Compares this meta node to the given meta node.
     * @param genericMetaNode - the GenericMetaNode to compare to.
     * @return true if the given meta node represents the same location in the 
     * schema definition, otherwise false.
     */
    public boolean equals( GenericMetaNode genericMetaNode ) 
    {
        assert( genericMetaNode != null ) : 
            "GenericMetaNode::equals(): genericMetaNode is null.";

        // This overloads rather than overrides Object.equals, so hash-based collections still use
        // identity. The handle and parent are not compared, and the type test is compared by
        // identity.
        return ( m_axisType == genericMetaNode.m_axisType &&
                 m_depth == genericMetaNode.m_depth &&
                 m_kindTest == genericMetaNode.m_kindTest &&
                 ( m_nameTest == null ? genericMetaNode.m_nameTest == null : 
                   genericMetaNode.m_nameTest != null && m_nameTest.equals( genericMetaNode.m_nameTest ) ) &&
                 m_typeTest == genericMetaNode.m_typeTest );
    }

    /**
     * Set the axis type.
     */
    public void setAxisType( int axis ) 
    {
        // Changing the axis here does not recompute m_depth or the descendant flag that were
        // derived from it in the constructor.
        m_axisType = axis;
    }

    /**
     * Calculates the depth of this node relative to the root document node. The parent node
     * depth must be calculated before this method is called.
     */
    private void calculateDepth() 
    {
        // For example, with a parent at depth 2, ancestor or parent gives 1, self gives 2, and
        // attribute or child gives 3.
        switch( m_axisType ) 
        {
            case 0:
            case 6:
                // One less than parent's depth.
                m_depth = m_parent.getDepth() - 1;
                break;

            case 1:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Same as parent's depth: a sibling's, and so the following and preceding axes',
                // which the filter refuses.
                m_depth = m_parent.getDepth();
                break;

            case 2:
            case 3:
            case 4:
                // One more than parent's depth.
                m_depth = m_parent.getDepth() + 1;
                break;

            default:
                // With assertions disabled, an unknown axis leaves m_depth at 0.
                assert( false ) : "GenericMetaNode::calculateDepth(): unknown axis type.";
        }
    }

    /**
     * Return true if this node is either on the descendant axis, or is below another 
     * node on the descendant axis.  
     */
    private final boolean determineIsUnderDescendant()
    {
        // The parent's flag is a stored field computed in its own constructor, so this is a single
        // lookup, not a walk up the whole chain.
        return ( 
            m_axisType == 4 ||
            m_axisType == 5 ||
            
            // If this is not a descendant but there is a parent node, return whether the 
            // parent node is under descendant.  (Only the PSEUDO_ROOT parent will return 
            // false.)
            (                
                ( 
                    // Avoids calling isUnderDescendant on a null parent.
                    
                    m_parent != null &&
                    m_parent != SchemaDefinition.PSEUDO_ROOT
                ) && 
                ( 
                    ( ( GenericMetaNode ) m_parent ).isUnderDescendant()
                )
            )
        );
    }

    /**
     * The unique identifier of the meta node.
     */
    protected int m_handle;

    /**
     * The parent axis meta node.
     */
    protected MetaNode m_parent;

    /**
     * The nametest for this node.
     */
    protected QName m_nameTest;

    /**
     * The kinds test for this node.
     */
    protected int m_kindTest;

    /**
     * The axis type for this node.
     */
    protected int m_axisType;

    /**
     * The depth of this node (relative to a document root: root = 0).
     */
    protected int m_depth;

    /**
     * The type test for this node.
     */
    protected SchemaComponent m_typeTest;
    
    /**
     * The node is under descendant or is the descendant.
     */
    private final boolean m_isUnderDescendant;
}
