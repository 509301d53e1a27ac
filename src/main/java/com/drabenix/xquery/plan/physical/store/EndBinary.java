/*
 * Closes a binary store opened by a StoreBinary step. In the rendered plan it appears as an empty
 * end-binary element in the physical namespace. In generated code it loads the output sequence and
 * calls the output-complete method on it.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.EndRedirect;
import com.drabenix.xquery.plan.physical.Physical;

public class EndBinary extends EndRedirect
{
    protected short m_uriIndex;
    private static final CharArrayReference LOCAL_NAME = new CharString("end-binary");
    
    protected EndBinary(CharArrayReference lexical, StoreBinary start)
    {
        super(lexical, start);
    }
    public final char getDisposition()
    {
        return('C');
    }
    /**
     * Writes the step as an empty element with no attributes, so the plan shows nothing nested
     * under it.
     */
    public void render(QNameTable nameTable, 
					                 OutputSequence  outputSequence, 
					                 int depth)
    throws TLException 
    {
        assert(nameTable        != null) : "Exists::render(): nameTable is null.";
        assert(outputSequence   != null) : "Exists::render(): outputSequence is null.";
        QName exists = nameTable.get(Physical.NAMESPACE_URI,LOCAL_NAME);
        outputSequence.storeElement(Physical.NAMESPACE_PREFIX,exists,depth,null,true);
    }
    /**
     * Emits the completion call on the output sequence held in local 2. It needs no redirect stack
     * space, as getRedirectStackUsage reports 0.
     */
    protected void end(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        // local 2 holds the output sequence
        CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
        byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUTPUT_COMPLETE, compilerCache));
    }
    protected short getRedirectStackUsage()
    {
        return(0);
    }

}
