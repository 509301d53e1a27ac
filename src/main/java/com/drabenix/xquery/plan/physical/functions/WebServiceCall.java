/*
 * Generates the bytecode for a plan step that calls a web service and then yields its results one
 * item at a time from a result sequence. preamble looks up the service, clears the request slot
 * and builds a result sequence with one definition per declared output. render begins a request,
 * binds each argument by parameter name, executes the request into the sequence, ends it and then
 * fetches items. cleanUp ends any request still held in the request slot. preamble and cleanUp use
 * the local slots that render assigns, so render must run first.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.transport.WebService;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;
import com.drabenix.xquery.webservices.wsdl.WebServiceDescriptor;

import java.util.Iterator;
import java.util.List;

public class WebServiceCall extends LoadDocument {
    /**
     * Name of the service, pushed as a unique id in preamble and turned back into a QName by
     * findWebService.
     */
    private final QName m_name;
    /**
     * One entry per parameter; render binds only this many arguments, so m_arguments must have at
     * least as many entries, matched by index.
     */
    private final NamedSequenceType[] m_argumentTypes;
    protected Provider[] m_arguments;
    /**
     * Local slot for the service instance, assigned in render and filled in preamble.
     */
    private short m_webServiceIndex;
    /**
     * Local slot for the current request; it holds null whenever no request is open, which cleanUp
     * checks.
     */
    private short m_webServiceRequestIndex;
    /**
     * NamedSequenceType entries that describe the result sequence; its size and each entry's name,
     * type text and node flag go into the sequence in preamble.
     */
    private final List m_output;


    /**
     * m_setsEntryPoint is set because render places an entry point with setEntryPoint after the
     * call.
     */
    public WebServiceCall(CharArrayReference lexicalValue, QName name, Provider[] arguments, NamedSequenceType[] argumentTypes, int type, List output) {
        super(lexicalValue, -1, true, type, null);
        m_name = name;
        m_argumentTypes = argumentTypes;
        m_arguments = arguments;
        m_output = output;
        m_setsEntryPoint = true;
    }

    /**
     * Keeps the following reference in the plan: the results are stored without a document node,
     * so a subsumed step would take the result itself at depth 0 as well as its children.
     */
    public PhysicalStep optimize() {
        return this;
    }

    public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream code) {

        ConstantPool constants = compilerCache.getConstantPool();
        short resultSequenceIndex = constants.addClass(ResultSequence.CLASS);
        short resetStateIndex = constants.addMethodRef(resultSequenceIndex, ResultSequence.RESET_STATE);


        // The result sequence, created and stored by preamble, is loaded from its local slot.
        CodeGenerator.aLoad(code,
                            getSequenceIndex(compilerCache));

        if (isNodeIterationRequired()) {
                    useIterable(compilerCache, code);
        }
        
        code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_START,
                                                  compilerCache));
        // The sequence's state is reset each time this code runs, before a new request is issued.
        CodeGenerator.aLoad(code,
                            getSequenceIndex(compilerCache));
        code.invokeVirtual(resetStateIndex);

        // The web service instance itself is looked up in the preamble
        m_webServiceIndex = compilerCache.useFreeLocalIndex();

        compilerCache.addInitializer(this);

        // Stack for WS_BEGIN is the service, then local slot 1, the same slot preamble passes to
        // findWebService as the DynamicContext.
        CodeGenerator.aLoad(code,
                            m_webServiceIndex);
        CodeGenerator.aLoad(code,
                            (short) 1);

        code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.WS_BEGIN, compilerCache));

        // The request that WS_BEGIN leaves on the stack is kept in its own slot for binding,
        // execution, ending and cleanUp.
        m_webServiceRequestIndex = compilerCache.useFreeLocalIndex();
        CodeGenerator.aStore(code,
                             m_webServiceRequestIndex);

        // Each iteration expects the argument value already on top of the stack and arranges the
        // service, request, parameter name and value under it. Trace: X; after the first swap
        // service, X; after the second service, request, X; after the QName is pushed and swapped,
        // service, request, qname, X.
        for (int i = 0;
                        i < m_argumentTypes.length;
                        i++) {

           CodeGenerator.aLoad(code,
                                      m_webServiceIndex);
                  code.write(95); // swap

                  CodeGenerator.aLoad(code,
                                      m_webServiceRequestIndex);
                  code.write(95); // swap


                  CodeGenerator.aLoad(code,
                                      (short) 1);
            // Only an int id can be pushed here, so the parameter's QName is rebuilt at run time
            // through DynamicUtility using the context in slot 1.
            CodeGenerator.pushInteger(m_argumentTypes[i].getName().getUniqueId(), code
                        , constants);
                  CodeGenerator.invokeStatic(DynamicUtility.CLASS_NAME,
                                             DynamicUtility.GET_QNAME_METHOD, DynamicUtility.GET_QNAME_SIG,
                                             code, constants);
                  code.write(95); // swap

                // Singleton arguments and sequence arguments are bound by different steps; the
                // choice is fixed at compile time from isSingleton.
                if (m_arguments[i].isSingleton()) {
                    code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.WS_BIND_SINGLETON, compilerCache));
                }
                else {
                    code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.WS_BIND_SEQUENCE, compilerCache));
                }
                // The argument is reset so that the next call evaluates it again.
                m_arguments[i].reset(compilerCache, code);


        }

        // No document node is stored: the results are the declared elements or atomic values.
        CodeGenerator.aLoad(code,
                            getSequenceIndex(compilerCache));
        CodeGenerator.aLoad(code, m_webServiceIndex);
        code.write(95); // swap
        CodeGenerator.aLoad(code, m_webServiceRequestIndex);
        code.write(95); // swap
        // The web service and the request are each moved under the loaded sequence by a swap, so
        // the execute step gets the service, the request and the sequence in that order.
        code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.WS_EXECUTE,
                                                  compilerCache));
         // The request is ended with the service and request taken from their slots, after
         // execution has filled the sequence.
         CodeGenerator.aLoad(code, m_webServiceIndex);
         CodeGenerator.aLoad(code, m_webServiceRequestIndex);
         code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.WS_END, compilerCache));

        // Clear the finished request so cleanUp does not end it again
        code.write(1); // aconst_null
        CodeGenerator.aStore(code,m_webServiceRequestIndex);





        // The entry point lies after the call and before the fetch of the next item, so code
        // jumping to it reads further results without issuing the request again.
        setEntryPoint(code,compilerCache);


        CodeGenerator.aLoad(code,
                            getSequenceIndex(compilerCache));
        // The sequence is duplicated so INPUT_NEXT receives two references to it.
        code.write(_DUP);
        code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_NEXT,
                                                  compilerCache));

        if (Debug.DEBUG) Debug.render(compilerCache, code, code.size(), Debug.REPORT_INT);

        return code;

    }

    public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream code) {
        //Clean up any unfinished request
        CodeGenerator.aLoad(code, m_webServiceRequestIndex);
        code.write(-58); // ifnull
        code.leap();


        CodeGenerator.aLoad(code, m_webServiceIndex);
        CodeGenerator.aLoad(code, m_webServiceRequestIndex);
        code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.WS_END, compilerCache));

        code.land();

        // The inherited cleanup runs last, whether or not a request was ended.
        super.cleanUp(compilerCache, code);

    }


    public ByteCodeOutputStream preamble(CompilerCache compilerCache,ByteCodeOutputStream code) {

        ConstantPool constants =  compilerCache.getConstantPool();

        // The constant pool entries name this class's own static methods, so the generated code
        // calls findWebService and createResultSequence directly.
        short thisIndex = constants.addClass(CLASS);
        short findWebServiceIndex = constants.addMethodRef(thisIndex, FIND_WEB_SERVICE);
        short createResultSequenceIndex = constants.addMethodRef(thisIndex, CREATE_RESULT_SEQUENCE);
        short resultSequenceIndex = constants.addClass(ResultSequence.CLASS);
        short defineIndex = constants.addMethodRef(resultSequenceIndex, ResultSequence.DEFINE);

        // Arguments for findWebService are the context in slot 1, the name id and the argument
        // count, which selects the implementation for that arity.
        CodeGenerator.aLoad(code, (short) 1);
        CodeGenerator.pushInteger(m_name.getUniqueId(), code,constants);
        CodeGenerator.pushInteger(m_argumentTypes.length, code,constants);

        code.invokeStatic(findWebServiceIndex);
        CodeGenerator.aStore(code, m_webServiceIndex);
        // The request slot starts as null so that cleanUp, run before any request begins, skips
        // WS_END.
        code.write(1); // aconst_null

        CodeGenerator.aStore(code,  m_webServiceRequestIndex);
        CodeGenerator.aLoad(code, (short) 1);
        CodeGenerator.pushInteger(m_output.size(), code, constants);

        code.invokeStatic(createResultSequenceIndex);

        // Each pass duplicates the sequence, pushes the output's name id, type text and a boolean
        // for isNode, and calls define, which consumes the copy. With two outputs define runs
        // twice and one sequence reference stays for generateCreate.
        for (Iterator i = m_output.iterator(); i.hasNext();) {
            NamedSequenceType sequenceType = (NamedSequenceType) i.next();
            code.write(_DUP);
            CodeGenerator.pushInteger(sequenceType.getName().getUniqueId(), code, constants);
            String type = sequenceType.toString();
            CodeGenerator.pushConstant(constants.addString(type), code);
            if (sequenceType.isNode())
                code.write(4); // iconst_1 (true)
            else
                code.write(3); // iconst_0 (false)
            code.invokeVirtual(defineIndex);
        }

        generateCreate(code,constants,compilerCache);

        // The value on top of the stack after generateCreate is stored in the sequence slot that
        // render loads.
        CodeGenerator.aStore(code, getSequenceIndex(compilerCache));


        return code;

    }

   public static final WebService findWebService(DynamicContext context
            , int nameId
            , int parameterCount) {
        QueryEnvironment env = context.getQueryEnvironment();

        // nameId is the id preamble pushed from m_name, resolved through the environment's QName
        // table; parameterCount picks the implementation from the descriptor.
        QName qname = env.getQNameTable().get(nameId);
        WebServiceDescriptor descriptor = env.getWebService(qname);
        WebService rc = descriptor.getWebServiceImplementation(parameterCount);

        return rc;
    }

    /**
     * Creates the result sequence that receives the web service output.
     */
    public static final ResultSequence createResultSequence(DynamicContext context
            , int num) {

        // The cast requires the queriable's schema definition to be a GenericSchemaDefinition; any
        // other type throws ClassCastException.
        GenericSchemaDefinition def = (GenericSchemaDefinition) context.getVirtualQueriable().getSchemaDefinition();

        // num is the number of output definitions that preamble then adds through define.
        ResultSequence rc = new ResultSequence(context, def, num);
        return rc;
    }


    /**
     * Class entry used in preamble's constant pool to reference the static helpers below.
     */
    private static final ClassInfo CLASS = new ClassInfo(com.drabenix.xquery.plan.physical.functions.WebServiceCall.class);

    /**
     * Its name and parameter types must match createResultSequence exactly, since the generated
     * call is linked by this descriptor and a mismatch fails at run time.
     */
    private static final MethodInfo CREATE_RESULT_SEQUENCE = new MethodInfo(com.drabenix.xquery.plan.physical.functions.WebServiceCall.class,
                                                                            "createResultSequence",
                                                                            new Class[]{
                                                                                        com.drabenix.xquery.dynamic.
                                                                                                        DynamicContext
                                                                                                        .class,
                                                                                        int.class},
                                                                           com.drabenix.xquery.webservices.
                                                                                           ResultSequence.class);
    /**
     * Must match findWebService's name, its DynamicContext and two int parameters, and its
     * WebService return type, or the generated invokestatic fails to link.
     */
    private static final MethodInfo FIND_WEB_SERVICE = new MethodInfo(com.drabenix.xquery.plan.physical.functions.WebServiceCall.class,
                                                                      "findWebService",
                                                                      new Class[]{
                                                                                  com.drabenix.xquery.dynamic.
                                                                                                  DynamicContext
                                                                                                  .class,
                                                                                  int.class, 
                                                                                  int.class},
                                                                      com.drabenix.xquery.webservices.transport.
                                                                                      WebService.class);



}
