/*
 * Generates JVM bytecode that turns an input provider's value into a QName for an update
 * expression by calling UpdateHelper's static convert method, and keeps the result in a local
 * variable. render allocates that local and registers this object as an initializer, so preamble
 * (which nulls the local) and push (which reloads it) rely on render having run first. When the
 * input is not a singleton, the generated code first checks the input sequence and can raise
 * xq-update-00002 before fetching its value.
 */
package com.drabenix.xquery.plan.physical.update;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * The <code>UpdateNameConverter</code> is a <code>Provider</code> that converts its
 * input <code>TypedValue</code> to a QName.
 *
 */
public class UpdateNameConverter extends AbstractProvider {

	/**
	 * The <code>Provider</code> to be converted to QName.
	 */
	private final Provider m_provider;

    /**
     * The result index.
     */
    private short m_resultIndex;

	/**
	 * Constructor.
	 * @param	provider the input to be converted to QName
	 */
	public UpdateNameConverter(final Provider provider) {
        super(provider.getLexicalForm());

		assert provider != null : "UpdateValueConverter(): provider is null.";

		m_provider = provider;

		// Marks that render emits an entry point, which it does right after storing the converted
		// result.
		m_setsEntryPoint = true;
	}

	public final void render(final QNameTable nameTable, final OutputSequence outputSequence, final int level) throws TLException {
		// Writes a single convert-update-value element in the physical-plan namespace at the given
		// nesting level.
		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get("http://www.rainingdata.com/xquery/physical-plan", "convert-update-value"), level, null, true);
	}

	public final short getStackUsage() {
		return 2;
	}

	public final short getStackNetUsage() {
        // A non-singleton input leaves one more slot on the stack, which the pop in render
        // removes, giving a net change of -1.
        return m_provider.isSingleton() ? (short)0 : (short)-1;
	}

    public ByteCodeOutputStream preamble(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
        byteCodeOutputStream.write(1);									// aconst_null

        // Gives the result local a value before any generated code reads it, as the JVM verifier
        // requires of locals.
        CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

        return byteCodeOutputStream;
    }

	public ByteCodeOutputStream render(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
        // The index is only known once render runs, so preamble and push must come after it.
        m_resultIndex = compilerCache.useFreeLocalIndex();

        compilerCache.addInitializer(this);

		if (!m_provider.isSingleton()) {			// get value
			byteCodeOutputStream.write(87);									// pop
			byteCodeOutputStream.write(89);									// dup

			// Consumes one copy of the input reference and leaves the int result of hasNext.
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_HAS_NEXT, compilerCache));

			// Check singleton validity.

			byteCodeOutputStream.write(-103);								// ifeq

			// A non-zero hasNext falls through to the exception; zero jumps past it to fetch the
			// value.
			int singleSequence = byteCodeOutputStream.leap();

			byteCodeOutputStream.write(87);									// pop

			AbstractPhysicalStep.exception("xq-update-00002", compilerCache, byteCodeOutputStream, m_provider.getLexicalForm());

			byteCodeOutputStream.land(singleSequence);

			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache));
		}

		ConstantPool constantPool = compilerCache.getConstantPool();

        short updateHelper = constantPool.addClass(UpdateHelper.CLASS);

        short convert = constantPool.addMethodRef(updateHelper, UpdateHelper.CONVERT);

		// Type code of the input; it selects below whether a scratch QName local is passed to
		// convert.
		int type = m_provider.getType();

        // Invoke convert method.

		CodeGenerator.aLoad(byteCodeOutputStream, (short)1);

		// The stack becomes local 1 under the value, so after the next push and swap the value is
		// the last argument.
		byteCodeOutputStream.write(95);									// swap

		// 46: the input is already a QName, so no scratch QName is needed.
		if (type == 46) {
			byteCodeOutputStream.write(1);								// aconst_null
		}
		else {
			// Passes a reusable local of type 46 for the conversion when the input is not already
			// a QName.
			CodeGenerator.aLoad(byteCodeOutputStream, compilerCache.getLocalInstance(46, false));
		}

		byteCodeOutputStream.write(95);									// swap

		byteCodeOutputStream.invokeStatic(convert);

        CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

        // Set entry point.

        setEntryPoint(byteCodeOutputStream, compilerCache);

		// Push.

        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);

        return byteCodeOutputStream;
	}

	public final int getType() {
		return -1;
	}

    public final boolean isSingleton() {
        return true;
    }

	public final void push(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
        // Reuses the value stored by render instead of converting again.
        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
    }

    /**
     * Resolves a class by name for the cached class field.
     *
     * @param    className        fully qualified class name
     *
     * @return <code>Class</code>
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // A missing class is reported as an error rather than a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class updateNameConverterClass;
}
