package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.io.RawOutputSequence;

import java.io.IOException;
import java.io.InputStream;

public class ParserProvider
    implements StreamProvider
{
    private final CharArrayReference m_contentType;
    private final StreamDescriptor   m_streamDescriptor;
    private final ParserFactory      m_parserFactory;
    private Parser                   m_parser;
    private InputStream              m_inputStream;

    private final boolean m_isAggregated;

    public ParserProvider(CharArrayReference contentType, StreamDescriptor streamDescriptor,
                          ParserFactory parserFactory)
    {
        assert streamDescriptor != null : "ParserProvider(): streamDescriptor is null.";
        assert parserFactory != null : "ParserProvider(): parserFactory is null.";

        m_contentType      = contentType;
        m_streamDescriptor = streamDescriptor;
        m_parserFactory    = parserFactory;
        m_isAggregated     = parserFactory.isAggregated();
    }

    public final boolean isAggregated()
    {
        // Always false here, whatever the factory reports; the factory's value is kept in
        // m_isAggregated only for internal use.
        return false;
    }

    public final boolean next(QueryRuntime queryRuntime)
        throws TLException
    {
        // Downstream, a call to next followed by a call to route follows.
        // It is OK for next to update the state of it's parser before
        // route has been called because there is always a call to route after
        // next unless an exception occurs.

        // Moving to the next document when the stream descriptor is already
        // associated with a document URI and this stream descriptor refers to
        // to a single document is easy: It is the same document as before.

        if (m_inputStream != null && m_streamDescriptor.isDocument() && !m_isAggregated)
        {
            // There is only a single document stream to deal with.
            // This is simply not the next document.
            m_streamDescriptor.close(m_inputStream);
            m_inputStream = null;

            return false;
        }

        // Created a parser if one doesn't exist.
        // Created a new one if the parser is not reusable if there has
        // already been a parser created.
        boolean parserAllocated = false;

        if (m_parser == null)
        {
            parserAllocated = true;
            m_parser        = m_parserFactory.newParser(queryRuntime, m_streamDescriptor
                                                            .getDocumentURI(), m_contentType);
        }

        // If the parser does the job of reading aggregated
        // streams i.e. parses more than one document, then
        // the next call to the parser may encounter the next
        // document.
        if (m_isAggregated && m_inputStream != null)
        {
            // Only a CompositeParser can move to the next document inside an open stream.
            assert m_parser == null || m_parser instanceof CompositeParser : "ParserProvider::next(): aggregated parsers MUST implement CompositeParser.";

            boolean next = false;

            // wrap the parser's IO exceptions
            try
            {
                // false asks the parser to continue in the stream it already holds rather than
                // starting on a new one.
                next = ((CompositeParser) m_parser).next(m_inputStream, false);
            }
            catch (IOException e)
            {
                throw QueryIOException.streamError(e);
            }

            // We were able to get another document.
            if (next)
            {
                // Another document lies in the current stream, so the stream is kept open and no
                // new one is fetched.
                return true;
            }
        }

        // A parser that is not reusable is replaced before the next stream; one created earlier in
        // this call is still fresh.
        if (!parserAllocated && !m_parser.isReusable())
        {
            m_parser = m_parserFactory.newParser(queryRuntime, m_streamDescriptor
                                                     .getDocumentURI(), m_contentType);
        }

        if (m_inputStream != null)
        {
            m_streamDescriptor.close(m_inputStream);
            m_inputStream = null;

            // We've exhausted this stream descriptor
            // because it's not aggregated.
            if (m_streamDescriptor.isDocument())
            {
                // A single document gives only one stream, so once it has been read there is
                // nothing further.
                return false;
            }
        }

        // For a collection this returns the next file's stream, or null once the files are used
        // up.
        m_inputStream = m_streamDescriptor.getStream(queryRuntime);

        // if we are an aggregated reader, then we will position the stream
        //   either to the next document (which could be the first document)
        //   or to null if there are no further streams
        if (m_isAggregated)
        {
            boolean next = false;

            while ((next == false) && (m_inputStream != null))
            {
                // wrap the parser's IO exceptions
                try
                {
                    // true tells the parser this is a new stream to position at its first
                    // document.
                    next = ((CompositeParser) m_parser).next(m_inputStream, true);
                }
                catch (IOException e)
                {
                    throw QueryIOException.streamError(e);
                }

                if (next == false)
                {
                    // A stream holding no document is skipped and the next one fetched; null ends
                    // the loop. A single document has no next stream: its descriptor would hand
                    // back the same file again.
                    if (m_streamDescriptor.isDocument())
                    {
                        m_streamDescriptor.close(m_inputStream);
                        m_inputStream = null;
                    }
                    else
                    {
                        m_streamDescriptor.close(m_inputStream);
                        m_inputStream = m_streamDescriptor.getStream(queryRuntime);
                    }
                }
            }
        }

        // A null stream here means every source is exhausted, and route and provide must not be
        // called.
        return m_inputStream != null;
    }

    public final void provide(QueryRuntime queryRuntime, OutputSequence output)
        throws TLException
    {
        try
        {
            m_parser.parse(queryRuntime, output, m_inputStream);
        }
        catch (IOException e)
        {
            throw QueryIOException.streamError(e);
        }
    }

    public final CharArrayReference getDocumentURI()
        throws TLException
    {
        assert !m_isAggregated || m_parser instanceof CompositeParser : "ParserProvider::getDocumentURI(): aggregated parsers MUST implement CompositeParser.";

        // For an aggregated stream the URI comes from the parser, since one stream may carry
        // several documents.
        return m_isAggregated ? ((CompositeParser) m_parser).getDocumentURI()
                              : m_streamDescriptor.getDocumentURI();
    }

    public final void release()
        throws TLException
    {
        // Safe to call more than once, because the stream is cleared after it is closed.
        if (m_inputStream != null)
        {
            m_streamDescriptor.close(m_inputStream);
            m_inputStream = null;
        }
    }

    /**
     * Tell any calling code that route is the appropriate function to call on this object.
     */
    public final boolean isDirect()
    {
        return true;
    }

    public final void route(RawOutputSequence output)
        throws TLException
    {
        // Passes the raw stream on without parsing; route depends on next having just returned
        // true.
        output.route(m_inputStream);
    }
}
