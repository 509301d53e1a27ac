package com.drabenix.xquery.plan;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * A derived execution plan representing a user defined function.
 * A {@link com.drabenix.xquery.plan.UDFExecutionPlan} is created for each
 * function defined in an XQuery expression.
 */
public class UDFExecutionPlan extends ExecutionPlan {

    /** Method name used in the descriptor. */
    private final String m_methodName;
    /** Argument sequence types. */
    private final SequenceType[] m_sequenceTypes;
    /** Return type. */
    private final SequenceType m_returnType;
    /** Set to true if the function is marked as recursive. */
    private final boolean m_isRecursive;
    /** Number of arguments in the Java method representing this function. */
    private final int m_argumentCount;
    
    /**
     * Single constructor for this class.
     */
    public UDFExecutionPlan(
        final String methodName,
        final SequenceType[] sequenceTypes,
        final SequenceType returnType,
        final boolean isRecursive)
    {
        m_methodName = methodName;
        m_sequenceTypes = sequenceTypes;
        m_returnType = returnType;
        m_isRecursive = isRecursive;
        
        // Each function argument takes one slot; a node or possibly multiple argument takes a
        // second one for its boolean flag, so two plain arguments and one node argument give 4.
        int temp = 0;
        for (int i = 0; i < m_sequenceTypes.length; i++) {
            temp++;
            if (m_sequenceTypes[i].isNode() || m_sequenceTypes[i].mayBeMultiple()) {
                temp++;
            }
        }
        // Must stay in step with the descriptor built by getMethodDescriptor(), which emits one
        // extra 'Z' per node or multiple argument.
        m_argumentCount = temp;
    }
    
    /**
     * Returns the local name of this method.
     * @return the local name of this method.
     */
    public String getMethodName() { return m_methodName; }

    /**
     * Returns this method's return type.
     * @return this method's return type.
     */
    public SequenceType getReturnType() { return m_returnType; }

    /**
     * Returns the method signature descriptor.
     * @return the method signature descriptor.
     */
    public String getMethodDescriptor() {
        // The three leading parameters (dynamic context, output sequence, trace output sequence)
        // precede every function argument and are not counted in getArgumentCount().
        UnsyncStringBuffer buff = new UnsyncStringBuffer();
        buff.append("(");
        buff.append(DYNAMIC_CONTEXT_INTERNAL_NAME);
        buff.append(OUTPUT_SEQUENCE_INTERNAL_NAME);
        buff.append(TRACE_OUTPUT_SEQUENCE_INTERNAL_NAME);
        for (int i = 0; i < m_sequenceTypes.length; i++) {
            SequenceType sequenceType = m_sequenceTypes[i];
            // A node or multiple argument is passed as its described type followed by a boolean,
            // matching the extra slot counted in the constructor.
            if (sequenceType.isNode() || sequenceType.mayBeMultiple()) {
                buff.append(CodeGenerator.describe(sequenceType));
                buff.append(PRIMITIVE_BOOLEAN_ARGUMENT_DESCRIPTOR);
            } else {
                buff.append(CodeGenerator.describe(sequenceType));
            }
        }
        buff.append(")");
        // Node or multiple results are written to the provided OutputSequence, so the method
        // returns void ('V').
        if (m_returnType.isNode() || m_returnType.mayBeMultiple()) {
            buff.append('V');
        } else {
            buff.append(CodeGenerator.describe(m_returnType));
        }
        return buff.toString();
    }

    /**
     * Returns true if this method returns a value.
     * Note that it will return false if a value of type Reference
     * is returned.  In this case, the value must be placed in the
     * provided OutputSequence.
     * @return true if this method returns a value.
     */
    public boolean returnsReference() {
        // True exactly when the descriptor ends in a type rather than 'V'; this is the opposite of
        // what the name suggests.
        return !(m_returnType.isNode() || m_returnType.mayBeMultiple());
    }

    /**
     * Returns the number of arguments in the corresponding Java method.
     *
     * The count is the sum of:
     * one argument for each function argument,
     * and an additional boolean argument for each argument
     * which is a node or can be multiple.
     * @return the number of arguments in the corresponding Java method.
     */
    public final int getArgumentCount() { return m_argumentCount; }
    
    /** Builds a JVM internal fully qualified name
      * from the JVM class fully qualified name.
      * it simply prepends an L at the front and a ; at the back
      * while replacing . with /.
      * So a java.lang.Class becomes Ljava/lang/Class;
      * @param toBeFormatted a JVM class.
      * @return the built name.
     */
    private static final String formatClassName(final Class toBeFormatted) {
        // For example java.lang.Class becomes Ljava/lang/Class;.
        StringBuffer sBuff = new StringBuffer();
        sBuff.append("L");
        sBuff.append(toBeFormatted.getName().replace('.','/'));
        sBuff.append(";");
        return sBuff.toString();
    }

    /** DynamicContext's internal (JVM) name. */
    private static final String DYNAMIC_CONTEXT_INTERNAL_NAME =
        formatClassName(UDFExecutionPlan.dynamicContextClassRef
        ==null?UDFExecutionPlan.dynamicContextClassRef=loadClass("com.drabenix.xquery.dynamic.DynamicContext"):UDFExecutionPlan.dynamicContextClassRef);
    /**
     * A missing class is rethrown as NoClassDefFoundError, so a failure while initializing the
     * static names surfaces as a class loading error.
     */
    static Class loadClass(String className) 
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /** OutputSequence's internal (JVM) name. */
    private static final String OUTPUT_SEQUENCE_INTERNAL_NAME =
        formatClassName(UDFExecutionPlan.outputSequenceClassRef
        ==null?UDFExecutionPlan.outputSequenceClassRef=loadClass("com.drabenix.xml.io.OutputSequence"):UDFExecutionPlan.outputSequenceClassRef);
    
    /** TraceOutputSequence's internal (JVM) name. */
    private static final String TRACE_OUTPUT_SEQUENCE_INTERNAL_NAME =
        formatClassName(UDFExecutionPlan.traceOutputSequenceClassRef
        ==null?UDFExecutionPlan.traceOutputSequenceClassRef=loadClass("com.drabenix.xquery.io.TraceOutputSequence"):UDFExecutionPlan.traceOutputSequenceClassRef);
    
    /** Boolean primitive type internal (JVM) descriptor. */
    private static final char PRIMITIVE_BOOLEAN_ARGUMENT_DESCRIPTOR = 'Z';
	
	/**
	 * Filled lazily by the descriptor name initializers; these must be declared so the ternary
	 * expressions above can assign them.
	 */
	static Class dynamicContextClassRef;
	static Class outputSequenceClassRef;
	static Class traceOutputSequenceClassRef;
}
