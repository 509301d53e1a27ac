package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;

/**
 * Provider at the end of a sequence: it receives each branch's value and status, stores them in
 * two locals, and pushes them for consumers.
 */
public class SequenceEnd extends AbstractProvider implements Refinable {
	protected SequenceBegin m_begin;

	protected short m_currentIndex, m_statusIndex;

	protected VirtualReference m_virtualReference;

	protected SequenceEnd(SequenceBegin begin) {
		super(begin.getLexicalForm());
		m_begin = begin;
		m_setsEntryPoint = true;
	}

	public final char getDisposition() {
		return 'S';
	}

	public void takeControl(ByteCodeOutputStream code) {
		m_begin.takeControl(code);
	}

	public void render(QNameTable nameTable, OutputSequence output, int depth) throws TLException {
		assert nameTable != null : "PhysicalCompare::render(): nameTable is null.";
		assert output != null : "PhysicalCompare::render(): outputSequence is null.";

		QName qName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		output.storeElement(Physical.NAMESPACE_PREFIX, qName, depth, null, true);
	}

	protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream code) {
		assert cache != null : "SequenceEnd::render(): compilerCache is null.";
		assert code != null : "SequenceEnd::render(): byteCodeOutputStream is null.";

		// aconst_null and iconst_0 are pushed before m_startIndex so that a jump landing at the
		// start finds a value and a status already on the stack.
		code.write(0x1);
		code.write(0x3);
		// Allocating these locals during rendering means preamble() can use them only if it runs
		// after render().
		m_currentIndex = cache.useFreeLocalIndex();
		m_statusIndex = cache.useFreeLocalIndex();
		cache.addInitializer(this);

		m_startIndex = code.size();

		// When position tracking is on, every value that reaches the end increments the position
		// local; indexes of 256 or more need the wide iinc form.
		if (m_trackPosition) {
			if (m_positionIndex < 0x100) {
				code.write(0x84); // OPCODE_IINC
				code.write(m_positionIndex); // local index
				code.write(0x1); // increment
			} else {
				code.write(0xC4); // WIDE
				code.write(0x84); // OPCODE IINC
				code.appendShort(m_positionIndex); // local index
				code.appendShort(1); // increment
			}
		}

		// The end's start index must be known before the branch offsets can be patched, so
		// finish() runs here.
		m_begin.finish(cache, code);

		// dup2 copies the value and the status so that storing them still leaves both on the stack
		// for the consumer.
		code.write(0x5C);
		CodeGenerator.iStore(code, m_statusIndex);
		// The status int is on top, so it is stored first and the reference after it.
		CodeGenerator.aStore(code, m_currentIndex);
		return code;
	}

	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream code) {

		code.write(0x1);
		CodeGenerator.aStore(code, m_currentIndex);
		code.write(0x3);
		CodeGenerator.iStore(code, m_statusIndex);
		return super.preamble(cache, code);
	}

	public short getStackUsage() {
		return 2;
	}

	public short getStackNetUsage() {
		return 0;
	}

	public final boolean isRefinable() {
		return true;
	}

	public boolean isDependent() {
		return true;
	}

	public void require(int feature) {
		super.require(feature);

		int size = m_begin.m_nexts.size();

		for (int i = 0; i < size; i++) {
			Provider provider = ((SequenceNext)m_begin.m_nexts.get(i)).getProvider();

			provider.require(feature);
		}
	}

	public final void push(CompilerCache cache, ByteCodeOutputStream code) {
		assert cache != null : "SequenceBegin::push(): compilerCache is null.";
		assert code != null : "SequenceBegin::push(): byteCodeOutputStream is null.";

		CodeGenerator.aLoad(code, m_currentIndex);
		CodeGenerator.iLoad(code, m_statusIndex);
	}

	public boolean isSingleton() {
		return false;
	}

	public int getType() {
		return m_begin.getType();
	}

	public Source getOrigin() {
		PhysicalStep next;
		Source source = null;
		int i = 0;

		// Walks the branches until get() returns this end; with no branches the result is null,
		// and SequenceBegin then treats itself as the origin.
		while ((next = m_begin.get(i)) != this) {
			SequenceNext sequenceNext = (SequenceNext)next;

			if (source == null) source = sequenceNext.getProvider().getOrigin();
			else source = mergeSources(source, sequenceNext.getProvider());
			i++;
		}

		return source;
	}

	public void addOrigins(ArrayList origins) {
		m_begin.addOrigins(origins);
	}

	public void resetProvider(CompilerCache cache, ByteCodeOutputStream code) {
		m_begin.resetProvider(cache, code);
	}

	protected void initializeLast(CompilerCache cache, ByteCodeOutputStream code) {
	}

	public ChildReference direct(CharArrayReference localName, int axis, int inputMode, MetaReferenceSet included, int type) {
		PhysicalStep next;
		int i = -1;

		ArrayList childReferences = new ArrayList();
		// A branch that is not refinable, such as a constant, has no children: its slot stays null
		// and gives the empty sequence.
		while ((next = m_begin.get(++i)) != this) {
			SequenceNext sequenceNext = (SequenceNext)next;

			ChildReference reference = !sequenceNext.getProvider().isRefinable() ? null
				: ((Refinable)sequenceNext.getProvider()).direct(localName, axis, inputMode, included, type);

			childReferences.add(reference);
		}

		// Like getIndirect(), each call chains onto an existing virtual reference, so that every
		// reference made from this sequence is updated with each item.
		VirtualReference newVRef = new VirtualReference(localName, this, this, childReferences, axis, false, false, included);
		newVRef.setType(type);
		if (m_virtualReference == null) m_virtualReference = newVRef;
		else m_virtualReference.setNextRef(newVRef);

		return newVRef;
	}

	public Refinable getIndirect(int inputMode, int type, boolean exactlyOne) {
		PhysicalStep next;
		CharArrayReference localName = m_begin.getLexicalForm();

		int i = -1;
		// A branch that is not refinable, such as a constant, has no reference for a slot: its plain
		// indirect pushes a value or a flag, not a sequence. The result is then null, and the caller
		// reads the items this end holds, so the branches are asked for whole nodes, not contexts
		// that hold no content; this is settled before a branch is refined, as a refined branch
		// registers a reference of its own.
		while ((next = m_begin.get(++i)) != this) {
			if (!((SequenceNext)next).getProvider().isRefinable()) {
				require(Provider.STORE_ALL);
				return null;
			}
		}
		i = -1;
		ArrayList childReferences = new ArrayList();
		while ((next = m_begin.get(++i)) != this) {
			// Every branch is refinable here and is refined recursively. A virtual reference is
			// built only when there is a branch, otherwise the result is null.
			Refinable refinable = (Refinable)((SequenceNext)next).getProvider();
			childReferences.add(refinable.getIndirect(inputMode, type, exactlyOne));
		}

		if (!childReferences.isEmpty()) {
			// The axis argument is passed as AxisTypes.SELF here, and the last argument is true,
			// where direct() passes false.
			VirtualReference newVRef = new VirtualReference(localName, this, this, childReferences, AxisTypes.SELF, true);

			newVRef.setType(getType());
			if (m_virtualReference == null) m_virtualReference = newVRef;
			else m_virtualReference.setNextRef(newVRef);

			return newVRef;
		}

		return null;
	}

	public Provider indirect(int inputMode, int type, boolean isExactlyOne) {
		// Items that fn:data atomized no longer stand for their nodes, so a node asked of them is
		// loaded again.
		return AbstractReference.indirect(inputMode, type, isExactlyOne, AbstractReference.mustLoad(InputMode.NAVIGATE_CONTEXT, inputMode) || inputMode == InputMode.NAVIGATE_CONTEXT && !m_begin.m_type.isNode(), m_isResetRequired, this);
	}

	public void reference(ByteCodeOutputStream code, CompilerCache cache) {
		// The current item stored by render(), not the first virtual reference, which may stand
		// for a step below the item.
		CodeGenerator.aLoad(code, m_currentIndex);
	}

	public boolean isSingleBinding() {
		return true;
	}

	public MetaReferenceSet getIncluded() {
		// The sequence itself includes everything; its virtual references may stand for steps below
		// its items.
		return Refinable.INCLUDE_ALL;
	}

	public boolean isChildReference() {
		return false;
	}

	public void supplyValue(ByteCodeOutputStream code) {
		super.takeControl(code);
	}

	public void initialize( ByteCodeOutputStream code, CompilerCache cache ) {
		if( m_trackPosition ) {
			// Calling this twice with tracking on trips the assertion, because the position local
			// must be allocated only once.
			assert m_positionIndex == -1 : "SequenceEnd::initialize(): m_positionIndex already set!";
			m_positionIndex = cache.useFreeLocalIndex();
			code.write( 0x3 ); // iconst_0
			CodeGenerator.iStore( code, m_positionIndex );
			super.initializeLast( cache, code );
			cache.addInitializer( this );
		}
	}

	private static final CharArrayReference LOCAL_NAME = new CharString("sequence-end");

	static Class sequenceEndClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
