package com.drabenix.xquery.webservices.soap;

import com.drabenix.util.CharArrayReference;

public class SOAPOperation 
{
    private CharArrayReference m_action;
    /**
     * Null means the operation has no style of its own, and SOAPBinding.compile then uses the
     * binding style.
     */
    private Boolean m_isRPC = Boolean.FALSE; // style attribute, defaulted on the SOAPBinding level
    
    /**
     * Constructs this SOAPOperation.
     * @param isRPC style of the operation
     * @param action URI to be used as the value of the SOAPAction HTTP header 
     */
    public SOAPOperation(Boolean isRPC, CharArrayReference action) 
    {
        m_isRPC = isRPC;
        m_action = action;
    }
    
    /**
     * @return the style of the operation
     */
    public Boolean isRPC()
    {
        return m_isRPC;
    }
    
    /**
     * @param isRPC style of the operation
     */
    public void setRPC(Boolean isRPC)
    {
        m_isRPC = isRPC;
    }
    
    /**
     * @return action URI to be used as the value of the SOAPAction HTTP header
     */
    public CharArrayReference getAction()
    {
        return m_action;
    }
    
    /**
     * @param action URI to be used as the value of the SOAPAction HTTP header
     */
    public void setAction(CharArrayReference action)
    {
        m_action = action;
    }
}
