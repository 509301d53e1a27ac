package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation for a structure that supports multipart binding.
 */
public class MIMEMultipart extends MessageBinding
{
    /**
     * Default constructor.
     */
    public MIMEMultipart()
    {
        // A null name is passed through to the superclass unchanged.
        this(null);
    }

    /**
     * Constructor.
     * 
     * @param name
     *            the name of the multipart.
     */
    public MIMEMultipart(QName name)
    {
        super(name);
    }

    /**
     * Returns an ordered list of parts that comprise this multipart.
     * 
     * @return the list of parts that make up this multipart. The list is empty
     *         if there are no parts.
     */
    public List getChildren()
    {
        // Returns the live list, so callers can modify the parts without going through add.
        return m_parts;
    }

    /**
     * Adds the specified part to this multipart.
     * 
     * @param part
     *            the MessageBinding to add to this multipart
     */
    public final void add(MessageBinding part)
    {
        // Null parts are silently ignored, so the list never holds null entries.
        if (part != null) {
            // Order of insertion is the order the parts are kept in.
            m_parts.add(part);
        }
    }

    /**
     * An ordered list of parts that make up this multipart.
     */
    private List m_parts = new ArrayList();
}
