/*
 * Compiles a store-binary plan step as a redirect. It emits bytecode that builds a new
 * RawOutputSequence and passes it, with local slots 1 and 2, the depth and an optional
 * content-type string, to the binary setup method. The EndBinary made in the constructor holds
 * this instance and is returned by getEnd. The QNameTable overload of render writes the step as a
 * plan element instead of bytecode.
 */
package com.drabenix.xquery.plan.physical.store;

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
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Redirect;

/**
 * This is implemented as a "Redirect".
 */

public class StoreBinary
        extends Redirect {
    /**
     * The contentType String
     */
    protected CharSequence m_contentType;
    /**
     * The Depth of the content.
     */
    protected int m_depth;

    /**
     * Index of the variable used to store content type.
     */
    protected int m_contentTypeIndex;

    /**
     * The EndBinary class.
     */
    protected EndBinary m_endBinary;

    /**
     * The name of the operator.
     */
    private static final CharArrayReference LOCAL_NAME
            = new CharString("store-binary");


    /**
     * Creates the Binary.
     */
    public StoreBinary(CharArrayReference lexical, int depth, CharSequence contentType) {
        super(lexical);
        m_depth = depth;
        m_contentType = contentType;
        // The partner step gets the same lexical reference and a link back to this instance, so
        // the two ends of the binary section stay paired.
        m_endBinary = new EndBinary(lexical, this);
    }

    /**
     * @see Physical
     */
    public final char getDisposition() {
        return 'b';
    }

    public void render(QNameTable nameTable,
                       OutputSequence outputSequence,
                       int indent)
            throws TLException {
        assert nameTable != null : "Exists::render(): nameTable is null.";
        assert outputSequence != null : "Exists::render(): outputSequence is null.";

        QName opName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);

        // Only the operator element is written; depth and content type are not emitted as
        // attributes here.
        outputSequence.storeElement(Physical.NAMESPACE_PREFIX, opName, indent, null, true);
    }

    public void cleanUp(CompilerCache cache, ByteCodeOutputStream output) {
        // Loads local slot 2 and stores it straight back, so the emitted pair leaves both the slot
        // and the operand stack as they were.
        CodeGenerator.aLoad(output, (short) 2);
        CodeGenerator.aStore(output, (short) 2);
    }

    /**
     * @see Redirect
     */
    protected void redirect(CompilerCache compilerCache, ByteCodeOutputStream out) {
        // This node creates a RawOutputSequence to receive the content.
        ConstantPool pool = compilerCache.getConstantPool();
        assert pool != null : "PhysicalStoreBinary::redirect(): constantPool is null.";

        // Setup the new stream.
        short rawOutputSequenceIndex = pool.addClass(
                CodeGenerator.internalizeClassName(
                        rawOutputSequenceClass == null ? (rawOutputSequenceClass = classForName ("com.drabenix.xquery.io.RawOutputSequence")) : rawOutputSequenceClass));
        short constructorIndex = pool.addMethodRef(
                rawOutputSequenceIndex, ByteCode.INIT, "()V");

        // new, dup, invokespecial
        out.write(-69);
        // After new, dup and invokespecial, one initialized RawOutputSequence reference is left on
        // the stack as the first argument of the setup call.
        out.appendShort(rawOutputSequenceIndex);
        out.write(89);
        out.write(-73);
        out.appendShort(constructorIndex);

        // Maintain a reference.
        CodeGenerator.aLoad(out, (short)1);
        // With depth and content type pushed next, the stack holds five values for BINARY_SETUP:
        // the new sequence, local 1, local 2, the depth and the content type.
        CodeGenerator.aLoad(out, (short)2);

        // Attach the new stream.
        CodeGenerator.pushInteger(m_depth, out, pool);
        // A null content type is sent as aconst_null instead of a constant-pool string, so the
        // setup call receives null.
        if (m_contentType != null) {
            CodeGenerator.pushConstant(pool.addString(m_contentType), out);
        } else {
            // aconst_null
            out.write(1);
        }

        // Initialize the context
        m_contentTypeIndex = compilerCache.useFreeLocalIndex();
        // The slot index from useFreeLocalIndex is kept in m_contentTypeIndex before this step is
        // registered as an initializer.
        compilerCache.addInitializer(this);

        // Setup the content type for binary data.
        out.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.BINARY_SETUP, compilerCache));
    }

    protected final short getRedirectStackUsage() {
        return 6;
    }

    public final EndBinary getEnd() {
        return m_endBinary;
    }

    static Class rawOutputSequenceClass;
    static Class storeBinaryClass;

	static Class classForName (String s) {
		try {
			// A missing class surfaces as NoClassDefFoundError carrying the original message, an
			// Error rather than a checked exception.
			return Class.forName (s);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}
}
