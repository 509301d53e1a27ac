package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.filter.Node;

public class StoreContentAction extends UpdateParameters {

	// the content input sequence used for storing the content into the update target.
	protected InputSequence m_content;
	
	// State: is content copied?
	protected boolean m_isContentCopied = false;
	
	// the next aggregated store content action.
	private StoreContentAction m_nextStoreContentAction;
	
	public void assign(int operation, UniqueId targetId, Node targetNode, InputSequence content)
	{
		// Content is mandatory; perform() and copyContent() dereference it without checks.
		assert content != null : "StoreContentAction::assign(): content is null.";
		
		super.assign(operation, targetId, targetNode);
		m_content = content;
	}

	// not supported: a store content action always needs content.
	public void assign(int operation, UniqueId targetId)
	{
		assert false : "UpdateParameters::assign(): unsupported method.";
	}

	public void release()
	{
		try {			
			// super.release() runs first; if it throws, the copied content is not ended, since the
			// exception is swallowed.
			super.release();
		
			// release content if it is our own copy.
			if (isContentCopied()) {
				// Only a copy made by copyContent() is ended; borrowed content belongs to the
				// caller.
				m_content.end();
			}
		
		} catch (TLException e) {
		
			// ignore.
		}
	}

	protected final void perform(OutputSequence target, int depth) throws TLException
	{			
		// flush all aggregated content into the target sequence.
		for (StoreContentAction next = this;
		     next != null;
		     next = next.m_nextStoreContentAction) {
		     
			// retrieve content into target sequence.
			InputSequence content = next.getContent();
			// Do-while stores the current item before advancing, so the sequence must already be
			// positioned on its first item.
			do { content.storeAll(target, depth); } while (content.next());
		}
	}
	
	public void copyContent(QueryRuntime queryRuntime) throws TLException
	{		
		// check whether we've already copied the content.
		if (!m_isContentCopied) {
			
			// create and start input sequence.
			ProxiedIOSequence inputSequence = new ProxiedIOSequence(queryRuntime);
			// Creates the buffer that receives a full copy, letting the action outlive the
			// original sequence.
			inputSequence.create(AxisTypes.CHILD, InputMode.NAVIGATE_ALL, false);
			inputSequence.includeMetaNode(0, 0);
			inputSequence.start();
			
			// retrieve all items of the original input sequence into the
			// new input sequence.
			do { m_content.storeAll(inputSequence, 0); } while (m_content.next());
			
			// set 'end of sequence', and move to the first item.
			
			inputSequence.setComplete();
			// Positions the copy on its first item, as perform() expects.
			inputSequence.next();
			
			// replace the old input sequence with the copy; the copy is
			// ended in release().
			m_content = inputSequence;
			
			m_isContentCopied = true;
		}
	}
	
	protected boolean isContentCopied()
	{
		return m_isContentCopied;
	}
	
	public InputSequence getContent()
	{
		return m_content;
	}
	
	/**
	 * Appends to the tail, preserving call order; walking is recursive, so very long chains deepen
	 * the stack.
	 */
	public final void aggregateWith(StoreContentAction other)
	{
		if (m_nextStoreContentAction != null) {
		
			// recursively walk to the end of the chain.
			m_nextStoreContentAction.aggregateWith(other);
		
		} else {
		
			// append to the end of the chain.
			m_nextStoreContentAction = other;
		}
	}
}
