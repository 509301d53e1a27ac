/*
 * Compiles a store-document step. Its bytecode render loads local slot 2, pushes a null reference
 * and calls OUT_STORE_DOCUMENT, with no provider or loop. The QNameTable overload writes the
 * operator as a bare store-document element in the plan description.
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
import com.drabenix.xquery.plan.physical.Physical;

public class StoreDocument extends AbstractPhysicalStep {
    private static final CharArrayReference STORE_DOCUMENT
            = new CharString("store-document");


    /**
     * Two stack slots match the two references the bytecode render pushes before its call.
     */
    public final short getStackUsage() {
        return 2;
    }

    public final short getStackNetUsage() {
        return 0;
    }

    protected final int getNodeType() {
        return 9;
    }

    public void render(QNameTable nameTable, OutputSequence outputSequence, int indent) throws TLException {
        assert nameTable != null : "StoreDocument::render(): nameTable is null.";
        assert outputSequence != null : "StoreDocument::render(): outputSequence is null.";
        QName opName = nameTable.get(Physical.NAMESPACE_URI, STORE_DOCUMENT);
        outputSequence.storeElement(Physical.NAMESPACE_PREFIX, opName, indent, null, true);
    }

    protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream out) {

        // The call receives local 2 and a null second argument; nothing is loaded from an input
        // sequence.
        CodeGenerator.aLoad(out, (short) 2);
        // aconst_null
        out.write(1);
        out.write(useMethod(OUT_STORE_DOCUMENT, compilerCache));

        return out;
    }

    static Class storeDocumentClass;

	static Class classForName (String s) {
		try {
			return Class.forName (s);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}
}
