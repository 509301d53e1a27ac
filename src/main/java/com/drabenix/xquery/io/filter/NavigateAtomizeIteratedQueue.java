package com.drabenix.xquery.io.filter;

import com.drabenix.util.MutableBoolean;

/**
 * Same navigation as NavigateAllQueue, but element nodes are dropped so only their non-element
 * content is queued.
 */
public class NavigateAtomizeIteratedQueue extends NavigateAllQueue {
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
    public NavigateAtomizeIteratedQueue(MutableBoolean synchro,
            boolean supportReset, boolean selfAxis) {

        // delegate to the parent
        super(synchro, supportReset, selfAxis);
    }

    /* --------------------------------------------------------------------- */
    /* ADDING NODES */
    /* --------------------------------------------------------------------- */

    /**
     * Adds a new node to the queue, provided that the node is not an element.
     * 
     * @param node
     *            the node to be fed into the queue.
     */
    public final void add(Node node) {

        // add the non-element node onto the queue (type 1 is an element)
        if (node.getNodeType() != 1) {
            // Element nodes (type 1) are skipped without being released.
            super.add(node);
        }
    }
}
