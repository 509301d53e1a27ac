package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

/**
 * Default MetaNode; a subclass overrides the notification hooks to track children and attributes.
 */
public class AbstractMetaNode implements MetaNode {

	//******************************** Member Variables ********************************
	//	
	//*****************************************************************************************

	protected MetaNode m_parent;
	protected QName    m_name;

	protected int  m_nodeType;
	protected int  m_depth;

	private   int  m_handle;
	private   int  m_dataType;
	private   boolean m_complex;

	//******************************** Methods ********************************
	//	
	//*****************************************************************************************

	/**
	 * Create the AbstractMetaNode and set all variables to defaults. Should only be used by the master
	 * root.
	 */
	AbstractMetaNode() {
		
		m_name     = SchemaDefinition.ANY;
		m_depth    = -1;
		m_nodeType = 9;
		m_dataType = 1;
		m_handle   = 0;

		m_parent   = null;
		
		m_complex  = true;
		
	}

	/**
	 * Create the AbstractMetaNode and initialize all of the member variables.
	 * 
	 *@param  p_name	   The name of the element or attribute
	 *@param  p_depth      The depth of this node in the instance tree.
	 *@param  p_nodeType   The node type of the node. One of Element Node, Attribute Node,
	 *							or Document Node.
	 *@param  p_datatype   The data type of the node.
	 */
	public AbstractMetaNode(QName p_name,
							int	p_depth,
							int	p_nodeType,
							int	p_datatype) {

		m_name     = p_name;
		m_depth    = p_depth;
		m_nodeType = p_nodeType;
		m_dataType = p_datatype;
		// -1 marks a handle not yet assigned; the schema definition sets the real one.
		m_handle   = -1;

		m_parent   = null;
	}
	
	public boolean isComplex() {
		return m_complex;
	}
	
	public void setComplex(boolean p_complex) {
		m_complex = p_complex;
	}

	/**
	 * Retrieve the name of the node.
	 */
	public final QName getName() { return m_name; }

	/**
	 * Get the depth of this node in the instance tree. Note that the pseudo root has
	 * a depth of -1.
	 */
	public final int getDepth()    { return m_depth; }
	public final int getNodeType() { return m_nodeType; }
	public final int getDataType() { return m_dataType; }

    /**
     * The content type is always null for this type of node.
     * 
     */
    public final CharArrayReference getContentType() { return null; }

	public final int	getHandle(){ return m_handle; }

	public final void	setHandle(int p_handle){ m_handle = p_handle; }

	public final MetaNode getParent(){ return m_parent; }
	
	/**
	 * p_parent must not be null when this node's type is 1, because the parent is then marked
	 * complex.
	 */
	public final void setParent(MetaNode p_parent) {
		
		m_parent = p_parent;
		if(m_nodeType == 1){
			p_parent.setComplex(true);
		}
	}
	
	public void childNotification(int p_childDepth, MetaNode p_childMetaNode){
	}

	public void attributeNotification(int p_childDepth, MetaNode p_childMetaNode){
	}

	public String toString() {
		return (new StringBuffer()).append("(").append(m_handle).append(")")
								   .append(m_name.toString()).append(" at ")
								   .append(m_depth).toString();
	}

}
