package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.MutableBoolean;
import com.drabenix.util.Stack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.QueryException;

import java.util.Iterator;

/**
 * Turns each context node into one text-like node whose content is merged from the nodes that
 * follow it.
 */
public class NavigateAtomizeQueue extends AbstractNodeQueue {
    /* --------------------------------------------------------------------- */

    /* MEMBER ATTRIBUTES */

    /* --------------------------------------------------------------------- */

    /*
     * a cache for the current node; a copy is maintained so that subsequent
     * calls can be made and buffering can be performed to ensure that the
     * stand-in functions can be atomized correctly.
     */
    protected Node m_currentNode;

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
     */
    public NavigateAtomizeQueue(MutableBoolean synchro, boolean supportReset) {

        // delegate to the parent
        super(synchro, supportReset, false);
    }

    /* --------------------------------------------------------------------- */

    /* QUERY EVALUATION */

    /* --------------------------------------------------------------------- */

    /**
     * Retrieves the next XQuery node, returned as a spliced sequence of
     * Characters, in the Iterator of nodes that owns the given context node.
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
        Node node;

        // operate over the queue until a complete text call is received
        for (m_currentNode = null; m_currentNode == null;) {
            // retrieve the entire node from the Stand-in
            node = super.next(context);
            // A null node means no further context exists, and the method returns null.
            if (node == null) {
                break;
            }

            // wait until the last node is complete (i.e. last node check)
            while (node.m_extent == Integer.MAX_VALUE
                    && !m_synchro.getBooleanValue()) {
                // The loop condition already makes this assertion true.
                assert !m_synchro.getBooleanValue() : "NavigateAtomizeQueue::next(): A stand-in was never end()ed.";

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

            // only return complete nodes that are not part of a repeating sub-
            // sequence
            if (node.isComplete()) {
                // Only complete nodes are returned; incomplete ones are skipped and the loop asks
                // for the next one.
                m_currentNode = node;
            }
        }

        // return the node that satisfies the processing criteria
        return m_currentNode;
    }

    /**
     * Adds a new context node for processing.
     * 
     * @param child
     *            a new context node for processing.
     */
    public void addContext(Node child) {

        // record all but the first recursive context
        if (m_last != null) {
            if (m_recursiveStack == null) {
                m_recursiveStack = new Stack();
            }

            // mark the context as being recursive, and update the stack
            m_last.m_isRecursive = true;
            // Earlier collectors stay on the stack so nested contexts all receive later content.
            m_recursiveStack.push(m_last);
        }

        Node node;

        // construct a stand-in that serves as the element's atomizable container
        if (child.isAtomizationRoot()) {
            switch (child.getNodeType()) {
            case 1:
            case 3:
            case 4:
            case 9:
                // these nodes are replaced by an atomization text node
                m_last = new Text(child.getRoot(), child.getNodeId(),
                        CharArrayReference.NULL_REFERENCE,
                        child.getDepth() + 1, child.getAtomizedType(), false);
                if (child.isAtomizable()) {
                    m_last.merge(child);
                }
                node = m_last;
                break;
            case 2:
            case 7:
            case 8:
                // atomizable nodes are kept as-is
                m_last = child;
            // Types 2, 7 and 8 fall through deliberately: they become the collector and are also
            // queued as-is.
            case 16:
                // atomized nodes are employed for atomization
                node = child;
                break;
            default:
                // Other node types are neither queued nor made the collector.
                node = null;
                break;
            }

            if (node != null) {
                super.add(node);
            }
        }
    }

    /**
     * Merges the given string with the current node being built.
     * 
     * @param node
     *            the string to be fed into the text node.
     */
    public void add(Node node) {
        // walk up the context stack, merging in strings
        if (node.isAtomizable()) {
            // merge all content into the set of recursive collectors
            if (m_recursiveStack != null) {
                // Every collector on the recursive stack gets the content too, so outer contexts
                // atomize to include nested text.
                Text collector;

                for (Iterator i = m_recursiveStack.iterator(); i.hasNext();) {
                    collector = (Text) i.next();
                    collector.merge(node);
                }
            }

            // merge all content into the current collector
            if (m_last != null) {
                m_last.merge(node);
            }
        }

        // recycle the node in the input Iterator of nodes; this node could be
        // retained by the atomize node, but the intermediate node parentage
        // would have to be preserved
        node.release();
    }

    /**
     * Returns the depth of the node a queued collector stands for, one less than its own.
     */
    protected int getDepth(Node node) {
        return node.getDepth() - 1;
    }

    /**
     * Completes the collector of the ending context, so an element with no text atomizes to a
     * zero-length value instead of being skipped by next().
     */
    public void end(int nodeIndex, int level) {
        if (m_last != null && m_last.getDepth() >= level) {
            m_last.setIsComplete(true);
        }
        super.end(nodeIndex, level);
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
        // ensure the context is available
        assert m_currentNode != null : "NavigateAtomizeQueue::storeAll(): m_currentNode is null.";

        // store the content of the current node using depth normalization
        m_currentNode.store(out, depth);
    }
}
