package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.validation.facets.simple.XSDInt;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryMetaData;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CodeListing;
import com.drabenix.xquery.codegen.TimingDebug;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.ExternalVariableExpression;
import com.drabenix.xquery.compile.FunctionDefinition;
import com.drabenix.xquery.compile.LetExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.Variable;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.io.QueryTerminatedException;
import com.drabenix.xquery.io.TraceOutputSequence;
import com.drabenix.xquery.language.XQueryParser;
import com.drabenix.xquery.monitor.XQueryEventFactory;
import com.drabenix.xquery.monitor.XQueryEventNotifier;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.optimizer.Optimizer;
import com.drabenix.xquery.optimizer.record.ClientOptimizationRecord;
import com.drabenix.xquery.optimizer.record.DefaultOptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.UDFExecutionPlan;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.EndTextNode;
import com.drabenix.xquery.xslt.TransformationSequence;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Basic implementation for <code>XQueryStatement</code> that contains the logic
 * necessary for compiling XQueries.
 */
public abstract class AbstractXQueryStatement implements XQueryStatement
{
    /**
     * Query environment used for compilation and execution.
     */
    protected QueryEnvironment m_queryEnvironment;

    /**
     * Unique ID for this statement.
     */
    protected CharArrayReference m_uniqueId;

    /**
     * Expression to be executed.
     */
    protected CharArrayReference m_statement;

    /**
     * Current execution state of this statement.
     */
    protected int m_state;

    /**
     * Number of times this statement has executed.
     */
    protected int m_executionCount;

    /**
     * Execution level of this statement.
     */
    protected int m_executionLevel;

    /**
     * Class if compiled.
     */
    protected QueryProgram m_queryProgram;

    /**
     * Static error count detected during compilation.
     */
    protected int m_staticErrors;

    /**
     * Last know dynamic error count from executing this statement.
     */
    protected int m_dynamicErrors;

    /**
     * Event notifier attached to this query.
     */
    protected XQueryEventNotifier m_xqueryEventNotifier;

    /**
     * Bitstream used to store the class file if this query is compiled.
     */
    protected byte[] m_byteCode;

    /**
     * List of external variables referenced within the statement.
     */
    protected ArrayList m_externalVariables;

    /**
     * Types of the external variables associated with this query.
     */
    protected SequenceType[] m_externalVariableTypes;

    /**
     * Return type associated with this query.
     */
    protected SequenceType m_returnType;

    /**
     * Optimization record used to track optimization status.
     */
    protected OptimizationRecord m_optimizationRecord;

    /**
     * If true, calculates and reports execution time.
     */
    protected boolean m_isTimed;

    /**
     * State constant for a statement that is initialized.
     */
    protected static final short INITIALIZED = 0;

    /**
     * State constant for a statement that is prepared.
     */
    protected static final short PREPARED = 1;

    /**
     * State constant for a statement that is closed.
     */
    protected static final short CLOSED = 2;

    /**
     * Constructor.
     *
     * @param xqueryEngine         pointer to the XQuery engine.
     * @param uniqueId             unique ID for this statement.
     * @param statement            XQuery expression.
     * @param xqueryEventNotifier  event notifier associated with this
     *                             statement.
     */
    public AbstractXQueryStatement(XQueryEngine xqueryEngine,
      CharArrayReference uniqueId, CharArrayReference statement,
      XQueryEventNotifier xqueryEventNotifier)
    {
        assert xqueryEngine != null :
          "AbstractXQueryStatement(): xqueryEngine is null.";
        assert uniqueId != null :
          "AbstractXQueryStatement(): uniqueId is null.";
        assert statement != null :
          "AbstractXQueryStatement(): statement is null.";
        assert xqueryEventNotifier != null :
          "AbstractXQueryStatement(): xqueryEventNotifier is null.";

        //for compilation, we need a fresh QueryEnvironment
        m_queryEnvironment = new QueryEnvironment(xqueryEngine,
          xqueryEngine.getExecutionContext(), new QNameTable(),
          new PrefixMapping(), BasicTypes.getInstance());

        m_uniqueId = uniqueId;
        m_statement = statement;
        m_xqueryEventNotifier = xqueryEventNotifier;

        //default execution and compilation states
        m_state = INITIALIZED;

        //trigger query created event
        if (m_xqueryEventNotifier.isActive()) {
            m_xqueryEventNotifier.notifyEventListeners(XQueryEventFactory.
              queryCreated(this));
        }

        //start with an execution count of 0
        m_executionCount = 0;

        //default execution level
        m_executionLevel = 6;

        //by default, there is no compiled class
        m_queryProgram = null;

        //set default error counts
        m_staticErrors = 0;
        m_dynamicErrors = 0;

        //cache the default optimization record
        m_optimizationRecord = DefaultOptimizationRecord.getInstance();
    }

    /**
     * Return <code>SequenceType</code> definitions associated with each
     * external variable.
     *
     * @return array of external variable <code>SequenceType</code>s.
     */
    public SequenceType[] getExternalVariableTypes()
    {
        // The types are cached after the first call. A later prepare that replaces
        // m_externalVariables does not refresh this array.
        if (m_externalVariableTypes != null) {
            return m_externalVariableTypes;
        }

        int index = 0;

        // Calling this before any prepare has set m_externalVariables throws a
        // NullPointerException.
        m_externalVariableTypes = new SequenceType[m_externalVariables.size()];

        Iterator i = m_externalVariables.iterator();

        while (i.hasNext()) {
            m_externalVariableTypes[index++] = ((ExternalVariable)i.next()).
              getType();
        }

        return m_externalVariableTypes;
    }

    /**
     * Return copies of <code>XQueryEngine</code> defined external variables
     * referenced within the query body.
     *
     * @return list of external variable <code>ArrayList</code>s.
     */
    public ArrayList getExternalVariables()
    {
        // Each variable is copied through ExternalVariableFactory, so callers get their own
        // instances. getMetaData instead returns the shared list elements.
        ArrayList toReturn = new ArrayList(m_externalVariables.size());

        Iterator i = m_externalVariables.iterator();
        while (i.hasNext()) {
            toReturn.add(ExternalVariableFactory.copy((ExternalVariable)i.
              next()));
        }

        return toReturn;
    }

    /**
     * Return <code>XQueryMetaData</code> object associated with this query.
     *
     * @return <code>XQueryMetaData</code> based on compilation of this query.
     */
    public XQueryMetaData getMetaData()
    {
        // The anonymous class reads m_externalVariables at call time. The metadata reflects the
        // latest prepare, not the one in effect when it was created.
        return new XQueryMetaData() {
            /**
             * Obtain external variable definitions.
             */
            public ExternalVariable[] getExternalVariables()
            {
               return (ExternalVariable[])m_externalVariables.toArray(
                 new ExternalVariable[0]);
            }
        };
    }

    /**
     * Return unique Id associated with this statement.
     *
     * @return unique statement <code>CharArrayReference</code>.
     */
    public CharArrayReference getUniqueId()
    {
        return m_uniqueId;
    }

    /**
     * Prepare the current statement for execution.
     *
     * @param queryContext  query context for compilation.
     * @return true if no errors encountered.
     * @throws TLException  if an unchecked error is encountered.
     */
    public boolean prepare(QueryContext queryContext) throws TLException
    {
        // Flags of 0 means the execution-context globals are bound.
        return prepare(queryContext, 0);
    }

    /**
     * Prepare the current statement for execution.
     *
     * @param queryContext  query context for compilation.
     * @return true if no errors encountered.
     * @throws TLException  if an unchecked error is encountered.
     */
    public boolean prepare(QueryContext queryContext, long flags)
      throws TLException
    {
        assert m_queryEnvironment != null :
          "AbstractXQueryStatement::execute(): m_queryEnvironment is null.";
        assert m_queryEnvironment.getExecutionContext() != null :
          "AbstractXQueryStatement::execute(): execution context is null.";

        //trigger query prepare begin event
        if (m_xqueryEventNotifier.isActive()) {
            m_xqueryEventNotifier.notifyEventListeners(XQueryEventFactory.
              queryPrepareBegin(this, queryContext));
        }

        ExecutionContext executionContext = m_queryEnvironment.
          getExecutionContext();

        assert executionContext != null :
          "AbstractXQueryStatement::execute(): executionContext is null.";

        Log log = executionContext.getLog();

        assert log != null :
          "AbstractXQueryStatement::execute(): log is null.";

        Sequence queryBody;

        try
        {
            // Creates the per-thread static context that StaticContext.getInstance() returns
            // below. It must exist before the globals are bound or the parser is built, since both
            // use it.
            StaticContext.create(queryContext, m_queryEnvironment);

            //keep a reference to the statcic context
            StaticContext staticContext = StaticContext.getInstance();

            staticContext.setQueryClassName(m_uniqueId);

            //unless the flags request skipping it, bind the globals
            if (flags != 1L) {
                bindGlobals(executionContext, staticContext);
            }

            //allocate a parser for the prepare request
            XQueryParser xqueryParser = new XQueryParser(staticContext);

            //initialize and parse
            xqueryParser.initialize();
            queryBody = (Sequence)xqueryParser.parse(m_statement);

            //destroy the parser
            xqueryParser.destroy();

            //if optimization records requested, allocate a new one
            if (XSDBoolean.parse(staticContext.getOption(XQueryOptions.
              TRACK_OPTIMIZATION), false)) {
                m_optimizationRecord = new ClientOptimizationRecord(
                  staticContext);
            }

            //resolve any external variables sequence
            m_externalVariables = StaticContext.getInstance().
              getExternalVariables(false);

            //get the optimization level flag
            int optimizationLevel = getOptimizationLevel(staticContext);

            //if the execution level is in decorate mode or higher
            if (m_executionLevel >= 2) {
                //reference the current schemas and services
                m_queryEnvironment.compileInScopeSchemas();
                m_queryEnvironment.compileInScopeServices(staticContext);

                //verify an implicit context exists
                Queriable implicitContext = queryContext.getImplicitContext();

                //if not, get the default
                if (implicitContext == null) {
                    implicitContext = executionContext.getImplicitContext();
                }

                //create meta-reference and schema definitions
                SchemaDefinition schemaDefinition = implicitContext != null ?
                  implicitContext.getSchemaDefinition() : null;

                // With no implicit context from either the query context or the execution context,
                // both the schema definition and the meta-reference set stay null and are passed
                // to setBase as null.
                MetaReferenceSet metaReferenceSet = implicitContext != null ?
                  new MetaReferenceSet(implicitContext, schemaDefinition) :
                  null;

                //get the externalized variable binds
                queryBody = bindGlobals(queryBody);

                //decorate the context with bindings for globals
                staticContext.decorateBindings();

                //prepare any user defined functions
                prepareUserDefinedFunctions(optimizationLevel,
                  queryContext, log, staticContext);

                //simplify function definitions
                simplifyUDFFunctionBodies(staticContext);

                //set the context to empty
                staticContext.swapContextType(SequenceType.EMPTY);

                //set the base expression parameters
                queryBody.setBase(metaReferenceSet, true, schemaDefinition,
                  new Stack());

                //decoration complete, so update flags
                markDecorationComplete(staticContext);

                //identify recursion status of callable items
                identifyRecursion(staticContext);

                //inline udf calls with bodies
                queryBody = queryBody.inline();

                //simplify query body
                queryBody = queryBody.simplify();

                //get final return type
                m_returnType = queryBody.getSequenceType();

                //allocate logical execution plan
                ExecutionPlan executionPlan = new ExecutionPlan();

                //if in assemble mode or higher
                if (m_executionLevel >= 3) {
                    //only continue if no errors were found
                    if (staticContext.getErrorCount() == 0) {
                        // UDF plans are built and, at level 4 and up, optimized before the body is
                        // composed. finalizeUDFCalls needs both sets of plans.
                        UDFExecutionPlan[][] udfPlans =
                          createUDFExecutionPlans(staticContext,
                            optimizationLevel);

                        //compose the physical query body
                        queryBody.compose(executionPlan, null);

                        //finalize the UDF composition
                        finalizeUDFCalls(executionPlan, udfPlans);

                        //add the sequence end steps
                        executionPlan.add(new EndTextNode(true));

                        CharArrayReference reportGenerated = staticContext.
                          getOption(XQueryOptions.REPORT_GENERATED);

                        CharArrayReference reportTiming = staticContext.
                          getOption(XQueryOptions.REPORT_TIMING);

                        //enable execution timing if requested
                        m_isTimed = XSDBoolean.parse(reportTiming, false);

                        if (m_executionLevel >= 4) {
                            //if we need to capture execution list information
                            if (reportGenerated != null) {
                                CodeListing.output(reportGenerated,
                                  executionPlan, "unoptimized.xml");

                                String outputClassName =
                                  XQueryEngine.CLASS_PATH + "unoptimized";

                                CodeListing.writeSource(reportGenerated,
                                  outputClassName, executionPlan.
                                  physicalSteps());
                            }

                            //allow the executionPlan to be replaced by
                            //an optimized plan
                            executionPlan = Optimizer.getOptimizer(
                              optimizationLevel).optimize(staticContext,
                                m_optimizationRecord, executionPlan);
                        }

                        if (m_executionLevel >= 5) {
                            //refresh in case an optimization error occurred
                            int errorCount = staticContext.getErrorCount();

                            CharArrayReference uniqueId = m_uniqueId;

                            //if in recompile mode (i.e., there is existing
                            //byte-code program), then generate a new id
                            if (m_queryProgram != null) {
                                uniqueId = m_queryEnvironment.
                                  getXQueryEngine().getUniqueId();
                            }

                            //generate class and instantiate
                            XQueryClassInstance classInstance =
                              codeGenerate(uniqueId, executionPlan, udfPlans,
                                reportGenerated, null);

                            m_byteCode = classInstance.getByteCode();
                            m_queryProgram = XQueryClassLoader.instantiate(
                              uniqueId, m_byteCode);
                        }
                    }
                }
            }

            //save errors
            m_staticErrors = staticContext.getErrorCount();

            //mark statement as prepared
            m_state = PREPARED;

            //trigger query prepare end event
            if (m_xqueryEventNotifier.isActive()) {
                m_xqueryEventNotifier.notifyEventListeners(XQueryEventFactory.
                  queryPrepareEnd(this, queryContext));
            }

            //seed the query environment with modifications from the prepare
            m_queryEnvironment.seed(StaticContext.getInstance());
        }
        finally
        {
            // Runs on success and on exception alike, so the per-thread StaticContext created at
            // the top of the try never outlives this prepare call.
            StaticContext.tearDown();
        }

        // Static errors are the only gate on the result here. A level-5 prepare that generated
        // code still returns false if errors were recorded.
        return m_staticErrors == 0;
    }

    /**
     * Execute the statement and return the status via a Boolean.
     *
     * @param queryContext   query execution context.
     * @param outputSequence output sequence for result output.
     * @return true if no errors encountered.
     * @throws TLException  if an unchecked exception is thrown.
     */
    public final boolean execute(QueryContext queryContext,
      OutputSequence outputSequence) throws TLException
    {
        return execute(queryContext, outputSequence, 0);
    }

    /**
     * Execute the statement and return the status via a Boolean.
     *
     * @param queryContext   query execution context.
     * @param outputSequence output sequence for result output.
     * @return true if no errors encountered.
     * @throws TLException  if an unchecked exception is thrown.
     */
    public boolean execute(QueryContext queryContext,
      OutputSequence outputSequence, long flags) throws TLException
    {
        //trigger query execution begin event
        if (m_xqueryEventNotifier.isActive()) {
            m_xqueryEventNotifier.notifyEventListeners(XQueryEventFactory.
              queryExecuteBegin(this, queryContext));
        }

        assert queryContext != null :
          "AbstractXQueryStatement::execute(): queryContext is null.";

        assert outputSequence != null :
          "AbstractXQueryStatement::execute(): outputSequence is null.";

        assert m_queryEnvironment != null :
          "AbstractXQueryStatement::execute(): m_queryEnvironment is null.";

        assert m_queryEnvironment.getExecutionContext() != null :
          "AbstractXQueryStatement::execute(): execution context is null.";

        ExecutionContext executionContext = m_queryEnvironment.
          getExecutionContext();

        assert executionContext != null :
          "AbstractXQueryStatement::execute(): executionContext is null.";

        Log log = executionContext.getLog();

        assert log != null :
          "AbstractXQueryStatement::execute(): log is null.";

        boolean queryRan = false;

        //save thread reference and context class loader
        Thread currentThread = Thread.currentThread();
        ClassLoader classLoader = currentThread.getContextClassLoader();

        // The context class loader is saved before the try, so the finally block can restore it
        // even when populate throws.
        try
        {
            //repopulate freshly into the current environment
            m_queryEnvironment.populate(queryContext);

            //only run at the full execution level
            if (m_executionLevel >= 6) {
                //verify each referenced queriable is still current
                synchronized (m_queryEnvironment) {
                    Iterator iterator = m_queryEnvironment.getQueriables();
                    while (iterator.hasNext()) {
                        QueriableReference queriableReference =
                          (QueriableReference)iterator.next();

                        //refresh the accessed data item and check its version
                        if (!queriableReference.refresh(DefaultSystemContext.
                          getInstance(), executionContext).verifyVersion()) {
                            resetState();
                        }
                    }
                }

                //prepare goes here if currently uncompiled
                if (m_state != PREPARED) {
                    prepare(queryContext, flags);
                }

                //refuse to execute a statement with compilation errors
                if (m_staticErrors != 0) {
                    throw QueryException.executeStaticErrors();
                }

                try
                {
                    DynamicContext.create(queryContext, m_queryEnvironment,
                      m_optimizationRecord);

                    // Set right after create succeeds, so the finally block tears down only a
                    // dynamic context that really exists.
                    queryRan = true;

                    //obtain a reference to the thread's dynamic context
                    DynamicContext dynamicContext = DynamicContext.
                      getInstance();

                    //get the outbound chararray reference
                    CharArrayReference outbound = dynamicContext.getOption(
                      XQueryOptions.OUTBOUND_TRANSFORMATION);

                    //if the outbound transformation is present
                    if (outbound != null) {
                        //wrap the output in the transformation
                        outputSequence = new TransformationSequence(
                          dynamicContext, OutputSequenceWrapper.
                          wrap(dynamicContext, outputSequence),
                            outbound);
                    } else {
                        outputSequence = OutputSequenceWrapper.
                          wrap(dynamicContext, outputSequence);
                    }

                    //assign the thread's context loader to a thread loader
                    currentThread.setContextClassLoader(XQueryClassLoader.
                      getInstance());

                    //assume we are going to raise an error for any abnormal
                    //exit from the query
                    dynamicContext.setError(true);

                    //capture timing data
                    long executionTime = 0;

                    if (m_isTimed) {
                        executionTime = System.currentTimeMillis();
                    }

                    //execute the compiled byte-code; the trace output is completed afterwards,
                    //which writes what fn:trace stored to the log
                    TraceOutputSequence traceOutputSequence = new TraceOutputSequence(dynamicContext);
                    m_queryProgram.execute(dynamicContext, outputSequence, traceOutputSequence);
                    traceOutputSequence.setComplete();

                    //calculate execution time
                    if (m_isTimed) {
                        // Timing goes to standard error, not to the log, and covers only the
                        // program's execute call. For example, a start of 1000 ms and an end of
                        // 1250 ms prints 250ms.
                        System.err.println();
                        System.err.println("Execution time: " +
                          (System.currentTimeMillis() - executionTime) + "ms.");
                        System.err.println();
                        // the generated code times its paths under -Dxquery.timing
                        if (Debug.TIMING) {
                            TimingDebug.report();
                        }
                    }

                    dynamicContext.setError(false);
                }
                catch (AssertionError assertionError)
                {
                    // An assertion failure inside the run is logged and swallowed. It is not
                    // rethrown, so execute can still return true.
                    log.error("Assertion error", assertionError);
                }
            }
        }
        catch (TLException tlException) {
            throw tlException;
        }
        catch (QueryTerminatedException q) {
            // The terminated-query exception is caught separately so the Throwable handler below
            // does not log it and wrap it.
            ; // a terminated query is not reported as an error
        }
        catch (Throwable throwable) {
            log.error("UncheckedException", throwable);
            // Any other failure is logged and rethrown wrapped in a TLException. TLException is
            // rethrown above as-is, without being wrapped again.
            throw new TLException(throwable);
        }
        finally
        {
            //reset the thread execution context class loader
            currentThread.setContextClassLoader(classLoader);

            //mark outputSequence as complete
            outputSequence.setComplete();

            //destroy the DynamicContext, if created
            if (queryRan) {
                DynamicContext.tearDown();
            }

            //increment the execution count
            ++m_executionCount;

            //trigger query execution end event
            if (m_xqueryEventNotifier.isActive()) {
                m_xqueryEventNotifier.notifyEventListeners(XQueryEventFactory.
                  queryExecuteEnd(this, queryContext));
            }
        }

        // m_dynamicErrors is set to 0 in the constructor, so the result here reflects only what
        // other code stores in it.
        return m_dynamicErrors == 0;
    }

    /**
     * Close the current statement and release its query environment.
     *
     * @throws TLException  if an unchecked error is encountered.
     */
    public void close() throws TLException
    {
        assert m_queryEnvironment != null :
          "AbstractXQueryStatement::execute(): m_queryEnvironment is null.";

        assert m_queryEnvironment.getExecutionContext() != null :
          "AbstractXQueryStatement::execute(): execution context is null.";

        ExecutionContext executionContext = m_queryEnvironment.
          getExecutionContext();

        assert executionContext != null :
          "AbstractXQueryStatement::execute(): executionContext is null.";

        Log log = executionContext.getLog();

        assert log != null :
          "AbstractXQueryStatement::execute(): log is null.";

        //reset any context references that may exist
        m_queryEnvironment = null;

        //set close state
        m_state = CLOSED;

        //trigger close event
        if (m_xqueryEventNotifier.isActive()) {
            m_xqueryEventNotifier.notifyEventListeners(XQueryEventFactory.
              queryClosed(this));
        }
    }

    /**
     * Return a Boolean set to true if this statement has been prepared. If not
     * prepared, the <code>prepare()</code> method should be called before
     * executing the statement.
     *
     * @return true if this statement is fully prepared and ready to execute,
     *         false if this is not the case.
     */
    public final boolean isPrepared()
    {
        return m_state == PREPARED;
    }

    /**
     * Return a Boolean set to true if this statement has been closed.
     *
     * @return true if closed.
     */
    public final boolean isClosed()
    {
        return m_state == CLOSED;
    }

    /**
     * Return the number of times this statement has been executed.
     *
     * @return execution count.
     */
    public final int getExecutionCount()
    {
        return m_executionCount;
    }

    /**
     * Set the execution level to use when preparing or executing this
     * statement.
     *
     * @param executionLevel  level used to prepare/execute this statement.
     */
    public final void setExecutionLevel(int executionLevel)
    {
        m_executionLevel = executionLevel;
    }

    /**
     * Return the current execution level, which could be the default
     * value or a value last obtained via a call to setExecutionLevel().
     *
     * @return execution level used to prepare/execute this statement.
     */
    public final int getExecutionLevel()
    {
        return m_executionLevel;
    }

    /**
     * Return the full XQuery expression bound to this statement.
     *
     * @return full XQuery source.
     */
    public final CharArrayReference getStatement()
    {
        return m_statement;
    }

    /**
     * Resets the executabtility of this query statement to an unprepared
     * state, so that the next execution prepares it again.
     */
    public final void resetState()
    {
        m_state = INITIALIZED;
    }

    /**
     * Override the current optimization record for this statement. By default,
     * the <code>DefaultOptimizationRecord</code> instance is assigned.
     *
     * @param optimizationRecord  optimization record to associate and use
     *                            with this statement.
     */
    public final void overrideOptimizationRecord(OptimizationRecord
      optimizationRecord)
    {
        m_optimizationRecord = optimizationRecord;
    }

    /**
     * Binds any global variables of the execution context.
     *
     * @param executionContext  execution context from which to bind
     *                          globals.
     */
    protected void bindGlobals(ExecutionContext executionContext,
      StaticContext staticContext) throws TLException
    {
        executionContext.bindGlobals(staticContext);
    }

    /**
     * Decorates the current query body with any query global variables in
     * StaticContext.
     *
     * @param queryBody  current query expression.
     * @return decorated queryBody
     */
    private Sequence bindGlobals(Sequence queryBody)
    {
        //get global variables from StaticContext
        Iterator i = StaticContext.getInstance().getGlobals();

        //wrap the query body in a let expression for each global
        while (i.hasNext()) {
            Variable variable = (Variable)i.next();

            //external variables are bound as ExternalVariableExpressions
            if (variable.isExternal()) {
                // Every external global must be an ExternalVariableExpression. The cast throws
                // otherwise.
                queryBody = new LetExpression(
                  (ExternalVariableExpression)variable,
                    queryBody);
            }
            else {
                queryBody = new LetExpression(variable, queryBody);
            }
        }

        return queryBody;
    }

    /**
     * Prepare all of the user defined functions found in the static context.
     *
     * @param optimizationLevel  optimization level.
     * @param queryContext       query context used when the query was
     *                           compiled.
     * @param log                logging interface.
     * @param staticContext      static context reference for use during
     *                           preparation.
     * @throws TLException       if an unchecked error occurs prior to or
     *                           during prepare.
     */
    public final void prepareUserDefinedFunctions(final int optimizationLevel,
      final QueryContext queryContext, final Log log,
        final StaticContext staticContext) throws TLException
    {
        Iterator i;
        FunctionDefinition currentDefinition;

        //resolve user defined function signatures in StaticContext
        i = staticContext.getFunctionDefinitions();

        //decorate all the function definitions in this context
        while (i.hasNext()) {
            currentDefinition = (FunctionDefinition)i.next();

            //if we are in deocrate level at least
            if (m_executionLevel >= 2) {
                //decorate the definition
                currentDefinition.decorate(staticContext);
            }
        }
    }

    /**
     * Marks decoration complete for all user-defined functions in the
     * static context.
     */
    private final void markDecorationComplete(StaticContext staticContext)
    {
        Iterator i;
        FunctionDefinition currentDefinition;

        //get all the function definitions in this context
        i = staticContext.getFunctionDefinitions();

        //for all the function definitions in this context
        while (i.hasNext()) {
            currentDefinition = (FunctionDefinition)i.next();

            //if we are in decorate mode at least
            if (m_executionLevel >= 2) {
                //inform the definition that decoration is complete
                currentDefinition.decorationComplete();
            }
        }
    }

    /**
     * Marks any user-defined function as having recursion, if it indeed
     * calls itself recursively in its function body evaluation.
     */
    private final void identifyRecursion(StaticContext staticContext)
      throws TLException
    {
        Iterator i;

        //if we are in decorate mode at least
        if (m_executionLevel >= 2) {
            //get all the function definitions in this context
            i = staticContext.getFunctionDefinitions();

            //identify any recursive calls through the definition
            while (i.hasNext()) {
                ((FunctionDefinition)i.next()).identifyRecursion();
            }

            //all definitions have called identify so it is now
            //safe to call inlineRecursive
            i = staticContext.getFunctionDefinitions();

            while (i.hasNext()) {
                ((FunctionDefinition)i.next()).inlineRecursive();
            }
        }
    }

    /**
     * Trigger method for simplification of all
     * user defined function bodies. Once all
     * function bodies are simplified, this method
     * also resolves and assigns return types.
     *
     * @param context  current <code>StaticContext</code> reference.
     * @throws TLException  if an unchecked error is triggered.
     */
    private final void simplifyUDFFunctionBodies(StaticContext context)
      throws TLException
    {
        Iterator implementations = context.getFunctionDefinitions();
        FunctionDefinition next;

        while (implementations.hasNext()) {
            next = (FunctionDefinition)implementations.next();
            next.simplifyFunctionBodies();
            next.resolveReturnTypes(context);
        }
    }

    /**
     * Create an array of UDFExecutionPlan objects and store
     * in the returned array.
     *
     * @param staticContext      current StaticContext reference.
     * @param optimizationLevel  optimization level in effect
     *                           for this library.
     * @return array of meta defined logical execution plans.
     * @throws TLException  if an unchecked exception thrown.
     */
    private final UDFExecutionPlan[][] createUDFExecutionPlans(
      StaticContext staticContext, int optimizationLevel) throws TLException
    {
        Iterator implementations = staticContext.getFunctionDefinitions();
        int count = staticContext.getFunctionDefinitionCount();

        //allocate an array of UDFExecutionPlan array
        UDFExecutionPlan[][] udfPlans = new UDFExecutionPlan[count][];
        int currIndex = 0;

        //if we are in assemble mode or higher
        if (m_executionLevel >= 3) {
            FunctionDefinition currentDefinition;
            UDFExecutionPlan[] nextSet;

            while (implementations.hasNext()) {
                currentDefinition = (FunctionDefinition)implementations.next();

                //create execution plan array
                nextSet = currentDefinition.getExecutionPlans(staticContext,
                  m_uniqueId);

                //optimize the UDF execution plans if at level of optimize or
                //higher
                if (m_executionLevel >= 4) {
                    for (int i = 0; i < nextSet.length; i++) {
                        // The optimizer's result is discarded here, so only changes made to each
                        // plan in place take effect.
                        Optimizer.getOptimizer(optimizationLevel).
                          optimize(staticContext, m_optimizationRecord,
                            nextSet[i]);
                    }
                }

                udfPlans[currIndex++] = nextSet;
            }
        }

        return udfPlans;
    }

    /**
     * Generate a byte-code compatible java class using the proper code
     * generator provided based on current flags and configuration.
     *
     * @param uniqueId       unique ID to assign.
     * @param executionPlan  plan to output into byte-code.
     * @param udfPlans       plans for user defined functions.
     * @param outputDir      output directory.
     */
    protected XQueryClassInstance codeGenerate(
      CharArrayReference uniqueId, ExecutionPlan executionPlan,
        UDFExecutionPlan[][] udfPlans, CharArrayReference outputDir,
          CharArrayReference includeTiming) throws TLException
    {
        //if we have source output in the params, output the source
        if (outputDir != null) {
            CodeListing.output(outputDir, executionPlan, "unmapped.xml");
        }

        //map control flow
        executionPlan.mapControlFlow();

        //extract and store flags for code generator here
        int flags = 0;

        //timing flag
        if (XSDBoolean.parse(includeTiming, false).booleanValue()) {
            // Bit 2 requests timing and bit 1 requests listing. For example, both set gives 3.
            flags |= 2;
        }

        //if we have source output in the general params
        if (outputDir != null) {
            //output the mapped plan
            CodeListing.output(outputDir, executionPlan, "mapped.xml");

            //add listing to flags
            flags |= 1;
        }

        //generate class and instantiate
        XQueryClassInstance classInstance = new XQueryClassInstance(uniqueId,
          flags);

        //generate the code
        CodeGenerator.generate(classInstance, executionPlan, udfPlans);

        //if we have source output as a param, output source
        if (outputDir != null) {
            //output the generated byte-code listing
            CodeListing.output(outputDir, classInstance,
              classInstance.getByteCode());
        }

        return classInstance;
    }

    /**
     * Obtain the current optimization level for this query.
     *
     * @return optimization level used for building this execution plan.
     */
    private final int getOptimizationLevel(QueryRuntime queryRuntime)
    {
        assert queryRuntime != null :
          "AbstractXQueryStatement::getOptimizationLevel(): queryRuntime is" +
          " null.";

        // -1 means the OPTIMIZE option was absent. It is passed to Optimizer.getOptimizer
        // unchanged.
        int result = -1;

        //set a reference to the desired optimization level
        CharArrayReference optimizationLevel =
          queryRuntime.getOption(XQueryOptions.OPTIMIZE);

        //if the optimization level was not null check
        if (optimizationLevel != null) {
            //set the optimize level
            result = XSDInt.parseInt(optimizationLevel);
        }

        return result;
    }

    /**
     * Finalize the UDF call references inside of compiled
     * meta plans.
     *
     * @param bodyPlan  xquery body execution plan.
     * @param udfPlans  optimized UDF plans.
     */
    private final void finalizeUDFCalls(ExecutionPlan bodyPlan,
      UDFExecutionPlan[][] udfPlans)
    {
        ArrayList allPlans = new ArrayList();
        allPlans.add(bodyPlan);

        //allocate index pointers
        int i, j;

        //copy all the udf references to the main list
        for (i = 0; i < udfPlans.length; i++) {
            for (j = 0; j < udfPlans[i].length; j++) {
                allPlans.add(udfPlans[i][j]);
            }
        }

        ExecutionPlan next;
        PlanStep current;

        //walk the steps of all the defined execution plans
        for (i = 0; i < allPlans.size(); i++) {
            next = (ExecutionPlan)allPlans.get(i);
            current = next.head();


            //while more steps remain
            while (current != null)
            {
                // The walk visits every step of the body plan and the UDF plans, but nothing is
                // done with a non-logical step.
                if (!current.isLogical()) {
                }

                current = current.next();
            }
        }
    }
}
