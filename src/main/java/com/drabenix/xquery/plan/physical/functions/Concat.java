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
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * This function renders the input arguments while concatenating. 
 * @see Callback
 */
public class Concat extends AbstractProvider {

    /**
     * The arguments which this method concatenates.
     */
    protected final Provider[] m_arguments;

    /**
     * The local index of the concatenated result string.  
     */
    protected short m_resultIndex;

    /**
     * The index of array that holds arguments string values.  
     */
    protected short m_arrayIndex;

    
    /**
     * The name of the local part of the return element.
     */
    protected static final CharArrayReference LOCAL_NAME=new CharString("concat");
    
	/**
	 * Constructs a string concatenate function.
	 * @param lexical The lexical portion of the function name (prefix plus colon plus local name).
	 * @param arguments	The arguments the string conversion methods takes (must be a singular value).
	 */
    public Concat(CharArrayReference lexical, Argument[] arguments) {
        super(lexical);
        m_arguments=arguments;
        m_setsEntryPoint=true;
    }
	
    
    /*******************************************************************************
     *    RENDERING METHODS
     *******************************************************************************/
    /**{@inheritDoc}
     * @throws TLException	If an output error occurs.
     */
    public void render(QNameTable nameTable, OutputSequence outputSequence, int currentDepth) 
            throws TLException {
        assert nameTable!=null : "PhysicalCall::render(): nameTable is null.";
        assert outputSequence!=null : "PhysicalCall::render(): outputSequence is null.";
        
        QName call=nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
        
        outputSequence.storeElement(Physical.NAMESPACE_PREFIX, call, currentDepth, null, true);
    }

    
    
    /*******************************************************************************
     *    CODE GENERATION METHODS
     *******************************************************************************/
    
    /**
     * {@inheritDoc}
     * Create the string array in which to store the argument values.
     * @param compilerCache The code generation helper class instance.
     * @param byteCodeOutputStream	The byte code output stream the array creation is written to.
     * @return	The same byte code output stream that was passed in.
     */
    public ByteCodeOutputStream preamble(CompilerCache compilerCache, 
            ByteCodeOutputStream byteCodeOutputStream) {
        assert compilerCache!=null : "Call::preamble(): compilerCache is null.";
        assert byteCodeOutputStream!=null : "Call::preamble(): byteCodeOutputStream is null.";
        // m_resultIndex is set in render, which also registers this initializer, so the preamble
        // must follow render.
        assert m_resultIndex>0 : "Call::preamble(): m_resultIndex not initialized.";
        
        ConstantPool constantPool=compilerCache.getConstantPool();
        // The array length is fixed at the argument count, and one array is reused across
        // evaluations.
        CodeGenerator.createObjectArray(byteCodeOutputStream, XQueryClassInstance.
                XS_STRING_CLASSNAME, m_arguments.length, constantPool);
        CodeGenerator.aStore(byteCodeOutputStream, m_arrayIndex);
        return byteCodeOutputStream;
    }
        
    /**
     * {@inheritDoc} Stores the argument values from the stack into the argument array, concatenates 
     * them into the result string, resets the arguments and sets the entry point.
     * @param compilerCache	The code generation helper class instance.
     * @param byteCodeOutputStream	The byte code output stream that renders the value of this op.
     * @return	The same byte code output stream that was passed to the method. This simplifies cascading 
     * method calls.
     */
    protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream 
            byteCodeOutputStream) {
        assert compilerCache!=null : "Concat::render(): compilerCache is null.";
        assert byteCodeOutputStream!=null : "Concat::render(): byteCodeOutputStream is null.";
        
        ConstantPool constantPool=compilerCache.getConstantPool();
        assert constantPool!=null : "Concat::render(): byteCodeOutputStream is null.";
        
        // The result is a preallocated local of type 48, which the concat method fills. Its return
        // value is popped.
        m_resultIndex=compilerCache.getLocalInstance(48, true);
        m_arrayIndex=compilerCache.useFreeLocalIndex();
        // Registering as an initializer makes the preamble create the argument array before the
        // first evaluation, at the array index allocated above.
        compilerCache.addInitializer(this);

        // Store the arguments (last one on top of the stack) into the array
        for (int i=m_arguments.length - 1; i >= 0; i--) {
            CodeGenerator.aLoad(byteCodeOutputStream, m_arrayIndex);
            // The array reference and index are arranged around the value with two swaps, giving
            // array, index, value for aastore.
            byteCodeOutputStream.write(95); // swap
            CodeGenerator.pushInteger(i, byteCodeOutputStream, constantPool);
            byteCodeOutputStream.write(95); // swap
            byteCodeOutputStream.write(83); // aastore
        }
        
        // Load the array onto the stack and execute external method.
        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
        CodeGenerator.aLoad(byteCodeOutputStream, m_arrayIndex);
        short implementation=constantPool.addMethodRef(constantPool.
                addClass(Strings.CLASS_NAME), LOCAL_NAME, Strings.CONCAT_METHOD);
        byteCodeOutputStream.write(-72); // invokestatic
        byteCodeOutputStream.appendShort(implementation);
        // The method's return value is discarded. The result is read from the preallocated local
        // instead.
        byteCodeOutputStream.write(87); // pop

        for (int i=0; i < m_arguments.length; i++) {
            m_arguments[i].reset(compilerCache, byteCodeOutputStream);
        }
        
        setEntryPoint(byteCodeOutputStream, compilerCache);
        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
        return byteCodeOutputStream;
    }

    /**{@inheritDoc} */
    public short getStackUsage() { 
        // The stack holds every argument plus one extra slot for the array or result reference
        // during the call.
        return (short) (1+m_arguments.length); 
    }
    
    /**{@inheritDoc} */
    public short getStackNetUsage() {
        return 0;
    }

    /*******************************************************************************
     *    Provider method
     *******************************************************************************/
    /**{@inheritDoc}*/
    public int getType() {
        return 48;
    }
    
    /**{@inheritDoc}*/
    public void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
        assert byteCodeOutputStream!=null : "AbstractCall::push(): byteCodeOutputStream is null.";
        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
    }
    
    /**
     * A restart runs the concatenation again, so a reset required of it is required of the steps
     * of its arguments as well.
     * @param feature	The feature required.
     */
    public void require(int feature) {
        super.require(feature);
        if (feature==Provider.RESET) Argument.requireReset(m_arguments);
    }

    /**{@inheritDoc}*/
    public boolean isSingleton() {
        // Concat always yields a single string, so it never needs sequence status handling.
        return true;
    }
}
