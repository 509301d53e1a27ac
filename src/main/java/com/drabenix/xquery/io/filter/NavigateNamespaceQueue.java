package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.MutableBoolean;
import com.drabenix.util.Stack;
import com.drabenix.xml.io.OutputSequence;

/**
 * Holds elements until they end, then queues one node with the namespaces in scope for each.
 */
class NavigateNamespaceQueue extends AbstractNodeQueue {
	/* --------------------------------------------------------------------- */
	/*  MEMBER ATTRIBUTES                                                    */
	/* --------------------------------------------------------------------- */

	/** the model associated with the enclosing Iterator iterator */
	protected final FilterModel m_filterModel;

	/** the collection of sibling elements being processed */
	protected final Stack m_elements;

	/* --------------------------------------------------------------------- */
	/*  CONSTRUCTORS                                                         */
	/* --------------------------------------------------------------------- */

	/**
	 * Constructs a node queue to identify and filter namespace declarations
	 * from the content sent by the server.
	 * 
	 * @param filterModel the model to identify namespaces.
	 * @param synchro the synchronization object for the calling thread.
	 * @param supportReset the boolean switch to control reset of the Iterator 
	 * 					   of nodes.
	 * @param selfAxis indicates that any context owned by the queue should be 
	 * 					   included in a containment test.
	 */
	public NavigateNamespaceQueue(FilterModel filterModel, 
						          MutableBoolean synchro, 
						          boolean supportReset, 
						          boolean selfAxis) {

		//delegate to the parent
		super(synchro, supportReset, selfAxis);

		//cache the model information
		assert filterModel != null : 
			"NavigateNamespaceQueue(): filterModel is null.";
		
		// The filter model must return a namespace model by the time addContext() and end() run.
		m_filterModel = filterModel;
		
		//initialize the namespace capture stack
		m_elements = new Stack();
	}

	/* --------------------------------------------------------------------- */
	/*  OVERRIDDEN ACCESSOR METHODS                                          */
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
		assert out != null : 
			"NavigateNamespaceQueue::storeAll(): outputSequence is null.";
		// The node stored is the one just before m_current, which is the namespace node queued by
		// the last end().
		assert (m_current-1&m_modulo) < m_nodes.length : 
			"NavigateNamespaceQueue::storeAll(): index out of range.";
		
		Node node = m_nodes[(m_current-1) & m_modulo];
		if(node != null){
		  node.store(out, depth);
		}	
	}
	
	/**
	 * Adds a namespace onto the queue.
	 * Unsupported operation in this context.
	 * @param node the node to be added
	 */		
	public final void add(Node node) {
		// Only addContext() and end() feed this queue.
		throw new UnsupportedOperationException();
	}
	/**
	 * Adds an element onto the stack; its namespaces are added to the queue
	 * once the element is ended.
	 * 
	 * @param toBeAdded the node to be stored as an element (not a stand-in).
	 */
	public final void addContext(Node toBeAdded) {
		// Only elements are accepted; the cast in end() depends on it.
		assert toBeAdded instanceof Element : 
			"NavigateNamespaceQueue::addContext(): toBeAdded is null.";			
		assert m_filterModel.getNamespaceModel() != null : 
			"NavigateNamespaceQueue::addContext(): no namespace model.";
		
		// add the Stand-in element to the stack of active elements; do not
		// broadcast the namespaces since the element has not been completed
		m_elements.push(toBeAdded);
	}

	/**
	 * Adds the namespaces in scope for the most recently added element to
	 * the queue, completing that element.
	 */
	public void end(int nodeId, int depth) {
		assert !(m_elements.isEmpty()) : 
			"NavigateNamespaceQueue::end(): no elements to end.";
		
		// Each end() pops the innermost open element, so end() calls must match addContext() calls
		// in nesting order; the snapshot is taken now, with the element's namespaces in scope.
		super.add(m_filterModel.getNamespaceModel().getContext((Element)m_elements.pop()));
	}
	
}
