/*
 * Compiles a store-cdata step that writes values as CDATA at a fixed depth. For a singleton
 * provider it emits one OUT_STORE_CDATA call with the value already on the stack. Otherwise it
 * emits a branch that pulls each value through INPUT_GET_VALUE and sends it with flag 0. After the
 * provider's code and a pop, a closing call sends the cache's empty string with the completion
 * flag.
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

public class StoreCData extends Store {
    /**
     * The name of the operator.
     */
    private CharArrayReference LOCAL_NAME = new CharString("store-cdata");


    public StoreCData(Provider provider,
                      int depth,
                      CharArrayReference lexical) {
        super(provider, depth, true, lexical);
    }

    public void render(QNameTable nameTable, OutputSequence outputSequence, int indent) throws TLException {
        assert nameTable != null : "StoreCData::render(): nameTable is null.";
        assert outputSequence != null : "StoreCData::render(): outputSequence is null.";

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

        // The singleton's value is already on the stack; loading local 2 and swapping puts local 2
        // beneath it, giving the order local 2, value, depth, flag.
        if (m_provider.isSingleton()) {
            CodeGenerator.aLoad(output, (short) 2);
            // swap
            output.write(95);
            CodeGenerator.pushInteger(m_depth, output, cache.getConstantPool());
            // Writes iconst_1 when m_isComplete holds and iconst_0 otherwise, so a single value
            // and the completion flag travel in one call.
            output.write(m_isComplete ? 4 : 3);

            // Send it!
            output.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_CDATA, cache));
        } else {
            // ifeq
            output.write(-103);
            // ifeq pops the int on top of the stack and jumps forward when it is zero; leap
            // records the branch so its offset can be set later.
            output.leap();

            // Compute the next value.
            output.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, cache));

            // Send it!
            CodeGenerator.aLoad(output, (short) 2);
            output.write(95);
            CodeGenerator.pushInteger(m_depth, output, cache.getConstantPool());
            // Loop values are always sent with flag 0, leaving the completion flag to the closing
            // call.
            output.write(3);
            output.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_CDATA, cache));

            // Continue to render the flow.
            output.write(-89);
            // The provider emits the code that follows the goto, taking over control of the
            // generated flow.
            m_provider.takeControl(output);

            // Clear the stack.
            output.write(87);

            // Initiate the cleanup.
            CodeGenerator.aLoad(output, (short) 2);
            // The closing call sends the cache's empty string as its value, so the completion flag
            // goes out without adding any characters.
            CodeGenerator.aLoad(output, cache.getEmptyString());
            CodeGenerator.pushInteger(m_depth, output, cache.getConstantPool());
            output.write(m_isComplete ? 4 : 3);

            // Send it!
            output.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_CDATA, cache));
        }

        return output;
    }

    /**
     * @see Store
     */
    protected final int getNodeType() {
        return 4;
    }

    static Class storeCDataClass;

	static Class classForName (String s) {
		try {
			return Class.forName (s);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}
}
