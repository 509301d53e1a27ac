package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceDecorator;

/**
 * A TransformationProcessor constructs copy of a document given as an OutputSequence.
 * The idea is to use the default behavior as defined by the DefaultUpdateProcessor. This
 * class only defines the destination OutputSequence to which this default behavior refers.
 */

public class TransformationProcessor extends DefaultUpdateProcessor {

	// the depth (number of sequence decorators) to employ over
	// the write target sequence.
	private final int m_depth;

	// the bound input sequence.
	private InputSequence m_boundSequence;
		
	// the target sequence.
	private OutputSequence m_targetSequence;

/**
 * Has the current update already been reported as new? Reset in
 * beginUpdate(), set by the first isNewUpdate() call of an update.
 */

	private boolean m_isNewUpdate;

/**
 * Did we do a write during this update? Set in beginWrite(),
 * checked and reset in endUpdate().
 */

	private boolean m_isWriteInProgress;
	
	/**
	 * No reader or writer passes to the superclass; reads and writes go to the bound sequences
	 * instead.
	 */
	public TransformationProcessor(int depth)
	{
        super(null,null);
		m_depth = depth;
	}
	
	public void bindTo(InputSequence inputSequence)
		throws TLException
	{
		m_boundSequence = inputSequence;
	}
	
	public void beginUpdate()
	{
		// Re-arms isNewUpdate() so the first target touched in this update reports as new, and
		// forgets the last target, which an earlier run of the transform wrote.
		m_isNewUpdate = false;
		m_lastUpdate.release();
	}
	
	public void endUpdate()
		throws TLException
	{
		// If no operation of this update wrote to the target, the bound document is copied
		// unchanged so the target always receives a document.
		if (m_isWriteInProgress) {
		
			// commit current.
			super.commitCurrent();				
			m_isWriteInProgress = false;
						
		} else {
		
			// store document as-is.
			assert !m_boundSequence.isEmpty() : "TransformationProcessor::endUpdate(): bound sequence cannot be empty.";
			m_boundSequence.storeAll(m_targetSequence, 0);
		}
	}

	protected InputSequence beginRead(QueryRuntime queryRuntime, CharArrayReference uri)
		throws TLException
	{
		// only read from the bound input sequence, iterated as initializeRead() sets up its own.
		((com.drabenix.xquery.io.Iterable)m_boundSequence).useIteration();
		return m_boundSequence;
	}

	protected void endRead(InputSequence inputSequence)
		throws TLException
	{
		// we always use the same InputSequence (ignore).
	}

	protected OutputSequence beginWrite(QueryRuntime queryRuntime, CharArrayReference uri)
		throws TLException
	{				
		// indicate in-progress write, and commit changes at the end 
		// of this update.
		m_isWriteInProgress = true;		
		return m_targetSequence;
	}

	protected void endWrite(QueryRuntime queryRuntime, OutputSequence sequence) 
		throws TLException
	{
		// we always use the same OutputSequence, so don't release it here.
	}

	protected boolean isNewUpdate(UniqueId id)
	{
		// Only the first call per update returns true; all later calls return false whatever the
		// id.
		boolean isNew = !m_isNewUpdate;

		// indicate start of new update if required.
		if (isNew) {
			m_isNewUpdate = true; 
		}

		return isNew;
	}
	
	protected void commitCurrent() 
		throws TLException
	{
		// no need to do anything for committing.
	}
	
	// unwraps the decorator added in bind() if a depth was given.
	protected OutputSequence getOutputSequence(OutputSequence source)
	{
		// The cast holds only because bind() wraps the target in an OutputSequenceDecorator
		// whenever the depth is positive.
		return (m_depth > 0) ? ((OutputSequenceDecorator) source).getWrapped() : source;
	}
	
	protected OutputSequence decorate(OutputSequence source)
		throws TLException
	{
		return source;
	}

	public final void bind(OutputSequence targetSequence)
	{
		// decorate output sequence if required.
		m_targetSequence = (m_depth > 0) ? new OutputSequenceDecorator(targetSequence, m_depth) : targetSequence;
	}

	// code generation descriptors for this class.
	public static final ClassInfo CLASS = new ClassInfo(TransformationProcessor.class);
	public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(TransformationProcessor.class, Integer.TYPE);
	public static final MethodInfo BIND = new MethodInfo(TransformationProcessor.class, "bind", OutputSequence.class, Void.TYPE);
}
