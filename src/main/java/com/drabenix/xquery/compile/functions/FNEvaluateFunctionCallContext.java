package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Interface for physical representation of a function call for the fn:evaluate function.
 * <p/>
 */
public interface FNEvaluateFunctionCallContext {
    /**
     * Return the name of the function being called.
     */
    public CharArrayReference getLexicalValue();

    /**
     * Return physical representations of the arguments to the function being called.
     */
    public Provider[] getArguments();

    /**
     * Return the declared return type of the function call.
     */
    public SequenceType getReturnType();
}
