package com.drabenix.xquery.webservices.http;

import com.drabenix.util.CharArrayReference;

/**
 * The http:operation extension of a bound operation: the location, relative to the address of
 * the port, that the operation is sent to.
 */
public class HTTPOperation
{
    private CharArrayReference m_uri;

    public HTTPOperation(CharArrayReference uri)
    {
        // Kept as given, null included; it is relative to the port address.
        m_uri = uri;
    }

    /**
     * @return The relative location of the operation, may be <code>null</code>.
     */
    public CharArrayReference getURI()
    {
        return m_uri;
    }

    public void setURI(CharArrayReference uri)
    {
        m_uri = uri;
    }
}
