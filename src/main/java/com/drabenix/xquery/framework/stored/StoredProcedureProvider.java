package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/** An <code>OutputSequenceProvider</code> instance for a procedure.
 * @see com.drabenix.xquery.io.OutputSequenceProvider
 * @see QueryContext
 */
public class StoredProcedureProvider
    implements OutputSequenceProvider, QueryContext
{
    /** The dynamic context instance.
     */
    private DynamicContext m_dynamicContext;

    /** The parent <code>QueryContext</code> instance.
     */
    private QueryContext m_parentQueryContext;

    /** The index into the query resource table of the <code>QName</code>
     * referencing the procedure.
     */
    private int m_qNameIndex;

    /** The stored procedure.
     */
    private StoredProcedure m_storedProc;

    /** Indicates whether <code>next()</code> needs to be called (aggregate).
     */
    private boolean m_next;
    
    /** A list of external variable declarations.
     */
    private ArrayList m_externalVariables;
    
    /** An iterator over the external variable declarations.
     */
    private Iterator m_externalVariableIterator;

    /** Constructs an <code>OutputSequenceProvider</code> instance
     * of a stored procedure.
     * @param dynamicContext the dynamic context instance
     * @param qNameIndex the index into the query resource table of the <code>QName</code>
     * referencing the stored procedure
     */
    public StoredProcedureProvider(final DynamicContext dynamicContext, final int qNameIndex)
        throws TLException
    {
        // Calls are forwarded to the parent context of the caller's dynamic context, so logging,
        // streams and options are shared with the calling query.
        m_dynamicContext = dynamicContext;
        m_parentQueryContext = dynamicContext.getQueryContext();
        m_qNameIndex = qNameIndex;
        init();
    }

    /** Binds a (large) value to the next external variable of the stored procedure.
     * @param inputSequence the <code>InputSequence</code> instance to be bound
     */
    public void bind(final InputSequence inputSequence)
        throws TLException
    {
        assert null != inputSequence : "StoredProcedureProvider::bind(InputSequence): inputSequence is null.";
        // Each bind consumes the next declared variable in order; binding more values than are
        // declared makes the iterator throw NoSuchElementException.
        ExternalVariableFactory.bind((ExternalVariable)m_externalVariableIterator.next(), inputSequence, true);
    }

    /** Binds a value to the next external variable of the stored procedure.
     * @param value the <code>TypedValue</code> instance to be bound
     */
    public void bind(final TypedValue value)
        throws TLException
    {
        assert null != value : "StoredProcedureProvider::bind(TypedValue): typedValue is null.";
        // The false flag marks a single value, compared with the input sequence bind above, which
        // passes true.
        ExternalVariableFactory.bind((ExternalVariable)m_externalVariableIterator.next(), value, false);
    }

    /** Indicates the type of <code>provide()</code> method that may be called.
     * @return true if only the <code>provide(QueryRuntime, OutputSequence)</code> method may be called,
     * otherwise false (execute the <code>next(QueryRuntime)</code> and <code>provide(QueryRuntime, OutputSequence)</code> methods)
     */
    public boolean isAggregated()
    {
        // Aggregated means the result is produced by one provide() call and not item by item.
        return true;
    }

    /** Indicates whether the aggregated result is still to be provided; true on the first call only.
     * @param queryRuntime the query runtime instance
     * @return true if a value is available, otherwise false
     */
    public boolean next(final QueryRuntime queryRuntime)
        throws TLException
    {
        // next() is true only the first time, so the procedure runs once for each provider.
        final boolean next = m_next;
        m_next = false;
        return (next);
    }

    /** Returns the content of the stored procedure.
     * @param queryRuntime the query runtime instance
     * @param outputSequence the output sequence receiving the next set of XDM instances
     */
    public void provide(final QueryRuntime queryRuntime, final OutputSequence outputSequence)
        throws TLException
    {
        try
        {
            execute(outputSequence);
        }
        catch (Exception e)
        {
            // TLExceptions pass through unchanged; any other exception is wrapped so callers see
            // one exception type.
            throw ((e instanceof TLException) ? (TLException)e : new TLException(e));
        }
    }

    /** Returns the document URI.
     * @return qualified URI for the document
     */
    public CharArrayReference getDocumentURI()
        throws TLException
    {
        // A stored procedure result has no document URI.
        return null;
    }

    /** Release the <code>OutputSequenceProvider</code> instance.
     */
    public void release()
        throws TLException
    {
// nothing to do
    }

    /** Returns the base URI.
     * @return base AnyURI value
     */
    public CharArrayReference getBaseURI()
        throws TLException
    {
        return null;
    }

    /** Logs a message.
     * @param priority the message priority (DEBUG, INFO, WARN, ERROR, FATAL)
     * @param message the message
     * @return true if the message was logged to a configured device, false otherwise
     */
    public boolean log(final int priority, final String message)
    {
        return m_parentQueryContext.log(priority, message);
    }

    /** Logs a message.
     * @param priority the message priority (DEBUG, INFO, WARN, ERROR, FATAL)
     * @param message the message
     * @return true if the message was logged to a configured device, false otherwise
     */
    public boolean log(final int priority, final CharArrayReference message)
    {
        return m_parentQueryContext.log(priority, message);
    }

    /** Logs a message.
     * @param priority the message priority (DEBUG, INFO, WARN, ERROR, FATAL)
     * @param message the message
     * @return true if the message was logged to a configured device, false otherwise
     */
    public boolean log(final int priority, final TLMessageEnabled message)
    {
        return m_parentQueryContext.log(priority, message);
    }

    /** Gets the external variable declarations of the stored procedure.
     * @return an <code>Iterator</code> over the declarations
     */
    public Iterator getBindings()
    {
        // This is a fresh iterator over the same list, so it does not move the bind position.
        return m_externalVariables.iterator();
    }

    /** Gets a stream associated with this query.
     * @param streamId the unique stream identifier
     * @return an <code>InputStream</code> instance associated with the identifier
     * @exception IOException if an IO error occurs
     */
    public InputStream getStream(final int streamId)
        throws IOException
    {
        return m_parentQueryContext.getStream(streamId);
    }

    /** Gets the number of streams associated with this query.
     * @return the number of streams
     * @exception IOException if an IO error occurs
     */
    public int getStreamCount()
        throws IOException
    {
        return m_parentQueryContext.getStreamCount();
    }

    /** Gets the implicit context associated with this query.
     * @return a <code>Queriable</code> instance
     */
    public Queriable getImplicitContext()
    {
        // The stored procedure runs with no implicit context item.
        return null;
    }

    /** Gets the value associated with a key.
     * @param key a key name
     * @return the value associated to the key
     */
    public CharArrayReference getOption(final QName key)
    {
        return m_parentQueryContext.getOption(key);
    }

    /** Sets the value associated with a key.
     * @param key a key name
     * @param value the value to be associated to the key
     */
    public void setOption(final QName key, final CharArrayReference value)
    {
        m_parentQueryContext.setOption(key, value);
    }

    /** Executes the stored procedure.
     * @param resultCollector the output sequence that will receive the next set of XDM instances
     */
    private void execute(final OutputSequence resultCollector)
        throws Exception
    {
        m_storedProc.execute(this, resultCollector);
    }

    /** Initializes the aggregation state; called again before each call binds its values.
     */
    public void init()
        throws TLException
    {
        // The procedure is looked up by the local name of the QName at the given index, so the
        // namespace part is ignored.
        final QName qName = m_dynamicContext.getQName(m_qNameIndex);
        m_storedProc = m_dynamicContext.getStoredProcedure(qName.getLocalName());
        m_next = true;
        m_externalVariables = m_storedProc.getExternalVariables();
        // The bind position starts at the first declared variable.
        m_externalVariableIterator = m_externalVariables.iterator();
    }
}
