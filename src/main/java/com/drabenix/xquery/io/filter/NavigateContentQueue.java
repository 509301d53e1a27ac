package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.MutableBoolean;
import com.drabenix.xml.io.OutputSequence;

/**
 * Builds each returned node by merging the nodes that follow it until it is complete; end markers
 * are ignored.
 */
public class NavigateContentQueue extends AbstractNodeQueue {
	/* --------------------------------------------------------------------- */
	/*  MEMBER ATTRIBUTES                                                    */
	/* --------------------------------------------------------------------- */

	/*
	 * a cache for the current node; a copy is maintained so that subsequent
	 * calls can be made. It is built up from the current node and the
	 * nodes that follow it until it is complete.
	 */
	protected Node m_currentNode;

	/* --------------------------------------------------------------------- */
	/*  CONSTRUCTORS                                                         */
	/* --------------------------------------------------------------------- */

	/**
	 * Constructs a node queue capable of selectively retaining XQuery nodes
	 * for later use.
	 * 
	 * @param synchro the synchronization object for the calling thread.
	 * @param supportReset the boolean switch to control reset of the Iterator 
	 * 						of nodes.
	 * @param selfAxis ignored; the self axis is never included.
	 */
	public NavigateContentQueue(MutableBoolean synchro, boolean supportReset,
		boolean selfAxis) {

		//delegate to the parent
		super(synchro, supportReset,false);

	}

	/* --------------------------------------------------------------------- */
	/*  QUERY EVALUATION                                                     */
	/* --------------------------------------------------------------------- */

	/**
	 * Stores the current node into the given output channel.
	 * 
	 * @param context the containing node to be retrieved into the output.
	 * @param out the output sequence.
	 * @param depth the depth stack mapping.
	 */
	public final void storeAll(Node context, OutputSequence out, int depth)
		throws TLException {
		// With no current node, nothing is written.
		if (m_currentNode != null )
		m_currentNode.store(out, depth - m_currentNode.getDepth());
	}

	/**
	 * Retrieves the next XQuery node in the Iterator of nodes that owns the given
	 * context node.
	 * 
	 * @param context the open context node that defines a boundary.
	 * @exception TLException if the connection with the server is terminated,
	 * or if an processing error occurs while processing the input sequence.
	 * @return the next XQuery node in the Iterator of nodes that owns the given
	 * context node, or null if no such node exists.
	 */
	public Node next(Context context)
		throws TLException {

		//call the super class to get the next current node
		m_currentNode = super.next(context);

		//if there was no current node, return null
		if (m_currentNode == null)
		   return null;

		// Incomplete nodes absorb following nodes until complete; the queue must eventually supply
		// the completing node.
		Node currentNode;
		
		//if the current node is not complete, continue adding to the current 
		//node all the nodes up until the matching end
		if (m_currentNode.isComplete() == false) {
			//keep adding all the element descendants to the currentNode
			while(m_currentNode.isComplete() == false) {
			     currentNode = this.peek();
			     
			     // The slot is advanced past before merging and then released, so merged nodes are
			     // not returned again.
			     int currentIndex = advance();
			     //a null node means the sequence ended with an incomplete node
			     assert currentNode != null :
				   "FilteredInputSequence::next(): end-of-sequence with incomplete node.";
			
			     //add the child and its descendants to m_currentNode
			     m_currentNode.merge(currentNode);
			     release(currentIndex);
			}//end while loop
		} //end of if
		
		return m_currentNode;
	}
	
	protected int getDepth(Node peekNode) {
	    // Queued nodes report a depth one less than their own.
	    return peekNode.getDepth()-1;
	}


	public void end(int nodeId, int depth) {
	// end markers are ignored by this queue
	   return;

	}
	
public void release() {
	//release the current node
	if (m_currentNode != null && m_saveAll == false && m_saveContext == false) {
		// The current node is released only when nothing is being saved for reset.
		m_currentNode.release();
		m_currentNode = null;
	}
	
	//release any other nodes in the queue
	super.release();

 }
    
}
