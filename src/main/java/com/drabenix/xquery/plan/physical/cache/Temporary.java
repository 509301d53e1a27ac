/*
 * Plan step for a let-bound value: it caches the sequence of its root provider and generates the
 * JVM bytecode that fills that cache inside a join. Type, direct steps and references are all
 * delegated to the root provider. joinPreamble zeroes a flush flag held in a lazily allocated
 * local slot. joinRender reads that flag, so the preamble's code must run before it. The render
 * code flushes once per pass, caches each item and hands control back to the root; when it leaves,
 * it clears the flag and resets the root.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

/**
 * <code>Temporary</code> is a let-bound cache step. It flushes and caches
 * the sequence of its root provider.
 * 
 */
public class Temporary extends AbstractCache
{
	/**
	 * m_sequenceCount starts at zero. The root provider must not be null, though this is checked
	 * only when assertions are enabled.
	 */
	public Temporary(CharArrayReference lexical,Provider provider, int inputMode)
	{
		super(lexical, provider, inputMode);

		assert provider != null
			: "Temporary(): provider is null.";

		m_sequenceCount = 0;
	}

	public final char getDisposition()
	{
		return Disposition.TEMPORARY;
	}

	public void render(QNameTable nameTable, OutputSequence outputSequence, int level)
		throws TLException
	{
		assert nameTable != null
			: "Bind::render(): nameTable is null.";
		assert outputSequence != null
			: "Bind::render(): outputSequence is null.";

		outputSequence.storeElement(
			Physical.NAMESPACE_PREFIX, 
			nameTable.get(Physical.NAMESPACE_URI,LOCAL_NAME), 
			level,
			null,
			false);

		// The id attribute holds this step's hashCode() wrapped as an xs:integer.
		outputSequence.storeAttribute(
			null, 
			nameTable.get(null,"id"),
			new XSInteger(hashCode()),
			level + 1,
			null,
			null,
			true);
    }

	/**
	 * Always references the root with isAnchored and newPath false, whatever the caller passes.
	 */
	protected Cached rootIndirect(Provider root, int inputMode, int type, boolean isAnchored, boolean newPath, boolean isExactlyOne)
	{
		// Uses the field m_root rather than the root argument, and drops isExactlyOne along with
		// the two flags.
		return createCacheReference(m_root,inputMode,type,false,false);
	}

	protected final Provider indirectImpl(int inputMode, int type, boolean isExactlyOne)
	{
		// This cache reads its root itself, so the root is first settled in a mode that serves
		// this cache, and the other mode gets a view of the root's current item, one per cache
		// entry, rather than a new walk over the root's sequence that skips its restrictions.
		m_root.require(Provider.STORE_ALL);
		return m_root.indirect(inputMode, type, true);
	}

	protected final ChildReference directImpl(
		CharArrayReference lexical,
		int axis, int inputMode,
		MetaReferenceSet included,
		int type)
	{
		assert m_root.isRefinable()
			: "Temporary::direct(): m_root is not refinable.";
		// The root must be Refinable. With assertions off, a non-refinable root fails here with a
		// ClassCastException.
		return ((Refinable) m_root).direct(lexical, axis, inputMode, included, type);
	}

	public boolean isLet()
	{
		return true;
	}

	public Source getOrigin()
	{
		return this;
	}

	public boolean isShallow()
	{
		return false;
	}

	public void cache(CacheJoin cached, ExecutionPlan plan)
	{
		assert false;
	}

	//	byte-code generation
	protected short m_flushIndex;
	private short m_sequenceIndex;
	private static final CharArrayReference LOCAL_NAME = new CharString("temporary");

	public ByteCodeOutputStream joinPreamble(
		CompilerCache compilerCache,
		ByteCodeOutputStream byteCode)
	{
		// Sets the flush flag to 0 before the join runs, so the first pass through joinRender's
		// code flushes. getFlushIndex allocates the slot here if needed, and joinRender reuses the
		// same slot.
		initialize(byteCode, compilerCache);

		// iconst_0
		byteCode.write(3);
		CodeGenerator.iStore(
			byteCode,
			getFlushIndex(compilerCache));

		return byteCode;
	}

	public ByteCodeOutputStream joinRender(
		CompilerCache compilerCache,
		ByteCodeOutputStream byteCode)
	{
		assert compilerCache != null
			: "Temporary::render(): compilerCache not initialized.";
		assert byteCode != null
			: "Temporary::render(): byteCodeOutputStream not initialized.";
		assert !m_root.isSingleton()
			: "Temporary::render(): m_root is not a sequence.";

		ConstantPool cpool = compilerCache.getConstantPool();
		assert cpool != null
			: "Temporary::render(): constantPool not initialized.";

		// register this as initializer
		compilerCache.addInitializer(this);

		// flush only while the flush flag is still unset
		CodeGenerator.iLoad(byteCode, getFlushIndex(compilerCache));
		// ifne
		byteCode.write(-102);
		// The offset reserved by leap is filled in by land below, so a set flag jumps straight to
		// the ifeq, skipping the flag store and the flush.
		int onwards = byteCode.leap();
		// iconst_1
		byteCode.write(4);
		CodeGenerator.iStore(byteCode, getFlushIndex(compilerCache));
		// Reached only while the flag was 0. Because the flag was set to 1 just before, the flush
		// code runs at most once until the flag is cleared at the end.
		this.flush(byteCode, compilerCache);
		byteCode.land(onwards);
		// ifeq
		byteCode.write(-103);
		// ifeq tests the int on top of the operand stack here. Zero leaves for the cleanup at
		// flushBranch; any other value falls through to cache the item.
		int flushBranch = byteCode.leap();

		this.cache(byteCode, compilerCache);

		// goto
		byteCode.write(-89);

		// takeControl supplies the goto's target from the root, so after caching, control goes
		// back into the root provider.
		m_root.takeControl(byteCode);

		byteCode.land(flushBranch);
		// pop
		byteCode.write(87);
		// iconst_0
		byteCode.write(3);

		// The pop removes one more stack entry. Storing 0 then clears the flag so that the next
		// run of this code flushes again.
		CodeGenerator.iStore(
			byteCode,
			getFlushIndex(compilerCache));

		m_root.reset(compilerCache, byteCode);

		return byteCode;
	}

	public short getFlushIndex(CompilerCache compilerCache)
	{
		// Allocates a local slot on the first call only. A value of 0 or less counts as
		// unassigned, which lets the preamble and render code share one local variable.
		if (m_flushIndex <= 0)
			m_flushIndex = compilerCache.useFreeLocalIndex();

		return m_flushIndex;
	}

	public short getSequenceIndex(CompilerCache compilerCache)
	{
		if (m_sequenceIndex <= 0)
			m_sequenceIndex = compilerCache.useFreeLocalIndex();

		return m_sequenceIndex;
	}

	public final short getStackUsage()
	{
		return 2;
	}

	public final short getStackNetUsage()
	{
		return 0;
	}

	public final int getType()
	{
		return m_root.getType();
	}

	public final void reference(
		ByteCodeOutputStream byteCode,
		CompilerCache compilerCache)
	{
		assert m_root.isRefinable()
			: "Temporary::reference(): m_counter is not Refinable.";
		((Refinable) m_root).reference(byteCode, compilerCache);
	}

	public boolean hashOptimize(
		CacheProvider hashed,
		CacheReference counter,
		ChildReference mainStep,
		CharSequence id,
		Compare compare,
		boolean hasIDList,
		CharArrayReference idList)
	{
		// Declines whatever arguments are passed.
		return false;
	}
}
