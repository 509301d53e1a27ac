/*
 * Common base for node constructor expressions, holding the content expression, the nesting depth
 * and two flags for type annotation and completion. Most compilation steps forward to the content:
 * setBase, inline and simplify act on it, and simplify collapses the node to EMPTY when the
 * content does. compose goes through translate, and getConcreteNode goes through simplify. imprint
 * and isPartOfSameNode use the depth assigned through setDepth to relate a node to its enclosing
 * element and to other parts of the same node.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Base class for node constructor expressions.
 *
 */
public abstract class NodeExpression
    extends Expression
    implements ProtoNode
{
    //
    // Constants
    //

    /** Class id. */
    public static final int CLASS_ID = getUniqueClassId();


    //
    // Data
    //

    /** The depth. */
    private int m_depth;

    /** The value expression. */
    private Sequence m_value;


    /** flag indicating whether or not this node has been annotated **/
    private boolean m_isTypeAnnotated;

    /** Whether we have found the end-tag for this node **/
    private boolean m_isComplete;

    //
    // Constructors
    //


    public NodeExpression()
    {
    }

    public NodeExpression(Sequence content)
    {
        m_value = content;
        // Depth stays 0 until setDepth assigns the nesting level.
        m_depth = 0;
    }

    protected NodeExpression(NodeExpression node)
    {
        super(node);
        m_value = (node.m_value != null) ? node.m_value.copy() : null;
        // The annotation and completion flags are not carried over, so the new node starts
        // unannotated and incomplete.
        m_depth = node.m_depth;
    }


    //
    // Methods
    //

    public final boolean isPartOfSameNode(NodeExpression node)
    {
        // Example: two constructors that both report node type 13 at depth 2 count as one node; a
        // difference in either value makes them separate.
        return (getNodeType() == node.getNodeType()) && (getDepth() == node.getDepth());
    }

    public final boolean isComplete()
    {
        return m_isComplete;
    }

    public final void markAsComplete()
    {
        m_isComplete = true;
    }

    public boolean checkLocalValidity()
    {
        // The default is false; subclasses may override it.
        return false;
    }

    // implemented only on node-constructors
    public abstract int getNodeType();

    // so avoid a bunch of node-constructors having to implement this identically
    public void annotate(SchemaComponent schemaComponent)
    {
        // isUnordered is a no-op, since nodes constructors always return an
        // ordered sequence
        setSequenceType(new SequenceType(ItemTypeFactory.getItemType(schemaComponent), SequenceType.EXACTLY_ONE));
        // Set after the type is replaced so that isTypeAnnotated reports the schema-derived type;
        // blockInstanceTyping clears it again.
        m_isTypeAnnotated = true;
    }

    public ElementExpression imprint(ElementExpression parent) {
        // Walk up to the closest element above this node's depth.
        while (parent != null && parent.getDepth() >= m_depth)
        {
            parent = parent.getParentElement();
        }

        // Set element's not-nil flag.
        if (parent != null) {
            // Only the element reached by the walk is marked; nothing is marked when the walk ends
            // at null.
            parent.setNotNil();
        }
        return parent;
    } // imprint(ElementExpression):ElementExpression

    public void setNodeBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schemaDefinition, Stack scope)
    throws TLException
    {
        // Goes through the overridable setBase, so NamedNode's version also binds the name.
        setBase(baseReferences, invalidate, schemaDefinition, scope);
    } // setNodeBase(MetaReferenceSet,boolean,SchemaDefinition,Stack)

    public final Sequence setValue(Sequence content)
    {
        m_value = content;
        return m_value;
    }

    /** Set depth. */
    public final void setDepth(int depth) {
        m_depth = depth;
    } // setDepth(int)

    /** Return depth. */
    public final int getDepth() {
        return m_depth;
    } // getDepth():int

    public Sequence getNodeValue() {
        return m_value;
    }

    public final Sequence getValue() {
        return m_value;
    }

    public boolean isStatic() {
        // A node constructor is never reported as static, whatever its content.
        return false;
    }

    public int getClassId()
    {
        return CLASS_ID;
    } // getClassId():int

    public Sequence inline() throws TLException
    {
        // Requires non-null content, unlike inlineConcreteNode, which skips a null value.
        m_value = m_value.inline(); // inline value
        return this;
    } // inline():Sequence

    public void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schemaDefinition, Stack scope)
    throws TLException
    {
        // Binds only the content, which must be non-null here.
        m_value.setBase(baseReferences, invalidate, schemaDefinition, scope);
    } // setBase(MetaReferenceSet,boolean,SchemaDefinition,Stack)

    public Sequence simplify() throws TLException
    {
        assert (m_value != null) : "NodeExpression::simplify(): m_value is null.";
        m_value = m_value.simplify();
        // An identity comparison against the shared EMPTY instance decides whether the whole
        // constructor disappears.
        return (Expression.EMPTY == m_value) ? Expression.EMPTY : this;
    } // simplify():Sequence

    public Provider compose(ExecutionPlan executionPlan, Provider step)
        throws TLException
    {
        // For node constructors, composing is the same as translating.
        return translate(executionPlan, step);
    } // compose(ExecutionPlan,Provider):Provider

    public Sequence getConcreteNode() throws TLException
    {
        // The concrete node is the simplified node, so it may be EMPTY.
        return simplify();
    } // getConcreteNode():Sequence

    public void inlineConcreteNode() throws TLException {
        m_value = (m_value != null) ? m_value.inline() : null;
    }

    public ProtoNode copyProtoNode()
    {
        // The cast relies on each subclass's copy returning another ProtoNode.
        return (ProtoNode) copy();
    } // copyProtoNode():ProtoNode

    public void setNodeLexicalValue(CharArrayReference lexicalValue)
    {
        setLexicalValue(lexicalValue);
    }

    public boolean isDynamic() {
        // Dynamic exactly when the content is not static; the content must be non-null.
        return !m_value.isStatic();
    }

    public boolean isContent()
    {
        return true;
    }

    public void blockInstanceTyping()
    {
        m_isTypeAnnotated = false;
    }

    protected Sequence fnData(Sequence checkedValue) throws TLException
    {
        // The content gets callFnData only when the value being checked is this node itself; any
        // other value is returned untouched.
        if (this == checkedValue)
        {
            m_value.callFnData();
        }
        return checkedValue;
    }

    protected boolean isTypeAnnotated()
    {
        return m_isTypeAnnotated;
    }

} // class NodeExpression
