package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.BasicTypes;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.EndTextNode;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.ValidateBegin;
import com.drabenix.xquery.plan.physical.cache.CacheRedirect;

/**
 * Represents a node constructor.  This class holds all its child
 * nodes and handles their normalization, simplification and
 * translation.
 */
public class ConstructorExpression extends Expression
{
/**
 * Unique Class ID for this Expression
 * @see Expression#getClassId
 */
public static final int CLASS_ID = Expression.getUniqueClassId();

/**
 * List of Expressions, each one representing a node in this Constructor.
 */
private ProtoNode[] m_nodes;

/**
 * Count of ProtoNodes.
 */
private int m_count = 0;

//------------------------------------------------------------
// The following are flags used to pass implied data to the
// translation phase.
//------------------------------------------------------------
/** Do all children form a STATIC expression? */
private boolean m_isStatic = false;

/** Has this Constructor been requested in a Direct context? */
private final boolean m_isDirect;

/** Is this Constructor Directly Validated? */
private boolean m_isValidated;

/** Validation mode to be used on this Constructor */
private int m_validationMode;

//------------------------------------------------------------
// Constructors.
//------------------------------------------------------------
/**
 * Creates an empty direct constructor.
 */
protected ConstructorExpression()
{
    // An empty direct constructor; simplify returns EMPTY for it.
    this(new ProtoNode[0], true);
}

/**
 * Creates a ConstructorExpression.
 */
public ConstructorExpression(ProtoNode[] nodes, boolean isDirect)
{
    m_nodes = nodes;
    // m_count may later fall below the array length as nodes are removed; only the first m_count
    // entries are live.
    m_count = m_nodes.length;
    m_isDirect = isDirect;
}

/**
 * Copy constructor.
 */
private ConstructorExpression(ConstructorExpression expression)
{
    super(expression);
    m_nodes = new ProtoNode[expression.m_nodes.length];

    for (int i=0; i<m_nodes.length; i++)
        m_nodes[i] = expression.m_nodes[i].copyProtoNode();

    m_count = expression.m_count;

    // Validation state is not copied; simplify recomputes it.
    m_isStatic = expression.m_isStatic;

    m_isDirect = expression.m_isDirect;
}

/**
 * @see Expression#inline()
 */
public Sequence inline()
throws TLException
{
    for (int i=0; i<m_nodes.length; i++)
        m_nodes[i].inlineConcreteNode();

    return this;
}

/**
 * Sets whether this constructor is flagged as unordered.
 */
public void setIsUnordered(boolean unordered)
{
    super.setIsUnordered(unordered);
}

/**
 * Outside classes may need to know this.
 */
public final boolean isStatic()
{
    return m_isStatic;
}

/**
 * @see Expression#getClassId
 */
public final int getClassId()
{
    return CLASS_ID;
}

//------------------------------------------------------------
// Metainfo
//------------------------------------------------------------
/**
 * Returns the generic meta information, marked as constructed.
 */
public MetaReferenceSet getMetaInfo()
{
    // Decorate constructor with generic meta-data
    MetaReferenceSet refs = verifyGenericallyDecorated();

    // Mark all child values as constructed
    return(refs.markAsConstructed());
}

//------------------------------------------------------------
// Pass-Ons to children.
//------------------------------------------------------------
/**
 * Assigns a Base to the members of this Constructor, normalizing
 * first.
 */
public void setBase(
    MetaReferenceSet extRef,
    boolean invalidate,
    SchemaDefinition schema,
    Stack stack)
throws TLException
{
    // Normalization runs first so nodes superseded by later declarations are gone before bases are
    // set.
    normalize(null, 0);

    //Mark this stack level
    int stackSize = stack.getSize();
    int depth = -1;
    StaticContext context = StaticContext.getInstance();
    // The namespaces that the nodes declare are dropped after them, so they hold for this
    // constructor only.
    PrefixMapping active = context.getActiveNamespaces() == null ? null : context.getActiveNamespaces().copy();
    for (int i=0; i<m_count; i++)
    {
        int nodeDepth = m_nodes[i].getDepth();
        // A depth no greater than the previous one means a nested scope has closed, so its
        // namespaces are unwound.
        if (nodeDepth <= depth)
        {
            //we've come out of a subscope, clean up all our active namespaces
            //that have been declared at this depth or higher
            context.unwindActiveNamespaces(nodeDepth);
        }

        invalidate(stack, m_nodes[i], extRef, schema);

        depth = nodeDepth;
    }
    context.setActiveNamespaces(active);
    //Remove items now invalidated from external references
    if (invalidate)
        MetaReferenceSet.prune(stackSize, stack);
}

/**
 * Inspects embedded expressions and reduces away those which
 * are superceded by a more recent declaration, thus ensuring
 * future declarations are not ignored.
 *
 * @param element Expression against which to test, in order to
 * determine if this expression is dominated (and therefore dead).
 */
public boolean normalize(ElementExpression element)
throws TLException
{
    normalize(element, 0);
    // True when normalization removed every node.
    return(m_count == 0);
}

/**
 * Changes the specified Element the new parent of everything under
 * this Expression
 */
public final void setParentElement(ElementExpression element)
{
    for (int i=0; i<m_count; i++)
        element = m_nodes[i].imprint(element);
}

//------------------------------------------------------------
// Simplification
//------------------------------------------------------------
/**
 * Simplifies the entire subtree and intelligently determines
 * it typing.
 */
public final Sequence simplify()
throws TLException
{
    assert m_nodes != null :
    "ConstructorExpression::simplify(): m_nodes is null.";

    //-----------------------------------------------------------
    // 1. Kill empty nodes.
    // 2. In document order, remember last node and call
    //    'markAsComplete()' on it once a node of a different
    //    node follows.
    //-----------------------------------------------------------
    if (m_count == 0)
    {
        return EMPTY;
    }

    //-----------------------------------------------------------
    // Determine if the constructor is Statically Validated
    //-----------------------------------------------------------
    StaticContext context = StaticContext.getInstance();

    m_validationMode = ValidateExpression.getValidationMode(context);

    // Validation mode 1 means skip validation.
    boolean skip = (m_validationMode == 1);
    boolean basic = (context.getInScopeSchemas() == BasicTypes.getInstance());

    // Only direct constructors are validated, and only when validation is not skipped and schemas
    // beyond the basic types are in scope.
    m_isValidated = (m_isDirect && !skip && !basic);

    m_isStatic = true;

    NodeExpression last = null;
    Sequence concreteNode;

    for (int i=0; i<m_count; i++)
    {
        concreteNode = m_nodes[i].getConcreteNode();
        // The unordered flag is set on the result before it is checked for EMPTY.
        concreteNode.setIsUnordered(m_isUnordered);

        if (concreteNode != m_nodes[i])
        {
            if (concreteNode == Expression.EMPTY)
            {
                // An EMPTY child is removed by shifting the tail left; i is decremented so the
                // shifted-in node is checked next.
                System.arraycopy(m_nodes, i+1, m_nodes, i, m_count - i - 1);
                m_count--;
                i--;
                continue;
            }

            m_nodes[i] = (NodeExpression) concreteNode;
        }

        NodeExpression node = (NodeExpression) concreteNode;

        //-------------------------------------------------------
        // Determine if this constructor is Validated
        //-------------------------------------------------------
        if (!m_isValidated &&
            m_isDirect &&
            !skip)
            m_isValidated = node.checkLocalValidity();

        // Determine if the constructor is static.
        if (m_isStatic && !node.isStatic())
            m_isStatic = false;


        // A document node as the first child is allowed; after the first position it is a static
        // error.
        if (i>0 &&
            concreteNode != null &&
            concreteNode.getSequenceType().matchesItemType(Document.DOCUMENT_NODE))
        {
            logStaticError(
            TypeException.containedDocumentNode(getLexicalValue().toString()));
        }

        // A node is marked complete once the next node no longer belongs to it, so runs of the
        // same node are finished together.
        if (last != null && !last.isPartOfSameNode(node))
            last.markAsComplete();

        last = node;
    }

    if (last != null)
        last.markAsComplete();

    if (m_count == 0)
        return EMPTY;


    // The validator may clear m_isValidated, turning validation off for translation.
    if (m_isValidated)
        m_isValidated = ConstructorValidator.validate(
                                StaticContext.getInstance(), m_nodes, m_count,
                                m_validationMode);

    //-----------------------------------------------------------
    // Set sequence type based on type of first child.
    //-----------------------------------------------------------
    setSequenceType(((Sequence) m_nodes[0]).getSequenceType());

    //-----------------------------------------------------------
    // Determine parent elements
    //-----------------------------------------------------------
    ElementExpression element = null;

    // Parent links are assigned in document order, each node climbing from the previous node's
    // parent.
    for (int i=0; i<m_count; i++)
        element = m_nodes[i].imprint(element);

    return this;
}

/**
 * @see Expression#translate
 */
public final Provider translate(ExecutionPlan plan, Provider step)
throws TLException
{
    //-----------------------------------------------------------
    // Redirect the output of this constructor into a cache.
    //-----------------------------------------------------------
    CacheRedirect redirect = new CacheRedirect(getLexicalValue(),
    m_fnData ? 8 : 0);

    plan.addCacheRedirect(redirect);

    //-----------------------------------------------------------
    // Add in Construct-Time validation markers.
    //-----------------------------------------------------------
    ValidateBegin validateBegin = null;

    if (m_isValidated)
    {
        validateBegin = new ValidateBegin(getLexicalValue(),
        m_validationMode,
        false);

        // Validation markers must bracket the child nodes; getEnd closes the same begin marker.
        plan.add(validateBegin);
    }

    //-----------------------------------------------------------
    // Translate Children.
    //-----------------------------------------------------------
    step = translateNodes(plan.getDepth(), plan, step);

    //-----------------------------------------------------------
    // Close validation.
    //-----------------------------------------------------------
    if (m_isValidated)
        plan.add(validateBegin.getEnd());

    // The constructor's result is what the cache redirect yields, not the last child's provider.
    return plan.endCacheRedirect(redirect);
}

/**
 * Composes the nodes of this constructor directly into the plan,
 * unless fn:data is requested.
 */
public Provider compose(ExecutionPlan plan, Provider step)
throws TLException
{
    assert plan != null :
    "ConstructorExpression::translate(): executionPlan is null.";

    //-----------------------------------------------------------
    // ATOMIZE && disable direct constructor
    //-----------------------------------------------------------
    if (m_fnData)
        return super.compose(plan, step);

    //-----------------------------------------------------------
    // Add in Construct-Time validation markers.
    //-----------------------------------------------------------
    ValidateBegin validateBegin = null;

    if (m_isValidated)
    {
        validateBegin = new ValidateBegin(getLexicalValue(),
        m_validationMode,
        false);

        plan.add(validateBegin);
    }

    //-----------------------------------------------------------
    // Translate Children.
    //-----------------------------------------------------------
    step = translateNodes(plan.getDepth(), plan, step);

    //-----------------------------------------------------------
    // Close validation.
    //-----------------------------------------------------------
    if (m_isValidated)
        step = ((Provider)plan.add(validateBegin.getEnd()));

    // When validated, the end marker becomes the returned step instead of the last child.
    return step;
}

/**
 * Simply concatenates all child nodes.  Used in messages
 * more than anything else.
 * @see #getLexicalValue
 */
public String toString()
{
    UnsyncStringBuffer buffer = new UnsyncStringBuffer();

    for (int i=0; i<m_count; i++)
        buffer.append(m_nodes[i].toString());

    return(buffer.toString());
}

//------------------------------------------------------------
// Abstract Methods.
//------------------------------------------------------------
/** @see Expression#copy() */
public Sequence copy()
{
    return new ConstructorExpression(this);
}

//------------------------------------------------------------
// Utilities
//------------------------------------------------------------
/** Handles normalization starting at a given offset */
private int normalize(ElementExpression dominant, int start)
throws TLException
{
    int depth = -1;

    // If we have a dominant node, only process nodes deeper than the parent.
    // (Special Case) a constructor can have one element as its only child
    if (dominant != null && m_count != 1)
        depth = dominant.getDepth();

    // Iterate while not hitting a Node that is superior to the element
    int i = start;
    // Stops at the first node no deeper than the dominant element; that index is returned so the
    // caller resumes there.
    for (; i<m_count && m_nodes[i].getDepth() > depth; )
    {
        // If the pretender is an element, recursively normalize all its children
        ProtoNode pretender = m_nodes[i];
        if (pretender instanceof ElementExpression)
            i = normalize((ElementExpression) pretender, i+1);

        else if (pretender.normalize(dominant))
        {
            // Shift the tail down over the removed node
            if (i < m_count - 1)
                System.arraycopy(m_nodes, i+1, m_nodes, i, m_count - i - 1);

            // Remove element
            m_count--;
        }
        else i++;
    }
    return i;
}

/**
 * Marks a ProtoNode as invalidated
 */
private void invalidate(Stack stack,
                        ProtoNode node,
                        MetaReferenceSet refs,
                        SchemaDefinition schema)
throws TLException
{
    node.setNodeBase(refs, false, schema, stack);
}

/**
 * Constructs a Serial Plan from this Constructor.
 */
private Provider translateNodes(int top, ExecutionPlan plan, Provider step)
throws TLException
{
    //-----------------------------------------------------------
    // Compose each node at its depth relative to the top.
    //-----------------------------------------------------------
    Provider next = null;


    for (int i=0; i<m_count; i++)
    {
        NodeExpression node = (NodeExpression) m_nodes[i];
        // Each child composes at the plan's current depth plus its own relative depth.
        plan.setDepth(top + node.getDepth());

        // Do not attempt to determine instance typing info if Constructor is
        // validated.
        if (m_isValidated)
            node.blockInstanceTyping();
        // Every child is composed from the same incoming step; only the last child's provider is
        // returned, and it is null when there are no nodes.
        next = node.compose(plan, step);
	}

    //-----------------------------------------------------------
    // Done.
    //-----------------------------------------------------------
    plan.setDepth(top);

    // #EndText Marker -- Is top-level?
    plan.add(new EndTextNode(plan.getDepth() == 0));

    return next;
}


} //class ConstructorExpression
