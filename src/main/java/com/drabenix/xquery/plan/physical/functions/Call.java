package com.drabenix.xquery.plan.physical.functions;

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
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A call invokes an internal function in the static context. To increase performance, it uses native 
 * return types whenever possible.
 * @see Callback
 */
public class Call extends AbstractCall {

    /**
     * The input mode used when the result sequence is initialized: 4 for node return types, 
     * 1 otherwise, and 0 once feature 0 is required.
     */
    protected int m_inputMode;

    /**
     * The index of the integer storing a sequence provider's status.  
     */
    private short m_statusIndex;

    /**
     * The name of the local part of the return element.
     */
    protected static final CharArrayReference LOCAL_NAME = new CharString("call");

    
	/**
	 * Constructs a call.
	 * @param lexical	The lexical portion of the function name (prefix plus colon plus local name).
	 * @param implementor	The class that implements the external function.
	 * @param implementation 	The method that implements the external function.
	 * @param arguments		The arguments the external method takes.
	 * @param returnType 	The return type of the external method (this provider must return
	 * sequence of this type).
	 */
    public Call(CharArrayReference lexical, Class implementor, String implementation, 
            Provider[] arguments, SequenceType returnType) {
        super(lexical);
        m_implementor=implementor;
        m_implementation=implementation;
        m_arguments=arguments;
        m_returnType=returnType;
        m_setsEntryPoint=true;
        // The mode starts at 4 for node return types and at 1 otherwise. It is dropped to 0 if
        // feature 0 is later required.
        m_inputMode=(m_returnType.isNode() ? InputMode.NAVIGATE_CONTEXT : InputMode.NAVIGATE_CONTENT);
    }
	
	
    /*******************************************************************************
     *    RENDERING METHODS
     *******************************************************************************/
    /**
     * {@inheritDoc}
     * @param nameTable		The QName name table for the tree being output.
     * @param outputSequence	OutputSequence to which the debug information is output.
     * @param currentDepth		The current element depth in the tree being output.
     * @throws TLException	If an output error occurs.
     */
    public void render(QNameTable nameTable, OutputSequence outputSequence, int currentDepth) 
        throws TLException {
        assert nameTable!=null : "PhysicalCall::render(): nameTable is null.";
        assert outputSequence!=null : "PhysicalCall::render(): outputSequence is null.";
        
        QName call=nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
        QName function=nameTable.get(null, "function");
        
        outputSequence.storeElement(Physical.NAMESPACE_PREFIX, call, currentDepth, null, true);
        outputSequence.storeAttribute(null, function, new CharString(m_implementation), 
                currentDepth+1, null, null, true);
    }

    
    
    /*******************************************************************************
     *    CODE GENERATION METHODS
     *******************************************************************************/
    /**
     * {@inheritDoc}
     * Sets the result local to null and, if a status local has been allocated, sets the status to 0.
     * @param compilerCache The helper class that contains reference to the index of free local variables.
     * @param byteCodeOutputStream	The class storing the bytes for the byte array.
     * @return	The same byte code output stream that was passed in.
     */
    public ByteCodeOutputStream preamble(CompilerCache compilerCache, 
            ByteCodeOutputStream byteCodeOutputStream) {
        assert compilerCache!=null : "Call::preamble(): compilerCache is null.";
        assert byteCodeOutputStream!=null : "Call::preamble(): byteCodeOutputStream is null.";
        // The preamble runs only after render has set m_resultIndex, because render registers this
        // call as an initializer.
        assert m_resultIndex>0 : "Call::preamble(): m_resultIndex not initialized.";
        
        byteCodeOutputStream.write(1); // aconst_null
        CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
        // m_statusIndex is 0 until render allocates it, so this test skips the status reset for
        // singleton or preallocated results.
        if (m_statusIndex>0) {
            byteCodeOutputStream.write(3); // iconst_0
            CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
        }
        return byteCodeOutputStream;
    }
    
    /**{@inheritDoc} */
    public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
        assert compilerCache!=null : "Call::cleanUp(): compilerCache is null.";
        assert byteCodeOutputStream!=null : "Call::cleanUp(): byteCodeOutputStream is null.";
               
        ConstantPool constantPool=compilerCache.getConstantPool();
        assert constantPool!=null : "Call::cleanUp(): constantPool is null.";

        // Only sequence results need ending. A singleton result is a plain value with no input
        // sequence to close.
        if (!isSingleton()) {        
            // If the result is not null, cast it to an input sequence, end it and clear the result
            CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
            // ifnull skips to land(), so the checkcast and end are never run on a result that has
            // not been produced yet.
            byteCodeOutputStream.write(-58); // ifnull
            byteCodeOutputStream.leap();
        
	        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
	        byteCodeOutputStream.write(-64); // checkcast
	        byteCodeOutputStream.appendShort(constantPool.
	                addClass(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.INPUT_SEQUENCE]));
	        byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_END,  
	                compilerCache));
	        // The result is cleared after ending, so a second cleanup of the same local does
	        // nothing.
	        byteCodeOutputStream.write(1); // aconst_null
	        CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);
	        byteCodeOutputStream.land();
        }
    }
    
    /**
     * {@inheritDoc}
     * <p> Invokes the static implementation method with the arguments on the stack (preceded by the 
     * preallocated result, if any), stores its result, resets the arguments and sets the entry point. 
     * For a non-singleton result the sequence is initialized and its next status is stored.
     * @param compilerCache	The code generation helper class instance.
     * @param byteCodeOutputStream	The byte code output stream that renders the value of this op.
     * @return The byte code output stream that was passed to the method. This simplifies cascading 
     * method calls.
     */
    protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream 
            byteCodeOutputStream) {
        assert compilerCache!=null : "Call::render(): compilerCache is null.";
        assert byteCodeOutputStream!=null : "Call::render(): byteCodeOutputStream is null.";
        
        ConstantPool constantPool=compilerCache.getConstantPool();
        assert constantPool!=null : "Call::render(): byteCodeOutputStream is null.";
        
        int argCount=m_arguments.length;
        MethodDescriptor descriptor=new MethodDescriptor();
        boolean preallocatedResult=preallocatedResult();
        
        if (preallocatedResult) {
            // A preallocated result gets its own typed local, instead of the plain free local used
            // for sequence results that are initialized in the preamble.
            m_resultIndex=compilerCache.getLocalInstance(m_returnType.getItemType().
                    getBasicType(), true);
            // Add the singular result argument below the other arguments
            if (argCount==0) {
                CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
            } else if (argCount==1) {
                CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
                // With one argument on the stack, swap moves the loaded result below it, so it
                // becomes the first parameter of the static call.
                byteCodeOutputStream.write(95); // swap
            } else if (argCount==2) {
                CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
                // dup_x2 copies the result under the two arguments, and pop removes the original
                // copy from the top, leaving result, arg1, arg2.
                byteCodeOutputStream.write(91); // dup_x2
                byteCodeOutputStream.write(87); // pop
            } else { // has to be more than two arguments
                
                // Store the topmost arguments in temporary locals so that the result can be 
                // inserted below the remaining two.
                int count=argCount-2;
                // When there are more than two arguments, the top argCount-2 are spilled to fresh
                // locals. That leaves exactly two on the stack, so dup_x2 can slip the result
                // under them. For example, five arguments spill three, and the result goes below
                // arguments one and two.
                short[] saved=new short[count];
                for (int i=0; i < count; i++) {
                    saved[i]=compilerCache.useFreeLocalIndex(); 
                    CodeGenerator.aStore(byteCodeOutputStream, saved[i]);
                }
                CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
                byteCodeOutputStream.write(91); // dup_x2
                byteCodeOutputStream.write(87); // pop
                
                // Restore the arguments.
                for (int i=count - 1; i >= 0; i--) {
                    CodeGenerator.aLoad(byteCodeOutputStream, saved[i]);
                }
            }
            // The preallocated result is the first declared parameter, so it is added to the
            // descriptor before the argument types.
            descriptor.add(encode(m_returnType.getItemType(), 
                    m_returnType.getOccurrenceIndicator()));
        } else {
            // Otherwise the result local is initialized in the preamble.
            m_resultIndex=compilerCache.useFreeLocalIndex();
            compilerCache.addInitializer(this);
        }
        for (int i=0; i < argCount; i++) { 
            Argument arg=(Argument) m_arguments[i];
            descriptor.add(encode(arg.getItemType(), arg.getOccurrenceIndicator()));
        }
        short implementor=constantPool.addClass(CodeGenerator.
                internalizeClassName(m_implementor));
        short implementation=constantPool.addMethodRef(implementor, m_implementation, 
                descriptor.returns(encode(m_returnType.getItemType(), 
                        m_returnType.getOccurrenceIndicator())));
        
        // Any sequence left from a previous evaluation is ended and cleared before the call
        // overwrites the result local.
        cleanUp(compilerCache, byteCodeOutputStream);
        
        // Execute 
        byteCodeOutputStream.invokeStatic(implementation);
        // The static method's return value always replaces the result local, even when a
        // preallocated result was passed in.
        CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

        for (int i=0; i < m_arguments.length; i++) {
            m_arguments[i].reset(compilerCache, byteCodeOutputStream);
        }
        
        // Only a non-preallocated sequence result is initialized
        if (!(preallocatedResult || isSingleton())) {
            // A status local is allocated only on this path, so preamble and resetProvider skip
            // the status reset while m_statusIndex is still 0.
            m_statusIndex=compilerCache.useFreeLocalIndex();
            initialize(compilerCache, byteCodeOutputStream, m_inputMode);
            setEntryPoint(byteCodeOutputStream, compilerCache);

            // The result sequence is left on the stack twice: one copy for next() and one for the
            // caller. The status returned by next() is then duplicated, so it is both stored in
            // the status local and kept on the stack.
            CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
            byteCodeOutputStream.write(89); // dup
            byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(
                    AbstractPhysicalStep.INPUT_NEXT, compilerCache));
            byteCodeOutputStream.write(89); // dup
            CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
        } else {
            setEntryPoint(byteCodeOutputStream, compilerCache);
            CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
        }
        return byteCodeOutputStream;
    }

    /**{@inheritDoc} */
    public short getStackUsage() { 
        // The result takes one stack slot.
        return 1; 
    }
    
    /**{@inheritDoc} */
    public short getStackNetUsage() {
        // The net stack effect is zero.
        return 0;
    }

    /**{@inheritDoc} */
    public final void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream 
            byteCodeOutputStream) {
        super.resetProvider(compilerCache, byteCodeOutputStream);
        // This resets the status only when a status local was allocated, matching preamble.
        if (m_statusIndex>0) {
            byteCodeOutputStream.write(3); // iconst_0
            CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
        }
    }
    
    /*******************************************************************************
     *   COMPILER HELPER METHODS
     *******************************************************************************/
    /**{@inheritDoc} */
    public void require(int feature) {
        super.require(feature);
        // Requiring feature 0 overrides the input mode chosen in the constructor, whatever the
        // return type.
        if (feature==Provider.STORE_ALL) m_inputMode=InputMode.NAVIGATE_ALL;
        // A singleton result is not kept for a restart: the call runs again, as a sequence around
        // it restarts it for last(), so the steps of its arguments must start over as well.
        if (feature==Provider.RESET && isSingleton()) Argument.requireReset(m_arguments);
    }
    
    /**
     * Overrides base class to make use of preallocated result when provider has a non-node 
     * sequence type and singleton cardinality.
     * @return	True if the provider is a singleton and the provider has a non-node return type.
     */
    protected boolean preallocatedResult() {
        // A preallocated result needs a singleton whose basic type is not 12.
        return (m_returnType.getItemType().getBasicType()!=12) && isSingleton();
    }

    /**
     * Translate argument and return type to byte code parameter. Node types are always converted to an 
     * instance of sequence.
     * @param itemType		The item type that is encoded to a string.
     * @param occurrenceIndicator	The indicators -1 and -2 result in Sequence type.
     * @return	The corresponding byte code parameter.
     */
    protected CharArrayReference encode(ItemType itemType, int occurrenceIndicator) {
        // Occurrence indicators -1 and -2, and any node item type, are passed as an input
        // sequence. Everything else uses the class for its basic type.
        if (occurrenceIndicator!=SequenceType.ZERO_OR_MORE && 
                occurrenceIndicator!=SequenceType.ONE_OR_MORE && !itemType.isNode()) {
            return AbstractPhysicalStep.CLASS_NAMES[itemType.getBasicType()];
        } else {
            return AbstractPhysicalStep.
                    CLASS_NAMES[AbstractPhysicalStep.INPUT_SEQUENCE];
        }
    }
    
    /**{@inheritDoc} */
    protected void pushStatus(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
        // This is only meaningful after render has allocated m_statusIndex on the non-singleton,
        // non-preallocated path.
        CodeGenerator.iLoad(byteCodeOutputStream, m_statusIndex);
    }
}
