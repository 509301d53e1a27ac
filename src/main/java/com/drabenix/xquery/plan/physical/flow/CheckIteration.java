package com.drabenix.xquery.plan.physical.flow;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * The CheckIteration StateStep is a special state step that decides whether to iterate the sequence again.
 */

public class CheckIteration extends AbstractPhysicalStep {
	protected Provider m_selection; // our interface to the subelement.
	protected PhysicalStep m_sequenceIterate; // iterates to this step.
	protected short m_atomicState; // the state of the atomic thingy.

	////////////////////////////////////////////////////////////////////////////
	//
	// Names

	// A reference to the local name for Check Iteration.
	private static final CharArrayReference LOCAL_NAME = new CharString("check-iterate");

	private static final String ID = "id";
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Constructor.

	/**
	 * Creates a new check iteration step. Does not link it up to an actual iterator, just a selection.
	 * 
	 * @param selection
	 *            - the provider being checked.
	 */
	public CheckIteration(Provider selection) {
		assert selection != null : "CheckIteration(): selection is null.";
		m_selection = selection;
	}

	/**
	 * Creates a new check iteration step set up for iteration.
	 * 
	 * @param selection
	 *            - the provider being checked.
	 * @param sequenceIterate
	 *            - the output handler we iterate to.
	 */
	public CheckIteration(Provider selection, PhysicalStep sequenceIterate) {
		assert selection != null : "CheckIteration(): selection is null.";
		m_selection = selection;
		m_sequenceIterate = sequenceIterate;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Render Me Please

	/**
	 * This method writes out this step in the physical plan for the XQuery compiler.
	 * 
	 * @param nameTable
	 *            - the name table.
	 * @param outputSequence
	 *            - the sequence to write to.
	 * @param depth
	 *            - the depth of the element.
	 * 
	 * @exception TLException
	 *                if the output sequence has problems either in the write process or its internal state.
	 */
	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
		assert nameTable != null : "CheckIteration::render(): nameTable is null.";
		assert outputSequence != null : "CheckIteration::render(): outputSequence is null.";

		XSInteger xsInteger = new XSInteger();
		QName id = nameTable.get(null, ID);

		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth,
				null, true);
		// The id attribute is the identity hash code, which labels this step only within a single
		// rendering.
		xsInteger.attachInteger(hashCode());

		outputSequence.storeAttribute(null, id, xsInteger, depth + 1, null, null, true);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Implement the stack and local value info...

	/**
	 * Returns the number of objects that need to be on the stack to perform this action. By default this is zero.
	 * 
	 * @return How much of the stack does this use.
	 */
	public final short getStackUsage() {
		return 0;
	}

	/**
	 * Returns the net change of the stack caused by this instruction.
	 * 
	 * @return - the total number of values added to the stack frame. Since we compare the value with zero, these
	 *         compares net as -2, or -1 for a singleton selection.
	 */
	public final short getStackNetUsage() {
		// The sequence path consumes two stack entries (the swapped pair); the singleton path pops only the value.
		return (short) (m_selection.isSingleton() ? -1 : -2);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Intercept StepOutput.

	/**
	 * This method emits a preamble for the logic being rendered. This is used to initialize all local contexts used for
	 * the rendering of the logic before the code starts execution.
	 * 
	 * @param compilerCache
	 *            - the cache of all needed class, field, and method references used within this classfile.
	 * @param byteCodeOutputStream
	 *            - the stream we are exposing as the preamble.
	 * 
	 * @return - the stream to write to.
	 */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "CheckIteration::preamble(): compilerCache is null.";
		assert byteCodeOutputStream != null : "CheckIteration::preamble(): byteCodeOutputStream is null.";
		// m_atomicState is assigned only when render handles a singleton selection, so render must
		// run first.
		assert m_atomicState > 0 : "CheckIteration::preamble(): m_atomicState is not initialized.";

		// The flag starts at 0 so the first check in render falls through to the iconst_1 branch
		// instead of iterating.
		byteCodeOutputStream.write(3); // iconst_0 -- push <0> onto the stack.
		CodeGenerator.iStore(byteCodeOutputStream, m_atomicState);
		return byteCodeOutputStream;
	}

	/**
	 * Performs the actual work for an override of a Provider. The caller has use the stack and any local instances to
	 * get it's work done.
	 * 
	 * @param compilerCache
	 *            - the cache to use to write data to the code stream.
	 * @param byteCodeOutputStream
	 *            - the stream to write the code to.
	 */
	public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "CheckIteration::render(): compilerCache is null.";
		assert byteCodeOutputStream != null : "CheckIteration::render(): byteCodeOutputStream is null.";

		// the test depends upon control flow.
		if (m_selection.isSingleton()) {

			// get the wrapper, shared with call.
			m_atomicState = compilerCache.useFreeLocalIndex();
			compilerCache.addInitializer(this);

			// drop the value on the stack.
			byteCodeOutputStream.write(87); // POP

			// ifeq for a first pass, meaning that this is the target.
			CodeGenerator.iLoad(byteCodeOutputStream, m_atomicState);
			byteCodeOutputStream.write(-103); // IFEQ
			int toRest = byteCodeOutputStream.leap();

			byteCodeOutputStream.write(3); // iconst_0 -- push <0> onto the stack.
			CodeGenerator.iStore(byteCodeOutputStream, m_atomicState);

			// leap to sequence.
			byteCodeOutputStream.write(-89); // GOTO
			m_sequenceIterate.takeControl(byteCodeOutputStream);

			// set the sequential flag.
			byteCodeOutputStream.land(toRest); // ifeq
			byteCodeOutputStream.write(4); // iconst_1 -- push <1> onto the stack.
			CodeGenerator.iStore(byteCodeOutputStream, m_atomicState);
		}

		// if we are not singular, just check what we were passed.
		else {
			// swap the input.
			byteCodeOutputStream.write(95); // swap

			byteCodeOutputStream.write(87); // pop
			byteCodeOutputStream.write(-103); // ifeq
			m_sequenceIterate.takeControl(byteCodeOutputStream);
		}
		return byteCodeOutputStream;
	}

	/**
	 * Sets up this iteration state as a repeater of another iterator.
	 * 
	 * @param iterateTo
	 *            - where the state machine iterates to. We can consider this as a single use resource.
	 */
	public final void iterateTo(Provider iterateTo) {
		// The iterate target may also be set by the two-argument constructor; render needs it set
		// before it runs.
		assert iterateTo != null : "CheckIteration::iterateTo(): iteratorTo is null.";
		m_sequenceIterate = iterateTo;
	}
}
