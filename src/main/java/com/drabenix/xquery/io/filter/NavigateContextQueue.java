package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.MutableBoolean;
import com.drabenix.util.Stack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.QueryException;

/**
 * Holds only context nodes; every other node is released at once.
 */
class NavigateContextQueue extends AbstractNodeQueue {
	
	/* --------------------------------------------------------------------- */
	/*  CONSTRUCTORS                                                         */
	/* --------------------------------------------------------------------- */

	/**
	 * Constructs a node queue capable of selectively retaining content to 
	 * localize the evaluation context for an Iterator expression.
	 * 
	 * @param synchro the synchronization object for the calling thread.
	 * @param supportReset the boolean switch to control reset of the Iterator 
	 * 					   of nodes.
	 * @param selfAxis indicates that any context owned by the queue should be 
	 * 					   included in a containment test.
	 */		
	NavigateContextQueue(MutableBoolean synchro, boolean supportReset,
		boolean selfAxis) {

		//delegate to the parent
		super(synchro, supportReset, selfAxis);

		// initialize the context nodes
		m_last = null;
		// No context yet, so the first addContext() call is not treated as recursive.
		m_recursiveStack  = null;
	}
	/**
	 * Discards a non-context node; only context nodes are retained.
	 * 
	 * @param child the node to be fed into the queue.
	 */
	public void add(Node child) {
		//release the node immediately
		child.release();
	}

    /**
     * Adds a new context node for processing. 
     * 
	 * @param child a new context node for processing.
	 */
    public void addContext(Node child){
        //record all but the first recursive context
        if(m_last != null){
            //create a new stack for the recursive Node objects
            if(m_recursiveStack == null)
                m_recursiveStack  = new Stack();
            
            //mark the context as being recursive, and update the stack
            m_last.m_isRecursive = true;
            // Earlier contexts are pushed so nested contexts stay reachable.
            m_recursiveStack.push(m_last);
        }
        //add the <code>child</code> to the context Iterator
        m_last = child;
        super.add(child);
    }
	/**
	 * Stores the current node into the given output channel.
	 * 
	 * @param context the containing node to be retrieved into the output.
	 * @param out the output sequence.
	 * @param depth the depth stack mapping.
	 */
	public final void storeAll(Node context, OutputSequence out, int depth)
		throws TLException {
		// Clamping with Math.max treats a negative context depth as zero when normalizing.
		assert m_context != null :
			"NavigateContextQueue::storeAll(): no context node.";
		
		// store the context using normalized depth
		m_context.store(out, depth-Math.max(m_context.getDepth(), 0));

	}

	/* --------------------------------------------------------------------- */	
	/*  QUERY EVALUATION                                                     */
	/* --------------------------------------------------------------------- */
	/**
	 * Retrieves the first upcoming context relative to the current node in 
	 * the Iterator of nodes.
	 * 
	 * @exception TLException if the connection with the server is terminated,
	 * or if an processing error occurs while processing the input sequence.
	 * @return the current outermost context in the Iterator of contexts.
	 */
	public final int peekContext() throws TLException {

		// retrieve the next context if not cached, but do not remove it from 
		// the context Iterator
		Node node = peek();
		// -1 means no context is currently queued.
		return (node != null) ? node.m_nodeIndex : -1;
	}

	/**
	 * Determines if the given node is completely contained within another 
	 * node in the sequence.
	 * 
	 * @param nodeId the identifier associated with the node to be tested.
	 * @param includeSelf determines if the owner is to be tested for 
	 * 					  inclusive or exclusive containment.
	 * @return true if the node is contained by a node in the given sequence.
	 * @exception QueryException if the query evaluation is terminated.
	 */
	public boolean isOnlyContainer(int nodeId, boolean includeSelf)
		throws QueryException {
		// consume all nodes preceding the current fragment to possibly acquire 
		// a new context element
		int i = -1;
		// Tests whether the context before the current one is the only one containing nodeId,
		// scanning forward until a later node contains it.
		boolean contextual = false;

		// With no previous context, nodeId is reported as not solely contained.
		if (m_current > 0) {
		   Node currentNode = m_nodes[m_current-1];
	      
  		   //determine if the given node belongs to the previous context
		   if ((nodeId - currentNode.m_nodeIndex) <= currentNode.m_extent)
			 while (!contextual) {
			    // wait for a context node to arrive
			    while (m_nodeCount <= i + 1) {
				   if (m_synchro.getBooleanValue()) {
					  // Input ended without a later containing node, so the earlier context is the
					  // only container.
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
					  // re-raise any exception arising from the invocation thread
					  throw QueryException.queryTerminated(e);
				   }
			    }

			    //move to the next node
			    i++;
			    currentNode  = m_nodes[(m_current + i) & m_modulo];

			    // stop at the first node that is greater than the given value
			    if (currentNode  == null || nodeId < currentNode.m_nodeIndex) {
				   // A null slot or a later start means no following node can contain nodeId.
				   return true;
			    } else if (nodeId == currentNode.m_nodeIndex) {
				   return !includeSelf;
			    }

			    // determine if the node in question is owned by this node
			    contextual = (nodeId - currentNode.m_nodeIndex) <= currentNode.m_extent
			    	&& nodeId != currentNode.m_nodeIndex;
		     }
	}

		// the node is either owned by a later node or not in the input
		return false;
	}

}
