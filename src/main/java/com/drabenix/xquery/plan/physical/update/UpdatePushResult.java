/*
 * Emits code that hands an update's result to the code that follows it. The bytecode render first
 * has the shared Update emit its completion code and then emit the push of its result. The second
 * render writes a single push-update-result element for listing the plan.
 */
package com.drabenix.xquery.plan.physical.update;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;

public class UpdatePushResult extends AbstractPhysicalStep {

    private final Update m_update;
    
    public UpdatePushResult(Update update) {
        m_update = update;
    }
    
    public final short getStackUsage(){
        return 1;
    }
    public final short getStackNetUsage(){
        return -1;
    }

    protected ByteCodeOutputStream render(
        final CompilerCache cc,
        final ByteCodeOutputStream out){
        assert cc != null : "UpdatePushResult::render(): compilerCache is null.";
        assert out != null : "UpdatePushResult::render(): byteCodeOutputStream is null.";
        assert m_update != null : "UpdatePushResult::render(): m_update is null.";
        
        // Completion code is written before the push, so in the generated method it runs first and
        // the push sees the finished update.
        m_update.ensureComplete(cc, out);
        
        m_update.push(cc, out);
        
        return out;
    }


    /**
     * One shared local name, looked up in the name table under Physical.NAMESPACE_URI on each
     * render.
     */
    private final static CharArrayReference LOCAL_NAME =
        new CharString("push-update-result");

	/**
	 * @see Component#render(QNameTable, OutputSequence, int)
	 */
    public void render(
        final QNameTable nameTable,
        final OutputSequence outputSequence,
        final int depth)
        throws TLException {
        assert nameTable != null : "Bind::render(): nameTable is null.";
        assert outputSequence != null : "Bind::render(): outputSequence is null.";
        
        // Only this one element is written; the node emits no children.
        outputSequence.storeElement(
            Physical.NAMESPACE_PREFIX,
            nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME),
            depth,
            null,
            false);
    }
}
