package com.drabenix.xquery.plan.physical.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Verify a value subsequence contains at most one value.
 * <P>
 * <CODE>public class EmptyOrSingleCheck extends Verify implements {@link Provider}</CODE>
 *<P>
 * @see    com.drabenix.xquery.plan.physical.Physical
 */


public class EmptyOrSingleCheck
    extends Verify
{
    private static final CharArrayReference LOCAL_NAME = new CharString("zero-or-one");
    
/**
 * Construct a EmptyOrSingleCheck verification step.
 * <P>
 *@param    lexicalForm   the lexical form of the checked expression.
 *@param    provider   the Provider of sequences of one or more possibly empty value.
 *@param    exceptionCode   the code of the exception raised when the check fails.
 * 
 */
    public EmptyOrSingleCheck(CharArrayReference lexicalForm, Provider provider, String exceptionCode)
    {
        super(lexicalForm, provider, exceptionCode);

    }



/**
 Render a EmptyOrSingleCheck verification step.
 * <P>
 @param  nameTable   the table of QNames populated with names used in the plan.
 @param  outputSequence   the sequence of XML output events serializing the plan.
 @param  depth   the nesting depth of this in the physical plan tree.
 * <P>
 @throws <CODE>com.drabenix.error.TLException</CODE> properly handled by caller.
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
 @param  compilerCache   the data from the owner MapContext which is required by the physical step.
 @param   byteCodeOutputStream   the repository of pieces of the output which will have type byteCodeArray.
* 
 Generates code that clears the state flag when the flag on the stack is zero.
 */
 
	protected void verifyFirstPass(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		// Clears m_stateFlag only when the flag on the stack is zero. The duplicated flag is left
		// on the stack.
		byteCodeOutputStream.write(ByteCode.DUP);
		byteCodeOutputStream.write(ByteCode.IFNE);
		int skip = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(ByteCode.ICONST_0);
		CodeGenerator.iStore(byteCodeOutputStream, m_stateFlag);
		byteCodeOutputStream.land(skip);
	}

	/**
	 @param  compilerCache   the data from the owner MapContext which is required by the physical step.
	 @param   byteCodeOutputStream   the repository of pieces of the output which will have type byteCodeArray.
	* 
	 Generates code that clears the state flag and raises the exception when the flag on the stack is non-zero.
	 */
 
	protected void verifySecondPass(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		// Clears m_stateFlag before the test so both outcomes leave it reset.
		byteCodeOutputStream.write(ByteCode.ICONST_0);
		CodeGenerator.iStore(byteCodeOutputStream, m_stateFlag);
		byteCodeOutputStream.write(ByteCode.DUP);
		byteCodeOutputStream.write(ByteCode.IFEQ);
		int notEmpty = byteCodeOutputStream.leap();
	 	// POP2 removes the flag and the value below it so the exception starts from a clean stack;
	 	// the message cites both this expression and the provider's lexical form.
	 	byteCodeOutputStream.write(ByteCode.POP2);
		AbstractPhysicalStep.exception(m_exceptionCode, compilerCache, byteCodeOutputStream, getLexicalForm(),m_provider.getLexicalForm());
        byteCodeOutputStream.land(notEmpty);
	}
}
