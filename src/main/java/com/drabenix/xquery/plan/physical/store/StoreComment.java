/*
 * Compiles a store-comment step that writes values to the output as comment text at a fixed depth.
 * A singleton provider yields one OUT_STORE_COMMENT call that also carries the completion flag.
 * Any other provider yields a guarded loop: values are fetched and sent with flag 0, the provider
 * emits the code after the goto, and the branch lands on a pop. A final call then passes the
 * cache's empty string with the m_isComplete flag.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

/**
 * A node that writes a comment to a character sequence.
 */

public class StoreComment extends Store {
    /**
     * The name of the operator.
     */
    private CharArrayReference LOCAL_NAME = new CharString("store-comment");


    /**
     * Creates the comment.
     */
    public StoreComment(Provider provider,
                        int depth,
                        CharArrayReference lexical) {
        super(provider, depth, true, lexical);
    }

    public void render(QNameTable nameTable, OutputSequence outputSequence, int indent) throws TLException {
        assert nameTable != null : "StoreComment::render(): nameTable is null.";
        assert outputSequence != null : "StoreComment::render(): outputSequence is null.";

        outputSequence.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), indent, null, false);
    }

    /**
     * @see Physical
     */
    public final short getStackUsage() {
        return 64;
    }

    /**
     * @see Physical
     */
    public final short getStackNetUsage() {
        return 0;
    }

    public ByteCodeOutputStream store(CompilerCache cache, ByteCodeOutputStream output) {
        assert cache != null : "StoreComment::render(): compilerCache is null.";
        assert output != null : "StoreComment::render(): byteCodeOutputStream is null.";

        if (m_provider.isSingleton()) {
            // The provider has already pushed the value; local 2 is loaded and swapped under it so
            // the call sees local 2, value, depth and flag in that order.
            CodeGenerator.aLoad(output, (short) 2);
            // swap
            output.write(95);
            CodeGenerator.pushInteger(m_depth, output, cache.getConstantPool());
            // With m_isComplete true, iconst_1 is written, otherwise iconst_0; one call both
            // writes the value and signals completion.
            output.write(m_isComplete ? 4 : 3);

            // Send it!
            output.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_COMMENT, cache));
        } else {
            // ifeq
            output.write(-103);
            // The ifeq branch is taken when the int on top is zero, skipping the whole value loop.
            output.leap();
            // Compute the next value.
            output.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, cache));

            // Send it!
            CodeGenerator.aLoad(output, (short) 2);
            output.write(95);
            CodeGenerator.pushInteger(m_depth, output, cache.getConstantPool());
            output.write(3);
            // Inside the loop the flag is fixed at 0, so repeated values add to the same comment
            // without completing it.
            output.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_COMMENT, cache));

            // Continue to render the flow.
            output.write(-89);
            m_provider.takeControl(output);
            // Lands the earlier ifeq here, so the zero case skips straight to the pop and the
            // closing call.
            output.land();

            // Clear the stack.
            output.write(87);

            // Initiate the cleanup.
            CodeGenerator.aLoad(output, (short) 2);
            // The closing call passes the cache's empty string, so only the completion flag has
            // effect, not extra text.
            CodeGenerator.aLoad(output, cache.getEmptyString());
            CodeGenerator.pushInteger(m_depth, output, cache.getConstantPool());
            output.write(m_isComplete ? 4 : 3);

            // Send it!
            output.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_COMMENT, cache));
        }

        return output;
    }

    /**
     * @see Store
     */
    protected final int getNodeType() {
        return 8;
    }

    static Class storeCommentClass;

	static Class classForName (String s) {
		try {
			return Class.forName (s);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}
}
