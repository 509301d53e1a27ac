/*
 * Emits bytecode that writes one atomic value into the output sequence held in local 2. The value
 * is canonicalized before the store call. When the provider is a singleton, the value is already
 * on the stack; otherwise it is taken from the provider's input, and the code jumps back into the
 * provider's loop for the next item. isEmpty emits the branch that tests for empty input, and
 * afterEmpty emits the provider's reset.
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
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreAtomic extends Store
{
    protected boolean m_isNormalized = false;
    public StoreAtomic(Provider provider, CharArrayReference lexicalForm)
    {
        super(provider, 0, true, lexicalForm);
    }

    public void render( QNameTable nameTable, 
					                  OutputSequence outputSequence, 
					                  int depth ) throws TLException 
    {
        assert( nameTable != null) : "PhysicalStoreText::render(): nameTable is null.";
        assert( outputSequence != null) : "PhysicalStoreText::render(): outputSequence is null.";

        QName name = nameTable.get(Physical.NAMESPACE_URI,LOCAL_NAME);
        outputSequence.storeElement( Physical.NAMESPACE_PREFIX, 
                                     name, 
                                     depth, 
                                     null, // attribute list
                                     true // is empty
                                   );
    }
    /**
     * Both paths end with the output sequence below the value for the store call: swap puts the
     * sequence under the value, and canonicalization then works on the value on top.
     */
    public ByteCodeOutputStream store(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        assert(compilerCache != null) : "StoreAtomic::store(): compilerCache is null.";
        assert(byteCodeOutputStream != null) : "StoreAtomic::store(): byteCodeOutputStream is null.";
        ConstantPool    constantPool;
        if (m_provider.isSingleton())
        {
            constantPool = compilerCache.getConstantPool();
            assert(constantPool != null) : "StoreAtomic::store(): constantPool is null.";
            // local 2 holds the output sequence
            CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
            // swap
            byteCodeOutputStream.write(95);
            byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_CANONICALIZE, compilerCache));
            byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_SIMPLE, compilerCache));
        }
        else
        {
            // In the sequence case, the provider's input is on top, and its current value is
            // fetched from it before the same store steps.
            byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache));
            CodeGenerator.aLoad(byteCodeOutputStream, (short) 2);
            // swap
            byteCodeOutputStream.write(95);
            byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_CANONICALIZE, compilerCache));
            byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUT_STORE_SIMPLE, compilerCache));
            // goto
            byteCodeOutputStream.write(-89);
            // The jump target comes from the provider, so control returns to its loop after each
            // stored item.
            m_provider.takeControl(byteCodeOutputStream);
        }
        return(byteCodeOutputStream);
    }
    public final short getStackUsage()
    {
        return(20);
    }
    /**
     * The non-singleton path removes one more word from the stack than the singleton path.
     */
    public final short getStackNetUsage()
    {
        return((short)(m_provider.isSingleton() ? -1 : -2));
    }
    protected void afterEmpty(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        m_provider.reset(compilerCache, byteCodeOutputStream);
    }
    protected final int getNodeType()
    {
        return(16);
    }
    /**
     * Returns the position of the emitted branch for the caller to land. For a singleton, the
     * value is duplicated because the emptiness test consumes its argument. ifne then jumps when
     * the test returns true and leaves the original value on the stack. Otherwise, ifeq consumes
     * an int already on the stack and jumps when it is zero.
     */
    protected int isEmpty(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        if (m_provider.isSingleton())
        {
            // dup
            byteCodeOutputStream.write(89);
            byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, compilerCache));
            // ifne
            byteCodeOutputStream.write(-102);
        }
        else
        {
            // ifeq
            byteCodeOutputStream.write(-103);
        }
        return(byteCodeOutputStream.leap());
    }
    private static final CharArrayReference LOCAL_NAME = new CharString("store-atomic");
}
