package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;

/**
 * <code>{@link Physical} {@link Provider} rt:error</code> is a
 * {@link Provider} implementation of a filter that provides the
 * resulting expression when the same is not definable.
 */

public class Error extends AbstractProvider {

	protected Provider m_provider;

	// XQuery
	private	static final CharArrayReference LOCAL_NAME = new CharString("error");	private	static final String USER_ERROR_METHOD = "error";
	/**
	 * Descriptor for the no-argument overload, chosen only when no provider was given.
	 */
	private static final String USER_ERROR_DESCRIPTOR1 = "()V";
	/**
	 * Descriptor for the overload taking a single TypedValue, chosen when the provider is a
	 * singleton.
	 */
	private static final String USER_ERROR_DESCRIPTOR2 = "(Lcom/drabenix/xml/types/TypedValue;)V";
	/**
	 * Descriptor for the overload taking an InputSequence, chosen when the provider yields a
	 * sequence.
	 */
	private static final String USER_ERROR_DESCRIPTOR3 = "(Lcom/drabenix/xquery/io/InputSequence;)V";

	/**
	 * Creates an unconditional error.
	 * @param lexical lexical name of this provider
	 */
	public Error (CharArrayReference lexical) {
		// A null provider makes the error unconditional, so code generation calls the no-argument
		// overload.
		this(lexical, null);
	}

	/**
	 * Creates an error, taking its argument from the provider if given.
	 * @param lexical lexical name of this provider
	 * @param provider possible source when the error is conditional.
	 */
	public Error (CharArrayReference lexical, Provider provider) {
		super(lexical);
		m_provider = provider;
		// The generated call never returns, so this provider marks an entry point after it.
		m_setsEntryPoint = true;
	}

	public void render (QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {

		// validate
			assert nameTable != null : "Not::render(): nameTable is null.";
			assert outputSequence != null : "Not::render(): outputSequence is null.";

		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
	}

	/* Method Details */

	/**
	 * Answers the stack usage for this type of provider as a class.
	 * @return short
	 */
	public final short getStackUsage () {

		// The dynamic context does not need to be pushed onto the stack since the
			// following operations only use static methods.
		return 1;
	}

	/**
	 * Evaluates the net effect to the stack for this provider.
	 * @return short The net effect (in terms of number of TypedValue
	 * instances) of this provider's next/asTypedValue calls.
	 */
	public final short getStackNetUsage () {

		// 'error' does not return, so the net usage depends only on the
			// optional provider's arguments
		return (short) (m_provider != null ? (m_provider.isSingleton() ? -1 : -2) : 0);
	}

	protected ByteCodeOutputStream render (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

		// validate
			assert compilerCache != null : "Error::render(): compilerCache is null.";
			assert byteCodeOutputStream != null : "Error::render(): byteCodeOutputStream is null.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "Error::render(): constantPool is null.";

		// The DynamicUtility class is loaded once on first use and cached in the shared static
		// field.
		short key = constantPool.addClass(CodeGenerator.internalizeClassName(dynamicUtilityClass == null ? (dynamicUtilityClass = loadClass("com.drabenix.xquery.dynamic.DynamicUtility")) : dynamicUtilityClass));

		short methodRef;

			// choose the error overload matching the provider
			if (m_provider != null) {
				// The provider's shape must match the descriptor or the invokestatic would not
				// resolve against the pushed arguments.
				if (m_provider.isSingleton()) {
					methodRef = constantPool.addMethodRef(key, USER_ERROR_METHOD, USER_ERROR_DESCRIPTOR2);
				}
				else {
					methodRef = constantPool.addMethodRef(key, USER_ERROR_METHOD, USER_ERROR_DESCRIPTOR3);
				}
			}
			else {
				methodRef = constantPool.addMethodRef(key, USER_ERROR_METHOD, USER_ERROR_DESCRIPTOR1);
			}

		// invokestatic
		byteCodeOutputStream.write(-72);
		// The two-byte constant pool index follows the invokestatic opcode, as the class file
		// format requires.
		byteCodeOutputStream.appendShort(methodRef);

		// An exception is thrown
			setEntryPoint(byteCodeOutputStream, compilerCache);
			// aconst_null
			byteCodeOutputStream.write(1);
			// iconst_0
			byteCodeOutputStream.write(3);

		return byteCodeOutputStream;
	}

	/**
	 * @return
	 * true if calling asTypedValue returns a
	 * non-null object.
	 */
	public final boolean isSingleton () {
		// An error never yields a value, so callers must not treat it as producing one.
		return false;
	}

	/**
	 * Pushes this provider's value onto the stack.
	 * @param compilerCache values and structures serving the current
	 * render method scope
	 * @param byteCodeOutputStream The stream of program instructions
	 * for the object holding this instance.
	 */
	public final void push (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

		// validate
			assert byteCodeOutputStream != null : "Error::push(): byteCodeOutputStream is null.";

		// The value here is undefined but never used (aconst_null)
			byteCodeOutputStream.write(1);
	}

	/**
	 * @return the type code of this provider's value.
	 */
	public final int getType () {
		// Type code 0 marks that no real value type exists for this provider.
		return 0;
	}

	public Source getOrigin () {
		return m_provider;
	}

	/**
	 * Shared by all instances and filled lazily by the code generator; it stays null until an
	 * Error is first rendered.
	 */
	static Class dynamicUtilityClass;

	static Class loadClass (String className) {
		try {

			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// A missing runtime class is turned into an Error, so callers need not handle a
			// checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
// end of Error
