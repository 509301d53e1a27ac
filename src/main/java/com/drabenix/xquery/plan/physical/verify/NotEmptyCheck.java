/*
 * Generates bytecode that raises the configured exception when the first value a non-singleton
 * provider yields is zero, and renders itself in a plan dump as one element. Verify.render reaches
 * verifyFirstPass only on the first pass, tracked by its state flag; later passes use the
 * inherited verifySecondPass, which emits nothing.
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

public class NotEmptyCheck extends Verify
{
    private static final CharArrayReference LOCAL_NAME =
        new CharString("exactly-zero");

    /**
     * Verify asserts that provider and exceptionCode are non-null.
     */
    public NotEmptyCheck (CharArrayReference pos, Provider provider,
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
     * Stack in and out is [result]: DUP and IFNE test a copy, a nonzero value branches to the
     * land() target past POP2 and the exception, and zero falls into them.
     */
    protected void
    verifyFirstPass (CompilerCache cache, ByteCodeOutputStream byteCode)
    {
        byteCode.write (89);         // DUP
        byteCode.write (-102);       // IFNE -> [not an empty sequence]
        byteCode.leap();

        byteCode.write (88);         // POP2
        AbstractPhysicalStep.exception (m_exceptionCode, cache, byteCode,
            super.getLexicalForm());

        byteCode.land();
    }


	static Class notEmptyCheckClass;
	/**
	 * Wraps Class.forName, rethrowing a ClassNotFoundException as NoClassDefFoundError with the
	 * same message.
	 */
	static Class loadClass (String className) {
		try {
			return (Class.forName (className));
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError (e.getMessage ());
		}
	}

}
