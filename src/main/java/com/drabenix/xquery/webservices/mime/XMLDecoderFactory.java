/*
 * Creates an XMLDecoder whose part name is taken from the first part of the binding's message.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.Decoder;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.wsdl.Message;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;

import java.util.List;

public class XMLDecoderFactory implements DecoderFactory
{
    public Decoder getDecoder(QueryRuntime  queryRuntime,
                              MessageHeader header,
                              MessageBinding binding)
    {
        // determine part  
        
        QName part = null;
        
        Message msg = binding.getMessage();
        // With no message or an empty part list, part stays null.
        if (msg != null){
            
            List partList = msg.getParts();
            
            if (partList.size() > 0){
                // Only the first part of the message is used; any further parts are ignored.
                NamedSequenceType part0 = (NamedSequenceType)partList.get(0);
                part = part0.getName();
            }
        }
        
        return(new XMLDecoder(part));
    }
}
