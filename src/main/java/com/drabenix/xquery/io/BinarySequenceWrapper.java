/*
 * Exposes an InputSequence through ProxiedIOSequence as binary content. Advancing is delegated
 * straight to the wrapped sequence. An InputSequenceRouter supplies the proxy's content by having
 * the wrapped sequence write its current item as binary, through a RawOutputSequence that wraps
 * the target output with UTF-8. A GenericSchemaDefinition is passed to the proxy, and releasing
 * the router ends the wrapped sequence.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;

public class BinarySequenceWrapper extends ProxiedIOSequence
{
    private InputSequence m_inputSequence;

    public BinarySequenceWrapper(QueryRuntime queryRuntime, InputSequence inputSequence)
    {
        super(queryRuntime, new InputSequenceRouter(inputSequence), new GenericSchemaDefinition());
        m_inputSequence = inputSequence;
    }

    public boolean hasNext() throws TLException
    {
        return m_inputSequence.hasNext();
    }

    public boolean next() throws TLException
    {
        return m_inputSequence.next();
    }

    /**
     * Provider used by the proxy. It is not aggregated and has no document URI.
     */
    private static class InputSequenceRouter implements OutputSequenceProvider
    {
        private final InputSequence m_inputSequence;

        private InputSequenceRouter(InputSequence inputSequence)
        {
            m_inputSequence = inputSequence;
        }

        public final boolean isAggregated()
        {
            return false;
        }

        public boolean next(QueryRuntime queryRuntime) throws TLException
        {
            return m_inputSequence.next();
        }

        public final void provide(QueryRuntime queryRuntime, OutputSequence outputSequence) throws TLException
        {
            // The caller's OutputSequence is wrapped in a RawOutputSequence, so the wrapped
            // sequence's storeAsBinary writes through it.
            m_inputSequence.storeAsBinary(new RawOutputSequence(outputSequence, 0, "UTF-8"));
        }

        public final CharArrayReference getDocumentURI() throws TLException
        {
            return null;
        }

        public void release() throws TLException
        {
            // Releasing the provider ends the wrapped sequence, so it must not be advanced
            // afterwards.
            m_inputSequence.end();
        }
    }
}
