package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.optimizer.OptimizationRecord;

import java.util.ArrayList;

/**
 * Interface that provides the core methods required to prepare and execute
 * an XQuery statement.
 *
 */
public
interface XQueryStatement
{    
    /** Define phase of preparation */
    public final static int LEXXING           = 0;
    
    /** Define phase of preparation */
    public final static int PARSING           = 1;
    
    /** Define phase of preparation */
    public final static int STATIC_ANALYSIS   = 2;
    
    /** Define phase of preparation */
    public final static int PLAN_GENERATION   = 3;
    
    /** Define phase of preparation */
    public final static int OPTIMIZATION      = 4;
    
    /** Define phase of preparation, needed for STP's */
    public final static int CODE_GENERATION    = 5;
    
    /** Define phase of preparation, needed for STP's */
    public final static int DYNAMIC_ANALYSIS  = 6;
    
    /** Describes ignoring the system context for execution */
    public static final long IGNORE_SYSTEM_GLOBALS = 1L; 
    
    /**
     * Accessor method for an ID associated with the XQueryStatement instance.
     * @return A <code>CharArrayReference</code> representation of the ID
     */
    public CharArrayReference getUniqueId();
    
    /**
     * Prepare the attached XQuery. The returned boolean indicates whether or
     * not the statement was
     * {@link #close() closed} as a side-effect; if the statement is closed as a
     * side-effect of preparation, then no further calls should be made.
     * 
     * @param queryContext
     *            the runtime in which to evaluate any global variables declared
     *            in the prolog of this query, and which may define additional
     *            context for this preparation call. Please refer to the specific
     *            query-statement, parser, optimizer, or compiler being invoked
     *            for more information as to the specific context employed during
     *            the preparation.
     * @return <code>true</code> if the statement is still
     *         {@link #isPrepared() prepared} and <code>false</code> a closed
     *         statement.
     * @throws TLException
     *             thrown in case of a error occurs
     */
    public boolean prepare(QueryContext queryContext) throws TLException;

    
    /**
     * Prepare the attached XQuery. This version allows the caller to specify
     * an optimization level. The returned
     * boolean indicates whether or not the statement was {@link #close() closed}
     * as a side-effect; if the statement is closed as a side-effect of
     * preparation, then no further calls should be made.
     * 
     * @param queryContext
     *            the runtime in which to evaluate any global variables declared
     *            in the prolog of this query.
     * @param optimizationLevel an indication of the level of optimization to
     *            send, if available, to this query for optimization
     * @return <code>true</code> if the statement is still
     *         {@link #isPrepared() prepared} and <code>false</code> a closed
     *         statement.
     * @throws TLException
     *             thrown in case of a error occurs
     */
    public boolean prepare(QueryContext queryContext, final long optimizationLevel) 
    throws TLException;
    
    
    /**
     * Execute an XQuery statement. The returned boolean indicates whether or
     * not the statement was {@link #close() closed} as a side-effect; if the
     * statement is closed as a side-effect of execution, then no further calls
     * should be made.
     * 
     * @param queryContext
     *            the runtime in which to perform the query evaluation.
     * @param resultSequence
     *            the output sequence to receive the results from this query
     *            execution.
     * @return <code>true</code> if statement is still {@link #isPrepared()
     *         prepared} and <code>false</code> if a closed statement.
     * @throws TLException
     *             thrown if an error occurs during execution.
     */
    public boolean execute(QueryContext queryContext,
                           OutputSequence resultSequence) throws TLException;

    /**
     * Execute, directly, an XQuery statement. The returned boolean indicates
     * whether or not the statement was {@link #close() closed} as a side-
     * effect; if the statement is closed as a side-effect of execution, then no
     * further calls should be made.
     * 
     * @param queryContext
     *            the runtime in which to perform the query evaluation.
     * @param resultSequence
     *            the output sequence to receive the results from this query
     *            execution.
     * @param characteristics
     *            a bit-mask characterizing the desired features of the
     *            invocation, such as {@link #IGNORE_SYSTEM_GLOBALS}.
     * @return <code>true</code> if statement is still {@link #isPrepared()
     *         prepared} and <code>false</code> if a closed statement.
     * @throws TLException
     *             thrown if an error occurs during execution.
     */
    public boolean execute(QueryContext queryContext,
                           OutputSequence resultSequence,
                           long characteristics) throws TLException;

    
    /**
     * Close this XQueryStatement.
     * 
     * @see #isPrepared
     *
     * @throws TLException
     *             thrown if an error occurs during closing.
     */
    public void close() throws TLException;
        
    
    /**
     * Indicates whether or not the statement has been successfully prepared.
     * Clients should always consult this method before make calls to execute
     * or close, as the behavior of
     * {@link #prepare(QueryContext)},
     * {@link #execute(QueryContext,
     *  com.drabenix.xml.io.OutputSequence)}, and
     * {@link #close()} after this call returns <code>false</code> is
     * undefined.
     * 
     * @see #close()
     * 
     * @return <code>true</code> if the statement is currently prepared, and
     *         <code>false</code> if the statement is currently closed (i.e.
     *         has not been
     *         {@link #prepare(QueryContext)
     *          prepared} or has subsequently been {@link #close() closed}.
     */
    public boolean isPrepared();

    
    /**
     * Indicates whether or not the statement is currently closed. A statement
     * is closed if it has not been prepared (the default state), or if
     * it has subsequently been {@link #close() closed} after
     * {@link #prepare(QueryContext) preparation}.
     * <p>
     * Clients should always consult this method before make calls to execute
     * or close, as the behavior of
     * {@link #prepare(QueryContext)},
     * {@link #execute(QueryContext,
     *  com.drabenix.xml.io.OutputSequence)}, and
     * {@link #close()} after this call returns <code>true</code> is
     * undefined.
     * 
     * @see #close()
     * 
     * @return <code>true</code> if the statement is currently closed (i.e.
     *         has not been
     *         {@link #prepare(QueryContext)
     *          prepared} or has subsequently been {@link #close() closed}),
     *         and <code>false</code> if the statement is currently prepared.
     */
    public boolean isClosed();


    /**
     * Provides the number of successful executions since the last prepare.
     * 
     * @return Total number of successful executions of this object.
     */
    public int getExecutionCount();


    /**
     * Provides the source code for this statement.
     * 
     * @return the statement source code associated with this execution.
     */
    public CharArrayReference getStatement();


    /**
     * Get all of the external variables associated with the statement.
     *
     * @return List of references to external variables.
     */
    public ArrayList getExternalVariables();


    /**
     * Get a reference to the metadata interface representing information about
     * this XQueryStatement.
     * An already prepared query should return the same reference for multiple calls.
     * All calls for unprepared queries should return the same interface.
     *
     * @return A reference to the metadata interface.
     */
    public XQueryMetaData getMetaData();

 
    /**
     * Set execution flags that impact how and when this execution level is
     * applied onto this statement. Should be done *prior* to prepare.
     * Should be one of LEXXING, etc. as defined above.
     * 
     * @param executionLevel level of stage at which to end preparation
     */
    public void setExecutionLevel(int executionLevel);


    /**
     * Get execution level as described above in #setExecutionLevel(int). 
     * 
     * @return state in which preparation will terminate as defined above
     */
    public int getExecutionLevel();
    
    /** 
     * Overrides the optimization record of this statement.
     * @param record the optimization record to use
     */
    public void overrideOptimizationRecord(final OptimizationRecord record);
}
