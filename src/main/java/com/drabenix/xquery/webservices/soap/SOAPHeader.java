package com.drabenix.xquery.webservices.soap;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.util.ArrayList;
import java.util.List;

/**
 * SOAP header entry with its message, part and header faults.
 */
public class SOAPHeader extends AbstractSOAPEntry
{
    /**
     * list of header faults
     */
    private List m_faults;

    /**
    * QName of the header message.
    */
    private QName m_message;

    /**
     * part: nmtoken
     */
    private CharArrayReference m_part;

    public SOAPHeader(QName message, CharArrayReference part)
    {
        // Assertions only; with assertions disabled, null values are stored.
        assert message != null : "SOAPHeader::SOAPHeader(): message is null";
        assert part != null : "SOAPHeader::SOAPHeader(): part is null";
        m_message = message;
        m_part = part;
        m_faults = new ArrayList();
    }

    /**
     * @param fault to add to the SOAPHeader if not null
     */
    public void addFault(SOAPHeader fault)
    {
        if (fault != null)
        {
            m_faults.add(fault);
        }
    }

    /**
     * @return faults list
     */
    public List getFaults()
    {
        return m_faults;
    }
}
