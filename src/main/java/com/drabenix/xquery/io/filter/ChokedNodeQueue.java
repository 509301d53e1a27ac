package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.MutableBoolean;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.io.QueryTerminatedException;

/**
 * ChokedNodeQueue is a node queue which can be <i>choked</i> when too many
 * context nodes have been added. The added nodes originate from a (context) reader
 * associated with this queue. When the number of context nodes exceeds a certain
 * threshold while the queue is not empty, the reader is blocked on the shared
 * synchronizer.
 * <p>
 * The control mechanism relies on the following actions:
 * <ul>
 *   <li>Increase number of context nodes when context node added.</li>
 *   <li>Decrease number of context nodes when node removed.</li>
 *   <li>Block reader if number of context nodes is too large.</li>
 * </ul>
 * </p>
 */
public class ChokedNodeQueue implements NodeQueue {
	
	// The actual queue
	protected NodeQueue m_nodeQueue;

	/**
	 * This object is both the lock and the wait/notify monitor shared by all readers of this
	 * queue. It also carries the reset flag that clears the context count.
	 */
	protected MutableBoolean m_synchro;
	
	// The number of non-returned context nodes
	protected int m_contextNodes;

	// Max number of context nodes before reader is blocked
	protected static final int MAX_CONTEXT_NODES = 1024;

	/**
	 * Creates a <code>ChokedNodeQueue</code>.
	 * @param synchro The shared node queue reset synchronizer of readers.
	 * @param nodeQueue The actual node queue.
	 */
	public ChokedNodeQueue(MutableBoolean synchro, NodeQueue nodeQueue) {
		assert synchro != null: "ChokedNodeQueue::ChokedNodeQueue(): synchro is null.";
		assert nodeQueue != null: "ChokedNodeQueue::ChokedNodeQueue(): nodeQueue is null.";
		m_synchro = synchro;
		m_nodeQueue = nodeQueue;
	}

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#hasNext(com.drabenix.xquery.io.filter.Node, com.drabenix.xquery.io.filter.Context)
     */
    public boolean hasNext(Node current, Context context) throws TLException {
    	// Just delegate
    	return m_nodeQueue.hasNext(current, context);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#next(com.drabenix.xquery.io.filter.Context)
     */
    public Node next(Context context) throws TLException {
		// The decrement is done under the same lock as addContext, so the count and the blocking
		// check always see a consistent value. The count can go negative if nodes are removed that
		// were not added as context.
		synchronized (m_synchro) {
	    	// One context node used
			m_contextNodes--;

			// Just delegate
	    	return m_nodeQueue.next(context);
		}
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#storeAll(com.drabenix.xquery.io.filter.Node, com.drabenix.xml.io.OutputSequence, int)
     */
    public void storeAll(Node context, OutputSequence outputSequence, int depth) throws TLException {
    	// Just delegate
    	m_nodeQueue.storeAll(context, outputSequence, depth);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#add(com.drabenix.xquery.io.filter.Node)
     */
    public void add(Node toBeAdded) {
		// NB: Does not check the added node.
		if (Thread.currentThread().isInterrupted()) {
			toBeAdded.release();
			throw new QueryTerminatedException();
		}

    	// Just delegate
		m_nodeQueue.add(toBeAdded);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#addContext(com.drabenix.xquery.io.filter.Node)
     */
    public void addContext(Node toBeAdded) {
		synchronized (m_synchro) {
			if (Thread.currentThread().isInterrupted()) {
				toBeAdded.release();
				throw new QueryTerminatedException();
			}

			// Blocks reader if (1) has added enough context nodes, (2) queue not empty,
			// and (3) no other reader is waiting.
			if (m_contextNodes > MAX_CONTEXT_NODES && m_nodeQueue.getNodeCount() > 0
					&& !m_synchro.isWaiting()) {
				try {
					// wait releases the lock on m_synchro so that consumers can call next while
					// this reader is blocked.
					m_synchro.wait();
				} catch (InterruptedException ie) {
					// An interrupt during the wait is turned into query termination, and the
					// pending node is released first.
					toBeAdded.release();
					throw new QueryTerminatedException();
				}
				// If the waker requested a reset, the counter starts again from zero and the flag
				// is cleared so that it is used only once.
				if (m_synchro.getResetValue()) {
					m_contextNodes = 0;
					m_synchro.setResetValue(false);
				}
	        }

    		// One more context node added
    		m_contextNodes++;
	    	// Just delegate
			m_nodeQueue.addContext(toBeAdded);
		}
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#end(int, int)
     */
    public void end(int nodeId, int depth) {
    	// Just delegate
    	m_nodeQueue.end(nodeId, depth);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#ensureInContext(com.drabenix.xquery.io.filter.Context)
     */
    public void ensureInContext(Context context) throws TLException {
    	// Just delegate
    	m_nodeQueue.ensureInContext(context);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#setComplete()
     */
    public void setComplete() {
    	// Just delegate
    	m_nodeQueue.setComplete();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#peek()
     */
    public Node peek() throws TLException {
    	// Just delegate
    	return m_nodeQueue.peek();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#peekContext()
     */
    public int peekContext() throws TLException {
    	// Just delegate
    	return m_nodeQueue.peekContext();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#isOnlyContainer(int, boolean)
     */
    public boolean isOnlyContainer(int nodeID, boolean includeSelf) throws QueryException {
    	// Just delegate
    	return m_nodeQueue.isOnlyContainer(nodeID, includeSelf);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#release()
     */
    public void release() {
    	// Just delegate
    	m_nodeQueue.release();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#reset(com.drabenix.xquery.io.filter.Node)
     */
    public void reset(Node context) {
    	// Just delegate
    	m_nodeQueue.reset(context);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#saveCurrent()
     */
    public void saveCurrent() {
    	// Just delegate
    	m_nodeQueue.saveCurrent();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#saveAll()
     */
    public void saveAll() {
    	// Just delegate
    	m_nodeQueue.saveAll();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#includeSelf()
     */
    public void includeSelf() {
    	// Just delegate
    	m_nodeQueue.includeSelf();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#contentAt(com.drabenix.xml.io.OutputSequence, com.drabenix.xquery.io.filter.Node, int)
     */
    public boolean contentAt(OutputSequence outputSequence, Node context, int position) throws TLException {
    	// Just delegate
    	return m_nodeQueue.contentAt(outputSequence, context, position);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#isEmptyAt(com.drabenix.xquery.io.filter.Node, int)
     */
    public boolean isEmptyAt(Node context, int position) throws TLException {
    	// Just delegate
    	return m_nodeQueue.isEmptyAt(context, position);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#isCurrentSaved()
     */
    public boolean isCurrentSaved() {
    	// Just delegate
    	return m_nodeQueue.isCurrentSaved();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#areAllSaved()
     */
    public boolean areAllSaved() {
    	// Just delegate
    	return m_nodeQueue.areAllSaved();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#isSelfIncluded()
     */
    public boolean isSelfIncluded() {
    	// Just delegate
    	return m_nodeQueue.isSelfIncluded();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.io.filter.NodeQueue#getNodeCount()
     */
    public int getNodeCount() {
    	// Just delegate
    	return m_nodeQueue.getNodeCount();
    }

}
