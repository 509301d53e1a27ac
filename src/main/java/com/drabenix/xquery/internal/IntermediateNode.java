package com.drabenix.xquery.internal;

import com.drabenix.xml.types.UniqueId;
import com.drabenix.util.xml.QName;

/**
 * A node in a singly linked list of intermediate nodes.
 */
public class IntermediateNode {

    // The depth of the node in the document
    private int m_depth;

    // The name of the node
    private QName m_name;

    // The value of the node
    private CharSequence m_value;

    // The next node pointed to
    private IntermediateNode m_next;

    // The reference to the node in the document
    private UniqueId m_uniqueId;

    // The type of the node
    private int m_type;

    /**
     * Constructs a new IntermediateNode 
     *
     * @param name The name of a node.
     * @param depth The level that this node appears in
     *   an XML document.
     * @param value The value of the node.
     * @param uniqueId A unique id to locate the node in
     *   an XML document.
     * @param type The type of the node.
     */
    public IntermediateNode(QName name, int depth, CharSequence value, UniqueId uniqueId, int type) {
        m_name = name;
        m_depth = depth;
        m_value = value;
        m_uniqueId = uniqueId;
        m_type = type;
    }

    /**
     * Sets the next node for this node
     *
     * @param next The IntermediateNode to be pointed to
     */
    public void setNext(IntermediateNode next) {
        // Passing null cuts the list after this node.
        m_next = next;
    }

    /**
     * Gets the next node pointed to
     *
     * @return The IntermediateNode pointed to
     */
    public IntermediateNode getNext() {
        return m_next;
    }

}
