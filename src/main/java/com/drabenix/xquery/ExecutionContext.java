/*
 * Supplies a running query with the services around it. It resolves a URI to a Queriable or
 * Writeable for a given QueryRuntime, gives the implicit context, binds global variables and reads
 * options by QName. It also hands out the log and the administrative, Java-function,
 * stored-procedure and paging services; the log, options, implicit context and page service are
 * fetched without checked exceptions.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.VariableMap;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.paging.PageService;

public interface ExecutionContext {
    public Queriable getQueriable(QueryRuntime runtime, CharArrayReference uri)
        throws TLException;
    public Queriable getImplicitContext();
    public void bindGlobals(VariableMap globals) throws TLException;
    public CharArrayReference getOption(QName name);
    public Log getLog();
    public Writeable getWriteable(QueryRuntime runtime, CharArrayReference uri) 
        throws TLException;
    public Administrative getAdministrative() throws TLException;
    public JavaFunctionManager getJavaFunctionManager() throws TLException;
    public ProcedureManager getProcedureManager() throws TLException;
    public PageService getPageService();
}
