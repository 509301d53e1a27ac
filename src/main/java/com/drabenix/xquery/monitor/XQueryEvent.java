package com.drabenix.xquery.monitor;

import com.drabenix.util.event.EventObject;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryStatement;

/**
 * Represents an Xquery event to be transmitted over the network.
 */
public final class XQueryEvent extends EventObject {
    
    /**
     * Event generated when a query is created.
     */
    public  static final int XQUERY_CREATED       = 0x0303_0001;
    /**
     * Event generated when a query is closed.
     */
    public static final int XQUERY_CLOSED        = 0x0303_0002;
    /**
     * Event generated when a query enters the preparation phase.
     */
    public static final int XQUERY_PREPARE_BEGIN = 0x0303_0003;
    /**
     * Event generated when a query is ended the preparation phase.
     */
    public static final int XQUERY_PREPARE_END   = 0x0303_0004;
    /**
     * Event generated when a query enters the execution phase.
     */
    public static final int XQUERY_EXECUTE_BEGIN = 0x0303_0005;
    /**
     * Event generated when a query is ended the execution phase.
     */
    public static final int XQUERY_EXECUTE_END   = 0x0303_0006;
    
    /**
     * The statement is read by the broadcaster for its unique ID and text, so it must not be null
     * when the event is sent.
     */
    private XQueryStatement m_xqueryStatement;
    /**
     * Null for created and closed events, as the factory builds them.
     */
    private QueryContext    m_queryContext;
    
    /**
     * Protected so that events are created through XQueryEventFactory.
     */
    protected XQueryEvent(int eventCode, String eventMessage, XQueryStatement xqueryStatement, QueryContext queryContext) {
        super(eventCode, eventMessage);
        m_xqueryStatement = xqueryStatement;
        m_queryContext = queryContext;
    }
    
    /**
     * Return the XQueryStatement instance that originated the event.
     * @return the originating instance.
     */
    public final XQueryStatement getStatement() { return m_xqueryStatement; }
    /**
     * Return the QueryContext instance used during the parsing
     * phase.
     * @return the QueryContext object.
     */
    public final QueryContext getQueryContext() { return m_queryContext; }
}
