package com.drabenix.xquery.compile.functions;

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
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.AbstractCall;

/**
 * Class representing the physical implementation of a call to the fn:evaluate function.
 * <p/>
 */

public class FNEvaluateFunctionCall
        extends AbstractCall {
    private FNEvaluateFunctionCallContext m_callContext;

    protected final static CharArrayReference LOCAL_NAME = new CharString("evaluate");

    /**
     * Create a new FNEvaluateFunctionCall object that invokes the function represented by the given call context.
     *
     * @param callContext Context information about the function being invoked.
     */
    public FNEvaluateFunctionCall(FNEvaluateFunctionCallContext callContext) {
        super(callContext.getLexicalValue());
        m_arguments = callContext.getArguments();
        m_returnType = callContext.getReturnType();
        // evaluate step always sets an entry point
        m_setsEntryPoint = true;

        m_callContext = callContext;
    }

    /**
     * Query for the number of stack slots needed to execute the object.
     */
    public short getStackUsage() {
        // Reports no stack slots; the result sequence lives in a local slot rather than on the
        // operand stack.
        return 0;
    }

    /**
     * Query for the net number of stack slots added when the object is rendered.
     */
    public short getStackNetUsage() {
        return 0;
    }

    /**
     * Generate the preamble for the object, creating the result sequence and
     * storing it in its local slot.
     *
     * @return the given byte code output stream.
     */


    public ByteCodeOutputStream preamble(CompilerCache compilerCache,
                                         ByteCodeOutputStream byteCodeOutputStream) {
        ConstantPool constantPool = compilerCache.getConstantPool();

        assert constantPool != null : "FNEvaluateFunctionCall::preamble(CompilerCache,ByteCodeOutputStream): constantPool is invalid.";
        assert m_callContext != null : "FNEvaluateFunctionCall::preamble(CompilerCache,ByteCodeOutputStream): Invalid m_callContext.";
        // At least one argument is required, because argument 0 holds the query text.
        assert m_arguments != null && m_arguments.length > 0 : "FNEvaluateFunctionCall::preamble(CompilerCache,ByteCodeOutputStream): Invalid m_arguments.";

        // register use of the evaluate function
        CodeGenerator.invokeStatic(DynamicUtility.CLASS_NAME, DynamicUtility.USE_EVALUATE_FUNCTION_METHOD,
                DynamicUtility.USE_EVALUATE_FUNCTION_SIG, byteCodeOutputStream, constantPool);

        generateCreate(byteCodeOutputStream, constantPool, compilerCache);

        // store the created sequence in the result local
        CodeGenerator.aStore(byteCodeOutputStream, m_resultIndex);

        return byteCodeOutputStream;
    }

    /**
     * Generate the byte code for the physical when it is used.
     */

    protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
        assert compilerCache != null : "FNEvaluateFunctionCall::render(CompilerCache,ByteCodeOutputStream): compilerCache is null.";
        assert byteCodeOutputStream != null : "FNEvaluateFunctionCall::render(CompilerCache,ByteCodeOutputStream): byteCodeOutputStream is null.";

        ConstantPool constantPool = compilerCache.getConstantPool();
        assert constantPool != null : "FNEvaluateFunctionCall::render(CompilerCache,ByteCodeOutputStream): constantPool is null.";

        // A local is claimed here, and the step registers itself as an initializer so that
        // preamble fills the local before this code runs.
        m_resultIndex = compilerCache.useFreeLocalIndex();

        compilerCache.addInitializer(this);

        short evaluateProxiedIOSequenceIndex = constantPool.addClass(FNEvaluateProxiedIOSequence.EVALUATE__NAME);
        short initMethodIndex = constantPool.addMethodRef(evaluateProxiedIOSequenceIndex,
                FNEvaluateProxiedIOSequence.INIT_NAME,
                FNEvaluateProxiedIOSequence.EVALUATE_INIT);

        // Initialize
        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
        byteCodeOutputStream.invokeVirtual(initMethodIndex);

        short bindSeqIndex = constantPool.addMethodRef(evaluateProxiedIOSequenceIndex,
                FNEvaluateProxiedIOSequence.BIND_NAME,
                FNEvaluateProxiedIOSequence.EVALUATE_BIND_SEQUENCE);
        short bindSngIndex = constantPool.addMethodRef(evaluateProxiedIOSequenceIndex,
                FNEvaluateProxiedIOSequence.BIND_NAME,
                FNEvaluateProxiedIOSequence.EVALUATE_BIND_SINGLETON);

        // m_arguments[0] is a string value representing a query to be evaluated at runtime
        for (int i = m_arguments.length - 1; i > 0; i--) {
            // bind the remaining arguments, last one first
            CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);

            // swap the argument value above the sequence reference
            byteCodeOutputStream.write(95);

            // Singletons bind as single values and everything else as sequences; the choice must
            // match the value the argument left on the stack.
            byteCodeOutputStream.invokeVirtual(m_arguments[i].isSingleton() ? bindSngIndex : bindSeqIndex);
        }

        // bind the query from the first argument
        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
        // The query is bound last because it is deepest on the stack; the provider asserts that no
        // external variable has been consumed yet.
        byteCodeOutputStream.write(95);
        short bindQueryIndex = constantPool.addMethodRef(evaluateProxiedIOSequenceIndex,
                FNEvaluateProxiedIOSequence.BIND_QUERY_NAME,
                FNEvaluateProxiedIOSequence.EVALUATE_BIND_QUERY);
        byteCodeOutputStream.invokeVirtual(bindQueryIndex);

        // start the sequence
        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
        byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_START, compilerCache));

        // The arguments are reset after start so they can be evaluated again on the next pass.
        for (int i = 0; i < m_arguments.length; i++) {
            m_arguments[i].reset(compilerCache, byteCodeOutputStream);
        }

        setEntryPoint(byteCodeOutputStream, compilerCache);

        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);

        // dup
        byteCodeOutputStream.write(89);

        // The duplicate keeps the sequence reference on the stack after next consumes one copy.
        byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT, compilerCache));

        if (Debug.DEBUG) {
            Debug.render(compilerCache, byteCodeOutputStream, byteCodeOutputStream.size(), Debug.REPORT_INT);
        }

        return byteCodeOutputStream;
    }

    public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
        // ifnull: skip ending the sequence when it was never created
        byteCodeOutputStream.write(-58);
        byteCodeOutputStream.leap();
        CodeGenerator.aLoad(byteCodeOutputStream, m_resultIndex);
        byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_END, compilerCache));
        byteCodeOutputStream.land();

        super.cleanUp(compilerCache, byteCodeOutputStream);
    }

    /**
     * Render the substance of this object within the given outputSequence.
     *
     * @param nameTable      The QNameTable used to qualify lexical identifiers.
     * @param outputSequence The serialization sink.
     * @param depth          The current depth of the document.
     *
     * @throws TLException
     *           In the case that rendering was unsuccessful.
     */
    public void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
            throws TLException {
        assert nameTable != null : "PhysicalCall::render(): nameTable is null.";
        assert outputSequence != null : "PhysicalCall::render(): outputSequence is null.";

        QName call = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
        outputSequence.storeElement(Physical.NAMESPACE_PREFIX, call, depth, null, true);
    }

    /**
     * Reference the result sequence on the self axis with a reference that its preamble loads,
     * after the preamble of this step has created the sequence, since render never initializes
     * the local references of AbstractCall.
     */
    protected Provider getSelfAxisIndirect(int inputMode, int baseType) {
        return new Reference(getLexicalForm(), AxisTypes.SELF, Refinable.INCLUDE_ALL, this, baseType, inputMode, true);
    }

    protected void generateCreate(ByteCodeOutputStream byteCodeOutputStream,
                                  ConstantPool constantPool,
                                  CompilerCache compilerCache) {
        // dup
        byteCodeOutputStream.write(89);
        // Pushes the arguments for the create method; their meaning is defined by INPUT_CREATE,
        // and the last flag records whether a reset is required.
        CodeGenerator.pushInteger(AxisTypes.CHILD, byteCodeOutputStream, constantPool);
        CodeGenerator.pushInteger(InputMode.NAVIGATE_ALL, byteCodeOutputStream, constantPool);

        // iconst_1 / iconst_0
        byteCodeOutputStream.write(m_isResetRequired ? 4 : 3);

        byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_CREATE, compilerCache));

        includeMetaNodes(compilerCache, byteCodeOutputStream, null);
    }
}
