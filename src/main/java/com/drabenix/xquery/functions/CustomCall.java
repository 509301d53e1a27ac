package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * Custom call type of function.
 */
public interface CustomCall
{
    /**
     * Binds a value to the argument at the specified position.
     * @param position Argument's position.
     * @param value Value to be bound
     * @error DYC Thrown if binding the argument fails.
     */
    public void bindArgument(int position,TypedValue value)
	throws TLException;
    /**
     * Binds a sequence of values to the argument at the specified position.
     * @param position Argument's position.
     * @param value The sequence to be bound
     * @error DYC Thrown if binding the argument fails.
     */
    public void bindArgument(int position,InputSequence value)
	throws TLException;
    /**
     * Executes the function's code and assigns its output to the provided output sequence.
     * @param queryRuntime Contains the query context implied by the caller.
     * @param sequence Where the function's output is to be assigned to.
     * @error DYC Thrown if the executing of the function fails.
     */
    public void call(QueryRuntime queryRuntime,OutputSequence sequence)
	throws TLException;
}
