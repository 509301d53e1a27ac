/*
 * Generates bytecode that binds the values of one dynamic full-text operand, under a fixed index,
 * into the FTContains object owned by its FullTextContains. FullTextContains's constructor calls
 * associateWith, and this must happen before render, which loads the FTContains local through that
 * back reference. For a sequence provider, each item is fetched and bound in a loop driven by the
 * provider's status int until it reports no item, after which the provider is reset.
 */
package com.drabenix.xquery.plan.physical.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.fulltext.FTContains;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class FullTextOperand
    extends AbstractPhysicalStep
{

    public FullTextOperand
        (
            int index,
            Provider provider
        )
    {
        m_index = index;
        m_provider = provider;
    }


    // --------------------------------------------------------------
    // AbstractPhysicalStep.
    // --------------------------------------------------------------

    public final void render
        (
            QNameTable nameTable,
            OutputSequence outputSequence,
            int depth
        )
        throws TLException
    {
        outputSequence.storeElement
            (
                Physical.NAMESPACE_PREFIX,
                nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME),
                depth,
                null,
                true
            );
    }

    public final short getStackUsage()
    {
        return 2;
    }

    public final short getStackNetUsage()
    {
        // The provider's value is consumed by bind and nothing is pushed, giving -1. A sequence
        // provider also leaves a status int, which ifeq consumes, giving -2.
        return m_provider.isSingleton() ? (short)-1 : (short)-2;
    }

    public final ByteCodeOutputStream render
        (
            CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeStream
        )
    {

        boolean isSingleton = m_provider.isSingleton();
        int onEmpty = -1;
        // For a sequence, a status int of 0 means no item remains, and ifeq jumps to onEmpty;
        // otherwise the INPUT_GET_VALUE code is written so that it runs on the present item.
        if(isSingleton == false)
        {
            byteCodeStream.write(-103); // ifeq
            onEmpty = byteCodeStream.leap();
            byteCodeStream.write
                (
                    AbstractPhysicalStep.useMethod
                        (
                            AbstractPhysicalStep.INPUT_GET_VALUE,
                            compilerCache
                        )
                );
        }

        // Append to a FullTextContains object.
        //
        ConstantPool constantPool = compilerCache.getConstantPool();
        short ftContains =
            constantPool.addClass(FTContains.CLASS);
        short bind =
            constantPool.addMethodRef
                (
                    ftContains,
                    FTContains.BIND
                );

        m_fullTextContains.pushFTContains
            (
                compilerCache,
                byteCodeStream
            );
        // Trace of the stack: the value, then ft after the load; swap gives ft, value; pushing the
        // index gives ft, value, index; the second swap gives ft, index, value, which bind
        // consumes as index then value.
        byteCodeStream.write(95); // swap
        CodeGenerator.pushInteger(m_index, byteCodeStream, constantPool);
        byteCodeStream.write(95); // swap
        byteCodeStream.invokeVirtual(bind);

        // Return to the predecessor.
        //
        if(isSingleton == false)
        {
            // After binding one item, control jumps back to the provider for its next item, so
            // every item of the sequence is bound under the same index.
            byteCodeStream.write(-89); // goto
            m_provider.takeControl(byteCodeStream);
            byteCodeStream.land(onEmpty);
            // On the empty path only the value slot remains on the stack, and it is discarded.
            byteCodeStream.write(87); // pop
        }

        // Reset the predecessor for each sequence.
        //
        m_provider.reset(compilerCache, byteCodeStream);
        return byteCodeStream;
    }

    // --------------------------------------------------------------
    // State management.
    // --------------------------------------------------------------

    public final void associateWith(FullTextContains fullTextContains)
    {
        // The FullTextContains constructor calls this for every dynamic operand; render
        // dereferences the back reference without checking it.
        m_fullTextContains = fullTextContains;
    }

    public final int getIndex()
    {
        return m_index;
    }

    public final Provider getProvider()
    {
        return m_provider;
    }

    // --------------------------------------------------------------
    // Fields and references.
    // --------------------------------------------------------------

    private final Provider m_provider;
    /**
     * The index passed to FTContains.bind, identifying which dynamic operand the bound values
     * belong to.
     */
    private final int m_index;
    private FullTextContains m_fullTextContains;

    // --------------------------------------------------------------
    // Static.
    // --------------------------------------------------------------

    private static final CharArrayReference LOCAL_NAME =
        new CharString("full-text-operand");
}
