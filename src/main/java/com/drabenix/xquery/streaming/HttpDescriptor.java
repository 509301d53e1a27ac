/*
 * Supplies one document read from an HTTP URL through a single HttpURLConnection. Whichever of
 * getStream or exists runs first opens that connection, and both then reuse it. getStream turns
 * failures into query exceptions, while exists reports them as false.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDescriptor
    implements StreamDescriptor
{
    private CharArrayReference  m_httpURI;
    /**
     * Null until the first getStream or exists call. A copy made by newInstance starts with none,
     * so it opens its own connection.
     */
    private HttpURLConnection   m_connection;

    /**
     * Creates a new HTTPStream from the supplied uri specification.
     */
    public HttpDescriptor(CharArrayReference uri)
    {
        assert uri != null : "HttpDescriptor(): httpURI is null.";
        m_httpURI = uri;
    }

    public HttpDescriptor(HttpDescriptor src)
    {
        m_httpURI = src.m_httpURI;
    }

    /**
     * The flag is ignored, since every instance describes exactly one document.
     */
    public final StreamDescriptor newInstance(boolean isDocument)
    {
        return new HttpDescriptor(this);
    }

    public final boolean isDocument()
    {
        // Always true, so ParserProvider treats an HTTP source as a single-document stream and
        // stops after it.
        return true;
    }

    public final CharArrayReference getOriginatingURI()
    {
        return m_httpURI;
    }

    public final CharArrayReference getDocumentURI()
    {
        return m_httpURI;
    }

    /**
     * Returns the <code>InputStream</code> of the connection to the URI,
     * opening the connection if needed.
     */
    public InputStream getStream(QueryRuntime queryRuntime)
        throws TLException
    {
        try
        {
            // After exists has run, the stream comes from that same connection, so no second one
            // is opened.
            if (m_connection != null)
                return m_connection.getInputStream();

            URL url = new URL(m_httpURI.toString());
            m_connection = (HttpURLConnection) url.openConnection();
            return m_connection.getInputStream();
        }
        catch (MalformedURLException e)
        {
            throw QueryIOException.malformedUri(e, m_httpURI.toString());
        }
        catch (IOException e)
        {
            throw QueryIOException.uriNotLoaded(e, m_httpURI.toString());
        }
    }

    public final boolean isWellFormed()
    {
        return true;
    }

    public void close(InputStream istream)
        throws TLException
    {
        // A failed close is ignored. The connection field is kept, so later calls on this instance
        // reuse it.
        try { istream.close(); } catch (IOException e) { }
    }

    public boolean exists(QueryRuntime queryRuntime)
        throws TLException
    {
        // Unlike getStream, a malformed URI or an I/O failure is returned as false rather than
        // thrown.
        try
        {
            // Once a connection exists its response code is checked without opening another.
            if (m_connection != null) return m_connection.getResponseCode() == HttpURLConnection.HTTP_OK;

            URL url = new URL(m_httpURI.toString());
            m_connection = (HttpURLConnection) url.openConnection();
            return m_connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        }
        catch (java.net.MalformedURLException e)
        {
            return false;
        }
        catch (java.io.IOException e)
        {
            return false;
        }
    }

    public final CharArrayReference getTransformation(QueryRuntime queryRuntime)
    {
        return null;
    }

    // does nothing
    public void targetDocument(QueryRuntime queryRuntime, CharArrayReference uri)
        throws TLException
    {}
}
