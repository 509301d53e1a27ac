package com.drabenix.xquery.plan.physical.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
* Verify an atomic value subsequence contains an atomic value.
* <P>
* <CODE>public class CheckAtomic extends Verify implements {@link Provider}</CODE>
*<P>
* @see    com.drabenix.xquery.plan.physical.Physical
*/


public class CheckAtomic
    extends Verify
{
    /**
     * Local slot holding the value handed on by push() and succeed(); assigned in
     * verifyFirstPass(), so push() asserts it is above zero.
     */
    protected short m_localIndex;
    private final boolean m_isUntyped;

    protected static final CharArrayReference LOCAL_NAME = new CharString("check-atomic");

/**
* Construct a CheckAtomic verification step.
*
* @param  lexicalForm   the lexical form of the checked expression.
* @param  provider   the Provider of atomic values.
* @param  exceptionCode   the code of the exception raised when the check fails.
*/
    public CheckAtomic(CharArrayReference lexicalForm, Provider provider, String exceptionCode)
    {
        super(lexicalForm, provider, exceptionCode);
        assert provider != null:
            "CheckAtomic(): provider is null.";
        assert exceptionCode != null:
            "CheckAtomic(): exceptionCode is null.";
        // A singleton provider needs no re-entry point; for any other provider this step marks
        // where control comes back after each value is checked.
        m_setsEntryPoint = ! provider.isSingleton();
        // Chooses the code path for the whole step: untyped values are copied into a fresh local,
        // typed ones are collected into a cached typed-value instance.
        m_isUntyped = AnalysisTools.isUntyped(provider.getType());

    }


/**
* Render a CheckAtomic verification step.
* <P>
* @param  nameTable   the table of QNames populated with names used in the plan.
* @param  outputSequence   the sequence of XML output events serializing the plan.
* @param  depth   the nesting depth of this in the physical plan tree.
*
* @throws <CODE>com.drabenix.error.TLException</CODE> properly handled by caller.
*/
    public void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
        throws TLException
    {
        assert nameTable != null :
            "Bind::render(): nameTable is null.";
        assert outputSequence != null :
            "Bind::render(): outputSequence is null.";
        outputSequence.storeElement(
            Physical.NAMESPACE_PREFIX,
            nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME),
            depth,
            null,
            false);
    }

    
/**
* @param    compilerCache   the which derive compilation data from the physical plan.
* @param    byteCodeOutputStream   the output file which binds static pieces with compilationData to make
* output byte code.
* @post On return, code has been generated to initialize local variables.
*/
    public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        // The base preamble runs first so this step's initialisation follows whatever locals
        // Verify sets up.
        super.preamble(compilerCache, byteCodeOutputStream);
		if (m_isUntyped)
		{
		    // Only the untyped path needs its slot cleared; the typed path empties its cached
		    // instance at the start of each first pass instead.
		    byteCodeOutputStream.write( ByteCode.ACONST_NULL);
		    CodeGenerator.aStore(byteCodeOutputStream, m_localIndex);
		} // initialize the local variable
        return byteCodeOutputStream;
    }

    protected void verifyFirstPass(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
		if (m_isUntyped)
		{
			// Untyped values get a private slot, because they are copied and stored rather than
			// accumulated.
			m_localIndex = compilerCache.useFreeLocalIndex();
		}
		else
	    {
	        // The typed slot is shared through the compiler cache by type; the true argument comes
	        // from the cache's own signature. It is emptied here so no earlier value carries over.
	        m_localIndex = compilerCache.getLocalInstance(m_provider.getType(), true);
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_EMPTY, compilerCache));
	    }
		// A zero flag means the input sequence ended and holds no value to read; that case goes to
		// handleEmpty(), which subclasses may make fatal.
		byteCodeOutputStream.write(ByteCode.IFEQ);
		int handleEmptySequence = byteCodeOutputStream.leap();
		// DUP keeps one copy of the input sequence below and leaves another on top for the
		// get-value call.
		byteCodeOutputStream.write(ByteCode.DUP);
        byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache));
		if (m_isUntyped)
		{
			ConstantPool constantPool = compilerCache.getConstantPool();
	        final short TYPED_VALUE = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
            final short COPY = constantPool.addInterfaceMethodRef(TYPED_VALUE, XMLTypes.COPY_VALUE);
			// The constant 1 is the copy flag, so the stored value stays valid after the input
			// sequence moves on.
			byteCodeOutputStream.write(ByteCode.ICONST_1); // copy flag
			byteCodeOutputStream.invokeInterface(COPY, 1);
			CodeGenerator.aStore(byteCodeOutputStream, m_localIndex);
		}
		else
		{
			// Duplicated so the emptiness test does not consume the value that may still be
			// attached.
			byteCodeOutputStream.write(ByteCode.DUP);
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, compilerCache));
			byteCodeOutputStream.write(ByteCode.IFEQ);
			int handleEmpty = byteCodeOutputStream.leap();

			// Reached when the collection already holds an item: the new value is dropped and the
			// collection emptied. A second item therefore resets the state rather than
			// accumulating.
			byteCodeOutputStream.write(ByteCode.POP);
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_EMPTY, compilerCache));
			byteCodeOutputStream.write(ByteCode.GOTO);
			int afterHandleEmpty = byteCodeOutputStream.leap();
			
			byteCodeOutputStream.land(handleEmpty);
			
			// Reached when the collection is empty: the value becomes its first item.
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			byteCodeOutputStream.write(ByteCode.SWAP);
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_ATTACH_CAR,compilerCache));
		    
			byteCodeOutputStream.land(afterHandleEmpty);
		} 

        byteCodeOutputStream.write(ByteCode.POP);
		byteCodeOutputStream.write(ByteCode.GOTO);
		// For a non-zero flag the sequence is popped and control jumps back into the provider to
		// fetch the next item.
		m_provider.takeControl(byteCodeOutputStream);
		byteCodeOutputStream.land(handleEmptySequence);
		if (m_isUntyped)
		{
			// An ended sequence hands on an empty value, not the one an earlier evaluation left.
			CodeGenerator.aLoad(byteCodeOutputStream, compilerCache.getLocalInstance(m_provider.getType(), true));
			CodeGenerator.aStore(byteCodeOutputStream, m_localIndex);
		}
		handleEmpty(byteCodeOutputStream, compilerCache);
	}

    /*
    * @param    compilerCache   the which derive compilation data from the physical plan.
    * @param    byteCodeOutputStream   the output file which binds static pieces with compilationData to make
    * output byte code.
    */
    protected void handleEmpty(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
    {
		byteCodeOutputStream.write(ByteCode.POP);
	}

	protected void verifySecondPass(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		assert compilerCache != null:
			"CheckAtomic::render(): compilerCache not initialized.";
		assert byteCodeOutputStream != null:
			"CheckAtomic::render(): byteCodeOutputStream not initialized.";
		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null:
			"Temporary::render(): constantPool not initialized.";

		// Drops the value below the flag, leaving the flag for the test that follows.
		byteCodeOutputStream.write(ByteCode.SWAP);
		byteCodeOutputStream.write(ByteCode.POP);
		// A zero flag skips the exception; any other value raises m_exceptionCode.
		byteCodeOutputStream.write(ByteCode.IFEQ);
		byteCodeOutputStream.leap();
		AbstractPhysicalStep.exception(m_exceptionCode, compilerCache, byteCodeOutputStream, getLexicalForm());
        byteCodeOutputStream.land();
	}

    protected void succeed(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
  		// A singleton provider's value is already on hand; otherwise an entry point is set and the
  		// stored value is loaded for the consumer.
  		if(!m_provider.isSingleton())
		{
			setEntryPoint(byteCodeOutputStream, compilerCache);
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
		}
   }

 /**
* @param    compilerCache   the which derive compilation data from the physical plan.
* @param    byteCodeOutputStream   the output file which binds static pieces with compilationData to make
* output byte code.
* <P>
* No cleanup code is generated.
*/
	public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		assert compilerCache != null:
			"CheckAtomic::cleanUp(): compilerCache not initialized.";
		assert byteCodeOutputStream != null:
			"CheckAtomic::cleanUp(): byteCodeOutputStream not initialized.";
		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null:
			"CheckAtomic::cleanUp(): constantPool not initialized.";
    }



/**
* @return    a Provider which behaves identically to this.
* <P>
* <P>
* @throws <CODE>java.lang.NullPointerException</CODE> if m_provider == null
*/
    public final Provider getActual()
    {
		return m_provider.getActual();
	}


    /**
     * Always true: after this check downstream steps see at most one value.
     */
    public final boolean isSingleton()
    {
		return true;
	}


    public final void push(
		CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
    {
        assert byteCodeOutputStream != null:
            "CheckAtomic::push(): byteCodeOutputStream is null.";
		assert m_localIndex > 0:
			"CheckAtomic::push(): m_localIndex is not initialized.";
		
		// A singleton provider can push its own value; otherwise the local filled in
		// verifyFirstPass() is loaded.
		if (m_provider.isSingleton())
		{
			m_provider.push(compilerCache, byteCodeOutputStream);
		}
		else
		{
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
		}
	}

    public final Provider indirect(int inputMode, int type, boolean isExactlyOne)
	{
		return m_provider.indirect(inputMode, type, isExactlyOne);
	}
}
