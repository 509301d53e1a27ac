package com.drabenix.xquery.plan.physical.flow;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.Counter;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

/**
 * The AtomicSequence Provider takes instructions as to the lexical form
 * and the index of the value to return the value for it. It's only
 * functionality is to modify the Physical graph correctly and translate
 * the PhysicalStep term into an equivalent Java byte code.
 */

public class AtomicSequence extends AbstractProvider implements Refinable {
	private Refinable m_parent; // the step i refine.
	private Provider m_provider; // the step i refine.
	private short m_sequenceIndex; // the implicit index of the value.
	private NOP m_emptyTarget; // return controller.
	private ChildReference m_child; // the step refined from the provider, if any.

	////////////////////////////////////////////////////////////////////////////
	//
	// Names

	// A reference to the local name for the atomic sequence.
	protected static final CharArrayReference LOCAL_NAME = new CharString("atomic-sequence");

	////////////////////////////////////////////////////////////////////////////
	//
	// Constructor

	/**
	 * Creates a new atomic sequence.
	 * 
	 * @param parent
	 *            - the item we are looping from.
	 * @param provider
	 *            - the provider whose values are sequenced.
	 * @param emptyTarget
	 *            - where we go if we are finished.
	 */
	public AtomicSequence(Refinable parent, Provider provider, NOP emptyTarget) {
		super(provider.getLexicalForm());
		m_parent = parent;
		m_provider = provider;
		m_emptyTarget = emptyTarget;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Content Controller Things. These are exposed by the provider that wraps us,

	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
		assert nameTable != null : "PhysicalCall::render(): nameTable is null.";
		assert outputSequence != null : "PhysicalCall::render(): outputSequence is null.";

		QName call = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, call, depth, null, true);
	}

	/**
	 * Delivers control to the call site.
	 * 
	 */
	public void takeControl(ByteCodeOutputStream code) {

		if (m_provider.isSingleton())
			m_parent.takeControl(code);
		else
			m_provider.takeControl(code);
	}

	/**
	 * This method tells the underlying step to track its position.
	 * 
	 */
	public void trackPosition() {

		// we can track position on the element we originate from.
		m_provider.trackPosition();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Forwarded Things. These are called by the mux that calls us.

	/**
	 * Pushes the last position of the underlying provider.
	 */
	public short pushLast(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		return m_provider.pushLast(compilerCache, byteCodeOutputStream);
	}

	public ByteCodeOutputStream pushPosition(ByteCodeOutputStream byteCodeOutputStream) {
		return m_provider.pushPosition(byteCodeOutputStream);
	}

	public void saveLast() {
		m_provider.saveLast();
	}

	public void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		((AbstractProvider) m_provider).resetProvider(compilerCache, byteCodeOutputStream);
	}

	public void resetPosition(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		((AbstractProvider) m_provider).resetPosition(compilerCache, byteCodeOutputStream);
	}

	public void reset(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// The step iterated by the primary step is reset too, so the path restarts as a whole.
		m_parent.reset(compilerCache, byteCodeOutputStream);
		m_provider.reset(compilerCache, byteCodeOutputStream);
		if (m_positionGenerator != null)
			m_positionGenerator.reset(compilerCache, byteCodeOutputStream);
	}

	/**
	 * Restarts the step iterated by the primary step as well, so the path restarts as a whole, as
	 * the counter of a last() restarts it for its second pass; a counter on the base, its own or a
	 * later step's, enters the primary expression afresh for each item, so its provider, not yet
	 * written there, is left.
	 * @param compilerCache	The compiler cache.
	 * @param byteCodeOutputStream	The code written.
	 */
	public void restart(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		m_parent.restart(compilerCache, byteCodeOutputStream);
		if (!isCountedAtBase() && getBase() == this)
			super.restart(compilerCache, byteCodeOutputStream);
	}

	/**
	 * Gives the base of the path, that of the step before, so a later step counts the whole path
	 * there, as does a step over the root itself (a document or a constructed node), whose restart
	 * rewinds it before its item; over another base itself, as a for variable, this step stays the
	 * base, as that base's restart would not rewind the steps read from it.
	 * @return the base.
	 */
	public Provider getBase() {
		return m_parent.getBase() != m_parent || m_parent.getOrigin() == m_parent
			? m_parent.getBase() : this;
	}

	/**
	 * A counter of the whole path sits on the base of the path where a call giving one item ends
	 * the path, or where this step is not the base, whose restart would not rewind the root.
	 */
	private boolean isCountedAtBase() {
		return m_pathEnded && (m_provider.isSingleton() || getBase() != this);
	}

	/**
	 * Sets a counter of the whole path on the base of the path, as a path of nodes does, so the
	 * base counts the path to its end and restarts it from its root.
	 * @param positionGenerator	The counter.
	 */
	public void setCounter(ConcreteCounter positionGenerator) {
		if (isCountedAtBase())
			m_parent.getBase().setCounter(positionGenerator);
		else
			super.setCounter(positionGenerator);
	}

	/**
	 * Gives the last counter of the base of the path for a counter of the whole path.
	 * @param position	The step asking.
	 * @return the last counter.
	 */
	public Counter getLastCounter(Provider position) {
		return isCountedAtBase() ? m_parent.getBase().getLastCounter(position)
			: super.getLastCounter(position);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Mechanical Translation of the ATOMIC-SEQUENCE

	protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		ConstantPool constantPool = compilerCache.getConstantPool();

		// now to do the casting...
		short typSeq = constantPool.addClass(TypedValueSequence.CLASS);
		short bindOp = constantPool.addMethodRef(typSeq, TypedValueSequence.BIND);

		// need to branch the actual singleton.
		boolean single = m_provider.isSingleton();
		int done = 0;
		if (single) {
			m_provider.reset(compilerCache, byteCodeOutputStream);
			byteCodeOutputStream.write(89); // dup - save a continue.

			// get the wrapper.
			m_sequenceIndex = compilerCache.useFreeLocalIndex(); // shared with call.
			// Registering as an initializer ensures preamble builds the sequence object in
			// m_sequenceIndex before the rendered code runs.
			compilerCache.addInitializer(this);

			// see if we have more on the input.
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, compilerCache));
			byteCodeOutputStream.write(-103); // IFEQ

			int notEmpty = byteCodeOutputStream.leap();

			// pop if we are empty and move on.
			byteCodeOutputStream.write(87); // pop
			byteCodeOutputStream.write(-89); // GOTO
			m_emptyTarget.takeControl(byteCodeOutputStream);

			// label failure.
			byteCodeOutputStream.land(notEmpty);

			// continue on as normal.
			CodeGenerator.aLoad(byteCodeOutputStream, m_sequenceIndex); // aload <x>
			// After the swap the stack is sequence, value, which is the order bind expects for its
			// receiver and argument.
			byteCodeOutputStream.write(95); // swap

			// and bind the value.
			byteCodeOutputStream.invokeVirtual(bindOp);

			// The dup keeps the bound sequence on the stack after INPUT_NEXT consumes a reference.
			byteCodeOutputStream.write(89); // dup - save a continue.
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, compilerCache));
		}

		else {
			// save sequence.
			byteCodeOutputStream.write(89); // dup

			// get next value in sequence.
			byteCodeOutputStream.write(-102); // IFNE
			byteCodeOutputStream.leap();

			// With no further value, the sequence and its copy are both dropped before control
			// returns to the parent.
			byteCodeOutputStream.write(88); // pop2
			// A provider over another source than the parent's (a variable) does not follow the
			// parent: it, and the step refined from it, restart for the parent's next item. That
			// step resets its own position when it is entered. Any other provider is reset for the
			// parent's next item too, so its counters take their last afresh.
			if (m_provider.getOrigin() != m_parent.getOrigin() && m_child != null)
				((AbstractProvider) m_child).resetProvider(compilerCache, byteCodeOutputStream);
			else
				m_provider.reset(compilerCache, byteCodeOutputStream);
			byteCodeOutputStream.write(-89); // GOTO
			m_parent.takeControl(byteCodeOutputStream);

			// discover the immediate call for our sequence.
			byteCodeOutputStream.land();
		}

		// jump over the empty target.
		byteCodeOutputStream.write(-89); // GOTO
		// Normal flow jumps past the empty target block, which is entered only by branching to it.
		done = byteCodeOutputStream.leap();

		// call the parent, setting up return path.
		m_emptyTarget.install(compilerCache, byteCodeOutputStream);

		if (!single)
			m_parent.reference(byteCodeOutputStream, compilerCache);
		else
			CodeGenerator.aLoad(byteCodeOutputStream, m_sequenceIndex); // aload <x>
		// iconst_0 is pushed after the sequence on the empty path, mirroring the iconst_1 that
		// push emits for a present value.
		byteCodeOutputStream.write(3);

		// message the done.
		byteCodeOutputStream.land(done);
		return byteCodeOutputStream;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// overloads to the preamble

	/**
	 * This method emits a preamble for the logic being rendered. For singletons it initializes the sequence local.
	 * 
	 * @param compilerCache
	 *            - the cache of all needed class, field, and method references used within this classfile.
	 * @param byteCodeOutputStream
	 *            - the stream to write byte code to.
	 * 
	 * @return - the stream to write to.
	 */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null : "ImplicitCall::preamble(): compilerCache is null.";
		assert byteCodeOutputStream != null : "ImplicitCall::preamble(): byteCodeOutputStream is null.";

		// if this is a singleton, we need to initialize our value.
		if (m_provider.isSingleton()) {
			// m_sequenceIndex is set only in render, so a zero here means render has not yet run
			// for this singleton.
			assert m_sequenceIndex > 0 : "ImplicitCall::preamble(): m_wrapper is not initialized.";
			ConstantPool constantPool = compilerCache.getConstantPool();

			// the sequence class and its constructor.
			short typSeq = constantPool.addClass(TypedValueSequence.CLASS);
			short contr = constantPool.addMethodRef(typSeq, TypedValueSequence.CONSTRUCTOR);

			// initialize Sequence object.
			byteCodeOutputStream.write(-69); // new
			byteCodeOutputStream.appendShort(typSeq);
			byteCodeOutputStream.write(89); // dup
			byteCodeOutputStream.invokeSpecial(contr);

			CodeGenerator.aStore(byteCodeOutputStream, m_sequenceIndex); // astore <x>
		}

		// now defer to our parent.
		return super.preamble(compilerCache, byteCodeOutputStream);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Implementation for StepOutput

	/**
	 * Returns the maximum stack space used by this step for his own local work.
	 */
	public short getStackUsage() {
		return 1;
	}

	/**
	 * Returns the stack space this will use until it terminates. This will necessarily be at least 1 because the
	 * assumption is that we will be leaving the newly calculated value on the stack above the other items.
	 * 
	 * NOTE! We do not account for parents, so we do not have to worry about any IFs or jumps in the code balancing
	 * things out.
	 */
	public short getStackNetUsage() {
		return 1;
	}

	/**
	 * Indirects this provider through the underlying provider.
	 * 
	 * @param inputMode
	 *            Controls how input is to be handled.
	 * @param type
	 *            - the type of the value.
	 * @param isExactlyOne
	 *            - true if we must have only one value. False if we cannot map singleton optimizations to this call.
	 * @return - a call provider depending on the optimization situation.
	 */
	public Provider indirect(int inputMode, int type, boolean isExactlyOne) {
		return m_provider.indirect(inputMode, type, isExactlyOne);
	}

	/**
	 * Returns a flag to indicate if this output set is for a singleton.
	 * 
	 * @return - a flag that indicates that this output set is for a single element.
	 */
	public boolean isSingleton() {
		// Always false, even when the wrapped provider is a singleton, because this step presents
		// that value as a sequence.
		return false;
	}

	/**
	 * Returns true: the values come one per pass of the parent's loop, not as one input.
	 * 
	 * @return true.
	 */
	public boolean isDependent() {
		return true;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Overloads to the ProvideOutput

	public void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

		// the actual code to do this depends on the provider.
		if (m_provider.isSingleton()) {
			CodeGenerator.aLoad(byteCodeOutputStream, m_sequenceIndex);
			// The flag 1 is pushed with the sequence so consumers see a value present; the empty
			// path pushes 0 instead.
			byteCodeOutputStream.write(4); // iconst_1 -- push <1> onto the stack.
		} else
			m_provider.push(compilerCache, byteCodeOutputStream);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Overloads to the providers.

	/**
	 * Returns the type of the underlying provider.
	 * 
	 * @return - the type of the provider that was initially made.
	 */
	public int getType() {
		return m_provider.getType();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Feature and Optimization Protocol

	/**
	 * Requires a feature of this provider.
	 * 
	 * @param feature
	 *            - the ID of the feature.
	 */
	public void require(int feature) {

		// feature 0 is passed on to the underlying provider; a restart rewinds the step iterated
		// by the primary step as well, so feature 2 is passed on to it, and, where the counter of
		// the path sits on the base of the path, to the base, which restarts it, else, or where
		// the base is the root itself, whose restart need not rewind the steps read from it, to
		// the provider, whose reset then rewinds the steps it reads, as a sequence's paths.
		if (Provider.STORE_ALL == feature)
			m_provider.require(feature);
		else if (Provider.RESET == feature) {
			m_parent.require(feature);
			if (isCountedAtBase() && m_parent.getOrigin() != m_parent)
				m_parent.getBase().require(feature);
			else
				m_provider.require(feature);
		}

		super.require(feature);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Mostly Forwarded Things.

	/**
	 * Let the forwarded provider handle this for us...
	 */
	public final ChildReference direct(CharArrayReference lexical, int axis, int inputMode, MetaReferenceSet included,
			int type) {
		// The wrapped provider must implement Refinable; otherwise these casts throw
		// ClassCastException.
		ChildReference childReference = ((Refinable) m_provider).direct(lexical, axis, inputMode, included, type);
		m_child = childReference;
		return childReference;
	}

	public final void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
		((Refinable) m_provider).reference(byteCodeOutputStream, compilerCache);
	}

	public final boolean isSingleBinding() {
		return ((Refinable) m_provider).isSingleBinding();
	}

	public final MetaReferenceSet getIncluded() {
		return ((Refinable) m_provider).getIncluded();
	}

	public boolean isChildReference() {
		return false;
	}
}
