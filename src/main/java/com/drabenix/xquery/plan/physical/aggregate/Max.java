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
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Aggregate;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Generates bytecode keeping the largest value seen in a group, seeded from the first value.
 */
public class Max extends Aggregate
{
	protected short m_valueIndex;
	protected int m_dataType;

	private static final CharArrayReference LOCAL_NAME = new CharString("max");

	public Max(CharArrayReference lexical, Provider provider, int dataType)
	{
		super(lexical, provider);

		m_dataType = dataType;
		m_valueIndex = -1;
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
		return m_dataType;
	}

	/*
	** Aggregate init
	 */

	protected boolean isInitializationRequired()
	{
		// Initialize each group.
		return true;
	}

	protected void initialize(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		// Type 4 keeps its own typed local; every other type stores the max in a type 18 object
		// local.
		if (m_dataType == 4) {
			// Use the local of the data type itself.
			m_valueIndex = compilerCache.getLocalInstance(
				m_dataType,
				true);
		} else {
			// Use an object as the valueIndex.
			m_valueIndex = compilerCache.getLocalInstance(
				TypedValue.XS_DOUBLE, true);
		}
	}

	/*
	** Aggregates
	 */

	protected void nextValue(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{

		// Check the type of the next value, casting it where needed.
		typeCheck(codeOutputStream, compilerCache);

		// Load the max,
		CodeGenerator.aLoad(codeOutputStream, m_valueIndex);
		// Stack becomes max, next, then dup2 copies both so compare consumes one pair and the
		// other survives for attach or pop2.
		codeOutputStream.write(95); // swap
		codeOutputStream.write(92); // dup2
		compare(codeOutputStream, compilerCache);
		// A positive compare means the current max is greater, so jump to the pop2 branch;
		// otherwise attach the new value as the max.
		codeOutputStream.write(-99); // ifgt
		int l_insert = codeOutputStream.leap();
		codeOutputStream.write(
			AbstractPhysicalStep.useMethod(
				AbstractPhysicalStep.TV_ATTACH, compilerCache));
		// After attach, jump past the else branch so pop2 only runs when the old max is kept.
		int l_skip = codeOutputStream.leap();
		codeOutputStream.land(l_insert);
		// ELSE.
		codeOutputStream.write(88); // pop2
		// End of comparison.
		codeOutputStream.land(l_skip);
	}

	protected void getValue(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		CodeGenerator.aLoad(codeOutputStream, m_valueIndex);
	}

	protected void emptyValue(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		CodeGenerator.aLoad(codeOutputStream, m_valueIndex);
	}

	/*
	** Getting the seed value.
	 */

	protected final boolean requiresSeed()
	{
		return true;
	}

	protected void seed(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		// This just needs to copy across the initial value.
		if (m_dataType == 4) {
			// Replicate the typed value.
			ConstantPool pool = compilerCache.getConstantPool();
			short value = pool.addClass(
				AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
			short copyValue = pool.addInterfaceMethodRef(
				value,
				"copyValue",
				"(Z)Lcom/drabenix/xml/types/TypedValue;");
			// Send over a false for the value.
			codeOutputStream.write(3); // iconst_0
			// Interface method, so use an 'invokeinterface'.
			codeOutputStream.write(-71); // invokeinterface
			codeOutputStream.appendShort(copyValue);
			// invokeinterface needs an argument count of two (receiver plus the boolean) and a
			// zero byte, encoded here as 0x200.
			codeOutputStream.appendShort(0x200);
			CodeGenerator.aStore(codeOutputStream, m_valueIndex);
		} else {
			// Non-type-4 seeds cast the first value into the existing local, loaded below it by
			// the swap.
			CodeGenerator.aLoad(codeOutputStream, m_valueIndex);
			codeOutputStream.write(95); // swap
			// Transfer from the value type to the actual type.
			codeOutputStream.write(
				AbstractPhysicalStep.useMethod(
					AbstractPhysicalStep.TV_CAST_FROM,
					compilerCache));
		}
	}

	/*
	** Insert the comparison call. Leave the comparison result on the
	 * stack.
	 */

	protected void compare(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		// Figure out whether its:
		// - Numeric
		// - String
		// - Date
		if (m_dataType != TypedValue.XS_FLOAT && m_dataType != TypedValue.XS_DOUBLE) {
			if (AnalysisTools.conformDataType(m_dataType, TypedValue.XS_DECIMAL)) {
				codeOutputStream.write(
					AbstractPhysicalStep.useMethod(
						AbstractPhysicalStep.NUMERICS_COMPARE, compilerCache));
			} else if (AnalysisTools.conformDataType(m_dataType, 48)) {
				codeOutputStream.write(
					AbstractPhysicalStep.useMethod(
						AbstractPhysicalStep.STRINGS_COMPARE, compilerCache));
			} else {
				if (m_dataType == TypedValue.XDT_YEAR_MONTH_DURATION) {
					throw new java.lang.UnsupportedOperationException();
				}
				if (m_dataType == TypedValue.XDT_DAY_TIME_DURATION) {
					throw new java.lang.UnsupportedOperationException();
				}
			}
		}
	}

	protected void typeCheck(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		if (m_dataType == 4) {
			// Nothing special needs to be done.
		} else if (!AnalysisTools.conformDataType(m_provider.getType(), m_dataType)) {
			// Perform magic 'TV.cast(....)'
			CodeGenerator.aLoad(codeOutputStream,
				compilerCache.getLocalInstance(m_dataType, false));
			codeOutputStream.write(90); // dup_x1
			codeOutputStream.write(95); // swap
			codeOutputStream.write(
				AbstractPhysicalStep.useMethod(
					AbstractPhysicalStep.TV_CAST_FROM,
					compilerCache));
		} else {
			// A plain 'CHECKCAST' is enough.
			codeOutputStream.write(-64); // checkcast
			codeOutputStream.appendShort(
				compilerCache.getConstantPool().addClass(
					AbstractPhysicalStep.CLASS_NAMES[m_dataType]));
		}
	}

	/*
	** Cleanup
	 */

	static Class classForName(String str)
	{
		try {
			return Class.forName(str);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
