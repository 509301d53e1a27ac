/*
 * Compiles a store-content step that copies a whole input sequence to the output, either as nodes
 * at a given depth or as binary data. The emitted code is guarded by an ifeq whose forward branch
 * lands on a final pop. For heterogeneous input below the top level, a non-node item first flushes
 * pending text through DYNAMIC_PRETEXT and resets two int locals. When a unique id is required,
 * the input sequence is attached to the output's NodeIdentity before the store call and cleared
 * with null after it. Loop closing depends on whether the provider yields exactly one item.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xquery.cache.NodeIdentity;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

/**
 * This class implements the "store-content" operator.
 */

public class StoreContent extends Store {
    /**
     * Control variable.
     */
    protected boolean m_asBinary;

    /**
     * Holds only when requested and the depth is zero.
     */
    protected boolean m_requireUniqueId;

    private static final CharArrayReference STORE_TEXT = new CharString("store-content");
    private static final String AS_BINARY = "as-binary";
    private static final String DEPTH = "depth";
    private static final String REQUIRE_UNIQUE_ID = "require-unique-id";

    /**
     * Creates the content store.
     */
    public StoreContent(Provider provider,
                        int depth,
                        boolean asBinary,
                        boolean isHeterogenous,
                        boolean requireUniqueId,
                        CharArrayReference lexical) {
        super(provider, depth, true, lexical);
        m_asBinary = asBinary;
        m_isHeterogenous = isHeterogenous;
        // A request at any nonzero depth is dropped: requireUniqueId true with depth 1 stores
        // false.
        m_requireUniqueId = requireUniqueId && depth == 0;
        // The provider is asked for STORE_ALL, the mode this step's single INPUT_STORE_ALL or
        // INPUT_STORE_BINARY call relies on.
        m_provider.require(Provider.STORE_ALL);
    }

    public void render(QNameTable nameTable, OutputSequence outputSequence, int indent) throws TLException {
        assert nameTable != null : "StoreContent::render(): nameTable is null.";
        assert outputSequence != null : "StoreContent::render(): outputSequence is null.";
        QName opName = nameTable.get(Physical.NAMESPACE_URI, STORE_TEXT);
        QName depthName = nameTable.get(null, DEPTH);
        QName asBinaryName = nameTable.get(null, AS_BINARY);
        QName uniqueIdName = nameTable.get(null, REQUIRE_UNIQUE_ID);

        XSInt temp = new XSInt();
        temp.attachInteger(m_depth);

        outputSequence.storeElement(Physical.NAMESPACE_PREFIX, opName, indent, null, true);
        // The three attributes carry no namespace and sit one indent level below the operator
        // element.
        outputSequence.storeAttribute(null, asBinaryName, m_asBinary ? XSBoolean.TRUE : XSBoolean.FALSE, indent + 1, null, null, true);
        outputSequence.storeAttribute(null, depthName, temp, indent + 1, null, null, true);
        outputSequence.storeAttribute(null, uniqueIdName, m_requireUniqueId ? XSBoolean.TRUE : XSBoolean.FALSE, indent + 1, null, null, true);
    }

    public final short getStackUsage() {
        return 64;
    }

    public final short getStackNetUsage() {
        return 0;
    }

    public ByteCodeOutputStream store(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
        assert compilerCache != null : "PhysicalStoreContent::render(): compilerCache is null.";
        assert byteCodeOutputStream != null : "PhysicalStoreContent::render(): byteCodeOutputStream is null.";

        // ifeq
        byteCodeOutputStream.write(-103);

        // Branch forward.
        int loopFail = byteCodeOutputStream.leap();

        ConstantPool pool = compilerCache.getConstantPool();

        // Extract parent information from parent
        // and set the state variables for state management
        // of text concatenation on child elements.
        if (m_isHeterogenous && m_depth > 0) {
            pool = compilerCache.getConstantPool();

            // Only for items that are not nodes: flush the pending text
            // and reset the state variables.
            short inputIndex = AbstractPhysicalStep.useClass(compilerCache, AbstractPhysicalStep.INPUT_SEQUENCE);
            short getItemType = pool.addInterfaceMethodRef(inputIndex, InputSequence.GET_ITEM_TYPE);
            short itemTypeIndex = pool.addClass(ItemType.CLASS);
            short isNode = pool.addMethodRef(itemTypeIndex, ItemType.IS_NODE);
            // dup
            byteCodeOutputStream.write(89);
            byteCodeOutputStream.invokeInterface(getItemType, 0);
            byteCodeOutputStream.invokeVirtual(isNode);
            // ifne
            byteCodeOutputStream.write(-102);
            byteCodeOutputStream.leap();

            // The cache must already hold two int local slot indices in m_classInstanceData; slot
            // 0 is the pending index and slot 1 the pending text state.
            short preIndex = (short) compilerCache.m_classInstanceData[0];
            short preText = (short) compilerCache.m_classInstanceData[1];
            CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
            CodeGenerator.iLoad(byteCodeOutputStream, preText);
            CodeGenerator.iLoad(byteCodeOutputStream, preIndex);
            byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.DYNAMIC_PRETEXT, compilerCache));

            // After the flush, the index local is set to this step's depth and the text local to
            // the constant 2, for the next item.
            CodeGenerator.pushInteger(m_depth, byteCodeOutputStream, compilerCache.getConstantPool());
            CodeGenerator.iStore(byteCodeOutputStream, preIndex);
            // iconst_2
            byteCodeOutputStream.write(5);
            CodeGenerator.iStore(byteCodeOutputStream, preText);
            // Node items jump here directly and keep their pending text state unchanged.
            byteCodeOutputStream.land();
        }

        // Hand the input sequence to the output's node identity.
        short setIdIndex = 0;
        // setIdIndex is set and used only inside m_requireUniqueId blocks, so its initial 0 never
        // reaches an instruction.
        if (m_requireUniqueId) {
            short classIndex = pool.addClass(NodeIdentity.CLASS);
            setIdIndex = pool.addInterfaceMethodRef(classIndex, NodeIdentity.SET_UNIQUE_ID_FROM_INPUT_SEQUENCE);
            // After dup, load, checkcast and swap, the stack reads input, identity, input; the
            // one-argument interface call consumes the top two and leaves the input for the store.
            byteCodeOutputStream.write(89);
            CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
            CodeGenerator.cast(nodeIdentityClass == null
                    ? (nodeIdentityClass = classForName ("com.drabenix.xquery.cache.NodeIdentity")) : nodeIdentityClass, byteCodeOutputStream, pool);
            // swap
            byteCodeOutputStream.write(95);
            byteCodeOutputStream.invokeInterface(setIdIndex, 1);
        }

        // Output the tokens.
        CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
        // The binary store takes no depth, so the depth constant is pushed only for
        // INPUT_STORE_ALL.
        if (!m_asBinary) {
            CodeGenerator.pushInteger(m_depth, byteCodeOutputStream, compilerCache.getConstantPool());
        }
        byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(m_asBinary ? AbstractPhysicalStep.INPUT_STORE_BINARY : AbstractPhysicalStep.INPUT_STORE_ALL, compilerCache));

        // Clear the input sequence from the node identity by passing null.
        if (m_requireUniqueId) {
            // The same interface method is called with null, detaching the input once storing is
            // done.
            CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
            CodeGenerator.cast(nodeIdentityClass == null
                    ? (nodeIdentityClass = classForName ("com.drabenix.xquery.cache.NodeIdentity")) : nodeIdentityClass, byteCodeOutputStream, pool);
            // aconst_null
            byteCodeOutputStream.write(1);
            byteCodeOutputStream.invokeInterface(setIdIndex, 1);
        }

        // End the loop.
        byteCodeOutputStream.write(-89);

        // Close the loop/branch
        if (!m_provider.isExactlyOne()) {
            // A multi-item provider emits the code that follows the goto; for exactly one item
            // another forward jump is recorded instead.
            m_provider.takeControl(byteCodeOutputStream);
        } else {
            byteCodeOutputStream.leap();
        }
        // The ifeq failure branch lands on the pop that follows, which discards the value left on
        // the stack.
        byteCodeOutputStream.land(loopFail);
        // pop
        byteCodeOutputStream.write(87);

        // Lands the jump recorded after the goto past the pop, so the exactly-one path skips it.
        if (m_provider.isExactlyOne()) {
            byteCodeOutputStream.land();
        }

        return byteCodeOutputStream;
    }

    protected int isEmpty(CompilerCache cache, ByteCodeOutputStream output) {
        // Always returns 0, whatever the cache or stream.
        return 0;
    }

    protected void afterEmpty(CompilerCache cache, ByteCodeOutputStream output) {
        // All the empty-input handling does is reset the provider through the same cache and
        // stream.
        m_provider.reset(cache, output);
    }

    protected final int getNodeType() {
        return 15;
    }

    static Class storeContentClass;
    static Class nodeIdentityClass;

	static Class classForName (String s) {
		try {
			return Class.forName (s);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}
}
