/*
 * Binds a named mime:part, handing its name to MessageBinding and returning it through the
 * inherited m_name field.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

/**
 * Representation for mime:part.
 * 
 */
public class MessagePart extends MessageBinding
{
    public MessagePart(QName partName)
    {
        super(partName);
    }

    public QName getPartName()
    {
        return m_name;
    }
}
