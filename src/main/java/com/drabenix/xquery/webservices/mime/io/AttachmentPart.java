package com.drabenix.xquery.webservices.mime.io;

import com.drabenix.util.CharString;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * One part of a MIME multipart message: its MIME headers, its content and the message binding
 * that describes it.
 */
public class AttachmentPart
{
    private final DataHandler m_dataHandler;
    private final MessageBinding m_binding;
    /**
     * The headers as name and value pairs, in the order they were added.
     */
    private final List m_headers;

    public AttachmentPart(DataHandler dataHandler, MessageBinding binding)
    {
        assert dataHandler != null : "AttachmentPart(): dataHandler is null.";
        m_dataHandler = dataHandler;
        m_binding = binding;
        m_headers = new ArrayList();
    }

    /**
     * Sets a header, replacing every header of the same name.
     */
    public void setMimeHeader(String name, String value)
    {
        // Names sit at even indices; walking from the end means removing a pair shifts only pairs
        // already checked.
        for (int i = m_headers.size() - 2; i >= 0; i -= 2)
        {
            // Names match regardless of case, as in getMimeHeader.
            if (((String)m_headers.get(i)).equalsIgnoreCase(name))
            {
                // The value is removed before its name, since removing index i first would shift
                // the value down to i.
                m_headers.remove(i + 1);
                m_headers.remove(i);
            }
        }
        addMimeHeader(name, value);
    }

    /**
     * Adds a header, keeping the headers of the same name.
     */
    public void addMimeHeader(String name, String value)
    {
        m_headers.add(name);
        m_headers.add(value);
    }

    /**
     * @return The first value of the header, or <code>null</code>.
     */
    public String getMimeHeader(String name)
    {
        for (int i = 0; i < m_headers.size(); i += 2)
        {
            if (((String)m_headers.get(i)).equalsIgnoreCase(name))
                return (String)m_headers.get(i + 1);
        }
        return null;
    }

    public MessageBinding getBinding()
    {
        return m_binding;
    }

    /**
     * @return The content type without its parameters, e.g. text/xml.
     */
    public CharString getContentBaseType()
    {
        // A Content-Type header set on the part takes precedence over the type of the data
        // handler.
        String contentType = getMimeHeader("Content-Type");
        if (contentType == null)
            contentType = m_dataHandler.getContentType();
        try
        {
            return new CharString(new ContentType(contentType).getBaseType());
        }
        catch (ParseException e)
        {
            // An unparsable type is given as it stands, less any parameters.
            int semicolon = contentType.indexOf(';');
            return new CharString((semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim());
        }
    }

    /**
     * @return The content, read from its start.
     * @throws IOException When the content cannot be read.
     */
    public InputStream getContent() throws IOException
    {
        return m_dataHandler.getInputStream();
    }

    /**
     * Drops the content of the part.
     */
    public void release()
    {
        // Only content held in a ManagedMemoryDataSource is deleted; other sources are left as
        // they are.
        if (m_dataHandler.getDataSource() instanceof ManagedMemoryDataSource)
            ((ManagedMemoryDataSource)m_dataHandler.getDataSource()).delete();
    }
}
