/*
 * Runs a query string supplied at run time as a nested transient query and writes its result into
 * the caller's output sequence. The generated code calls init first, then binds the call arguments
 * after the first from last to first through bindValue or bindSequence, then calls bindQuery.
 * provide then prepares the query, pairs the bound values in order with the external variables its
 * metadata declares, and executes it under a context whose bindings are those variables. next
 * reports one step per init, because provide writes the whole result.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryMetaData;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An {@link OutputSequenceProvider} implementation for the <code>evaluate</code> function.
 * <p/>
 */
public final class FNEvaluateOutputSequenceProvider
       implements OutputSequenceProvider {
        
    /**
     * Query text set by bindQuery; init resets it to CharArrayReference.NULL_REFERENCE.
     */
    private CharArrayReference m_query;
    /**
     * Pending values in argument order. Each bind call adds to the front and the arguments arrive
     * last first, so binding argument 2 and then argument 1 leaves the list as [1, 2].
     */
    private LinkedList m_externalVariableValueList = new LinkedList();
    /**
     * External variables that bind has given values, handed out as the bindings of the wrapped
     * context.
     */
    private List m_bindedExternalVariableList = new ArrayList();
    /**
     * True until next has returned true once.
     */
    private boolean m_isFirst;
    /**
     * Position in m_externalVariables of the next variable that bind fills; only
     * nextExternalVariableImpl advances it.
     */
    private int m_nextBindIndex = 0;
    private ExternalVariable[] m_externalVariables;

    public FNEvaluateOutputSequenceProvider() {                
            init();
    } 

    /**
     * Returns the provider to its empty state so one instance can be reused for a new call; the
     * generated code calls it before any binding.
     */
    public void init() {
            m_isFirst = true;
            m_query = CharArrayReference.NULL_REFERENCE;
            m_nextBindIndex = 0;
            m_externalVariables = null;
            m_externalVariableValueList.clear();
            m_bindedExternalVariableList.clear();   
    }

    public void bindQuery(TypedValue query) {
        assert null != query: "FNEvaluate.OutputSequenceProviderImpl::setQuery(CharArrayReference): query is null.";
        // The query is bound after all argument values but before bind has used any external
        // variable.
        assert 0 == m_nextBindIndex : "FNEvaluate.OutputSequenceProviderImpl::setQuery(CharArrayReference): invalid nextBindIndex.";

        m_query = query;
    }

    public void bindSequence(InputSequence inputSequence) throws TLException {
        assert null != inputSequence: "FNEvaluate.OutputSequenceProviderImpl::bindSequence(InputSequence): inputSequence is null.";
       
        // Adding at the front undoes the reverse order in which the arguments are bound; true
        // marks a sequence value.
        m_externalVariableValueList.addFirst(new BindReference(inputSequence, true));
    }

    public void bindValue(TypedValue typedValue) throws TLException {
        assert null != typedValue: "FNEvaluate.OutputSequenceProviderImpl::bindValue(TypedValue): typedValue is null.";

        m_externalVariableValueList.addFirst(new BindReference(typedValue, false));
    }

    private void setMetaData(XQueryMetaData metaData) {
            m_externalVariables = metaData.getExternalVariables();
    }

    public void provide(QueryRuntime queryRuntime,
                        OutputSequence outputSequence)
                        throws TLException {
            DynamicContext dynamicContext = DynamicContext.getInstance();
            XQueryEngine xqueryEngine = dynamicContext.getQueryEnvironment().getXQueryEngine();
            XQueryStatement xqueryStatement = xqueryEngine.createTransientQuery(m_query);
            QueryContext queryContext = dynamicContext.getQueryContext();

            try {
                // Metadata can only be read after prepare, and it must be set before bind, which
                // indexes the declared external variables.
                xqueryStatement.prepare(queryContext, 1L);
                setMetaData(xqueryStatement.getMetaData());
                bind();
                xqueryStatement.execute(wrap(queryContext), outputSequence);
            } finally {
                // The transient statement is closed even when prepare, binding or execution
                // throws.
                xqueryStatement.close();
            }
    }

    public boolean isAggregated() {
            return true;
    }

    /**
     * Yields a single step per init: the first call returns true and clears m_isFirst, and later
     * calls return false.
     */
    public boolean next(QueryRuntime queryRuntime) throws TLException {
            return m_isFirst ? returnFirst() : false;
    }

    public CharArrayReference getDocumentURI() throws TLException {
            return null;
    }

    public void release() throws TLException {
    }

    /**
     * Pairs the i-th pending value with m_externalVariables[i], so the first pending value goes to
     * the first declared variable; more pending values than declared variables raise
     * ArrayIndexOutOfBoundsException.
     */
    private void bind() {
            Iterator i = m_externalVariableValueList.iterator();
            while (i.hasNext()) {
                    BindReference br = (BindReference) i.next();
                    ExternalVariable ev = nextExternalVariableImpl();
                    ExternalVariableFactory.bind(ev, br.m_item, br.m_isSequence);
                    m_bindedExternalVariableList.add(ev);
            }

    }

    /**
     * Every method delegates to the enclosing query context except getBindings, which exposes only
     * the variables filled by bind.
     */
    private QueryContext wrap(final QueryContext queryContext) {
            // wrap the QueryContext so that its bindings are the bound external variables
            return new QueryContext() {
                            public CharArrayReference getBaseURI() throws TLException {
                                    return queryContext.getBaseURI();
                            }

                            public boolean log(int priority, String message) {
                                    return queryContext.log(priority, message);
                            }

                            public boolean log(int priority, CharArrayReference message) {
                                    return queryContext.log(priority, message);
                            }

                            public boolean log(int priority, TLMessageEnabled message) {
                                    return queryContext.log(priority, message);
                            }

                            public Iterator getBindings() {
                                    return m_bindedExternalVariableList.iterator();
                            }

                            public InputStream getStream(int index) throws IOException {
                                    return queryContext.getStream(index);
                            }

                            public int getStreamCount() throws IOException {
                                    return queryContext.getStreamCount();
                            }

                            public Queriable getImplicitContext() {
                                    return queryContext.getImplicitContext();
                            }
                            
                        public com.drabenix.util.CharArrayReference getOption(QName name)
                        {
                            return queryContext.getOption(name);
                        }

                        public void setOption(QName name, CharArrayReference value)
                        {
                            queryContext.setOption(name, value);
                        }
            };
    }
    
    /**
     * One pending value; m_isSequence records whether it came from bindSequence rather than
     * bindValue and is passed on to ExternalVariableFactory.bind.
     */
    private class BindReference {
        private Item m_item;
        private boolean m_isSequence;

        private BindReference(Item item, boolean isSequence) {
            m_item = item;
            m_isSequence = isSequence;
        }
    }

    private boolean returnFirst() {
            m_isFirst = false;
            return true;
    }

    private ExternalVariable nextExternalVariableImpl() {
            return m_externalVariables[m_nextBindIndex++];
    }
}
