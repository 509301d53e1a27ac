package com.drabenix.xquery.common;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;

/**
 * Slot 0 of m_metaNodes always holds the shared PSEUDO_ROOT, so real nodes start at handle 1.
 */
public abstract class AbstractSchemaDefinition implements SchemaDefinition {

    //******************************** Member Variables ********************************
    //
    //*****************************************************************************************

    protected MetaNode[]          m_metaNodes;
    protected int                 m_metaNodeCount;

    static Class abstractSchemaDefinitionClass;
	
    protected static final int DEFAULT_BUFFER_SIZE = 64;

    /**
     * Constructor is merely a place holder. It relies on subclasses to perform
     * all of the heavy lifting...
     */
    public AbstractSchemaDefinition() {
        m_metaNodes = new MetaNode[DEFAULT_BUFFER_SIZE];
        // PSEUDO_ROOT is shared, so every instance sets its handle to 0 again; its position in the
        // array must stay at 0.
        PSEUDO_ROOT.setHandle(0);
        m_metaNodes[0] = PSEUDO_ROOT;
        m_metaNodeCount = 1;
    }

    public final MetaNode getMetaNode(int p_metaNode) {
        // Valid handles run from 0 to m_metaNodeCount - 1; out-of-range values are caught only
        // with assertions enabled.
        assert ((p_metaNode >= 0) && (p_metaNode < m_metaNodeCount)) : "AbstractSchemaDefinition::getMetaNode(): nodeNumber out of range.";
        return m_metaNodes[p_metaNode];
    }

    public final int getNodeCount() {
        return m_metaNodeCount;
    }

    /**
     * Ignores the axis and the node test and always includes node 1, the first node after the
     * pseudo root.
     */
    public void getBinaryMetaNodes(SchemaIterator p_metaNodes,
            int p_axis,
            CharSequence p_nodeTest,
            MetaNode p_metaNode) {
        // We should take the source of the MetaNode into consideration...
        p_metaNodes.target(this);
        p_metaNodes.include(1);
    }

    /**
     * Find the MetaNodes of a particular axis type. Axis is an integer
     * that should match one of the constants in <code>AxisTypes</code>.
     *
     *@param  p_metaNodes		Iterator that receives the MetaNodes.
     *@param  p_axis     		The axis value.
     *@param  p_nodeName     	The requested MetaNode's name.
     *@param  p_component       The schema component of the requested nodes.
     *@param  p_metaNode        The MetaNode the axis starts from.
     *@see AxisTypes
     */
    public void getMetaNodes(SchemaIterator p_metaNodes,
            int p_axis,
            QName p_nodeName,
            SchemaComponent p_component,
            MetaNode p_metaNode) {

        // FOLLOWING, PRECEDING and their sibling axes have no case; GenericSchemaDefinition takes
        // them first, and here they hit the default, which only asserts.
        switch (p_axis) {
			
			case AxisTypes.ANCESTOR_OR_SELF:
				getAncestorNodes(p_metaNodes, p_nodeName, p_component,
						p_metaNode, true);
				break;

			case AxisTypes.ATTRIBUTE:
				getAttributeNodes(p_metaNodes, p_nodeName, p_component, p_metaNode);
				break;

			case AxisTypes.CHILD:
				getChildNodes(p_metaNodes, p_nodeName, p_component, p_metaNode);
				break;

			case AxisTypes.DESCENDANT_OR_SELF:
				getDescendantNodes(p_metaNodes, p_nodeName, p_component,
						p_metaNode, true);
				break;

			case AxisTypes.PARENT:
				getParentNodes(p_metaNodes, p_nodeName, p_component, p_metaNode);
				break;

			case AxisTypes.SELF:
				getSelfNode(p_metaNodes, p_nodeName, p_component, p_metaNode);
				break;
			case AxisTypes.ANCESTOR:
				getAncestorNodes(p_metaNodes, p_nodeName, p_component,
						p_metaNode, false);
				break;
			case AxisTypes.DESCENDANT:
				getDescendantNodes(p_metaNodes, p_nodeName, p_component,
						p_metaNode, false);
				break;
            
			default:
                assert (false) : "ConcreteSchemaDefinition::getMetaNodes(): invalid axis type.";
        }
    }

    /**
     * Find the pseudo root MetaNode of this document.
     */
    public final MetaNode getRoot() { return PSEUDO_ROOT; }    
    
    static final Class loadClass(String p_name) {
        
		try {
		
			return Class.forName(p_name);
			
		} catch (ClassNotFoundException cnfe) {

			throw new NoClassDefFoundError(cnfe.getMessage());
			
		}

	}

}
