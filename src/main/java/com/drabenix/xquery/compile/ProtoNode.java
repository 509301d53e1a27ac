package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;

/**
 * ProtoNode
 */
public interface ProtoNode {
    /**
     * Returns the concrete node associated with this trunk node.
     * @return  The concrete node for this trunk node.
     * @exception TLException   Exception thrown during getConcreteNode()
     */
    Sequence getConcreteNode() throws TLException;

    /**
     * Sets the node lexical value.
     * @param   lexicalValue        The node lexical value.
     */
    void setNodeLexicalValue(CharArrayReference lexicalValue);

    /**
     * Sets the node depth.
     * @param   depth               The node depth.
     */
    void setDepth(int depth);

    /**
     * Returns the node depth.
     * @return  The node depth.
     */
    int getDepth();

    /**
     * Returns the node's children.
     * @return  The node children.
     */
    Sequence getNodeValue();

    /**
     * Imprint the element onto the trunk node.
     * @param   parent      The element to imprint.
     * @return  The resulting element expression.
     */
    ElementExpression imprint(ElementExpression parent);

    /**
     * Normalize the trunk node using the element.
     * @param   element         The element.
     * @return  True if the contents contains text nodes, false otherwise.
     * @exception TLException   A circular dependency occurred while
     *                          normalizing the contents.
     */
    boolean normalize(ElementExpression element) throws TLException;

    /**
     * Calls setBase on this node.
     * @param   invalidate          Whether the meta information should be invalidated.
     * @exception TLException
     */
    void setNodeBase(
        MetaReferenceSet            baseReferences,
        boolean                     invalidate,
        SchemaDefinition            definition,
        Stack                       stack

    ) throws TLException;

    /**
     * Inlines the nodes in the concrete node.
     * @exception TLException   Exception thrown during inlineConcreteNode().
     */
    void inlineConcreteNode() throws TLException;

    /**
     * Returns a copy of this proto node.
     * @return  A copy of this proto node.
     */
    ProtoNode copyProtoNode();

    /**
     * Is this node content?
     * @return  True if this node is content, false otherwise.
     */
    boolean isContent();

}
