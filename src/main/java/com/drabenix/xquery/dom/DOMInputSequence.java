/*
 * Evaluates a chain of schema steps over a W3C DOM tree and yields the matching nodes one at a
 * time. includeMetaNode must run once before navigation to collect the steps, and create sets the
 * input mode and the typed-value holder. hasNext and next then call findNext, which keeps a stack
 * of matched nodes, one per step, and backtracks when a step runs out. A sequence built by load
 * takes its context from its parent's current node, and verifyInContext resets its position
 * whenever that parent moves. The accessors such as getTypedValue and getItemType read the current
 * node.
 */
package com.drabenix.xquery.dom;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.generic.GenericMetaNode;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.DOMRenderer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.RawOutputSequence;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Defines the behavior of an <code>InputSequence</code> against the W3C DOM.
 */
public class DOMInputSequence implements InputSequence {
    /**
     * Sequence whose current node supplies this sequence's context; null only for the top-level
     * sequence.
     */
    private DOMInputSequence m_parent;
    /**
     * Node last returned by next(). findNext also passes it to match() as the resume point, so the
     * next search continues after it.
     */
    private Node m_current;
    /**
     * Last node returned, kept even after m_current is cleared; findNext compares it against the
     * context when there are no steps.
     */
    private Node m_previousSuccess;
    /**
     * Nodes returned once m_beginTracking is set; seen() searches it so an ancestor reached from
     * several descendants is returned only once.
     */
    private ArrayList m_successes;
    /**
     * Node the first step is matched against; for child sequences verifyInContext replaces it with
     * the parent's current node.
     */
    private Node m_context;
    private TypedValue m_typedValue;
    /**
     * Holds one matched node for each step before the step being searched, so its size equals the
     * index of the active step.
     */
    private Stack m_match;
    private GenericSchemaDefinition m_genericSchemaDefinition;
    /**
     * Steps ordered from the outermost step down to the leaf; only the first m_stepCount entries
     * are used.
     */
    private GenericMetaNode[] m_steps;
    protected int m_stepCount;
    /**
     * Reused by getTypedValue to build element and document text without allocating a new buffer
     * each call.
     */
    private UnsyncStringBuffer m_buffer;
    /**
     * Index of the last attribute returned on the attribute axis; -1 means the search starts at
     * the first attribute.
     */
    private int m_attributeIndex;
    /**
     * Set by hasNext when m_next already holds the following result, so next() consumes it instead
     * of searching again.
     */
    private boolean m_alreadyAtNext;
    private Node m_next;
    private final QueryRuntime m_queryRuntime;
    private int m_inputMode;
    private final QNameTable m_nameTable;
    /**
     * Guards prepare() so the axis rewrite is applied only once.
     */
    private boolean m_initialized;
    /**
     * Turned on after a parent, ancestor or ancestor-or-self last step first matches; from then on
     * next() records its results in m_successes.
     */
    private boolean m_beginTracking;

    // the number elements in the steps and results collections is expected to be small, so we'll allocate blocks of this size
    private static final int ALLOCATION_SIZE = 4;

    /**
    * Creates a new <code>DOMInputSequence</code>.
    * <p />
    * The new <code>DOMInputSequence</code> is empty upon creation.
    * After construction, a <code>GenericMetaNode</code> can be added that can be
    * used to traverse the underlying data structure.
    *
    * <p />
    * <b>Note</b><br />
    * This constructor is protected because all but the top-level <code>DOMInputSequence</code>
    * are created by calling the <code>load()</code> member function.
    * <p />
    * @param genericSchemaDefinition the <code>GenericSchemaDefinition</code> that
    * is being used by the engine.
    * @param parent the shared copy of the parent InputSequence.
    * @param queryRuntime the <code>QueryRuntime</code> object that exposes
    * engine services.
    */
    protected DOMInputSequence(
        QueryRuntime queryRuntime,
        GenericSchemaDefinition genericSchemaDefinition,
        DOMInputSequence parent
    ) {
        // Used by load() for nested sequences, so a parent is required here.
        assert queryRuntime != null:
            "DOMInputSequence(): queryRuntime is null.";

        assert parent != null:
            "The parent of this non-top-level InputSequence my not be null.";

        m_queryRuntime = queryRuntime;
        m_nameTable = queryRuntime.getNameTable();
        init(genericSchemaDefinition, parent);
    }

    /**
    * Creates a new <code>DOMInputSequence</code>.
    * This constructor may <b>only</b> be used to construct the top-level
    * DOMInputSequence.
    * <p />
    * The new <code>DOMInputSequence</code> is empty upon creation.
    * After construction, a <code>GenericMetaNode</code> can be added that can be
    * used to traverse the underlying data structure.
    * @param genericSchemaDefinition the <code>GenericSchemaDefinition</code> that
    * is being used by the engine.
    * @param queryRuntime the <code>QueryRuntime</code> object that exposes
    * engine services.
    */
    protected DOMInputSequence(
        QueryRuntime queryRuntime,
        GenericSchemaDefinition genericSchemaDefinition
    ) {
        // Top-level constructor; with no parent, findNext takes its first context from m_context,
        // which a subclass sets through setContext.
        assert queryRuntime != null:
            "DOMInputSequence(): queryRuntime is null.";

        m_queryRuntime = queryRuntime;
        m_nameTable = queryRuntime.getNameTable();
        init(genericSchemaDefinition, null);
    }


    /**
     * True before the first successful next() and again after next() finds nothing, because next()
     * stores the null result in m_current.
     */
    public final boolean isEmpty() {
        return (m_current == null);
    }

    /**
     * No properties are exposed, so the result is always emptied.
     */
    public final void getProperty(TypedValue typedValue, QName property) {
        assert typedValue != null:
            "DOMInputSequence::getProperty(): result is null.";
        typedValue.makeEmpty();
    }

    public void getDocumentURI(XSString string) throws TLException {
        string.makeEmpty();
    }

    public void getNodeKind(XSString string) throws TLException {
        assert m_current != null:
            "This function may not be called when the current node is null.";

        switch (m_current.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
                NodeKind.attach(1, string);
                break;

            case Node.CDATA_SECTION_NODE:
                NodeKind.attach(4, string);
                break;

            case Node.COMMENT_NODE:
                NodeKind.attach(8, string);
                break;

            case Node.DOCUMENT_NODE:
                NodeKind.attach(9, string);
                break;

            case Node.ELEMENT_NODE:
                NodeKind.attach(1, string);
                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                NodeKind.attach(7, string);
                break;

            case Node.TEXT_NODE:
                NodeKind.attach(3, string);
                break;

            default:
                string.makeEmpty();
                break;
        }

        NodeKind.attach(m_current.getNodeType(), string);
    }

    /**
     * Only attributes and elements carry a name. It is the qualified node name together with the
     * namespace URI, and any other node kind gets an empty name.
     */
    public void getNodeName(XSQName name) throws TLException {
        assert m_current != null:
           "This function may not be called when the current node is null.";

        switch (m_current.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
            case Node.ELEMENT_NODE:
                name.attach(m_current.getNodeName());
                name.setNamespaceURI(m_current.getNamespaceURI());
                break;

            default:
                name.makeEmpty();
                break;
        }
    }

    /**
     * Returns null when there is no current node.
     */
    public ItemType getItemType() throws TLException {
        if (isEmpty())
            return null;

        ItemType itemType;

        switch (m_current.getNodeType()) {
            case Node.ELEMENT_NODE:
                String namespace = m_current.getNamespaceURI();
                String name = m_current.getLocalName();

                // DOM nodes made without namespace support have no local name, so the node name is
                // used instead.
                if (name == null)
                    name = m_current.getNodeName();

                itemType =
                    new Element(
                        m_queryRuntime.getNameTable().get(namespace, name),
                        BaseAtomicType.XS_ANY_TYPE
                    );
                break;

            case Node.ATTRIBUTE_NODE:
                namespace = m_current.getNamespaceURI();
                name = m_current.getLocalName();

                if (name == null)
                    name = m_current.getNodeName();

                itemType =
                    new Attribute(
                        m_queryRuntime.getNameTable().get(namespace, name),
                        BaseAtomicType.XS_ANY_SIMPLE_TYPE
                    );
                break;

            case Node.DOCUMENT_NODE:
                itemType = Document.DOCUMENT_NODE;
                break;

            case Node.COMMENT_NODE:
                itemType = SimpleNode.COMMENT;
                break;

            case Node.CDATA_SECTION_NODE:
                itemType = SimpleNode.CDATA;
                break;

            case Node.TEXT_NODE:
                itemType = SimpleNode.TEXT;
                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                itemType = SimpleNode.PROCESSING_INSTRUCTION;
                break;

            case 18: // binary
                itemType = new Binary();
                break;

            case 16: // atomic value
                itemType = BaseAtomicType.XS_ANY_SIMPLE_TYPE;
                break;

            // Node kinds not listed here fall back to untyped atomic when assertions are off.
            default:
                assert false:
                    "DOMInputSequence::getSequenceType(): unknown type.";
                itemType = BaseAtomicType.XDT_UNTYPED_ATOMIC;
                break;
        }

        return itemType;
    }

    /**
     * Records the input mode, which later decides between text navigation in findNext and
     * atomizing in getTypedValue. It also picks a typed-value holder for content and atomize modes
     * or for comment, PI and CDATA modes. Other modes leave m_typedValue as it was.
     */
    public void create(int axis, int inputMode, boolean isResetRequired) throws TLException {
        m_inputMode = inputMode;

        switch (inputMode) {
            case InputMode.NAVIGATE_CONTENT:
            case InputMode.NAVIGATE_ATOMIZE:
                m_typedValue = TypedValueFactory.typedValueFor(4);
                break;

            case InputMode.NAVIGATE_COMMENT:
            case InputMode.NAVIGATE_PI:
            case InputMode.NAVIGATE_CDATA:
                m_typedValue = TypedValueFactory.typedValueFor(48);
                break;

            default:
                break;
        }
    }

    /**
     * Walks from the leaf meta node up through its parents, adding each one, until it reaches the
     * parent sequence's leaf step or a node whose handle is zero or negative. A nested sequence
     * therefore holds only the steps below its parent's steps.
     */
    public void includeMetaNode(int relativeTo, int svtIndex) throws TLException {
        assert m_stepCount == 0:
            "includeMetaNode(int index) may only be called once.";

        MetaNode leaf = m_genericSchemaDefinition.getMetaNode(svtIndex);
        MetaNode stopAt = (m_parent != null) ? m_parent.getInitialMetaNode() : null;

        // Example: leaf C with ancestors B and A, where A is the parent's leaf step, collects [C,
        // B]. The reversal below turns this into [B, C].
        for (MetaNode metaNode = leaf; metaNode != stopAt;
             metaNode = metaNode.getParent()) {
            if (metaNode.getHandle() <= 0)
                break;

            addMetaNode((GenericMetaNode)metaNode);
        }

        // the steps were collected from the leaf upwards, so reverse them
        // to run from the outermost step down to the leaf.
        int swaps = (m_stepCount >> 1);

        for (int i = 0; i < swaps; i++) {
            GenericMetaNode genericMetaNode;

            genericMetaNode = m_steps[i];
            m_steps[i] = m_steps[m_stepCount - i - 1];
            m_steps[m_stepCount - i - 1] = genericMetaNode;
        }
    }

    /**
     * After the reversal the last entry is the leaf, which nested sequences use as the point where
     * their upward walk stops.
     */
    public final MetaNode getInitialMetaNode() {
        return (m_stepCount > 0) ? m_steps[m_stepCount - 1] : null;
    }

    /**
     * The new sequence has this one as its parent, so its context follows whatever node this
     * sequence is on each time the child is advanced.
     */
    public InputSequence load(int axis, int inputMode, boolean isResetRequired) throws TLException {
        InputSequence inputSequence;

        inputSequence =
            new DOMInputSequence(
                m_queryRuntime,
                m_genericSchemaDefinition,
                this
            );
        inputSequence.create(axis, inputMode, isResetRequired);
        return inputSequence;
    }

    public void start() throws TLException {}

    /**
     * Looks ahead without moving: the found node is cached in m_next, so repeated calls do not
     * skip results.
     */
    public boolean hasNext() throws TLException {
        prepare();
        verifyInContext();

        if (m_alreadyAtNext == false) {
            m_next = findNext();
            m_alreadyAtNext = true;
        }

        return (m_next != null);
    }

    /**
     * Runs once before the first navigation. The axis types are changed on the meta node objects
     * held in m_steps.
     */
    private void prepare() {
        if (m_initialized == false) {
            int size = m_stepCount;

            // a descendant-or-self step followed by a child step is rewritten
            // as a self step followed by a descendant step
            for (int i = 0; ((i + 1) < size); i++) {
                // Example: [descendant-or-self, child, child] becomes [self, descendant, child].
                if (m_steps[i].getAxisType()
                    == AxisTypes.DESCENDANT_OR_SELF
                    && m_steps[i + 1].getAxisType()
                    == AxisTypes.CHILD) {
                    m_steps[i].setAxisType(AxisTypes.SELF);
                    m_steps[i + 1].setAxisType(AxisTypes.DESCENDANT);
                    // Skips the step just rewritten so it is not paired again as the first half of
                    // another rewrite.
                    i++;
                }
            }

            m_initialized = true;
        }
    }

    /**
     * Uses the result cached by hasNext if there is one; otherwise it searches directly.
     */
    public boolean next() throws TLException {
        prepare();
        verifyInContext();

        if (m_alreadyAtNext == false)
            m_current = findNext();

        else {
            m_alreadyAtNext = false;
            m_current = m_next;
            m_next = null;
        }

        if (m_current != null) {
            m_previousSuccess = m_current;

            // Records results only after findNext has turned tracking on, so seen() only compares
            // against ancestor-type results.
            if (m_beginTracking)
                m_successes.add(m_current);
        }

        return (m_current != null);
    }

    /**
     * Renders the subtree of the current node at the given depth.
     */
    public void storeAll(OutputSequence outputSequence, int depth) throws TLException {
        DOMRenderer.renderToOutputSequence(m_queryRuntime, m_current, outputSequence, depth);
    }

    public void storeAsBinary(RawOutputSequence rawOutputSequence) throws TLException {
        storeAll(rawOutputSequence, rawOutputSequence.getDepth());
    }

    /**
     * Clears the context, current node and step stack but not the lookahead or tracking state,
     * which reset() handles.
     */
    public void end() throws TLException {
        m_context = null;
        m_current = null;
        m_match.clear();
    }

    /**
     * Rewinds the position and tracking while keeping the steps, the context and the step stack.
     */
    public void reset() {
        m_current = null;
        m_alreadyAtNext = false;
        m_previousSuccess = null;
        m_beginTracking = false;
        m_attributeIndex = -1;
        m_successes.clear();
    }

    /**
     * For elements and documents, the value joins the direct text children. In atomize mode it
     * joins the text of all descendant elements through atomize(). Example: <a>x<b>y</b>z</a>
     * gives "xz" normally and "xyz" when atomizing. Other nodes use their node value. m_typedValue
     * must already be set by create.
     */
    public TypedValue getTypedValue() {
        if (m_current != null) {
            short type = m_current.getNodeType();

            switch (type) {
                case Node.ELEMENT_NODE:
                case Node.DOCUMENT_NODE:
                    // The buffer is shared between calls, so it is cleared before each value is
                    // built.
                    m_buffer.clear();

                    if (m_current.hasChildNodes()) {
                        NodeList nodeList = m_current.getChildNodes();
                        int size = nodeList.getLength();

                        // combine all of the text children
                        if (m_inputMode != InputMode.NAVIGATE_ATOMIZE) {
                            for (int i = 0; i < size; i++) {
                                Node node = nodeList.item(i);

                                if (node.getNodeType() == Node.TEXT_NODE)
                                    m_buffer.append(node.getNodeValue());
                            }
                        }

                        else
                            atomize(m_current);
                    }

                    m_typedValue.attach(m_buffer);
                    break;

                default:
                    m_typedValue.attach(m_current.getNodeValue());
            }
        }

        else {
            m_typedValue.makeEmpty();
        }

        return m_typedValue;
    }

    public UniqueId getUniqueId() throws TLException {
        return null;
    }

    /*
     * essential turn-on routine
     */
    private void init(
        GenericSchemaDefinition genericSchemaDefinition,
        DOMInputSequence parent
    ) {
        // Null for the top-level sequence; nested sequences read their context from this parent.
        m_parent = parent;
        m_genericSchemaDefinition = genericSchemaDefinition;

        // initialize rest of state
        m_match = new Stack();
        m_buffer = new UnsyncStringBuffer();
        m_attributeIndex = -1;
        m_alreadyAtNext = false;
        m_initialized = false;
        m_beginTracking = false;
        m_successes = new ArrayList();
    }

    /**
     * Returns the next node on the step's axis, or null when none is left. A null stepMatch asks
     * for the first match from the context; otherwise stepMatch is the previous match and the
     * search resumes after it. Axes that give at most one node (self, parent and the self part of
     * ancestor-or-self and descendant-or-self) give nothing on resume.
     */
    private Node match(GenericMetaNode metaNode, Node context, Node stepMatch) {
        Node matchNode;
        int axisType = metaNode.getAxisType();

        switch (axisType) {
            case 0 : // ancestor
                for (
                    matchNode =
                        (stepMatch != null)
                            ? stepMatch.getParentNode()
                            : context.getParentNode();
                    (matchNode != null) && !compare(metaNode, matchNode);
                    matchNode = matchNode.getParentNode()) {
                    ;
                }
                break;

            case 1 : // ancestor-or-self
                // On resume the self candidate was already tried, so the search moves on to
                // ancestors only.
                matchNode = (stepMatch != null) ? null : compare(metaNode, context) ? context : null;

                if (matchNode == null) {
                    matchNode =
                        (stepMatch != null)
                            ? stepMatch.getParentNode()
                            : context.getParentNode();

                    for (;
                         (matchNode != null) && !compare(metaNode, matchNode);
                         matchNode = matchNode.getParentNode()) {
                        ;
                    }
                }
                break;

            case 2 : // attribute
                // m_attributeIndex serves as the cursor over the attributes
                m_attributeIndex = match(metaNode, context, m_attributeIndex);
                matchNode = null;

                // A returned index of -1 means no further attribute matched.
                if (m_attributeIndex != -1)
                    matchNode = context.getAttributes().item(m_attributeIndex);

                break;

            case 3 : // child
                matchNode = null;

                // Resuming: continue with the siblings that follow the previous match.
                if (stepMatch != null) {
                    for (
                        matchNode = stepMatch.getNextSibling();
                        (matchNode != null) && !compare(metaNode, matchNode);
                        matchNode = matchNode.getNextSibling()) {
                        ;
                    }
                }

                else {
                    NodeList nodeList = context.getChildNodes();
                    int size = nodeList.getLength();
                    int pos;

                    for (pos = 0; pos < size; pos++) {
                        matchNode = nodeList.item(pos);

                        if (compare(metaNode, matchNode))
                            break;
                    }

                    // If the loop ran to the end without a match, matchNode still holds the last
                    // child, so pos is checked to turn that case into null.
                    matchNode = (pos < size) ? matchNode : null;
                }
                break;

            case 4 : // descendant
                // Continues the document-order walk from the previous match, or starts it at the
                // context.
                matchNode = ((stepMatch != null) ? stepMatch : context);
                matchNode = matchDescendant(metaNode, context, matchNode);
                break;

            case 5 : // descendant-or-self
                matchNode = (stepMatch != null) ? null : compare(metaNode, context) ? context : null;

                if (matchNode == null) {
                    matchNode =
                        matchDescendant(metaNode, context, (stepMatch != null) ? stepMatch : context);
                }
                break;

            case 6 : // parent
                if (stepMatch != null) {
                    matchNode = null;
                    break;
                }

                matchNode = context.getParentNode();
                // A context without a parent yields nothing, because compare() dereferences the
                // node it is given.
                matchNode = ((matchNode != null) && compare(metaNode, matchNode)) ? matchNode : null;
                break;

            case 7 : // self
                matchNode = (stepMatch != null) ? null : compare(metaNode, context) ? context : null;
                break;

            default :
                matchNode = null;
                assert false: "DOMInputSequence::match(): unrecognized axis.";
                break;
        }

        return matchNode;
    }

    /*
     * overloaded version for matching attributes
     */
    private int match(GenericMetaNode metaNode, Node context, int offset) {
        NamedNodeMap attrs = context.getAttributes();
        int size = (attrs != null) ? attrs.getLength() : 0;

        // evaluate the attributes
        for (int i = offset + 1; i < size; i++) {
            if (compare(metaNode, attrs.item(i)))
                return i;
        }

        return -1;
    }

    /**
     * Checks the node kind first. When the step has a name, the node's namespace and local name
     * must match it and the step's data type must be untyped; with no name, any node of the right
     * kind matches. An empty namespace URI counts as none.
     */
    private boolean compare(GenericMetaNode genericMetaNode, Node domNode) {
        boolean condition = false;

        if (matchNodeTypes(domNode.getNodeType(), genericMetaNode.getNodeType())) {
            QName name = genericMetaNode.getName();

            if (name != null) {
                String uri = domNode.getNamespaceURI();

                if ((uri != null) && (uri.length() == 0))
                    uri = null;

                String localName = domNode.getLocalName();

                // Example: a node named "p:item" with namespace "urn:x" and no local name is
                // compared as "item".
                if (localName == null) {
                    localName = domNode.getNodeName();

                    if ((uri != null) && (uri.length() != 0)) {
                        int index = localName.indexOf(':');

                        if (index > 0)
                            localName =
                                localName.substring(index + 1, localName.length());
                    }
                }

                condition = name.matches(m_nameTable.get(uri, localName));

                if (condition)
                    condition = AnalysisTools.isUntyped(genericMetaNode.getDataType());
            }

            else
                condition = true;
        }

        return condition;
    }

    /**
     * Depth-first search over the steps. The loop matches the active step against the node pushed
     * for the step before it, or against the context for step 0. A match on an inner step is
     * pushed and the next step starts fresh. No match pops the stack, and the popped node becomes
     * the point to resume from. Example: context R with children b1 and b2, steps [child b, child
     * c]: b1 is pushed, its c children are returned, then b1 is popped and b2 is tried.
     */
    private final Node findNext() {
        Node result = null;
        int top = m_match.getSize();

        // In text mode a nested sequence returns every following text sibling of the last text
        // node before matching resumes. m_current then becomes the element the text belongs to, so
        // the step search resumes after that element.
        if ((m_parent != null) &&
            (m_current != null) &&
            (m_current.getNodeType() == Node.TEXT_NODE) &&
            (m_inputMode == InputMode.NAVIGATE_TEXT)) {
            for (Node next = m_current.getNextSibling(); next != null; next = next.getNextSibling()) {
                if (next.getNodeType() == Node.TEXT_NODE)
                    return next;
            }

            m_current = m_current.getParentNode();
        }

        if (m_stepCount != 0) {
            // top starts at the stack size, so a call continues at the step where the previous
            // call stopped.
            while (top < m_stepCount) {
                Node context;

                if (top == 0)
                    context = (m_parent == null) ? m_context : m_parent.m_current;

                else
                    context = (Node)m_match.peek();

                // A missing context, such as a parent with no current node, ends the search.
                Node match = (context != null) ? match(m_steps[top], context, m_current) : null;

                if (match == null) {
                    if (top != 0) {
                        m_current = (Node)m_match.pop();
                        top--;
                    }

                    else
                        break;
                }

                else if (top + 1 == m_stepCount) {
                    int axis = m_steps[top].getAxisType();

                    // parent, ancestor and ancestor-or-self can reach the same node repeatedly
                    if (((axis == AxisTypes.PARENT) ||
                         (axis == AxisTypes.ANCESTOR) ||
                         (axis == AxisTypes.ANCESTOR_OR_SELF)) &&
                        (m_previousSuccess != null) &&
                        seen(match)) {
                        m_current = match;
                    }

                    else {
                        if (m_inputMode == InputMode.NAVIGATE_TEXT) {
                            // Returns the first text child of the match, and the sibling scan
                            // above returns the rest; a match with no text child is passed over.
                            Node textChild = findNextTextNode(match);

                            if (textChild != null)
                                return textChild;

                            else
                                m_current = match;
                        }

                        else {
                            switch (axis) {
                                case AxisTypes.PARENT :
                                case AxisTypes.ANCESTOR :
                                case AxisTypes.ANCESTOR_OR_SELF :
                                    // Parent and ancestor axes can reach the same node from
                                    // different branches, so results are tracked from here on for
                                    // seen().
                                    m_beginTracking = true;
                                    break;

                                default :
                                    break;
                            }

                            result = match;
                            break;
                        }
                    }
                }

                else {
                    // m_current is cleared so the next step searches its new context from the
                    // start instead of resuming.
                    m_match.push(match);
                    m_current = null;
                    top++;
                }
            }
        }

        else {
            // With no steps the context itself is the single result: it is returned once, unless
            // it was the last node returned, and then cleared.
            result = (m_previousSuccess == m_context) ? null : m_context;
            m_context = null;
        }

        return result;
    }

    /**
     * Identity search, linear in the number of tracked results.
     */
    private final boolean seen(Node match) {
        Iterator i = m_successes.iterator();

        while (i.hasNext()) {
            if (i.next() == match)
                return true;
        }

        return false;
    }

    /**
     * Returns only the first direct text child, or null when there is none.
     */
    private final Node findNextTextNode(Node node) {
        NodeList nodeList = node.getChildNodes();
        int size = nodeList.getLength();
        Node result = null;

        for (int i = 0; i < size; i++) {
            Node child = nodeList.item(i);

            if (child.getNodeType() == Node.TEXT_NODE) {
                result = child;
                break;
            }
        }

        return result;
    }

    private void addMetaNode(GenericMetaNode metaNode) {
        ensureStepCapacity();
        m_steps[m_stepCount] = metaNode;
        m_stepCount++;
    }

    /**
     * Grows the array by ALLOCATION_SIZE when it is full: a full 4-slot array becomes 8 slots.
     */
    private void ensureStepCapacity() {
        if (m_steps == null)
            m_steps = new GenericMetaNode[ALLOCATION_SIZE];

        else if (m_stepCount == m_steps.length) {
            GenericMetaNode [] genericMetaNode =
                new GenericMetaNode[m_stepCount + ALLOCATION_SIZE];

            System.arraycopy(m_steps, 0, genericMetaNode, 0, m_stepCount);
            m_steps = genericMetaNode;
        }
    }

    /**
     * Pre-order walk below context that keeps no state of its own: current is the last node
     * visited. The walk goes to its first child, else its next sibling, else the next sibling of
     * its nearest ancestor that is still below context. Each node that does not match leads to a
     * recursive call, so recursion depth grows with the number of nodes skipped.
     */
    private final Node matchDescendant(
        GenericMetaNode metaNode,
        Node context,
        Node current
    ) {
        Node child = (current == null) ? context.getFirstChild() : current.getFirstChild();
        Node result;

        if (child != null)
            result = (compare(metaNode, child) ? child : matchDescendant(metaNode, context, child));

        else if ((current == null) || (current == context))
            result = null; // the context has no children

        else { // next
            // Here current is a descendant of the context.
            Node sibling = current.getNextSibling();
            result = null;

            if (sibling != null)
                result =
                    (compare(metaNode, sibling) ? sibling : matchDescendant(metaNode, context, sibling));

            else { // parent's sibling
                sibling = climbTree(context, current);
                result =
                    (sibling == null)
                        ? null
                        : compare(
                            metaNode,
                            sibling) ? sibling : matchDescendant(metaNode, context, sibling);
            }
        }

        return result;
    }

    /**
     * Returns the next sibling of the nearest ancestor of current that lies below context, or null
     * once the climb reaches context and the subtree is exhausted.
     */
    private final Node climbTree(Node context, Node current) {
        Node parent = current.getParentNode();

        if (parent == context)
            return null;

        else {
            Node sibling = parent.getNextSibling();

            if (sibling != null)
                return sibling;

            else
                return climbTree(context, parent);
        }
    }

    /**
     * Apart from 17, the codes compared here are the numeric DOM node-type constants, so each DOM
     * kind matches only its own code.
     */
    private final boolean matchNodeTypes(int w3c, int rdta) {
        // 17 matches any kind of node
        if (rdta == 17)
            return true;

        switch (w3c) {
            case Node.ATTRIBUTE_NODE :
                return (rdta == 2);

            case Node.ELEMENT_NODE :
                return (rdta == 1);

            case Node.DOCUMENT_NODE :
                return (rdta == 9);

            case Node.TEXT_NODE :
                return (rdta == 3);

            case Node.CDATA_SECTION_NODE :
                return (rdta == 4);

            case Node.PROCESSING_INSTRUCTION_NODE :
                return (rdta == 7);

            case Node.COMMENT_NODE :
                return (rdta == 8);

            case Node.DOCUMENT_FRAGMENT_NODE :
                return (rdta == 11);

            case Node.DOCUMENT_TYPE_NODE :
                return (rdta == 10);

            case Node.ENTITY_NODE :
                return (rdta == 6);

            case Node.ENTITY_REFERENCE_NODE :
                return (rdta == 5);

            case Node.NOTATION_NODE :
                return (rdta == 12);
        }

        return false;
    }

    /**
     * Appends the text children of node and of all its descendant elements in document order;
     * other node kinds, such as CDATA, are skipped.
     */
    private void atomize(Node node) {
        NodeList children = node.getChildNodes();
        int size = children.getLength();

        for (int i = 0; i < size; i++) {
            node = children.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE)
                atomize(node);

            else if (node.getNodeType() == Node.TEXT_NODE)
                m_buffer.append(node.getNodeValue());
        }
    }

    /**
     * Position tracking is not supported; always returns -1.
     */
    public final int getPosition() {
        return -1;
    }

    /**
     * Lets a subclass supply the context for the first step, which a top-level sequence cannot get
     * from a parent.
     */
    protected final void setContext(Node node) {
        m_context = node;
    }

    protected final void setCurrent(Node node) {
        m_current = node;
    }

    /*
     * When a DOMInputSequence is used for purposes of filtering, the user can request
     * the next item when the source InputSequence has been moved to a new item.  In this
     * case, the DOMInputSequence must relinquish its state and move into a new context.
     */
    private final void verifyInContext() {
        // The parent's node is compared by identity. m_successes and m_previousSuccess are not
        // cleared here.
        if (m_parent != null && m_context != m_parent.m_current) {
            m_context = m_parent.m_current;
            m_current = null;
            m_alreadyAtNext = false;
            m_attributeIndex = -1;
            m_match.clear();
        }
    }
}
