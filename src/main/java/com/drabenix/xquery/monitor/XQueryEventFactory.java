/*
 * Builds the XQueryEvent instances for each lifecycle step of a statement, pairing each event code
 * from XQueryEvent with a fixed message. Code outside this package goes through these methods
 * because the event's constructor is protected and the class is final.
 */
package com.drabenix.xquery.monitor;

import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryStatement;

/**
 * Creates an XQueryEvent interpretation based on argument passed in
 * to a series of static methods.
 */
public final class XQueryEventFactory {
    /**
     * Creation and closing carry no QueryContext, so getQueryContext() returns null for these two
     * events.
     */
    public final static XQueryEvent queryCreated(XQueryStatement xqueryStatement) {
        return new XQueryEvent(XQueryEvent.XQUERY_CREATED, "Query created.", xqueryStatement, null);
    }
    public final static XQueryEvent queryClosed(XQueryStatement xqueryStatement) {
        return new XQueryEvent(XQueryEvent.XQUERY_CLOSED, "Query closed.", xqueryStatement, null);
    }
    /**
     * The prepare and execute events keep the context passed in, which can be read later through
     * getQueryContext().
     */
    public final static XQueryEvent queryPrepareBegin(XQueryStatement xqueryStatement, QueryContext queryContext) {
        return new XQueryEvent(XQueryEvent.XQUERY_PREPARE_BEGIN, "Begin query prepare.", xqueryStatement, queryContext);
    }
    public final static XQueryEvent queryPrepareEnd(XQueryStatement xqueryStatement, QueryContext queryContext) {
        return new XQueryEvent(XQueryEvent.XQUERY_PREPARE_END, "End query prepare.", xqueryStatement, queryContext);
    }
    public final static XQueryEvent queryExecuteBegin(XQueryStatement xqueryStatement, QueryContext queryContext) {
        return new XQueryEvent(XQueryEvent.XQUERY_EXECUTE_BEGIN, "Begin query execute.", xqueryStatement, queryContext);
    }
    public final static XQueryEvent queryExecuteEnd(XQueryStatement xqueryStatement, QueryContext queryContext) {
        return new XQueryEvent(XQueryEvent.XQUERY_EXECUTE_END, "End query execute.", xqueryStatement, queryContext);
    }
    
}
