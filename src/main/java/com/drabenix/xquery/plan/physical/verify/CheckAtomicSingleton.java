package com.drabenix.xquery.plan.physical.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
* Verify an atomic value subsequence contains exactly one atomic value.
* <P>
* <CODE>public class CheckAtomicSingleton extends CheckAtomic implements {@link Provider}</CODE>
*<P>
* @see    com.drabenix.xquery.plan.physical.Physical
*/


public class CheckAtomicSingleton
    extends CheckAtomic
{
    private static final CharArrayReference LOCAL_NAME = new CharString("exactly-one-atomic");


/**
* Construct a CheckAtomicSingleton verification step.
*
* @param  lexicalForm   the lexical form of the checked expression.
* @param  provider   the Provider of atomic values.
* @param  exceptionCode   the code of the exception raised when the check fails.
*/
    public CheckAtomicSingleton(CharArrayReference lexicalForm, Provider provider, String exceptionCode)
    {
        super(lexicalForm, provider, exceptionCode);
    }


/**
* Render a CheckAtomicSingleton verification step.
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
            "EmptyCheck::render(): nameTable is null.";
        assert outputSequence != null :
            "EmptyCheck::render(): outputSequence is null.";
        QName qName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
        outputSequence.storeElement(
            Physical.NAMESPACE_PREFIX,
            qName,
            depth,
            null,
            true);
    }

	/**
	 * Unlike the base class, an ended sequence is fatal here because exactly one atomic value is
	 * required.
	 */
	protected void handleEmpty(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache)
	{
		byteCodeOutputStream.write(ByteCode.POP);
		// Pops the sequence first so the exception code runs on the same stack depth as the other
		// failure paths.
		AbstractPhysicalStep.exception(m_exceptionCode, compilerCache, byteCodeOutputStream, getLexicalForm());
	}

	/**
	 * Raises the exception when the typed value on the stack is empty. A non-empty value stays on
	 * the stack for the next step.
	 */
	protected void verifyTypedValue(
		CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		byteCodeOutputStream.write(ByteCode.DUP);
		byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, compilerCache));
		byteCodeOutputStream.write(ByteCode.IFEQ);
		byteCodeOutputStream.leap();
		byteCodeOutputStream.write(ByteCode.POP);
		AbstractPhysicalStep.exception(m_exceptionCode, compilerCache, byteCodeOutputStream, getLexicalForm());
        byteCodeOutputStream.land();
	}

}
