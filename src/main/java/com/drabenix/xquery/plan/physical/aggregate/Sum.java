/*
 * Generates JVM bytecode for a sum aggregate over values of one fixed data type. For each value,
 * nextValue brings it to that type, by casting into a cached instance of the type or by a
 * checkcast, then calls a static add method that dispatch resolves from the data type, passing the
 * accumulator twice and the value. The accumulator lives in a local slot chosen in initialize,
 * which must run before nextValue, getValue or push emit loads of it. Numeric types go to Numerics
 * and the two duration types to Dates; any other type makes dispatch throw
 * UnsupportedOperationException during code generation.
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
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Aggregate;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class Sum extends Aggregate
{
	/**
	 * Local slot of the accumulator object, assigned in initialize.
	 */
	protected short m_valueIndex;
	/**
	 * Type code of both the sum and its result; it selects the cast, the add implementation and
	 * the descriptor's argument class.
	 */
	protected int m_dataType;
	protected Provider m_default;

	private static final CharArrayReference LOCAL_NAME = new CharString("sum");

	public Sum(CharArrayReference lexical, Provider provider, int dataType)
	{
		super(lexical, provider);

		m_dataType = dataType;
		m_default = null;
	}

	public Sum(
		CharArrayReference lexical,
		Provider provider,
		int dataType,
		Provider theDefault)
	{
		super(lexical, provider);

		m_dataType = dataType;
		m_default = theDefault;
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

	public final void resetProvider(
		CompilerCache compilerCache,
		ByteCodeOutputStream codeOutputStream)
	{
	}

	/**
	 *
	 * Accessor
	 *
	 */
	public final int getType()
	{
		// The result keeps the accumulator's declared type, not the provider's type.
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

	/*
	** Aggregates
	 */

	protected void nextValue(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		// Bring the source value to the data type of the sum.
		if (m_provider.getType() != m_dataType) {
			// Perform magic 'TV.cast(....)'
			CodeGenerator.aLoad(codeOutputStream,
				compilerCache.getLocalInstance(m_dataType, false));
			// With the value on top, loading the target-type instance then dup_x1 and swap turns
			// value, instance into instance, instance, value, so the cast-from call gets the
			// instance as receiver and the value as argument while a copy of the instance stays
			// beneath it.
			codeOutputStream.write(90); // dup_x1
			codeOutputStream.write(95); // swap
			codeOutputStream.write(
				AbstractPhysicalStep.useMethod(
					AbstractPhysicalStep.TV_CAST_FROM,
					compilerCache));
		} else {
			// A plain 'CHECKCAST' is enough.
			codeOutputStream.write(-64); // checkcast
			// When the provider already has the sum's type, only the reference type on the stack
			// needs narrowing to match the add descriptor.
			codeOutputStream.appendShort(
				compilerCache.getConstantPool().addClass(
					AbstractPhysicalStep.CLASS_NAMES[m_dataType]));
		}

		// Load the sum.
		CodeGenerator.aLoad(codeOutputStream, m_valueIndex);
		// With value v on the stack, these turn v, sum into sum, sum, v, matching the three
		// arguments of the add descriptor.
		codeOutputStream.write(90); // dup_x1
		codeOutputStream.write(95); // swap
		// Add them together
		codeOutputStream.write(-72); // invokestatic
		// The add returns void and the accumulator slot is never stored again, so the running
		// total must be kept inside the accumulator object itself.
		codeOutputStream.appendShort(dispatch(compilerCache));
	}

	protected void getValue(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		// The result is the accumulator object as is; no conversion is emitted.
		CodeGenerator.aLoad(codeOutputStream, m_valueIndex);
	}

	/*
	** Locals
	 */

	protected void initialize(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		// The slot in the lvars should match the type.
		m_valueIndex = compilerCache.getLocalInstance(
			m_dataType,
			true);
	}

	protected void emptyValue(
		ByteCodeOutputStream codeOutputStream,
		CompilerCache compilerCache)
	{
		// Nothing? No default?
	}

	/*
	** Resolve the static 'add' method for the data type.
	 */

	protected short dispatch(CompilerCache compilerCache)
	{
		Class type = null;
		String method = null;
		short descriptor = 0;

		switch (m_dataType)
		{
		case 4:
		case TypedValue.XS_DECIMAL:
		case TypedValue.XS_DOUBLE:
		case TypedValue.XS_FLOAT:
		case TypedValue.XS_INTEGER:
			// Resolves the class once and caches it in a static field, so later dispatches skip
			// Class.forName.
			type = numericsClass == null ? (numericsClass = classForName("com.drabenix.xquery.dynamic.Numerics")) : numericsClass;
			method = "add";
			break;

		case TypedValue.XDT_DAY_TIME_DURATION:
		case TypedValue.XDT_YEAR_MONTH_DURATION:
			type = datesClass == null ? (datesClass = classForName("com.drabenix.xquery.dynamic.Dates")) : datesClass;
			method = "add";
			break;

		default:
			// Any type code not listed has no add implementation and fails while generating code.
			throw new UnsupportedOperationException();
		}

		MethodDescriptor desc = new MethodDescriptor();
		// Builds a descriptor of three arguments of the sum's class and a void return; e.g. for
		// XS_INTEGER each argument is CLASS_NAMES[XS_INTEGER], matching the accumulator,
		// accumulator, value order from nextValue.
		desc.add(AbstractPhysicalStep.CLASS_NAMES[m_dataType]);
		desc.add(AbstractPhysicalStep.CLASS_NAMES[m_dataType]);
		desc.add(AbstractPhysicalStep.CLASS_NAMES[m_dataType]);

		ConstantPool pool = compilerCache.getConstantPool();
		short impl = pool.addClass(CodeGenerator.internalizeClassName(type));
		descriptor = pool.addMethodRef(impl, method, desc.returns('V'));
		// This constant-pool index is what nextValue appends directly after invokestatic.
		return descriptor;
	}

	/*
	** Cleanup
	 */

	static Class sumClass;
	static Class numericsClass;
	static Class datesClass;

	static Class classForName(String str)
	{
		// Wraps the checked lookup failure in an unchecked NoClassDefFoundError, so dispatch needs
		// no throws clause.
		try {
			return Class.forName(str);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
