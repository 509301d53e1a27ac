package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 * Ends a text node in the output.
 */
public class EndTextNode extends AbstractPhysicalStep {

    private boolean m_endOfOutput;

    /**
     * @param endOfOutput whether the output is complete
     */
    public EndTextNode(boolean endOfOutput) {
        super();
        m_endOfOutput = endOfOutput;
    }

    /**
     * Renders nothing.
     *
     * @param qnames borrowed
     * @param output data sink
     * @param depth  nesting depth
     * @throws TLException never
     */
    public void render(QNameTable qnames, OutputSequence output, int depth) throws TLException {
        // dump nothing
    }

    /**
     * Uses the same instance data layout as EndRedirect: slot 0 depth local, slot 1 text flag
     * local.
     */
    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream out) {
        short textIndex = (short) cache.m_classInstanceData[1];

        // At the end of output pending text is flushed with the depth and the flag cleared so it
        // is not flushed twice.
        if (m_endOfOutput) {
            // DynamicOutput.PreNode(sequence, text, depth);
            // local #2 reserved for out
            CodeGenerator.aLoad(out, (short) 2);
            short depthIndex = (short) cache.m_classInstanceData[0];
            CodeGenerator.iLoad(out, textIndex);
            CodeGenerator.iLoad(out, depthIndex); // int depth
            out.write(useMethod(DYNAMIC_PRENODE, cache));

            out.write(3); // iconst_0
            CodeGenerator.iStore(out, textIndex);
        } else {
            // get the index to the captured text flag
            CodeGenerator.iLoad(out, textIndex);

            // don't do anything if the flag is clear
            out.write(-103); // ifeq
            out.leap();

            // set the flag and carry on
            out.write(4); // iconst_1
            CodeGenerator.iStore(out, textIndex);
            out.land();
        }
        return out;
    }

    /**
     * @return  3
     */
    public short getStackUsage() {
        // Three stack slots cover the output, text flag and depth pushed for the flush.
        return 3;
    }

    /**
     * @return  0
     */
    public short getStackNetUsage() {
        return 0;
    }
}
