package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Argument conversion steps handle the marshalling of passed XQuery values to
 * their Java representation.  Data classes, excluding <code>Composite</code>
 * and <code>Singleton</code> values, implement a single interface
 * <code>XSType</code>.  This encapsulation would make it  impossible for an XQL
 * compiler to tell the difference between say a date and a string when these
 * values have to be <code>Object</code> parameters.  Hence, its necessary to
 * carry compile time <code>SequenceType</code> information forward to the
 * conversion step.
 *
 *
 */
public abstract class AbstractArgumentConverter extends AbstractPhysicalStep
		implements ArgumentConverter {
	/**
	 * Construct an argument converter with <code>sequenceType</code> type
	 * information and the <code>argument</code> which has to be marshalled
	 * before a method call to Java executor instances.
	 *
	 * @param sequenceType An <code>SequenceType</code> instance that contains
	 *                     the compile time type information.
	 * @param argument  A <code>Provider</code> that is the source for values.
	 * @param isInputConversion A <code>boolan</code> indicates if this
	 *                          converter is used to convert an input
	 *                          variable instead of converting an output.
	 */
	protected AbstractArgumentConverter(SequenceType sequenceType,
			Provider argument,
			boolean isInputConversion) {
		// Both the type and the provider must be non-null; subclasses read them directly through
		// the protected fields.
		assert sequenceType != null
				: "AbstractArgumentConverter(): sequenceType is null.";
		assert argument != null
				: "AbstractArgumentConverter(): provider is null.";

		m_sequenceType = sequenceType;
		m_argument = argument;
		m_isInputConversion = isInputConversion;
	}

	public final void render(QNameTable nameTable,
							 OutputSequence outputSequence,
							 int level) throws TLException {
		// The element is written with the converter's local name, and the descriptor attribute
		// carries the value from getDescriptor.
		outputSequence.storeElement(Physical.NAMESPACE_PREFIX,
				nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME),
				level, null, true);

		outputSequence.storeAttribute(null,
				nameTable.get(null, DESCRIPTOR),
				getDescriptor(),
				level + 1, null, null,
				true);
	}

	/**
	 * A conversion leaves the operand stack depth unchanged overall.
	 */
	public final short getStackNetUsage() {
		return 0;
	}

	/**
	 * Currently the common argument converter does nothing but delegate
	 * calls to derived class.
	 *
	 * @see com.drabenix.xquery.plan.physical.conversion.ArgumentConverter#preamble(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache,
	                                     ByteCodeOutputStream byteCode) {
		// The direction flag is fixed at construction, so every phase dispatches consistently to
		// either the input or the output hooks.
		if (m_isInputConversion) {
			inputPreamble(compilerCache, byteCode);
		} else {
			outputPreamble(compilerCache, byteCode);
		}

		return byteCode;
	}

	/**
	 * Currently the common argument converter does nothing but delegate
	 * calls to derived class.
	 *
	 * @see com.drabenix.xquery.plan.physical.conversion.ArgumentConverter#render(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream render(CompilerCache compilerCache,
	                                   ByteCodeOutputStream byteCode) {
		// Same dispatch as preamble; subclasses override only the hooks for their direction.
		if (m_isInputConversion) {
			inputRender(compilerCache, byteCode);
		} else {
			outputRender(compilerCache, byteCode);
		}

		return byteCode;
	}

	/**
	 * Currently the common argument converter does nothing but delegate
	 * calls to derived class.
	 *
	 * @see com.drabenix.xquery.plan.physical.conversion.ArgumentConverter#cleanUp(com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
	 */
	public void cleanUp(CompilerCache compilerCache,
	                    ByteCodeOutputStream byteCodeStream) {
		// Cleanup follows the same input or output choice as preamble and render.
		if (m_isInputConversion) {
			inputCleanup(compilerCache, byteCodeStream);
		} else {
			outputCleanup(compilerCache, byteCodeStream);
		}
	}

	/**
	 * Returns the provider associated with this variable.
	 *
	 * @return <code>Provider</code> the provider instance encapsulated by
	 *         this variable.
	 */
	public final Provider getProvider() {
		return m_argument;
	}

	/**
	 * Default hooks emit no code, so a subclass that handles one direction can leave the other
	 * empty.
	 */
	protected void inputPreamble(CompilerCache compilerCache,
	                             ByteCodeOutputStream byteCode) {
	}
	protected void outputPreamble(CompilerCache compilerCache,
	                             ByteCodeOutputStream byteCode) {
	}
	protected void inputRender(CompilerCache compilerCache,
	                             ByteCodeOutputStream byteCode) {
	}
	protected void outputRender(CompilerCache compilerCache,
	                             ByteCodeOutputStream byteCode) {
	}
	protected void inputCleanup(CompilerCache compilerCache,
	                             ByteCodeOutputStream byteCodeStream) {
	}
	protected void outputCleanup(CompilerCache compilerCache,
	                             ByteCodeOutputStream byteCodeStream) {
	}

	/**
	 * This is the compile time type, kept because runtime values share one interface and cannot be
	 * told apart.
	 */
	protected final SequenceType m_sequenceType;
	protected final Provider m_argument;
	private final boolean m_isInputConversion;

	private static final CharArrayReference LOCAL_NAME
			= new CharString("convert-argument");
	private static final String DESCRIPTOR = "descriptor";
}
