/*
 * Declares the operations a stored-procedure store must offer: listing, creating, dropping,
 * fetching, checking whether one exists, and updating. Each gets the current query runtime, and
 * all but listing also get a procedure reference. Create and update return an output sequence,
 * while list and fetch return an input sequence.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

public interface ProcedureManager {
	InputSequence listStoredProcedures(QueryRuntime xqueryRuntime) throws TLException;

	OutputSequence createStoredProcedure(QueryRuntime xqueryRuntime, CharArrayReference procedure) throws TLException;

	boolean dropStoredProcedure(QueryRuntime xqueryRuntime, CharArrayReference procedure) throws TLException;

	InputSequence getStoredProcedure(QueryRuntime xqueryRuntime, CharArrayReference procedure) throws TLException;

	boolean storedProcedureExists(QueryRuntime xqueryRuntime, CharArrayReference procedure) throws TLException;

	OutputSequence updateStoredProcedure(QueryRuntime xqueryRuntime, CharArrayReference procedure)	throws TLException;

	/**
	 * Unlike the other methods, this permission check declares no TLException, so implementations
	 * cannot throw that checked exception from it.
	 */
	boolean checkPermission(QueryRuntime xqueryRuntime);
}
