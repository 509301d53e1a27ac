package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Implementation of the fn:evaluate function.
 * <p/>
 */
public class FNEvaluate
        implements Transformer {
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("evaluate"));

    private final static FNEvaluate INSTANCE = new FNEvaluate();

    /**
     * Get the singleton instance of this class.
     *
     * @return The singleton instance of this class.
     */
    public static FNEvaluate getInstance() {
        return INSTANCE;
    }

    /**
     * The arguments are not translated individually; always returns null.
     *
     * @param executionPlan
     * @param arguments
     * @param argumentTypes
     * @param returnType
     * @param contextStep
     */

    public Provider[] translateArgs(ExecutionPlan executionPlan,
                                    ArgumentList arguments,
                                    SequenceType[] argumentTypes,
                                    SequenceType returnType,
                                    Provider contextStep) throws TLException {
        // Returning null leaves the arguments untranslated here; translate receives whatever
        // Provider array the caller supplies.
        return null;
    }

    /**
     * Translate the given ArgumentList of a function call to a physical Provider.
     *
     * @param executionPlan
     * @param argumentList
     * @param arguments
     * @param returnType
     * @param contextStep
     */

    public Provider translate(ExecutionPlan executionPlan,
                              ArgumentList argumentList,
                              Provider[] arguments,
                              SequenceType returnType,
                              Provider contextStep) throws TLException {
        // The context only forwards the call's name, arguments and return type to the physical
        // step; executionPlan and contextStep are not captured.
        FNEvaluateFunctionCallContext callContext = createFunctionCallContext(executionPlan, argumentList, arguments,
                returnType, contextStep);

        Provider toReturn = new FNEvaluateFunctionCall(callContext);
        // The step must be added to the plan so that it is rendered along with the other physical
        // steps.
        executionPlan.add(toReturn);

        return toReturn;
    }

    private static FNEvaluateFunctionCallContext createFunctionCallContext(ExecutionPlan executionPlan,
                                                                           final ArgumentList argumentList,
                                                                           final Provider[] arguments,
                                                                           final SequenceType returnType,
                                                                           Provider contextStep) {
        // Anonymous context that closes over the final argumentList, arguments and returnType
        // parameters.
        return new FNEvaluateFunctionCallContext() {
            // Read once when the context is created, so later changes to the owner's lexical value
            // are not seen.
            private CharArrayReference m_lexicalValue = argumentList.getOwner().getLexicalValue();

            /**
             * Return the name of the function being called.
             */
            public CharArrayReference getLexicalValue() {
                return m_lexicalValue;
            }

            /**
             * Return physical representations of the arguments to the function being called.
             */
            public Provider[] getArguments() {
                return arguments;
            }

            /**
             * Return the declared return type of the function call.
             */
            public SequenceType getReturnType() {
                return returnType;
            }
        };
    }
}
