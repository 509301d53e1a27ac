package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.IntQueue;
import com.drabenix.util.MutableBoolean;
import com.drabenix.util.Stack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.QueryException;

/**
 * Keeps a separate queue of context node indexes beside the node buffer; both are consumed in
 * ascending node order as containment is tested.
 */
public class NavigateAllQueue extends AbstractNodeQueue {
    /* --------------------------------------------------------------------- */

    /**
     * the Iterator of context sequence into which the context node identifiers
     * are be placed for further processing by the node queue.
     */
    private IntQueue m_contextQueue;

    /** the last node was complete upon insertion */
    private boolean m_lastIsComplete;

    /**
     * the last-added Node requires a stand-in end() to determine if it is
     * complete, i.e., no additions will be forthcoming.
     */
    private boolean m_lastRequiresClosure;

    /* --------------------------------------------------------------------- */
    /* CONSTRUCTORS */
    /* --------------------------------------------------------------------- */

    /**
     * Constructs a node queue capable of selectively retaining XQuery nodes for
     * later use.
     * 
     * @param synchro
     *            the synchronization object for the calling thread.
     * @param supportReset
     *            the boolean switch to control reset of the Iterator of nodes.
     * @param selfAxis
     *            indicates that any context owned by the queue should be
     *            included in a containment test.
     */
    public NavigateAllQueue(MutableBoolean synchro, boolean supportReset,
            boolean selfAxis) {

        // delegate to the parent
        super(synchro, supportReset, selfAxis);

        // create the context queue
        m_contextQueue = new IntQueue(supportReset);

        // initialize the model to allow addition to the Iterator
        m_lastIsComplete = true;
    }

    /* --------------------------------------------------------------------- */
    /* STATE TRANSITIONS */
    /* --------------------------------------------------------------------- */

    /**
     * Resets the queue in preparation for navigation.
     * 
     * @param current
     *            the context node to be navigated from.
     */
    public void reset(Node current) {

        // reset the queue if the contents are saved
        if (m_saveAll || m_saveContext) {
            // The parent and the context queue are rewound together so saved contexts still line
            // up with saved nodes; without saving there is nothing to replay and reset does
            // nothing.
            super.reset(current);
            m_contextQueue.reset();
        }
    }

    /**
     * Releases the Iterator of nodes, resetting the internal state completely.
     */
    public void release() {

        // revert to an open state to maintain consistency
        m_lastIsComplete = true;

        // dispose of the context nodes
        m_contextQueue.clear();

        // delegate to the parent objects to clear the Iterator of nodes
        super.release();
    }

    /* --------------------------------------------------------------------- */
    /* QUERY EVALUATION */
    /* --------------------------------------------------------------------- */

    /**
     * Determines if there exists another descendant within the Iterator of
     * nodes that owns the current context node.
     * 
     * @param current
     *            the optional context of open elements that defines the
     *            relationship between attached stand-ins.
     * @param context
     *            the open context node for which the query is evaluated.
     * @exception TLException
     *                if the connection with the server is terminated, or if an
     *                execution exception is thrown in an attached stand-in
     *                function.
     * @return true if there is another context for which the node contained
     *         otherwise false.
     */
    public boolean hasNext(Node current, Context context) throws TLException {
        int contextNodeId;

        // ensure the request is being made for a node in context
        this.ensureInContext(context);

        // check for local matches, consuming matched context nodes
        for (contextNodeId = m_contextQueue.peek(); contextNodeId >= 0;) {
            // check for containment of the local context (inclusive depth)
            if (inContext(context, contextNodeId)) {
                // Returns true without dequeuing, so the same context is seen again by next().
                return true;
            } else if (context.after(contextNodeId)) {
                // drop this context node, retrieving the next one
                m_contextQueue.dequeue();
                // Contexts ending before the current context are discarded for good.
                contextNodeId = m_contextQueue.peek();
            } else {
                // A context not yet reached ends the search without consuming it.
                return false;
            }
        }

        // force a nudge precisely once, and then wait for a notification
        while (true) {
            // allow the server to write if no outputs are pending
            if (m_synchro.getBooleanValue()) {
                // A true synchro value means no more input will arrive, so the loop ends and false
                // is returned.
                break;
            }

            // force the server into and out of its run loop; wait for a reply
            try {
                // This reset-flag, notify, wait sequence is repeated at every wait point in these
                // queues; the flags are set before notifyAll() and cleared after wait() returns,
                // so the other thread can tell a waiting reader from a running one. The caller
                // must hold the monitor on m_synchro.
                m_synchro.setResetValue(true);
                m_synchro.notifyAll();
                m_synchro.isWaiting(true);
                m_synchro.wait();
                m_synchro.isWaiting(false);
                m_synchro.setResetValue(false);
            } catch (InterruptedException e) {
                // re-raise any exception arising from the invocation thread
                throw QueryException.queryTerminated(e);
            }

            // fetch the latest context, and check for containment outside
            while ((contextNodeId = m_contextQueue.peek()) >= 0) {
                // check for containment of the local context (inclusive depth)
                if (inContext(context, contextNodeId)) {
                    // Same three-way test as the local loop above, rerun on contexts that arrived
                    // while waiting.
                    return true;
                } else if (context.after(contextNodeId)) {
                    // drop this context node, retrieving the next one
                    m_contextQueue.dequeue();
                } else {
                    return false;
                }
            }
        }

        // the server side is no longer producing tokens
        return false;
    }

    /**
     * Retrieves the next XQuery node in the Iterator of nodes that owns the
     * given context node.
     * 
     * @param context
     *            the open context node that defines a boundary.
     * @exception TLException
     *                if the connection with the server is terminated, or if an
     *                processing error occurs while processing the input
     *                sequence.
     * @return the next XQuery node in the Iterator of nodes that owns the given
     *         context node, or null if no such node exists.
     */
    public Node next(Context context) throws TLException {
        Node node = null;
        int contextNodeId;

        // ensure the request is being made for a node in context
        this.ensureInContext(context);

        // check for local matches, consuming matched context nodes
        while (node == null) {
            contextNodeId = m_contextQueue.peek();

            // force a nudge precisely once, and then wait for a notification
            while (contextNodeId < 0) {
                // allow the server to write if no input is pending
                if (m_synchro.getBooleanValue()) {
                    // Input is finished and no context is queued, so null is returned.
                    return node;
                }

                // force the server into and out of its run loop
                try {
                    m_synchro.setResetValue(true);
                    m_synchro.notifyAll();
                    m_synchro.isWaiting(true);
                    m_synchro.wait();
                    m_synchro.isWaiting(false);
                    m_synchro.setResetValue(false);
                } catch (InterruptedException e) {
                    // re-raise any exception arising from the invocation thread
                    throw QueryException.queryTerminated(e);
                }

                // fetch the latest container of the source sequence
                contextNodeId = m_contextQueue.peek();
            }

            // consume this element because it is not in context
            if (context.after(contextNodeId)) {
                // drop this context node, retrieving the next one
                m_contextQueue.dequeue();
                // After this the outer loop reads the queue head again, so this value is only a
                // head start.
                contextNodeId = m_contextQueue.peek();
            } else if (inContext(context, contextNodeId)) {
                // consume this context element, since it is being navigated
                if ((!m_selfAxis) || context.after(contextNodeId - 1)) {
                    // With the self axis, the context is kept unless the context is past the node
                    // just before it, so a later call can still match it.
                    m_contextQueue.dequeue();
                } else {
                    return null;
                }

                // locate the current node or the start of the next
                node = this.peek();
                // Advances the node buffer up to the context node, discarding skipped nodes unless
                // every node is being saved.
                while (node.m_nodeIndex < contextNodeId) {
                    // acquire and advance past the current node
                    if (!m_saveAll) {
                        node.release();
                    }
                    this.advance();

                    // acquire the now-available current node
                    node = this.peek();
                }
            } else if (context.before(contextNodeId)) {
                // the next node lies beyond the context, bound by scope
                break;
            } else {
                // drop this context node, retrieving the next one
                m_contextQueue.dequeue();
                // Covers a context that is neither before, after nor contained, which is dropped.
                contextNodeId = m_contextQueue.peek();
            }
        }

        // return a node for processing
        return node;
    }

    /**
     * Tells whether a queued context lies in the given context, by its node while it is queued.
     */
    private boolean inContext(Context context, int contextNodeId) throws TLException {
        for (int i = 0; i < m_nodeCount; i++) {
            if (m_nodes[(m_current + i) & m_modulo].m_nodeIndex == contextNodeId) {
                return inContext(context, m_nodes[(m_current + i) & m_modulo]);
            }
        }
        return context.contains(contextNodeId, m_includeSelf, m_mustBeImmediate);
    }

    /**
     * Adds a new context node for processing.
     * 
     * @param child
     *            a new context node for processing.
     */
    public void addContext(Node child) {

        // Only a node that follows a complete one becomes a new context; children of an open
        // context are added as plain nodes.
        if (m_lastIsComplete) {
            // record all but the first recursive context
            if (m_last != null) {
                if (m_recursiveStack == null) {
                    m_recursiveStack = new Stack();
                }

                // mark the context as being recursive, and update the stack
                m_last.m_isRecursive = true;
                // The previous context is kept on the recursive stack so nested matches stay
                // reachable.
                m_recursiveStack.push(m_last);
            }

            // add the context node for evaluation, then update the current
            // node
            m_last = child;
            m_contextQueue.enqueue(child.m_nodeIndex);
        }

        // add the node to the Iterator
        super.add(child);

        // determine if the last input is complete (type 9 is a document)
        m_lastIsComplete = child.isComplete()
                || child.getNodeType() == 9;
        // An incomplete context needs a closing end() once its final node arrives; see add().
        m_lastRequiresClosure = !m_lastIsComplete;
    }

    /**
     * Adds a new node to the Iterator, possibly merging the node with the
     * current top if recursive elements are being selected.
     * 
     * @param node
     *            the node to be fed into the queue.
     */
    public void add(Node node) {

        // add the node onto the queue
        super.add(node);

        // determine if the last input is complete
        m_lastIsComplete = node.isComplete();

        // attempt to close the open document, if it is not complete
        if (m_lastRequiresClosure && m_lastIsComplete) {
            // Cleared first so the end() below is issued once per open context.
            m_lastRequiresClosure = false;

            // add a stand-in end position marker
            this.end(node.getNodeId(), node.getDepth());
        }
    }

    /**
     * Stores the current node into the given output channel.
     * 
     * @param context
     *            the containing node to be retrieved into the output.
     * @param out
     *            the output sequence.
     * @param depth
     *            the depth stack mapping.
     */
    public final void storeAll(Node context, OutputSequence out, int depth)
            throws TLException {
        Node node = null;
        int offset = 0;

        // ensure that the context node has been resolved
        while (context.m_extent == Integer.MAX_VALUE) {
            // allow the server to write if no input is pending
            if (m_synchro.getBooleanValue()) {
                // Input has ended, so the extent will not change any more and the stored copy is
                // as complete as it will get.
                break;
            }

            // force the server into and out of its run loop
            try {
                m_synchro.setResetValue(true);
                m_synchro.notifyAll();
                m_synchro.isWaiting(true);
                m_synchro.wait();
                m_synchro.isWaiting(false);
                m_synchro.setResetValue(false);
            } catch (InterruptedException e) {
                // re-raise any exception arising from the invocation thread
                throw QueryException.queryTerminated(e);
            }
        }

        // store the current node into the output
        if (m_nodeCount > 0) {
            // get the current node (the context node in the buffer)
            node = m_nodes[m_current & m_modulo];

            // store the node using normalized depth
            offset = node.getDepth();
            // The depth is normalized against the context's own depth; a depth of -1 counts as
            // zero. For depth 3 and a requested depth of 1 the offset is 1 - 3 = -2.
            offset = offset != -1 ? -offset : 0;
            offset += depth;

            // store the context node
            node.store(out, offset);
        }

        // store the descendants of the context node
        for (int i = 1; (i < m_nodeCount) && (i <= node.m_extent); i++) {
            // store the node using normalized depth (computed from context)
            m_nodes[(m_current + i) & m_modulo].store(out, offset);
        }
    }

    /**
     * Retrieves the first upcoming context relative to the current node in the
     * Iterator of nodes.
     * 
     * @exception TLException
     *                if the connection with the server is terminated, or if an
     *                processing error occurs while processing the input
     *                sequence.
     * @return the current outermost context in the Iterator of contexts.
     */
    public final int peekContext() throws TLException {
        // retrieve the current context in the context Iterator
        return m_contextQueue.peek();
    }

    /**
     * Determines if the given node is completely contained within another node
     * in the sequence.
     * 
     * @param nodeId
     *            the identifier associated with the node to be tested.
     * @param includeSelf
     *            determines if the owner is to be tested for inclusive or
     *            exclusive containment.
     * @return true if the node is contained by a node in the given sequence.
     * @exception QueryException
     *                if the query evaluation is terminated.
     */
    public boolean isOnlyContainer(int nodeId, boolean includeSelf)
            throws QueryException {
        // Walks the queued contexts after the current node to decide whether any later one also
        // contains nodeId.
        Node node;
        int contextId;
        int skip = 0;
        int index = 0;

        // retrieve the node at the current position
        node = m_nodes[m_current & m_modulo];

        // determine if the given node belongs to this context
        if ((nodeId - node.m_nodeIndex) <= node.m_extent) {
            // set the initial state of containment by a later context
            boolean owned = false;

            // iterate enforcing the desired containment model
            for (contextId = m_contextQueue.peek(); !owned;) {
                // allow the server to write if no input is pending
                for (; contextId < 0; contextId = m_contextQueue.peek(skip)) {
                    if (m_synchro.getBooleanValue()) {
                        // With input ended and no later context, the current node is the only
                        // container.
                        return true;
                    }

                    // force the server into and out of its run loop
                    try {
                        m_synchro.setResetValue(true);
                        m_synchro.notifyAll();
                        m_synchro.isWaiting(true);
                        m_synchro.wait();
                        m_synchro.isWaiting(false);
                        m_synchro.setResetValue(false);
                    } catch (InterruptedException e) {
                        // re-raise any exception from the invocation thread
                        throw QueryException.queryTerminated(e);
                    }
                }

                // advance to the next context position
                skip++;

                // check for non-containment
                if (nodeId < contextId) {
                    // Context ids rise in order, so a context starting after nodeId cannot contain
                    // it.
                    return true;
                } else if (nodeId == contextId) {
                    // nodeId is itself a context: it contains itself only when self is included.
                    return !includeSelf;
                }

                // fetch this node and its containment state
                while (node.m_nodeIndex != contextId) {
                    // Moves forward through the node buffer to the slot holding this context.
                    node = m_nodes[(m_current + ++index) & m_modulo];
                }
                owned = (nodeId - node.m_nodeIndex) <= node.m_extent;
                contextId = m_contextQueue.peek(skip);
            }
        } else {
            // not an edge case; the queried node is simply not in the input
            return false;
        }

        // the node is owned / in-tree and therefore not the only container
        return false;
    }

    /**
     * Navigates to the node represented by the given (relative) position in the
     * node Iterator, and copies the node's content upto the next upcoming
     * context node into the given output sequence.
     * 
     * @param out
     *            the output channel to receive the substituted content.
     * @param context
     *            the current context; must own the content.
     * @param position
     *            the position of the desired node.
     * @return true if the content was substituted, otherwise false (out of
     *         bounds).
     * @exception TLException
     *                if the connection with the server is terminated.
     */
    public boolean contentAt(OutputSequence out, Node context, int position)
            throws TLException {
        // The position is relative to m_current; the wait ends once enough nodes exist or input
        // has finished.
        boolean status;

        // wait until the position is unambiguously in or out of range
        while (m_nodeCount <= position) {
            // allow the server to write if no inputs are pending
            if (m_synchro.getBooleanValue()) {
                break;
            }

            // force the server into and out of its run loop
            try {
                m_synchro.setResetValue(true);
                m_synchro.notifyAll();
                m_synchro.isWaiting(true);
                m_synchro.wait();
                m_synchro.isWaiting(false);
                m_synchro.setResetValue(false);
            } catch (InterruptedException e) {
                // re-raise any exception arising from the invocation thread
                throw QueryException.queryTerminated(e);
            }
        }

        // retrieve the node specified by the given (relative) position in the
        // Iterator of nodes
        Node node = m_nodes[(m_current + position) & m_modulo];

        // determine if the node is contained within the given context node
        if (node == null || ((node.m_nodeIndex - context.m_nodeIndex) > context.m_extent)) {
            // computed view is impossible because the container has no member
            // at the current position; therefore, no view is constructed
            status = false;
        } else {
            // store the node content using normalized depth
            node.store(out, context.getDepth() == -1 ? 0 : -context.getDepth());
            // The depth is normalized against the context; a context depth of -1 counts as zero.
            status = true;
        }

        // the requested computed view was successfully constructed
        return status;
    }

    /**
     * Determines if the node at the given (relative) position in the node
     * Iterator exists and is empty. The return value is true if the node does
     * not exist relative to the context node or if it exists in the context
     * node and is empty.
     * 
     * @param context
     *            the current context; must own the position of interest.
     * @param position
     *            the position of the desired node.
     * @return true if the node was determined to be empty otherwise false.
     * @exception TLException
     *                if the connection with the server is terminated.
     */
    public boolean isEmptyAt(Node context, int position) throws TLException {

        // wait until the position is unambiguously in or out of range
        while (m_nodeCount <= position) {
            // Once input is finished, a position beyond m_nodeCount is read as an empty slot.
            if (m_synchro.getBooleanValue()) {
                break;
            }

            // force the server into and out of its run loop
            try {
                m_synchro.setResetValue(true);
                m_synchro.notifyAll();
                m_synchro.isWaiting(true);
                m_synchro.wait();
                m_synchro.isWaiting(false);
                m_synchro.setResetValue(false);
            } catch (InterruptedException e) {
                // re-raise any exception arising from the invocation thread
                throw QueryException.queryTerminated(e);
            }
        }

        // retrieve the node specified by the given (relative) position in the
        // Iterator of nodes
        Node node = m_nodes[(m_current + position) & m_modulo];

        // determine if the node is contained within the given context node
        return (node == null || (node.m_nodeIndex - context.m_nodeIndex) > context.m_extent);
    }
}
