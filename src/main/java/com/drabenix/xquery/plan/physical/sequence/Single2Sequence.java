package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.helper.AbstractProviderDecorator;

/**
 * Single2Sequence wraps a singleton Provider in order to Provide 
 * a Provider of potentially many values.
 * An iterator is wrapped around the singleton Provider.
 *
 */
public class Single2Sequence extends AbstractProviderDecorator {
	
	/**
	 * Local variable slot of the wrapper; assigned in render, so preamble must run after render.
	 */
	private short m_valueIndex;

  public Single2Sequence(Provider provider) {
		super(provider);
		assert provider.isSingleton() : "Single2Sequence(): intended only for singleton providers.";

    // Entry point is set by render so later steps can return to the wrapper's next call.
    m_setsEntryPoint = true; 
	}

  public final void render(final QNameTable nameTable, final OutputSequence outputSequence, final int depth) 
	      throws TLException { return; }

	/**
	 * Net stack usage is 1.
	 * @return short stack net usage.
	 */
	public final short getStackNetUsage() {
		return 1;
	}
	
	/**
	 * Stack usage is 2.
	 * @return short stack usage.
	 */
	public final short getStackUsage() {
		return 2;
	}

	/**
	 * Create the wrapper local variable.
	 * @param compilerCache Cache of compilation artifacts.
	 * @param byteCodeOutputStream ByteCode structure in which to append code.
	 * @return ByteCodeOutputStream in which the compiled code for this step is appended.
	 */
	public final ByteCodeOutputStream preamble(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		final ConstantPool constantPool = compilerCache.getConstantPool();
		
		// Create an empty iterator as wrapper.
		final short tvs = constantPool.addClass(TypedValueSequence.CLASS);
		final short defaultConstructor = constantPool.addMethodRef(tvs, TypedValueSequence.CONSTRUCTOR);
		
		// The wrapper is created empty in the initializer so it exists before render's code binds
		// a value to it.
		byteCodeOutputStream.write(-69); // new
		byteCodeOutputStream.appendShort(tvs);
		byteCodeOutputStream.write(89); // dup
		byteCodeOutputStream.invokeSpecial(defaultConstructor);
		CodeGenerator.aStore(byteCodeOutputStream, m_valueIndex);

		return byteCodeOutputStream;
	}
	
	/**
	 * Bind the singleton value to the wrapper and stack the wrapper with its next status.
	 * @param compilerCache Cache of compilation artifacts.
	 * @param byteCodeOutputStream ByteCode structure in which to append code.
	 * @return ByteCodeOutputStream in which the compiled code for this step is appended.
	 */
	public final ByteCodeOutputStream render(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		m_valueIndex = compilerCache.useFreeLocalIndex();		
		compilerCache.addInitializer(this);
		
		final ConstantPool constantPool = compilerCache.getConstantPool();
		final short tvs = constantPool.addClass(TypedValueSequence.CLASS);
		final short bind = constantPool.addMethodRef(tvs, TypedValueSequence.BIND);
			
		CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
		// The wrapper is loaded after the value, so swap puts it first as the receiver of bind;
		// the result of bind is then dropped.
		byteCodeOutputStream.write(95); // swap
		byteCodeOutputStream.invokeVirtual(bind);
		byteCodeOutputStream.write(87); // pop

    // Re-entry lands here, after the bind, so further next calls go to the wrapper and do not
    // evaluate the singleton again.
    setEntryPoint(byteCodeOutputStream, compilerCache);

		CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
		// One wrapper copy stays as the value and the other is consumed by the next call, which
		// leaves the status above it.
		byteCodeOutputStream.write(89); // dup
		byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, compilerCache));

		return byteCodeOutputStream;
	}
	
	
	/**
	 * Do nothing as the iterator Last has just been -consumed-.
	 * @param compilerCache Cache of compilation artifact.
	 * @param byteCodeOutputStream compiler code.
	 */
	public void doFnLast(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) { }

	/**
	 * Reset the wrapped Provider and the wrapper.
	 */
	public void reset(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		// Both must be reset: the wrapped provider for a new value and the wrapper so it can be
		// iterated again.
		super.reset(compilerCache, byteCodeOutputStream);
		CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
		byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_RESET, compilerCache));
	}

	/**
	 * The wrapper is not a singleton.
	 * @return boolean false.
	 */
	public final boolean isSingleton() {
		return false;
	}
	
	/**
	 * Push the wrapper and a true status onto the stack.
	 * @param compilerCache Cache of compilation artifacts.
	 * @param byteCodeOutputStream ByteCode structure in which to append code.
	 */
	public final void push(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		CodeGenerator.aLoad(byteCodeOutputStream, m_valueIndex);
		byteCodeOutputStream.write(4); // iconst_1
	}

	/**
	 * Default encapsulation is applied.
	 */
	public Provider indirect(int inputMode, int type, boolean isExactlyOne) {
		return new Indirect(this, isExactlyOne);
	}
	
}
