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
 * Verify a value subsequence contains only the empty value.
 * <P>
 * <CODE>public class EmptyCheck extends Verify implements {@link Provider}</CODE>
 *<P>
 * @see    com.drabenix.xquery.plan.physical.Physical
 */


public class EmptyCheck
    extends Verify
{
    private static final CharArrayReference LOCAL_NAME =
        new CharString("exactly-zero");
    
/**
 * Construct a EmptyCheck verification step.
 * <P>
 *@param    lexicalForm   the lexical form of the checked expression.
 *@param    provider   the Provider of sequences of one or more possibly empty value.
 *@param    exceptionCode   the code of the exception raised when the check fails.
 * 
 */
    public EmptyCheck(CharArrayReference lexicalForm, Provider provider, String exceptionCode)
    {
        super(lexicalForm, provider, exceptionCode);

    }



/**
 Render a EmptyCheck verification step.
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
 Generates code that raises the exception when the checked flag on the stack is non-zero.
 */
 
	protected void verifyFirstPass(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		// The flag is duplicated so a zero flag can still be tested after the branch.
		byteCodeOutputStream.write(ByteCode.DUP);
		// Zero skips the exception. A non-zero flag means a value is present; the flag and the
		// item below it are popped together before the exception.
		byteCodeOutputStream.write(ByteCode.IFEQ);
		byteCodeOutputStream.leap();
	 	byteCodeOutputStream.write(ByteCode.POP2);
	    AbstractPhysicalStep.exception(m_exceptionCode, compilerCache, byteCodeOutputStream, getLexicalForm());
        byteCodeOutputStream.land();
	}
}
