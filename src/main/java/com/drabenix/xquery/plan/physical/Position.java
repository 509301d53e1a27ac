package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.XMLTypes;

import com.drabenix.xquery.plan.Disposition;
import java.util.ArrayList;

/**
 * Provider for the current position of the nearest counter below the base provider, as an integer
 * of type 33.
 */
public class Position extends AbstractProvider implements
		ProviderMutator {

	//  -----------------------------------------------------------------------

	protected Counter m_provider;

	/** Index into local variable array. */

	protected short m_positionIndex;

	//  Base link for this step.

	private Provider m_base;

	//  -----------------------------------------------------------------------

	private static final CharArrayReference LOCAL_NAME = new CharString("position");

	public Position(Provider provider) {
		super(provider.getLexicalForm());

		// The counter, not the base, supplies the position; trackPosition makes it record the
		// position.
		m_provider = provider.getLastCounter(this);
		m_base = provider;

		//  trigger the position to be stored
		m_provider.trackPosition();
	}

	/**
	 * This overrides this provider's base, and changes the base to be the
	 * provided object.
	 */

	public void setProvider(Provider provider) {
		// The counter is replaced first so tracking is switched on the new chain before the base
		// changes.
		m_provider = provider.getLastCounter(this);

		//  trigger the position to be stored
		m_provider.trackPosition();
		m_base = provider;
	}

	/** This obtains the base provider, not the actual provider. */

	public Provider getProvider() {
		return m_base;
	}

	public void render(QNameTable nameTable, OutputSequence out, int indent)
			throws TLException {
		assert nameTable != null : "Bind::render(): nameTable is null.";
		assert out != null : "Bind::render(): outputSequence is null.";

		out.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(
				Physical.NAMESPACE_URI, LOCAL_NAME), indent, null, false);
	}

	//  Byte Code Generation
	//  -----------------------------------------------------------------------

	/**
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackUsage()
	 */

	public final short getStackUsage() {
		return 2;
	}

	/**
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#getStackNetUsage()
	 */

	public final short getStackNetUsage() {
		return 1;
	}

	/**
	 * Attaches the counter's current position to a local integer instance
	 * and leaves that instance on the stack.
	 */

	protected ByteCodeOutputStream render(
			CompilerCache compilerCache,
			ByteCodeOutputStream builder) {
		assert compilerCache != null : "Position::render(): compilerCache is null.";
		assert builder != null : "Position::render(): byteCodeOutputStream is null.";

		final ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "Position::render(): constantPool is null.";

		// The integer instance is reused on each evaluation, so its value is only valid until the
		// next attach.
		m_positionIndex = compilerCache.getLocalInstance(TypedValue.XS_INTEGER, true);

		// resolve the integer class and its attach method
		final short xsInteger = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_INTEGER]);
		final short attachInteger = constantPool.addMethodRef(xsInteger,
				XMLTypes.ATTACH_INTEGER);

		// load the integer instance

		CodeGenerator.aLoad(builder, m_positionIndex);

		// One copy is attach's receiver and the other stays on the stack as this step's value,
		// matching the net usage of 1.
		builder.write(89); // dup
		m_provider.pushPosition(builder);

		// attach the integer

		builder.invokeVirtual(attachInteger);
		return builder;
	}

	public final boolean isLastSaved() {
		return super.isLastSaved() || m_provider.isLastSaved();
	}

	//  -----------------------------------------------------------------------

	public final Provider getActual() {
		return this;
	}

	public boolean isMutator() {
		return true;
	}

	//  -----------------------------------------------------------------------

	public final boolean isSingleton() {
		return true;
	}

	public final void push(CompilerCache compilerCache,
			ByteCodeOutputStream builder) {

		// Index 0 means render has not run yet, so the code is generated in place instead.
		if (m_positionIndex > 0) {
			CodeGenerator.aLoad(builder, m_positionIndex);
		} else {
			// not rendered yet, generate the code in place
			render(compilerCache, builder);
		}
	}

	public Source getOrigin() {
		return m_provider.getOrigin();
	}

	public void addOrigins(ArrayList sources) {
		m_provider.addOrigins(sources);
	}

	public char getDisposition() {
		return Disposition.POSITION;
	}

	public final int getType() {
		return TypedValue.XS_INTEGER;
	}

	public final Counter getCounter() {
		return m_provider;
	}

	//  -----------------------------------------------------------------------

	/** The class variable for this class. */

	static Class positionClass;

	/**
	 * Load the class.
	 */

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}
}
