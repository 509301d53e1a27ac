package com.drabenix.xquery.plan.physical.verify;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;

/**
 * Wraps a provider and adds cardinality checks to the bytecode it emits. Structure queries are
 * passed through to the wrapped provider, which must also implement Refinable for the direct,
 * reference and parent calls.
 */
public abstract class Verify extends AbstractProvider
	implements Refinable
{
	protected Verify (CharArrayReference pos, Provider provider,
		String exceptionCode)
	{
		super (pos);

		assert (provider != null) : "Verify(): provider is null.";
		assert (exceptionCode != null) : "Verify(): exceptionCode is null.";

		m_provider = provider;
		m_exceptionCode = exceptionCode;
	}

	public Provider indirect (int inputMode, int type, boolean exactlyOne)
	{
		return (m_provider.indirect (inputMode, type, exactlyOne));
	}

	/* Passes the required feature on to the associated provider.
	 *
	 * @param feature processing requirements
	 */
	public void require (int feature)
	{
		m_provider.require (feature);
	}

	public final boolean isRefinable()
	{
		return m_provider.isRefinable();
	}

	/**
	 * Registered as an initializer by render, so m_stateFlag must already hold a local index,
	 * meaning render ran first with a non-singleton provider.
	 */
	public ByteCodeOutputStream preamble (CompilerCache cache,
		ByteCodeOutputStream byteCode)
	{
		assert (cache != null) : "Verify::preamble(): compilerCache is null.";

		assert (byteCode != null) :
			"Verify::preamble(): byteCodeOutputStream is null.";

		assert (m_stateFlag > 0) :
			"Verify::preamble(): m_stateFlag is not initialized.";

		// Clears the flag so the first item always runs verifyFirstPass.
		byteCode.write (3); // ICONST_0
		CodeGenerator.iStore (byteCode, m_stateFlag);

		return (byteCode);
	}

	public final ByteCodeOutputStream render (CompilerCache cache,
		ByteCodeOutputStream byteCode)
	{
		assert (cache != null) : "Verify::render(): compilerCache is null.";

		assert (byteCode != null) :
			"Verify::render(): byteCodeOutputStream is null.";

		// A provider that reports a singleton needs no first/second pass bookkeeping; only
		// verifyTypedValue runs.
		if (m_provider.isSingleton() == false)
		{
			// Allocate the local used for state information
			m_stateFlag = cache.useFreeLocalIndex();

			// Initialize the flag local to known state (i.e. false)
			cache.addInitializer (this);

			// [result]
			CodeGenerator.iLoad (byteCode, m_stateFlag);       // ILOAD m_state
			// Non-zero flag means an item was already checked, so control jumps to the second
			// pass.
			byteCode.write (-102); // IFNE -> [already verified]
			final int secondPassTail = byteCode.leap();

			// [result] -> [result, 1]
			byteCode.write (4);                                // ICONST_1
			CodeGenerator.iStore (byteCode, m_stateFlag);      // ISTORE m_state

			// [result] -> [result]
			verifyFirstPass (cache, byteCode);
			// Skips the second pass, which must not run for the first item.
			byteCode.write (-89);                              // GOTO -> [end]
			final int end = byteCode.leap();

			// [result]
			byteCode.land (secondPassTail);

			// [result] -> [result]
			verifySecondPass (cache, byteCode);
			byteCode.land (end);
		}
		else
			verifyTypedValue (cache, byteCode);

		// Emitted on every path, after both passes and after verifyTypedValue.
		succeed (cache, byteCode);
		return (byteCode);
	}

	// [result] -> [result]
	protected void verifyFirstPass (CompilerCache cache,
		ByteCodeOutputStream byteCode)
	{
	}

	// [result] -> [result]
	protected void verifySecondPass (CompilerCache cache,
		ByteCodeOutputStream byteCode)
	{
	}

	// [result] -> [result]
	protected void verifyTypedValue (CompilerCache cache,
		ByteCodeOutputStream byteCode)
	{
	}

	// [result] -> [result]
	protected void succeed (CompilerCache cache, ByteCodeOutputStream byteCode)
	{
	}

	/**
	 * Each pass leaves [result] as it found it, so the net stack change is zero.
	 */
	public final short getStackNetUsage()
	{
		return 0;
	}

	/**
	 * Peak extra stack depth of the emitted checks.
	 */
	public final short getStackUsage()
	{
		return 3;
	}

	public void takeControl (ByteCodeOutputStream byteCode)
	{
		m_provider.takeControl (byteCode);
	}

	/* This method returns the disposition of the verifier.
	 *
	 * @return Value property of type <code>char</code>.
	 */
	public char getDisposition()
	{
		return Disposition.VERIFY;
	}

	/*
	 * This method determines if the underlying provider is a singleton.
	 *
	 * @return <code>true</code> if the underlying provider is a singleton;
	 * <code>false</code> otherwise.
	 */
	public boolean isSingleton()
	{
		return (m_provider.isSingleton());	
	}

	/* Delegates to the underlying provider's push.
	 *
	 * @param cache cache corresponding to the compiled query.
     * @param codeStream sink for the generated byte code.
	 */
	public void push (CompilerCache cache, ByteCodeOutputStream codeStream)
	{
		m_provider.push (cache, codeStream);
	}

	/* Resets the underlying provider and, if it is not a singleton,
	 * clears the verification state flag.
	 *
	 * @param cache cache corresponding to the compiled query.
     * @param codeStream sink for the generated byte code.
	 */
	public final void
	resetProvider (CompilerCache cache, ByteCodeOutputStream codeStream)
	{
		m_provider.reset (cache, codeStream);

		if (m_provider.isSingleton() == false)
		{
			codeStream.write (3); // ICONST_0
			CodeGenerator.iStore (codeStream, m_stateFlag);
		}
	}

	/* Delegates to the underlying provider's restart.
	 *
	 * @param cache cache corresponding to the compiled query.
     * @param codeStream sink for the generated byte code.
	 */
	public void restart (CompilerCache cache, ByteCodeOutputStream codeStream)
	{
		m_provider.restart (cache, codeStream);
	}

	public Source getOrigin()
	{
		return (m_provider.getOrigin());
	}

	public void addOrigins (ArrayList origins)
	{
		m_provider.addOrigins (origins);
	}

	/* This method returns the type of the node referenced by the provider.
	 *
	 * @return Value property of type <code>int</code>.
	 */
	public final int getType()
	{
		return (m_provider.getType());
	}

	public ChildReference direct (CharArrayReference lexical, int axis, int inputMode,
		MetaReferenceSet included, int type)
	{
		return ((Refinable) m_provider).direct (lexical, axis, inputMode, included,
			type);
	}

	public void reference (ByteCodeOutputStream byteCode, CompilerCache cache)
	{
		((Refinable) m_provider).reference (byteCode, cache);
	}

	public boolean isSingleBinding()
	{
		return ((Refinable) m_provider).isSingleBinding();
	}

	public boolean isChildReference()
	{
		return false;
	}

	public MetaReferenceSet getIncluded()
	{
		return ((Refinable) m_provider).getIncluded();
	}

	public final Refinable getParent()
	{
		return ((Refinable) m_provider).getParent();
	}

	/**
	 * Local variable index of the per-sequence flag; set only when the provider is not a
	 * singleton.
	 */
	protected short m_stateFlag;

	protected final Provider m_provider;

	protected final String m_exceptionCode;

	static Class verifyClass;
	static Class loadClass (String className) {
		try {
			return (Class.forName (className));
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError (e.getMessage ());
		}
	}
}
