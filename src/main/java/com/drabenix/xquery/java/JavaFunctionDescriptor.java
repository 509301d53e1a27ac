package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;
import com.drabenix.xquery.plan.physical.conversion.Conversion;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.JavaCall;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Descriptor for function bindings to Java applications.
 */
public class JavaFunctionDescriptor extends FunctionDescriptor implements Decorator, Transformer {
    
    /**
     * The function implementation unique description.
     */
    private final CharArrayReference m_descriptorId;
    /**
     * The list of groups allowed by the descriptor.
     */
    private List m_allowedGroups;
    
    
    /**
     * Constructor.
     * @param descriptorId the descriptor identifier
     */
    JavaFunctionDescriptor(CharArrayReference descriptorId) {
        m_descriptorId = descriptorId;
        // The descriptor acts as its own decorator and transformer.
        m_decorator  = this;
        m_transformer = this;
    }
    
    /**
     * Gets the base related to this function descriptor.
     * @param arguments the actual arguments
     * @return the base for the function, if any
     */
    public final MetaReferenceSet getBase(ArgumentList arguments) throws TLException {
        return StaticContext.getVirtualBase();
    }
    
    /**
     * Specialized translation of the function argument bindings.
     * @param executionPlan current execution plan
     * @param arguments arguments
     * @param signature selected function signature
     * @param returnType the return type
     * @param contextQueue already translated context queue
     * @return the list of translated input queues
     */
    public final Provider[] translateArgs(
        ExecutionPlan executionPlan,
        ArgumentList arguments,
        SequenceType[] signature,
        SequenceType returnType,
        Provider contextQueue
    ) throws TLException {
        assert executionPlan != null : "JavaFunctionDescriptor::translateArgs(): executionPlan is null.";
        assert signature != null : "JavaFunctionDescriptor::translateArgs(): signature is null.";
        assert arguments != null && arguments.getCount() == signature.length : "JavaFunctionDescriptor::translateArgs(): arguments is null.";
        // Builds one input queue per signature position; the assertion requires the argument count
        // to match.
        Provider[] inQueues = new Provider[signature.length];
        for (int i = 0; i < signature.length; i++) {
            Sequence operand = arguments.argumentAt(i);
            JavaSequenceType actualType = (JavaSequenceType)signature[i];
            int expectedBinding = actualType.getBindingMethod();
            int inputMode = FunctionCallExpression.argInputMode(operand);
            Provider argumentStep = operand.translate(executionPlan, contextQueue);
            Argument argument = new Argument(
                arguments.getOwner().getLexicalValue(),
                operand.getLexicalValue(),
                argumentStep,
                actualType,
                inputMode
            );
            // An argument that reads whole nodes has its path read them whole too.
            if (inputMode == InputMode.NAVIGATE_ALL) argument.require(Provider.STORE_ALL);
            // The converter is built from the argument step and is added to the plan right after
            // it; translate() relies on this order.
            ArgumentConverter converter = Conversion.getConverter(expectedBinding, actualType, argument, true);
            // update of the current plan for both the argument step and the converter
            executionPlan.add(argument);
            executionPlan.add(converter);
            inQueues[i] = argument;
        }
        return inQueues;
    }
    
    /**
     * Specialized translation of the function call to the specific decorator.
     * @param executionPlan current execution plan
     * @param arguments the list of arguments
     * @param inQueues already translated input queues for the function bindings
     * @param returnType the return type
     * @param contextQueue already translated context queue
     * @return the current translated input queue
     */
    public final Provider translate(
        ExecutionPlan executionPlan,
        ArgumentList arguments,
        Provider[] inQueues,
        SequenceType returnType,
        Provider contextQueue
    ) throws TLException {
        ArgumentConverter[] argConverters = new ArgumentConverter[inQueues.length];
        // Each argument's next step is taken as its converter, which depends on the argument and
        // converter having been chained in translateArgs.
        for (int i = 0; i < inQueues.length; i++) argConverters[i] = (ArgumentConverter)(inQueues[i].next());
        // creation of the java call step
        JavaCall call = new JavaCall(
            arguments.getOwner().getLexicalValue(),
            argConverters,
            (JavaSequenceType)returnType,
            0,
            this
        );
        executionPlan.add(call);
        return call;
    }
    /**
     * Determines if the current function is a Java function.
     * @return TRUE in the current case
     */
    public final boolean isJavaFunction() { return true; }

    /**
     * Verification of the function existence.
     * @param runtime the runtime receiving the errors
     * @return true whether correct signature was found, false otherwise
     */
    public final boolean verifyExists(QueryRuntime runtime) throws TLException {
        // Only the first signature is checked against the reflected method.
        assert getSignatures().length > 0 : "JavaFunctionDescriptor::verifyExists(): no signatures associated.";
        boolean isOK = true;
        SequenceType[] arguments = this.getSignatures()[0];
        // build the Java class argument array
        Class[] arg_classes = new Class[arguments.length];
        for (int i = 0; i < arguments.length; i++)
            arg_classes[i] = (((JavaSequenceType)arguments[i]).getBinding());
        // class reflection search
        try {
            // Looks up a public method by exact parameter classes; it does not resolve boxing or
            // subclass parameters.
            Method method = this.m_implementor.getMethod(this.m_implementation, arg_classes);
            // binding correctness not guaranteed
            Class actualReturnType = method.getReturnType();
            Class expectedReturnType = ((JavaSequenceType)this.m_returnType[0]).getBinding();
            // Return classes are compared by identity. The same name with a different identity
            // means the class was loaded twice, which is reported as a version mismatch rather
            // than as a missing method.
            if (actualReturnType != expectedReturnType) {
                if (actualReturnType.getName().equals(expectedReturnType.getName())) {
                    runtime.error(QueryException.classVersionMismatch(actualReturnType.getName()));
                    isOK = false;
                }
                else throw new NoSuchMethodException();
            }
        }
        catch (NoSuchMethodException noSuchMethodException) {
            runtime.error(QueryException.functionImplementationNotFound(this.buildSignature(arg_classes)));
            isOK = false;
        }
        catch (NoClassDefFoundError e) {
            runtime.error(QueryException.requiredClassNotFound(e.getMessage(), this.buildSignature(arg_classes)));
            isOK = false;
        }
        return isOK;
    }

    /**
     * Retrieves the descriptor identifier.
     * @return the descriptor identifier
     */
    public final CharArrayReference getDescriptorId() { return m_descriptorId; }
    
    /**
     * Gets the list of groups allowed by the descriptor (possibly NULL).
     * @return the list of allowed groups
     */
    public final List getAllowedGroups() { return m_allowedGroups; }
    
    /**
     * Sets the list of allowed groups.
     * @param allowedGroups the list of allowed groups
     */
    public final void setAllowedGroups(List allowedGroups) {
        m_allowedGroups = allowedGroups;
    }
    
    /**
     * Builds the full Java function signature
     * @param arguments formal arguments signature
     * @return the full Java function signature
     */
    private String buildSignature(Class[] arguments) {
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        buffer.append(m_implementor); buffer.append('.'); buffer.append(m_implementation); buffer.append('(');
        // Each name is followed by a comma and the last one is removed; for example (int,long)
        // comes out without a trailing comma.
        if (arguments.length > 0) {
            for (int i = 0; i < arguments.length; i++) {
                buffer.append(arguments[i].getName());
                buffer.append(',');
            }
            buffer.deleteLastChar();
        }
        buffer.append(')');
        // The return type name is appended directly after the closing parenthesis, with no
        // separator.
        buffer.append((((JavaSequenceType)m_returnType[0]).getBinding()).getName());
        return buffer.toString();
    }
}
