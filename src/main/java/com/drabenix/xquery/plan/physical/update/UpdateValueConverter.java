package com.drabenix.xquery.plan.physical.update;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.update.UpdateAtomizeSequence;

/**
 * Converts the values produced by a provider into typed values for an
 * update. A provider that is neither a singleton nor exactly one is
 * collected through an UpdateAtomizeSequence, whose typed value is the result.
 */
public class UpdateValueConverter
    extends AbstractProvider {

	private final Provider m_provider;

	/* Local slot of the UpdateAtomizeSequence; zero when none is used. */ 
	private short m_atomizeSequenceIndex;
	private short m_resultIndex;
	
	public UpdateValueConverter(final Provider provider) {
		super(provider.getLexicalForm());
		
		assert provider != null :
            "UpdateValueConverter(): provider is null.";

		m_provider = provider;
		// The converter marks its own entry point in render, so a consumer can re-enter after the
		// value has been computed.
		m_setsEntryPoint = true;
	}

	/**
	 * @see Component#render(QNameTable, OutputSequence, int)
	 */
	public final void render(
			final QNameTable nameTable,
			final OutputSequence outputSequence,
			final int depth)
		throws TLException {
		outputSequence.storeElement(
			Physical.NAMESPACE_PREFIX,
			nameTable.get("http://www.vendor.example/xquery/physical-plan", "convert-update-value"),
			depth,
			null,
			true);
	}
	
    public final short getStackUsage(){
        return 2;
    }
    
    public final short getStackNetUsage(){
        // A singleton provider leaves no net change. A sequence provider's flag is consumed, for a
        // net -1.
        return m_provider.isSingleton() ? (short)0 : (short)-1;
    }
    
    public ByteCodeOutputStream preamble(CompilerCache cc, ByteCodeOutputStream out) {
        // The atomize sequence is built only when render allocated a slot for it; slot 0 means
        // none is used. It is constructed from local 1.
        if(m_atomizeSequenceIndex > 0) {
            final ConstantPool cp = cc.getConstantPool();
            final short classId =
                cp.addClass(UpdateAtomizeSequence.CLASS);
            final short constructorId =
                cp.addMethodRef(classId, UpdateAtomizeSequence.CONSTRUCTOR);
            
            /* new */
            out.write(-69);
            out.appendShort(classId);
            /* dup */
    		out.write(89);
            CodeGenerator.aLoad(out, (short)1);
            out.invokeSpecial(constructorId);
    		CodeGenerator.aStore(out, m_atomizeSequenceIndex);
        }
		/* aconst_null */
		out.write(1);
		CodeGenerator.aStore(out, m_resultIndex);		

        return out;
    }

    public ByteCodeOutputStream render(final CompilerCache cc, ByteCodeOutputStream out){
        // Slots are allocated during render, which runs before preamble. preamble depends on the
        // indices set here.
        m_resultIndex = cc.useFreeLocalIndex();
        cc.addInitializer(this);
		
		if(!m_provider.isSingleton()) {
            // The provider's flag is dropped and its single current item's value is read directly,
            // with no collecting.
            if(m_provider.isExactlyOne()) {
                // Exactly one result: take its value directly.
                /* pop */
                out.write(87);
                out.write(
                    AbstractPhysicalStep.useMethod(
                        AbstractPhysicalStep.INPUT_GET_VALUE, cc));
            }
            else {
                final ConstantPool cp = cc.getConstantPool();
                final short classId =
                    cp.addClass(UpdateAtomizeSequence.CLASS);
                final short getTypedValueMethodId =
                    cp.addMethodRef(classId, UpdateAtomizeSequence.GET_TYPED_VALUE);
    
                // Every item of the provider is stored into the atomize sequence, and its typed
                // value becomes the single result.
                m_atomizeSequenceIndex = cc.useFreeLocalIndex();
                
                /* ifeq: skip ahead when the provider is exhausted. */
                out.write(-103);
                final int fixup = out.leap();
                
                /* Store the current input into the atomize sequence. */
                CodeGenerator.aLoad(out, m_atomizeSequenceIndex);
                /* iconst_0 */
                out.write(3);
                out.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_STORE_ALL, cc));
                
                // Loop back through the provider for its next item until its flag is zero.
                out.write(-89);
                
                m_provider.takeControl(out);
    	
                out.land(fixup);
                
                /* pop: discard the leftover value. */
                out.write(87);
                /* Complete the atomize sequence. */
                CodeGenerator.aLoad(out, m_atomizeSequenceIndex);
                /* dup */
                out.write(89);
                out.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.OUTPUT_COMPLETE, cc));
                
                /* Reset any refinements. */
                m_provider.reset(cc, out);

                // The sequence is left on the stack by the dup above and is consumed here to give
                // the typed value.
                out.invokeVirtual(getTypedValueMethodId);
            }
		}
		// The value is written in its canonical form, as the atomize sequence writes each of its
		// values.
		out.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_CANONICALIZE, cc));
		// The value is kept in a local, so re-entry at the entry point and push can reload it
		// without recomputing.
		CodeGenerator.aStore(out, m_resultIndex);

		setEntryPoint(out, cc);

        CodeGenerator.aLoad(out, m_resultIndex);

        return out;
    }


    public final int getType(){
        return m_provider.getType();
    }
    
    /**
     * @see Provider#isSingleton()
     */
    public final boolean isSingleton(){
        // Always reports a singleton: the result is a single value in a local, whatever the
        // provider was.
        return true;
    }
    
    public final void push(
        final CompilerCache compileCache,
        final ByteCodeOutputStream out){
        // Reloads the value stored by render; it must be called only after render has allocated
        // the slot.
        CodeGenerator.aLoad(out, m_resultIndex);
    }

}
