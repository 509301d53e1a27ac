package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.MutableBoolean;
import com.drabenix.util.Stack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.io.QueryTerminatedException;

/**
 * A class that implements behavior that is common to most node queues.
 */
abstract class AbstractNodeQueue
    implements NodeQueue
{
    protected MutableBoolean m_synchro; 
    protected Node[] m_nodes;
    protected int  m_nodeCount;
    protected int  m_modulo;
    protected int  m_current;
    protected int  m_totalNodes;
    protected boolean m_saveContext;
    protected boolean m_saveAll;
    protected boolean m_checkSynchro;
    protected Node m_last; 
    protected Stack m_recursiveStack; 
    protected boolean m_includeSelf;
    protected Node m_context;
    protected boolean m_mustBeImmediate;
    protected boolean m_selfAxis;
    /** Number of child steps from the context's step to the queue's, -1 if not child steps only. */
    protected int m_childSteps = -1;

    private static final int DEFAULT_INITIAL_SIZE = 256;

    /**
     * Construct the queue and initialize the synchro object.
     * @param synchro synchronization object 
     * @param saveAll whether or not to keep all the nodes in the queue
     * or to release them as they are used
     * @param selfAxis true if this queue is used to implement the self
     * axis
     */
    AbstractNodeQueue(MutableBoolean synchro, boolean saveAll, boolean selfAxis)
    {
        m_synchro = synchro;
        // The array length must stay a power of two so that masking with m_modulo wraps an index,
        // e.g. 256 slots give a mask of 255 and slot 257 maps to 1.
        m_nodes = new Node[DEFAULT_INITIAL_SIZE];
        m_modulo = DEFAULT_INITIAL_SIZE - 1;
        m_nodeCount = 0;
        m_current = 0;
        m_saveContext = false;
        m_saveAll = saveAll;
        // Synchro is checked in add only if it was not already set at construction; a queue built
        // after completion never throws on add.
        m_checkSynchro = ! m_synchro.getBooleanValue();
        m_mustBeImmediate = true;
        m_selfAxis = selfAxis;
    }  

    /**
     * Modify the context requirement to include the context node itself.
     */
    public void includeSelf()
    {
        m_includeSelf = true;
    }

    /**
     * Tell whether a node is available in the queue for the given context.
     * Incomplete nodes are skipped until a complete one is found, waiting
     * for more nodes when the queue runs out and is not yet complete.
     * @param context context node 
     * @param reference the context in which the node must be
     * @throws TLException if queue cannot be used 
     */
    public boolean hasNext(Node context, Context reference) throws TLException
    {    
        ensureInContext(reference);
        int proposed = 0;
        boolean completeOK = (context == null || context.isComplete());
        Node current = null;

        while (true) {
            // Waits until a node beyond the ones already proposed exists or the producer signals
            // completion; the reset value and waiting flag bracket the wait so the producer can
            // see a consumer is blocked.
            while(m_nodeCount <= proposed && !m_synchro.getBooleanValue()) {
                try {
                    m_synchro.setResetValue(true);
                    m_synchro.notifyAll();
                    m_synchro.isWaiting(true);
                    m_synchro.wait();
                    m_synchro.isWaiting(false);
                    m_synchro.setResetValue(false);
                } catch (InterruptedException e) {
                    throw QueryException.queryTerminated(e);
                }        
                // must ensure we are still pointing at a node that is in scope
                ensureInContext(reference);
            }

            // Check whether a node is available or not
            if (m_nodeCount <= proposed)
                return false;

            // Masking wraps the look-ahead position; with m_current 254, proposed 3 and 256 slots,
            // the slot read is 1.
            current = m_nodes[m_current + proposed & m_modulo];
            // True if the context is complete
            if (! completeOK) {
                completeOK = current.isComplete(); 
                proposed++;
                continue;
            }
            // Are these comparisons adequate to check context scope
            // when the queue is not advancing in document order? 
            if (reference.before(current.m_nodeIndex)) {
                proposed++;
                continue;
            }
            // The first node at or after the reference decides the answer; later nodes are not
            // examined.
            return inContext(reference, current);
        }
    }

    /**
     * Tells whether a node lies in the reference's context. A path of child steps takes the
     * elements that many levels under a context element, not those its steps match from a nested
     * element. A text node stands for the element holding it (see getDepth()), so a child step
     * at the context's own step takes a text, comment or PI only from the context holding it.
     */
    protected boolean inContext(Context reference, Node node) throws TLException
    {
        if (m_childSteps == 0 && (node.getNodeType() == 3 || node.getNodeType() == 7 || node.getNodeType() == 8)) {
            return reference.contains(node.m_nodeIndex, false, false)
                && getDepth(node) == ((FilteredInputSequence) reference).m_current.getDepth();
        }
        final Node context = m_childSteps > 1 ? ((FilteredInputSequence) reference).m_current : null;
        if (context != null && context.getNodeType() == 1 && (node.getNodeType() == 1 || node.getNodeType() == 3)) {
            return reference.contains(node.m_nodeIndex, m_includeSelf, false)
                && getDepth(node) - context.getDepth() == m_childSteps;
        }
        return reference.contains(node.m_nodeIndex, m_includeSelf, m_mustBeImmediate);
    }

    /**
     * Advance to the next node in the queue.
     * @param reference the context in which the node must be
     */
    public Node next(Context reference) throws TLException
    {    
        // Loops until a node in context is consumed, the queue is exhausted, or the head lies
        // before the reference.
        m_context = null;

        while(m_context == null) {
            ensureInContext(reference);
            while(m_nodeCount == 0 && !m_synchro.getBooleanValue()) {
                try {
                    m_synchro.setResetValue(true);
                    m_synchro.notifyAll();
                    m_synchro.isWaiting(true);
                    m_synchro.wait();
                    m_synchro.isWaiting(false);
                    m_synchro.setResetValue(false);
                } catch (InterruptedException e) {
                    throw QueryException.queryTerminated(e);
                }        
                // must ensure we are still pointing at a node that is in scope
                ensureInContext(reference);
            }
            // Wakes the producer, which may be waiting for the consumer to take a node.
            m_synchro.notifyAll();

            if (m_nodeCount <= 0)
                break;
            
            Node current = m_nodes[m_current];

            // Are these comparisons adequate to check context scope
            // when the queue is not advancing in document order? 
            if (m_selfAxis) {
                if (reference.after(current.m_nodeIndex - 1) && 
                    reference.contains(current.m_nodeIndex, true, false)) {

                    advance();
                    m_context = current;
                    continue;
                }
                return null;
            }
            
            // A head before the reference is left in place for a later context.
            if (reference.before(current.m_nodeIndex))
                break; 
                
            // The node is consumed even when it is not contained, so out-of-context nodes are
            // skipped.
            advance();
                  
            if (inContext(reference, current)) {
                m_context = current;
            }
        }
        return m_context;
    }



    /**
     * Returns the depth of a node, used in media specific code 
     * @return depth of node in the queue
     */
    protected int getDepth(Node node) 
    {
        return node.getDepth();
    }

    /**
     * Add a node to the end of the queue 
     * @param node a node to add to the end of the queue
     */
    public void add(Node node)
    {
        if (m_checkSynchro && m_synchro.getBooleanValue())
            throw new QueryTerminatedException();

        // When all nodes are saved, consumed slots from index zero still hold nodes and count
        // toward capacity.
        int usefulCount = (m_saveAll) ? m_nodeCount + m_current : m_nodeCount;

        // Grow the array if needed (all elements are used, no sparse array!)
        if (usefulCount == m_nodes.length) {
            Node[] nodes = new Node[usefulCount << 1];
            // Saved nodes are never wrapped past their original slots, so a straight copy keeps
            // positions for reset.
            if (m_saveAll) {
                System.arraycopy(m_nodes, 0, nodes, 0, usefulCount);
            } else {
                // Unrolls the circular buffer so the head lands at index zero in the new array.
                System.arraycopy(m_nodes, m_current, nodes, 0, 
                                 m_nodeCount - m_current);
                System.arraycopy(m_nodes, 0, nodes, 
                                 m_nodeCount - m_current, m_current);
                m_current = 0;
            }
            m_nodes = nodes;
            m_modulo = ((m_modulo + 1) << 1) - 1;
        }

        // add element to end of the queue
        m_nodes[m_nodeCount + m_current & m_modulo] = node;
        
        // Increment the node count in a synchronised manner
        synchronized(this) {
            m_nodeCount++;
            m_totalNodes++;
        }

        // Notify anyone waiting if the added node is completed.
        if (m_nodeCount > 0 && node.isComplete()) {
            m_synchro.notifyAll();
        }
    }

    /**
     * Add a context node to the end of the queue.  This is only required
     * by some subclasses, requires no specific treatment and simply adds
     * to the tail
     * @param toBeAdded the context node to add to the end of the queue
     */
    public void addContext(Node toBeAdded)
    {
        add(toBeAdded);
    }

    /**
     * Ensures that the queue is in scope, releasing the nodes that lie
     * after the given context.
     * @param context the context in which we expect to stay
     */
    public void ensureInContext(Context context) throws TLException
    {
        // Drops head nodes that lie after the context; they are released unless all nodes are
        // saved.
        while (m_nodeCount > 0 && context.after(m_nodes[m_current].m_nodeIndex)) {
            release(m_current);
            advance();
        }
    }


    /**
     * Release all the nodes in the queue.
     */
    public void release()
    {
        // With saving enabled, consumed nodes from slot zero up to the total minus the remaining
        // count still hold nodes and must be released too.
        if (m_saveAll || m_saveContext) {
            int saved = m_totalNodes - m_nodeCount;
            for (int ndx = 0; ndx < saved; ndx++) {
                int current = ndx & m_modulo;
                if (m_nodes[current] != null) {
                    m_nodes[current].release();
                    m_nodes[current] = null;
                }
            }
            for (int ndx = 0; ndx < m_nodeCount; ndx++) {
                int current = m_current + ndx & m_modulo;
                if (m_nodes[current] != null) {
                    m_nodes[current].release();
                    m_nodes[current] = null;
                }
            }
        } else {
            for (int ndx = 0; ndx < m_nodeCount; ndx++) {
                int current = m_current + ndx & m_modulo;
                if (m_nodes[current] != null) {
                    m_nodes[current].release();
                    m_nodes[current] = null;
                }
            }
        }
        m_nodeCount = 0;
        m_current = 0;
        m_totalNodes = 0;
        m_last = null;
        m_recursiveStack = null;
        // Clears the completion flag only for queues that check it in add, so the queue can be
        // refilled.
        if (m_checkSynchro)
            m_synchro.setBooleanValue(false);
    }

    /**
     * Set a completion status for this operation 
     */
    public void setComplete() 
    {
        m_synchro.setBooleanValue(true);
        m_synchro.notifyAll();
    }

    /**
     * Peek at the front-element of the queue but does not remove it. 
     * @return the first node in the queue or null if the queue is empty.
     */
    public Node peek() throws TLException 
    {
        while(m_nodeCount == 0 && !m_synchro.getBooleanValue()) {
            try {
                // Unlike hasNext and next, this method takes the synchro lock itself before
                // waiting.
                synchronized(m_synchro) {
                    m_synchro.setResetValue(true);
                    m_synchro.notifyAll();
                    m_synchro.isWaiting(true);
                    m_synchro.wait();
                    m_synchro.isWaiting(false);
                    m_synchro.setResetValue(false);
                }
            } catch (InterruptedException e) {
                throw QueryException.queryTerminated(e);
            }        
        }
             
        // Returns null only when the producer completed with no node left.
        return (m_nodeCount != 0 ? m_nodes[m_current] : (Node)null);
    }

    /**
     * Peek at the context index of the first element in the queue.
     * @return the context index of the first node in the queue.
     */
    public int peekContext() throws TLException 
    {
        throw new java.lang.UnsupportedOperationException();
    }

    /**
     * Find out if an index is the only container of its scope and context.
     * @param contextIndex index to be tested
     * @return true if the index is a container and there is no other
     *    container within its current scope
     */
    public boolean isOnlyContainer(int contextIndex, boolean self)
        throws QueryException
    {
        throw new java.lang.UnsupportedOperationException();
    }

    /**
     * Reset the queue for a new scope
     */
    public void reset(Node context)
    {
        // Rewinding to slot zero only works when consumed nodes were kept in place.
        assert m_saveAll || m_saveContext : "AbstractNodeQueue::reset(): nodes not saved!";
        m_current = 0;
        synchronized(this) {
            // All nodes ever added become pending again, then those before the context are
            // dropped.
            m_nodeCount = m_totalNodes;
        }
        ensureInContext(context);
    }


    /**
     * Save only the current node of the queue for future reuse.  
     */
    public final void saveCurrent()
    {
        m_saveContext = true;
    }

    /**
     * Keep the nodes in the queue available.  This avoids any release 
     * of nodes and allows the queue to be reset to the index zero.
     */
    public final void saveAll()
    {
        m_saveAll = true;
    }

    /**
     * Handle end-of-scope definition. If the last node in the queue
     * is not finalized, set the appropriate values.
     * @param nodeIndex index of the node completing
     * @param level level of the node completing
     */
    public void end(int nodeIndex, int level)
    {
        // Closes the last open node once a node at its depth or shallower ends, then resumes the
        // enclosing one from the recursive stack.
        if (m_last != null && m_last.getDepth() >= level) {
            // Extent is the index distance to the ending node, e.g. node 10 ended at 25 gets
            // extent 15.
            m_last.m_extent = nodeIndex - m_last.m_nodeIndex;
            m_last = (m_recursiveStack == null || m_recursiveStack.isEmpty()) ? 
                null : (Node) m_recursiveStack.pop();
        }
    }

    /**
     * Output the contents at the position specified by the context
     * node and the position in the queue.
     * The default behavior is to perform nothing and return failure.
     * @param sink where to send the output
     * @param context the context on which the position is relative
     * @param position the position to access in the queue
     * @return true if the content was output
     */
    public boolean contentAt(OutputSequence sink, Node context, int position)
        throws TLException
    {
        return false;
    }

    /**
     * Tells whether the contents at the position specified by the context
     * node and the position in the queue is empty.
     * The default behavior is to perform nothing and return failure.
     * @param context the context on which the position is relative
     * @param position the position to access in the queue
     */
    public boolean isEmptyAt(Node context, int position)
        throws TLException
    {
        return false;
    }

    /**
     * Return true: if only the current node is saved
     * Allows extraction only in combination with saveCurrent
     */
    public final boolean isCurrentSaved()
    {
        return m_saveContext;
    }
    
    /**
     * Return true: if all nodes are left in the queue buffer
     * Must be used in combination with saveAll
     */
    public final boolean areAllSaved()
    {
        return m_saveAll;
    }
    
    /**
     * Return true: if the context node itself is included in the
     * context condition.
     */
    public final boolean isSelfIncluded()
    {
        return m_includeSelf;
    }
    
    /**
     * Get the number of nodes in the queue in a synchronised manner.
     * @return node queue count
     */
    public final int getNodeCount()
    {
        synchronized(this) {
            return m_nodeCount;
        }
    }
    
    /**
     * Move the head of the queue forward by one node.
     * @return index of the previous head of the queue
     */
    protected int advance() 
    {
        int current = m_current++;
        // Masking wraps the head back to zero past the end of the array.
        m_current = m_current & m_modulo;
        m_nodeCount--;
        
        return current;
    }

    /**
     * Release the specified node in the queue unless all of the nodes
     * are saved.
     * @param ndx index of the node to release
     */
    protected void release(int ndx)
    {
        if (! m_saveAll) {
            m_nodes[ndx].release();
            m_nodes[ndx] = null;
        }
    }

    /**
     * Ensures that the queue is in scope 
     */
    protected void ensureInContext(Node context)
    {
        // Unlike the Context version, this drops nodes whose index precedes the context node.
        while (m_nodeCount > 0 && context.m_nodeIndex > 
               m_nodes[m_current].m_nodeIndex) {

            release(m_current);
            advance();
        }
    }

}
