/*
 * Generates bytecode that requires a non-singleton provider to yield exactly one nonzero value,
 * raising the configured exception otherwise. Verify.render runs verifyFirstPass on the first
 * evaluation after its state flag is cleared and verifySecondPass on every later one; render
 * writes the check as one element named by LOCAL_NAME.
 */
package com.drabenix.xquery.plan.physical.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class SingletonCheck extends Verify
{
    private static final CharArrayReference LOCAL_NAME =
        new CharString("exactly-one");

    public SingletonCheck (CharArrayReference pos, Provider provider,
        String exceptionCode)
    {
        super (pos, provider, exceptionCode);
    }

    public void render (QNameTable queryNameTable, OutputSequence out, int level)
        throws TLException
    {
        assert (queryNameTable != null) :
            "EmptyCheck::render(): nameTable is null.";

        assert (out != null) : "EmptyCheck::render(): outputSequence is null.";

        final QName localName =
            queryNameTable.get (Physical.NAMESPACE_URI, LOCAL_NAME);

        out.storeElement (Physical.NAMESPACE_PREFIX, localName, level, null, 
            true);
    }

    /**
     * First pass fails on zero: IFNE branches past POP2 and the exception only when the duplicated
     * value is nonzero.
     */
    protected void
    verifyFirstPass (CompilerCache cache, ByteCodeOutputStream byteCode)
    {
        byteCode.write (89);        // DUP
        byteCode.write (-102);      // IFNE -> [not an empty sequence]
        byteCode.leap();

        byteCode.write (88);        // POP2
        AbstractPhysicalStep.exception (m_exceptionCode, cache, byteCode,
            super.getLexicalForm());

        byteCode.land();
    }

    /**
     * Later passes fail on nonzero, so values 5 then 0 pass while 5 then 7 throw at the second
     * value; IFEQ skips the exception only for zero.
     */
    protected void
    verifySecondPass (CompilerCache cache, ByteCodeOutputStream byteCode)
    {
        byteCode.write (89);         // DUP
        byteCode.write (-103);       // IFEQ -> [not a second item]
        byteCode.leap();

        byteCode.write (88);         // POP2
        AbstractPhysicalStep.exception (m_exceptionCode, cache, byteCode,
            super.getLexicalForm());

        byteCode.land();
    }

	static Class singletonCheckClass;
	/**
	 * Class.forName wrapper that turns ClassNotFoundException into NoClassDefFoundError.
	 */
	static Class loadClass (String className) {
		try {
			return (Class.forName (className));
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError (e.getMessage ());
		}
	}
}
