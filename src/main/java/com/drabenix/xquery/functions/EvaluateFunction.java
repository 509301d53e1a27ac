package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;

//\\//\\//\\//\\//\\//\\//
//\\  EvaluateFunction //\\
//\\//\\//\\//\\//\\//\\//
/**
 * The evaluate() function. Evaluates an XQuery query given as a string,
 * implemented in Java.
 */
public final class EvaluateFunction
{
    /**
     * Returns a lazy sequence; the query text is only compiled and run when the proxy asks the
     * provider to provide, not here.
     */
    public static InputSequence evaluate(XSString query)
    throws TLException
    {
        DynamicContext dynamicContext = DynamicContext.getInstance();
        return new ProxiedIOSequence(dynamicContext,new OutputSequenceProviderImpl(query),dynamicContext.getVirtualDefinition());
    }

    /**
     * Implements the body of Evaluate().
     */
    public static final class OutputSequenceProviderImpl implements OutputSequenceProvider
    {
        final CharArrayReference m_query;

        /**
         * Indicates if the value has already been returned.
         */
        private boolean m_isFirst = true;

        /**
         * Constructs an OutputSequenceProviderImpl to provide the body's result.
         * @param query The query to be executed. May not be <code>null</code>.
         */
        public OutputSequenceProviderImpl(XSString query)
        {
            assert(query!=null):"EvaluateFunction:OutputSequenceProviderImpl(): query is null.";
            // The query is copied so later changes to the caller's string cannot alter what is
            // executed.
            m_query = query.copy(true);
        }

        /**
         * Creates an XQueryStatement object and passes it the query on creation.
         * Executes it passing the received OutputSequence, then closes the statement.
         * @param queryRuntime Current query runtime context. Not used.
         * @param outputSequence Where the provided sequence must output to.
         */
        public void provide(QueryRuntime queryRuntime,OutputSequence outputSequence)
        throws TLException
        {
            DynamicContext dynamicContext = DynamicContext.getInstance();
            XQueryEngine xqueryEngine = dynamicContext.getQueryEnvironment().getXQueryEngine();

            // The statement is created before the try block, so close() runs only for a statement
            // that was actually created.
            XQueryStatement xqueryStatement = xqueryEngine.createTransientQuery(m_query);

            QueryContext queryContext = dynamicContext.getQueryContext();
            try
            {
                xqueryStatement.prepare(queryContext);
                xqueryStatement.execute(queryContext,outputSequence);
            }
            finally
            {
                // Closing in finally releases the statement even when prepare or execute throws.
                xqueryStatement.close();
            }
        }

        /**
         * Executing a query yields an aggregated sequence.
         * @return Always true.
         */
        public boolean isAggregated()
        {
            // The whole query result is written in one provide call, so the proxy treats it as a
            // single aggregated sequence.
            return true;
        }

        /**
         * Returns <code>true</code> on the first call only.
         */
        public boolean next(QueryRuntime queryRuntime)
        throws TLException
        {
            // Reports exactly one item: true on the first call, false on every later call, so
            // provide runs once per provider instance.
            return (m_isFirst)?returnFirst():false;
        }

        /**
         * This implementation always return <code>null</code>.
         */
        public CharArrayReference getDocumentURI()
        throws TLException
        {
            return null;
        }

        /**
         * Nothing to release.
         */
        public void release()
        throws TLException
        {
        }

        /**
         * Prepares to return the first value.
         * @return <code>true</code>.
         */
        private boolean returnFirst()
        {
            m_isFirst = false;
            // We return always true to signal there is at least one element.
            return true;
        }
    }
}
