package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.MutableBoolean;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.generic.GenericMetaNode;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.RawOutputSequence;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for the filtered implementations of "InputSequence".
 * The list "m_children" holds the input sequences loaded from this one.
 */
public abstract class FilteredInputSequence
    implements Context, InputSequence, com.drabenix.xquery.io.Iterable
{
    
    /**
     * Input sequences created by load(); end() and clear() walk this list so that releasing a
     * parent also releases every child.
     */
    protected final ArrayList m_children;

    /**
     * Shared by the whole tree of sequences built from one root: every queue access synchronizes
     * on this object, so producer callbacks and consumer navigation never touch a queue at the
     * same time.
     */
    protected final MutableBoolean m_synchro;

    protected SchemaDefinition m_schemaDefinition;

    protected FilteredInputSequence m_parent;

    protected FilterModel m_filterModel;

    protected NodeQueue m_nodeQueue;

    protected TypedValue m_typedValue;

    protected TypedValue m_xsString;
    
    protected TypedValue m_actualValue;

    protected int m_inputMode;

    protected Node m_current;

    protected SequenceType m_sequenceType;

    protected boolean m_supportReset;

    protected Atomizer m_atomizer;

    protected int m_included;
    
    protected UniqueId m_uniqueId;
    
    protected MetaNode m_metaNode;
    
    protected int m_axis;
    
    /**
     * Placeholder context used when there is no parent node, for storeAll() on a root sequence and
     * for resetting the queue.
     */
    protected static final Node NO_CONTEXT = new ContextElement(null, -1);

    /**
     * Input mode set by getIterator() after the atomize queue has been swapped for an iterated
     * one; it is negative so it can never clash with the modes handled in create().
     */
    protected static final int NAVIGATE_ATOMIZE_ITERATED = -1;

    static Class filteredInputSequenceClass;

    /**
     * The class is looked up by name and cached in filteredInputSequenceClass, so CLASS and CLEAR
     * share a single lookup.
     */
    public static final ClassInfo CLASS =
            new ClassInfo(filteredInputSequenceClass == null
                    ? (filteredInputSequenceClass = classForName("com.drabenix.xquery.io.filter.FilteredInputSequence"))
                    : filteredInputSequenceClass);

    public static final MethodInfo CLEAR =
            new MethodInfo(filteredInputSequenceClass == null
                    ? (filteredInputSequenceClass = classForName("com.drabenix.xquery.io.filter.FilteredInputSequence"))
                    : filteredInputSequenceClass, "clear", void.class);

    /**
     * Constructor for an input sequence without parent.
     * 
     * @param synchro shared synchronisation flag.
     * @param schemaDefinition schema definition.
     * @param filterModel filter model. 
     */
    protected FilteredInputSequence(final MutableBoolean synchro,
                                    final GenericSchemaDefinition schemaDefinition,
                                    final FilterModel filterModel)
    {
        assert synchro != null : "FilteredInputSequence(): completionFlag is null.";
        assert filterModel != null : "FilteredInputSequence(): filterModel is null.";
        
        m_parent = null;
        m_synchro = synchro;
        m_filterModel = filterModel;
        
        m_schemaDefinition = schemaDefinition;
        
        m_children = new ArrayList();
        
        m_typedValue = null;
    }

    /**
     * Constructor for an input sequence loaded from a parent.
     * 
     * @param parent parent FilteredInputSequence.
     * @param axis The axis of this filter.
     * @param inputMode the input mode of the filter.
     * @param isResetRequired <code>true</code> if a reset will be called for this input sequence
     */
    protected FilteredInputSequence(final FilteredInputSequence parent,
                                    final int axis,
                                    final int inputMode,
                                    final boolean isResetRequired)
    {
        // The parent is dereferenced here before the assert below runs, so a null parent fails
        // with a NullPointerException rather than the assertion message.
        this(parent.m_synchro,
             (GenericSchemaDefinition) parent.m_schemaDefinition,
             parent.m_filterModel);

        assert parent != null : "FilteredInputSequence(): parent is null.";
        
        m_parent = parent;
        // Runs after m_parent is set, because create() uses the parent to pick self-axis handling
        // and to inherit the parent's reset support.
        create(axis, inputMode, isResetRequired);
    }        

    /**
     * Indicates if the given node lies within the current node.
     */
    public final boolean contains(final int nodeId,
                                  final boolean includeSelf,
                                  boolean checkOnlyContainer)
        throws TLException
    {
        // The current node itself is inside only when includeSelf is set.
        if (m_current.m_nodeIndex == nodeId) {
            return includeSelf;
        }
        // Under a recursive current node, when only the container counts, the queue decides
        // whether a nested context holds the node instead.
        if (m_current.m_isRecursive && checkOnlyContainer) {
            return m_nodeQueue.isOnlyContainer(nodeId,
                                               includeSelf);
        }
        // Descendants follow their ancestor by index, within m_extent. For example, with index 10
        // and extent 4, ids 11 to 14 are inside, and id 10 is inside only with includeSelf.
        final int index = nodeId - m_current.m_nodeIndex;
        return index <= m_current.m_extent && index > (includeSelf ? -1 : 0);
    }

    /**
     * Indicates if the given node precedes the current node.
     * 
     * @return <code>true</code> if the node index is smaller than the index of the
     *         current node, otherwise <code>false</code>.
     * @throws TLException
     */
    public final boolean after(int nodeId)
        throws TLException
    {
        return nodeId < m_current.m_nodeIndex;
    }    
    
    /**
     * Indicates if the given node follows the extent of the current node.
     * 
     * @return <code>true</code> if the node lies beyond the extent of the current
     *         node, otherwise <code>false</code>.
     * @throws TLException
     */
    public final boolean before(int nodeId)
        throws TLException
    {
        // True when nodeId is past the current node's last descendant. For example, with index 10
        // and extent 4, id 15 gives 5 > 4.
        return nodeId - m_current.m_nodeIndex > m_current.m_extent;
    }
    
    public boolean isEmpty()
    {
        return m_current == null;
    }

    /**
     * Properties are not supported; the result is always made empty.
     */
    public final void getProperty(final TypedValue result,
                                  final QName property)
    {        
        assert result != null : "FilteredInputSequence::getProperty(): result is null.";
        result.makeEmpty();
    }

    /**
     * Method used to get the node's document URI.
     */
    public void getDocumentURI(final XSString xsString)
        throws TLException
    {
        assert xsString != null : "FilteredInputSequence::getDocumentURI(): xsString is null.";
        
        if ((m_current == null) || (m_current.getDocumentURI() == null)) {
            xsString.makeEmpty();
        } else {
            xsString.attach(m_current.getDocumentURI());
        }
    }

    /**
     * Method that returns the currently computed node's kind.
     */
    public void getNodeKind(final XSString xsString) throws TLException {
        // Locked because m_current may point into queue state that the producer side changes.
        synchronized (m_synchro) {
            if (m_current != null) {
                m_current.getNodeKind(xsString);
            }
        }
    }

    /**
     * Method that returns the currently computed node name.
     * 
     * @param xsQName contains the currently computed node name.
     */
    public void getNodeName(final XSQName xsQName)
        throws TLException
    {
        synchronized (m_synchro) {
            if (m_current != null) {
                m_current.getName(xsQName);
            }
        }
    }

    /**
     * Returns the item-type for a node.
     */
    public ItemType getItemType() throws TLException
    {
        // In input mode 6 the item type is always text, even when no node is current.
        if (m_inputMode == InputMode.NAVIGATE_TEXT) {
            return SimpleNode.TEXT;
        }

        if (m_current == null) {
            return null;
        }

        // Navigating modes (0, 4, 7, 11) hold real text nodes; Text otherwise stands for content.
        if (m_current.getNodeType() == 3 && (m_inputMode == InputMode.NAVIGATE_ALL || m_inputMode == InputMode.NAVIGATE_CONTEXT || m_inputMode == InputMode.NAVIGATE_BINARY || m_inputMode == InputMode.NAVIGATE_CHILDREN)) {
            return SimpleNode.TEXT;
        }

        return m_current.getItemType();
    }

    public void includeMetaNode(int parent, int metaNode)
        throws TLException
    {
        assert m_filterModel != null : "FilteredInputSequence::includeMetaNode(): m_filterModel is null.";
        
        // A positive id names a real meta node. Zero or a negative id stands for the document
        // root, handled in the else branch.
        if (metaNode > 0) {
            final GenericMetaNode metaNodeDefinition =
                    (GenericMetaNode) m_schemaDefinition.getMetaNode(metaNode);
            
            m_filterModel.register(metaNodeDefinition, this, m_inputMode);
            m_metaNode = metaNodeDefinition;
            
            // A text, comment or PI on the self axis of named nodes is such a node itself, so none.
            if (m_axis == AxisTypes.SELF && takesLeaves(m_inputMode) && metaNodeDefinition.getName() != null) {
                ((AbstractNodeQueue) m_nodeQueue).m_selfAxis = true;
            }
            
            final int axis = metaNodeDefinition.getAxisType();
            // For axis types 4, 5 and 7 the queue may no longer require immediate delivery. Types
            // 5 and 7 also deliver the context node itself.
            if ((axis == AxisTypes.DESCENDANT_OR_SELF) || (axis == AxisTypes.SELF)
                || (axis == AxisTypes.DESCENDANT)) {
                if (axis != AxisTypes.DESCENDANT) {
                    m_nodeQueue.includeSelf();
                }
                
                ((AbstractNodeQueue) m_nodeQueue).m_mustBeImmediate = false;
            }

            // Over the steps after the parent's step: a descendant step takes nodes at any depth
            // under the parent's node, so a nested context does not own them alone; only child
            // steps take nodes as many levels under it as there are steps.
            MetaNode step = metaNodeDefinition;
            boolean isAnyDepth = false;
            int childSteps = 0;
            for (; m_parent != null && step instanceof GenericMetaNode && step != m_parent.m_metaNode; step = step.getParent()) {
                final int stepAxis = ((GenericMetaNode) step).getAxisType();
                isAnyDepth |= stepAxis == AxisTypes.DESCENDANT || stepAxis == AxisTypes.DESCENDANT_OR_SELF;
                childSteps = stepAxis == AxisTypes.CHILD && childSteps >= 0 ? childSteps + 1 : -1;
            }
            if (m_parent != null && step == m_parent.m_metaNode) {
                ((AbstractNodeQueue) m_nodeQueue).m_mustBeImmediate &= !isAnyDepth;
                // At the parent's own step only a child step counts; a self step takes the node.
                ((AbstractNodeQueue) m_nodeQueue).m_childSteps = childSteps == 0 && m_axis != AxisTypes.CHILD ? -1 : childSteps;
            }

            // Under a descendant step the current node must stay available, so it is saved.
            if (metaNodeDefinition.isUnderDescendant()) {
                m_nodeQueue.saveCurrent();
            }

            // When the parent already includes this same meta node, this sequence's context nodes
            // are also its results.
            if (m_parent != null && metaNode == m_parent.m_included) {
                m_nodeQueue.includeSelf();
            }
        }
        else {
            m_metaNode = SchemaDefinition.PSEUDO_ROOT;
            
            // A top-level node is a text's, comment's or PI's context: on the self axis the node
            // is only that node, on a descendant axis it lies at any depth under it.
            if (takesLeaves(m_inputMode)) {
                ((AbstractNodeQueue) m_nodeQueue).m_selfAxis = m_axis == AxisTypes.SELF;
                ((AbstractNodeQueue) m_nodeQueue).m_mustBeImmediate = m_axis != AxisTypes.DESCENDANT && m_axis != AxisTypes.DESCENDANT_OR_SELF;
                if (m_axis == AxisTypes.DESCENDANT_OR_SELF) {
                    m_nodeQueue.includeSelf();
                }
            } else if (m_parent != null) {
                m_nodeQueue.includeSelf();
            }
            m_filterModel.register(this, m_inputMode);
        }
        
        // A text, comment or PI has no children: under one only a self axis takes a node, itself.
        if (m_parent != null && takesLeaves(m_parent.m_inputMode)) {
            ((AbstractNodeQueue) m_nodeQueue).m_selfAxis = m_axis == AxisTypes.SELF || m_axis == AxisTypes.DESCENDANT_OR_SELF;
            ((AbstractNodeQueue) m_nodeQueue).m_includeSelf = false;
        }
        
        // Recorded so that children loaded from this sequence can compare their meta node with it.
        m_included = metaNode;
    }

    /**
     * Tells whether an input mode takes nodes with no children: texts (6), comments (3) or
     * processing instructions (5).
     */
    private static boolean takesLeaves(int inputMode)
    {
        return inputMode == InputMode.NAVIGATE_TEXT || inputMode == InputMode.NAVIGATE_COMMENT || inputMode == InputMode.NAVIGATE_PI;
    }

    public void create(final int axis,
                       final int inputMode,
                       boolean isResetRequired)
    {
        m_axis = axis;
        m_inputMode = inputMode;
        
        // Axis types 4 and 5 always need a resettable queue, whatever the caller asks for.
        m_supportReset = isResetRequired || axis == AxisTypes.DESCENDANT_OR_SELF || axis == AxisTypes.DESCENDANT; 
        
        // Self-axis handling only applies when there is a parent to act as context.
        final boolean selfAxis = axis == AxisTypes.SELF && m_parent != null; 
        
        // The input mode picks both the queue type and the holder for the typed value. A null
        // m_typedValue means getTypedValue() falls back to the Atomizer.
        switch (m_inputMode) {
            case InputMode.NAVIGATE_ALL :
                m_typedValue = null;
                m_nodeQueue = new NavigateAllQueue(m_synchro, m_supportReset, selfAxis);
                break;
            case InputMode.NAVIGATE_CONTENT :
                m_typedValue = new XSUntypedAtomic();
                m_nodeQueue = new NavigateContentQueue(m_synchro, m_supportReset, selfAxis);
                break;
            case InputMode.NAVIGATE_COMMENT :
            case InputMode.NAVIGATE_PI :
                m_typedValue = new XSString();
                m_nodeQueue = new NavigateContentQueue(m_synchro, m_supportReset, selfAxis);
                break;
            case InputMode.NAVIGATE_CONTEXT :
                m_typedValue = null;
                m_nodeQueue = new NavigateContextQueue(m_synchro, m_supportReset, selfAxis);
                break;
            case InputMode.NAVIGATE_TEXT :
            case InputMode.NAVIGATE_CDATA :
                m_typedValue = new XSUntypedAtomic(); 
                m_nodeQueue = new NavigateContentQueue(m_synchro, m_supportReset, selfAxis);
                break;
            // Unlike mode 0, this mode leaves m_typedValue as it was.
            case InputMode.NAVIGATE_BINARY :
                m_nodeQueue = new NavigateAllQueue(m_synchro, m_supportReset, selfAxis);
                break;
            case InputMode.NAVIGATE_ATOMIZE :
                m_typedValue = new XSUntypedAtomic();
                m_nodeQueue = new NavigateAtomizeQueue(m_synchro, m_supportReset);
                break;
            case InputMode.NAVIGATE_NAMESPACE :
                // This is the only queue that is given the filter model.
                m_nodeQueue = new NavigateNamespaceQueue(m_filterModel, m_synchro, m_supportReset, selfAxis);
                // this is required by the navigation ...
                m_nodeQueue.includeSelf();
                break;
            case InputMode.NAVIGATE_CHILDREN :
                m_typedValue = new XSUntypedAtomic();
                m_xsString = new XSString();
                m_nodeQueue = new NavigateAllQueue(m_synchro, m_supportReset, selfAxis);
                break;
            default :
                assert false : "FilteredInputSequence::create(): invalid inputMode.";
        }
        
        // A child of a resettable parent must keep every node, because the parent may replay its
        // contexts.
        if (m_parent != null && m_parent.m_supportReset) {
            m_nodeQueue.saveAll();
        }
        if (isResetRequired) {
            m_nodeQueue.saveCurrent();
        }
    }    
    
    public final InputSequence load(final int axis,
                                    final int inputMode,
                                        final boolean isResetRequired)
    {
        // Reset support is inherited, so a child of a resettable sequence is itself resettable.
        InputSequence inputSequence = loadImpl(axis,
                                               inputMode,
                                               isResetRequired || m_supportReset);
        m_children.add(inputSequence);
        
        return inputSequence;
    }

    protected abstract InputSequence loadImpl(final int axis, final int inputMode, boolean isResetRequired);

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.InputSequence#hasNext()
     */
    public boolean hasNext()
        throws TLException
    {
        synchronized (m_synchro) {
            // A root sequence navigates against ALL; a child only against its parent's current
            // node.
            return m_nodeQueue.hasNext(m_current, m_parent != null ? m_parent
                                                                   : ALL);
        }
    }

    public boolean next() throws TLException
    {
        assert (m_parent == null || m_parent.m_current != null) : "FilteredInputSequence::next(): no context!";
        
        // Before leaving a recursive node, children whose queues keep their nodes are rewound, so
        // the nodes they took or passed under it are read again for the contexts nested in it.
        if (m_current != null && m_current.m_isRecursive) {
            Iterator iterator = m_children.iterator();
            while (iterator.hasNext()) {
                FilteredInputSequence inputSequence = (FilteredInputSequence) iterator.next();
                if (inputSequence.m_nodeQueue.isCurrentSaved() || inputSequence.m_nodeQueue.areAllSaved()) {
                    inputSequence.reset(true);
                }
            }
        }

        synchronized (m_synchro) {
            m_current = m_nodeQueue.next(m_parent != null ? m_parent : ALL);
            // The cached value belongs to the previous node and is rebuilt lazily.
            m_actualValue = null;

            return m_current != null;
        }
    }

    public void storeAll(final OutputSequence output,
                         final int depth)
        throws TLException
    {
        // Modes 8 and 1 write the atomized value, not the node tree. When depth is above zero it
        // is written as text at that depth.
        if ((m_inputMode != InputMode.NAVIGATE_ATOMIZE) && (m_inputMode != InputMode.NAVIGATE_CONTENT)) {
            synchronized (m_synchro) {
                if (m_current != null) {
                    m_nodeQueue.storeAll(m_parent != null
                                         ? m_parent.m_current : NO_CONTEXT,
                                         output, depth);
                }
            }
        } else {
            if (m_actualValue == null) {
                computeTypedValue();
            }

            // An empty value writes nothing.
            if (!m_actualValue.isEmpty()) {
                if (depth > 0) {
                    output.storeText(m_actualValue,
                                     depth,
                                     true);
                } else {
                    output.storeTypedValue(m_actualValue);
                }
            }
        }
    }
    

	public void storeAsBinary(RawOutputSequence binaryOutputSequence) throws TLException
	{
		storeAll(binaryOutputSequence, 0);
	}

    public void reset()
    {
        reset(false);
    }

    public TypedValue getTypedValue() throws TLException
    {
        assert m_inputMode != InputMode.NAVIGATE_CONTEXT : "FilteredInputSequence::getTypedValue(): NAVIGATE_CONTEXT does not support getTypedValue.";

        if (m_typedValue != null) {
            if (m_actualValue == null) {
                computeTypedValue();
            }

            return m_actualValue;
        } else {
            if (m_atomizer == null) {
                m_atomizer = new Atomizer();
            }
            return m_atomizer.atomize(this);
        }
    }

    public UniqueId getUniqueId() throws TLException
    {
        assert m_current != null : "FilteredInputSequence::getUniqueId(): no current context.";

        if (m_uniqueId == null) {
            m_uniqueId = new UniqueId(m_current.getOwnerDocumentURI());
        } else {
            m_uniqueId.setDocumentId(m_current.getOwnerDocumentURI());
        }
        m_uniqueId.setUniqueId(m_current.getRelativeNodeId());

        return m_uniqueId;
    }

    /**
     * Positions are not tracked here, so the result is always -1.
     */
    public int getPosition()
    {
        return -1;
    }

    /**
     * End method.
     */
    public void end() throws TLException
    {
        if (m_nodeQueue != null) {
            m_nodeQueue.release();
        }

        Iterator iterator = m_children.iterator();
        while (iterator.hasNext()) {
            ((InputSequence) iterator.next()).end();
        }

        if (m_atomizer != null) {
            m_atomizer.release();
            m_atomizer = null;
        }

        // m_actualValue may be the same object as m_typedValue or m_xsString. In that case only
        // the holders are released, so the shared object is never released twice.
        if ((m_typedValue == m_actualValue) || (m_typedValue == m_xsString) || (m_actualValue == m_xsString)) {
            if (m_typedValue != null) {
                if (m_xsString != null) {
                    m_xsString.release();
                    m_xsString = null;
                }
                m_typedValue.release();
                m_typedValue = null;
                m_actualValue = null;
            }
        } else {
            if (m_typedValue != null) {
                if (m_xsString != null) {
                    m_xsString.release();
                    m_xsString = null;
                }
                m_typedValue.release();
                m_typedValue = null;
            }
            if (m_actualValue != null) {
                m_actualValue.release();
                m_actualValue = null;
            }
        }
    }

    /**
     * Does nothing.
     */
    public void useIteration() throws TLException
    {
        // nothing to prepare.
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.Iterable#getIterator()
     */
    public NodeIterator getIterator()
    {
        // Mode 8 switches here, only once, to an iterated atomize queue. The new queue copies the
        // saved-current, saved-all and include-self settings of the old one, and the mode then
        // becomes NAVIGATE_ATOMIZE_ITERATED, so later calls skip this step.
        if (m_inputMode == InputMode.NAVIGATE_ATOMIZE) {
            assert m_nodeQueue != null : "FilteredInputSequence::getIterator(): m_nodeQueue should not be null at this point.";

            NodeQueue nodeQueue =
                    new NavigateAtomizeIteratedQueue(m_synchro, false, AxisTypes.isSelfAxis(m_axis));

            if (m_nodeQueue.isCurrentSaved()) {
                nodeQueue.saveCurrent();
            }
            if (m_nodeQueue.areAllSaved()) {
                nodeQueue.saveAll();
            }
            if (m_nodeQueue.isSelfIncluded()) {
                nodeQueue.includeSelf();
            }

            m_nodeQueue = nodeQueue;
            m_inputMode = NAVIGATE_ATOMIZE_ITERATED;
        }

        return new FilteredNodeIterator(m_inputMode == NAVIGATE_ATOMIZE_ITERATED);
    }

    public final void clear()
    {
        // Unlike end(), this releases only queues, not typed values or atomizers, and it recurses
        // through the children.
        m_nodeQueue.release();

        Iterator iterator = m_children.iterator();
        while (iterator.hasNext()) {
            ((FilteredInputSequence) iterator.next()).clear();
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Context#add(com.drabenix.xquery.io.filter.Node)
     */
    public void add(Node node)
    {
        synchronized (m_synchro) {
            m_nodeQueue.add(node);
        }
    }
    
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.Context#addContext(com.drabenix.xquery.io.filter.Node)
     */
    public void addContext(Node toBeAdded)
    {
        synchronized (m_synchro) {
            m_nodeQueue.addContext(toBeAdded);
        }
    }

    
    /**
     * @see com.drabenix.xquery.io.filter.Context#end(int, int)
     */
    public void end(final int index, final int depth)
    {
        synchronized (m_synchro) {
            m_nodeQueue.end(index, depth);
        }
    }

    /**
     * @see com.drabenix.xquery.io.filter.Context#setComplete()
     */
    public void setComplete() throws TLException
    {
        synchronized (m_synchro) {
            // The queue is marked complete even if ending the filter model throws, so consumers
            // waiting on it are not left blocked.
            try {
                m_filterModel.end();
            } finally {
                m_nodeQueue.setComplete();
            }
        }
    }

    /**
     * Computes the actual typed value of the inputSequence.
     *
     * @throws TLException
     */
    protected void computeTypedValue() throws TLException
    {
        if (m_typedValue != null) {
            if (m_current != null) {
                // In mode 11, elements, documents, binaries and texts are atomized (this queue
                // merges no chunks; a binary adds no text), and every other node kind uses the
                // string holder.
                if (m_inputMode == InputMode.NAVIGATE_CHILDREN) {
                    switch (m_current.getNodeType()) {
                        case 1 : // element.
                        case 9 : // document.
                        case 18 : // binary.
                        case 3 : // text node.
                            if (m_atomizer == null) {
                                m_atomizer = new Atomizer();
                            }
                            m_actualValue = m_atomizer.atomize(this);
                            break;
                        default :
                            m_actualValue = createCompleteValue(m_xsString);
                            break;
                    }
                } else {
                    m_actualValue = createCompleteValue(m_typedValue);
                }
            } else {
                // With no current node, the value becomes the emptied holder itself, so the holder
                // is reused instead of leaving a null.
                m_actualValue = m_typedValue;
                m_typedValue.makeEmpty();
                if (m_inputMode == InputMode.NAVIGATE_CHILDREN) {
                    m_xsString.makeEmpty();
                }
            }
        }
    }

    /**
     * Make sure the current context is completed in order to compute the typed value.
     */
    private final TypedValue
        createCompleteValue(final TypedValue typedValue) throws TLException
    {
        // Pulls further nodes from the queue and merges them into the current node until it is
        // complete. This blocks on input that is still streaming.
        synchronized (m_synchro) {
            while (!m_current.isComplete()) {
                final Node text =
                        m_nodeQueue.next(m_parent != null ? m_parent : ALL);
                if (text != null) {
                    m_current.merge(text);
                }
            }

            return m_current.attach(typedValue);
        }
    }

    /**
     * This method resets this InputSequence to its starting point.
     */
    private final void reset(final boolean resetChildren)
    {
        if (m_typedValue != null) {
            m_actualValue = null;
            m_typedValue.makeEmpty();
            if (m_xsString != null) {
                m_xsString.makeEmpty();
            }
        }
        // Cleared before the queue is reset so no stale node survives as context.
        m_current = null;
        
        synchronized (m_synchro) {
            m_nodeQueue.reset(NO_CONTEXT);
        }

        if (resetChildren && m_children != null) {
            Iterator iterator = m_children.iterator();
            while (iterator.hasNext()) {
                ((FilteredInputSequence) iterator.next()).reset(true);
            }
        }
    }

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }

        catch (ClassNotFoundException x)
        {
            // A missing class is reported as a linkage error, not a checked exception.
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    /*
     * (non-Jsdoc)
     * @see com.drabenix.xquery.io.NodeIterator
     */
    private final class FilteredNodeIterator implements NodeIterator
    {
        private Node m_context = null;

        private int m_position;

        private int m_basisPosition;

        private FilteredNodeIterator(final boolean isAtomized)
        {
            // Atomized iteration numbers its items from 1, and the other mode from 0, because the
            // first nextNode() increments the position before use.
            m_basisPosition = isAtomized ? 0 : -1;

            m_position = m_basisPosition;
        }

        public final boolean
            nextNode(final OutputSequence output) throws TLException
        {
            // When the outer sequence moves to another node, the position starts again for the new
            // context.
            if (m_context != m_current) {
                m_context = m_current;
                m_position = m_basisPosition;
            }

            synchronized (m_synchro) {
                return m_context != null
                       && m_nodeQueue.contentAt(output,
                                                m_context,
                                                ++m_position);
            }
        }

        public int getPosition() throws TLException
        {
            // The position is the current node's unique id, which starts again in each document
            // of a collection as update targets' ids do, plus the offset within it.
            return getUniqueId().getUniqueId() + m_position;
        }

        public final void resetSequence() throws TLException
        {
            m_position = m_basisPosition;
        }

        public final boolean isEmpty() throws TLException
        {
            if (m_context != m_current) {
                m_context = m_current;
                m_position = m_basisPosition;
            }

            synchronized (m_synchro) {
                // Checks the next slot without advancing the position.
                return m_nodeQueue.isEmptyAt(m_context,
                                             m_position + 1);
            }
        }
    }
}
