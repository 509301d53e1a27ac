package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;

/**
 * Wraps a value in a ProtoNode.  Ultimately used to reduce the
 * ProtoNode down to a concrete {@link NodeExpression}, chosen by
 * the node type of the simplified value.
 *
 * @exclude
 */
public class ConcreteNodeExpression implements ProtoNode
{
    /**
     * The value stored in this node.
     */
    private Sequence m_value;
    protected CharArrayReference m_lexicalValue;

    private int m_depth;

    /**
     * Creates a ConcreteNodeExpression for the specified value.
     *
     * @param value Value of this node.
     */
    public ConcreteNodeExpression(Sequence value)
    {
        m_value = value;
    }


    private ConcreteNodeExpression(ConcreteNodeExpression expression)
    {
        // The value is copied so simplifying one copy does not change the other; the lexical value
        // is shared.
        m_value = expression.m_value.copy();
        m_lexicalValue = expression.m_lexicalValue;

        m_depth = expression.m_depth;
    }

    /**
     * Attempts to reduces this ProtoNode to a concrete {@link Expression}.
     * The value of this ProtoNode is examined for simplification.  If
     * simplification reduces the value to <b>EMPTY</b> then <b>EMPTY</b>
     * is returned.   Otherwise the simplified value is used to construct
     * a NodeExpression and set the value of this node.
     * <br><br>
     * Static Errors are logged for items within the value of this node that
     * potentially represent entire document nodes.
     *
     * @return Concrete NodeExpression constructed from the value of this
     * ProtoNode, or <b>EMPTY</b> if a value of EMPTY remains after
     * simplification.
     */
    public Sequence getConcreteNode() throws TLException
    {
        // The simplified value replaces the stored one, so later calls see the simplified form.
        m_value = m_value.simplify();

        // An empty value after simplification yields EMPTY and no node is built.
        if (m_value.getCount() == 0)
            return Expression.EMPTY;

        SequenceType st = m_value.getSequenceType();

        if (st == SequenceType.EMPTY)
            return Expression.EMPTY;

        NodeExpression node = null;

        // The node kind code of the simplified type chooses the concrete expression class; any
        // code not listed leaves node null and fails the assertion, or fails at setDepth when
        // assertions are off.
        switch (st.getNodeType())
        {
        case 1:
            node = new ElementExpression(null, m_value);
            // Element, attribute and processing-instruction nodes take the full sequence type
            // here; the other kinds keep their own.
            node.setSequenceType(st);
            break;
        case 2:
            node = new AttributeExpression(null, m_value);
            node.setSequenceType(st);
            break;
        case 3:
        case 16:
            // Text content is built without atomizing its value.
            boolean atomize = false;
            node = new TextNodeExpression(m_value, atomize);
            break;
        case 9:
            node = new DocNodeExpression(m_value);
            // A document node nested in a constructor is still built but logged as a static error
            // at level 2.
            StaticContext.getInstance().log(
                2,
                TypeException.containedDocumentNode(
                m_lexicalValue.toString()));
            break;
        case 8:
            node = new CommentExpression(m_value);
            break;
        case 4:
        case 15:
        case 17:
            node = new GenericNodeExpression(m_value);
            break;
        case 7:
            node = new PIExpression(null, m_value);
            node.setSequenceType(st);
            break;
        case 18:
            node = new BinaryNodeExpression(m_value);
            break;
        default:
            assert false :
            "NodeExpression::getConcreteNode(): Unsupported NodeType " +
            "(" + st.getNodeType() + ").";
        }

        // Depth and lexical value are carried over so nesting and error messages survive the
        // conversion.
        node.setDepth(m_depth);
        node.setLexicalValue(m_lexicalValue);

        return node;
    }

    /**
     * Sets lexical value of this node.
     * @param value The lexical value.
     */
    public void setNodeLexicalValue(CharArrayReference value)
    {
        m_lexicalValue = value;
    }

    /**
     * Sets the depth of this node.
     * @param depth Value of the depth
     */
    public final void setDepth(int depth)
    {
        m_depth = depth;
    }

    /**
     * Inlines the value of this node
     * @see Expression#inline()
     */
    public void inlineConcreteNode() throws TLException
    {
        m_value = m_value.inline();
    }

    /** @exclude */
    public final boolean isContent()
    {
        return true;
    }

    /**
     * @see ProtoNode#copyProtoNode()
     */
    public ProtoNode copyProtoNode()
    {
        return new ConcreteNodeExpression(this);
    }
    /**
     * Returns the Depth value of this ProtoNode
     * @return this ProtoNode's Depth value
     */
    public final int getDepth()
    {
        return m_depth;
    }

    /**
     * Returns the value contained within the node
     * @return Value of this node.
     */
    public Sequence getNodeValue()
    {
        return m_value;
    }

    //------------------------------------------------------------
    // Construct-Time normalization support.
    //------------------------------------------------------------
    /**
     * Imprints this ProtoNode with the specified element by
     * determining if this ProtoNode should be a member of the
     * specified element and if necessary moving up to an
     * enclosing element.
     *
     * @param element Current active parent element
     * @return Given parent element, or higher parent as necessary
     * -based on nesting
     */
    public ElementExpression imprint(ElementExpression element)
    {
        // Climbs to the nearest enclosing element whose depth is less than this node's depth; an
        // element at the same depth is a sibling, not a parent.
        while (element != null && element.getDepth() >= m_depth)
            element = element.getParentElement();

        // Having content means the parent element is not nil.
        if (element != null)
            element.setNotNil();

        return element;
    }

    /**
     * Sets the base of the node.
     *
     * @param extRef current external references.
     * @param invalidate invalidation flag passed on to the value
     * @param schema Schema's defining the base being declared
     * @param stack stack of meta reference sets
     * @throws TLException if a static error occurs.
     */
    public void setNodeBase(
        MetaReferenceSet extRef,
        boolean invalidate,
        SchemaDefinition schema,
        Stack stack)
    throws TLException
    {
        (getNodeValue()).setBase(extRef, invalidate, schema, stack);
    }

    /**
     * Inspects embedded expressions and reduces away those which
     * are superceded by a more recent declaration, thus ensuring
     * future declarations are not ignored.
     *
     * @param element Expression to test for dominance
     * @return true if expression was reduced away
     * @throws com.drabenix.error.TLException if a static error occurs.
     */
    public boolean normalize(ElementExpression element)
    throws TLException
    {
        return((m_value).normalize(element));
    }
}
