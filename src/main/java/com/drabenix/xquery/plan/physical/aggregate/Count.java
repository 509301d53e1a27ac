/*
 * Generates JVM bytecode for a count aggregate: a per-group int local is zeroed in the preamble
 * and on reset, each incoming value is popped and the counter bumped with iinc, and at the end the
 * counter is attached to an integer result object kept in a second local. initialize assigns both
 * local slots, so it must run before any method here that emits loads or stores of them. A group
 * with no values yields zero through the numeric assume-zero call rather than an empty result.
 * render writes only an empty count element into the plan description.
 */
package com.drabenix.xquery.plan.physical.aggregate;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Aggregate;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class Count extends Aggregate
{
	/**
	 * Local slot of the int counter, taken from the free-local pool in initialize.
	 */
	protected short m_counterIndex;
	/**
	 * Local slot of the result holder that getValue and emptyValue fill and push loads.
	 */
	protected short m_valueIndex;

	private static final CharArrayReference LOCAL_NAME = new CharString("count");

	public Count(CharArrayReference lexical, Provider provider)
	{
		super(lexical, provider);
	}

	/**
	 *
	 * Rendering
	 *
	 */
	public void render(
		QNameTable nameTable,
		OutputSequence outputSequence,
		int depth)
		throws TLException
	{
		assert nameTable != null : "Branch::render(): nameTable is null.";
		assert outputSequence != null : "Branch::render(): outputSequence is null.";

		QName branch = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);

		outputSequence.storeElement(
			Physical.NAMESPACE_PREFIX,
			branch,
			depth,
			null,
			true);
	}

	/**
	 * Emit preamble byte code.
	 *
	 * @param compilerCache A compile-time cache.
	 * @param codeOutputStream A code output stream.
	 * @return A code output stream.
	 */
	public ByteCodeOutputStream preamble(
		CompilerCache compilerCache,
		ByteCodeOutputStream codeOutputStream)
	{
		super.preamble(compilerCache, codeOutputStream);

		// Each group needs its own counter.
		codeOutputStream.write(3); // iconst_0
		CodeGenerator.iStore(codeOutputStream, m_counterIndex);

		return codeOutputStream;
	}

	/**
	 *
	 * Push
	 *
	 */
	public final void push(
		CompilerCache compilerCache,
		ByteCodeOutputStream codeOutputStream)
	{
		CodeGenerator.aLoad(codeOutputStream, m_valueIndex);
	}

	/**
	 *
	 * Accessor
	 *
	 */
	public final int getType()
	{
		return TypedValue.XS_INTEGER;
	}

	protected boolean isInitializationRequired()
	{
		return true;
	}

	/**
	 *
	 * Aggregates
	 *
	 */
	protected void nextValue(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		// Drop the value and increment the counter.
		codeOutputStream.write(87); // pop

		// iinc encodes its local index in one unsigned byte, so slots above 255 need the wide
		// prefix with a two-byte index and increment; e.g. slot 300 emits wide, iinc, 0x012C,
		// 0x0001.
		if (m_counterIndex > 255) {
			// Make it wide.
			codeOutputStream.write(-60); // wide
			codeOutputStream.write(-124); // iinc
			codeOutputStream.appendShort(m_counterIndex);
			codeOutputStream.appendShort(1);
		} else {
			codeOutputStream.write(-124); // iinc
			// write keeps only the low byte, which holds the whole index because this branch has
			// at most 255.
			codeOutputStream.write(m_counterIndex);
			codeOutputStream.write(1);
		}
	}

	protected void getValue
		(ByteCodeOutputStream codeOutputStream,
		 CompilerCache compilerCache)
	{
		// The dup keeps a second reference to the holder beneath the virtual call's receiver and
		// int argument, so the holder survives the attach call as the aggregate's value.
		CodeGenerator.aLoad(codeOutputStream, m_valueIndex);
		codeOutputStream.write(89); // dup
		CodeGenerator.iLoad(codeOutputStream, m_counterIndex);

		ConstantPool pool = compilerCache.getConstantPool();
		short integer =
			pool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_INTEGER]);
		short assumeInteger = pool.addMethodRef(integer, XMLTypes.ATTACH_INTEGER);
		codeOutputStream.invokeVirtual(assumeInteger);
	}

	protected void emptyValue
		(ByteCodeOutputStream codeOutputStream,
		 CompilerCache compilerCache)
	{
		// When we look at count(), we need to return a zero.
		ConstantPool pool = compilerCache.getConstantPool();
		short numeric = pool.addClass(XMLTypes.XS_NUMERIC);
		short assumeZero = pool.addMethodRef
		(numeric,
		 XMLTypes.ASSUME_ZERO);
		// Same stack shape as getValue but with no counter argument, so the holder is set to zero
		// instead of the count.
		CodeGenerator.aLoad(codeOutputStream, m_valueIndex);
		codeOutputStream.write(89); // dup
		codeOutputStream.invokeVirtual(assumeZero);
	}

	protected boolean isValueRequired()
	{
		// Values need not be produced for this aggregate, since nextValue discards each one.
		return false;
	}

	/**
	 * Locals
	 */
	protected void initialize(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		// The counter takes a fresh free slot, while the result holder's slot comes from the
		// cache's getLocalInstance.
		m_counterIndex = compilerCache.useFreeLocalIndex();
		m_valueIndex = compilerCache.getLocalInstance(
			33,
			true);
	}

	protected void resetValue(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		// When we're called, we zero out the index to restart the aggregate.
		codeOutputStream.write(3); // iconst_0
		CodeGenerator.iStore(codeOutputStream, m_counterIndex);
	}

	/*
	** Cleanup
	 */

	static Class classForName(String str)
	{
		try {
			return Class.forName(str);
		} catch (ClassNotFoundException e) {
			// Turns the checked lookup failure into an unchecked error, so callers need no throws
			// clause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
