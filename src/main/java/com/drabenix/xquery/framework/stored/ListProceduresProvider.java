/*
 * Builds one XML document listing the stored procedures. `provide` writes a `functions` root
 * element declaring the TLSP namespace, points the shared `ListProcedures` parser at the same
 * output and name table, and then feeds each procedure entry from the procedure manager through
 * that parser. The parser rewrites each entry as a `function` element with a `description` and
 * `arguments` nested under the root. `next` reports a single item, so `provide` is expected once
 * per instance.
 */
package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;

public class ListProceduresProvider
	implements OutputSequenceProvider
{
	//---Instance members----------------------------------------------------------------------------------------------

	final private ProcedureManager m_procedureManager;

	/**
	 * True until the first `next` call. Nothing in this class sets it back.
	 */
	private boolean m_next;
	private ListProcedures m_listProcedures;

	//---Generic constructors-------------------------------------------------------------------------------------------

	public ListProceduresProvider(
		final ProcedureManager procedureManager)
	{
		assert procedureManager != null : "ListProceduresProvider(): procedureManager is null.";

		m_procedureManager = procedureManager;
		// One parser serves every procedure. `provide` rebinds it to the current runtime and
		// output before use.
		m_listProcedures = new ListProcedures();
		m_next = true;
	}

	//---OutputSequenceProvider methods---------------------------------------------------------------------------------

	/**
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#isAggregated()
	 */
	public final boolean isAggregated()
	{
		return false;
	}

	/**
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#next(com.drabenix.xquery.QueryRuntime)
	 */
	public final boolean next(
		final QueryRuntime queryRuntime)
		throws TLException
	{
		// The first call returns true and each later call returns false. For example, the calls
		// give true, false, false.
		boolean value = m_next;
		m_next = false;

		return value;
	}

	/**
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#provide(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
	 */
	public final void provide(
		final QueryRuntime queryRuntime,
		final OutputSequence outputSequence)
		throws TLException
	{
		assert queryRuntime != null : "ListProceduresProvider::provide(): queryRuntime is null.";

		assert outputSequence != null : "ListProceduresProvider::provide(): outputSequence is null.";

		QNameTable nameTable = queryRuntime.getNameTable();
		// The root sits at depth 0 and the namespace at depth 1. This matches the parser, which
		// writes each `function` at depth 1 and its children at 2 and deeper.
		outputSequence.storeElement(null, nameTable.get(null, "functions"), 0, null, false);
		outputSequence.storeNamespace(Namespaces.TLSP_PREFIX, Namespaces.TLSP_URI, 1, null, true);
		// This must run before the loop, because the parser writes names taken from this runtime's
		// name table.
		m_listProcedures.target(queryRuntime, outputSequence);

		InputSequence inputSequence = m_procedureManager.listStoredProcedures(queryRuntime);
		try
		{
			inputSequence.create(AxisTypes.SELF, InputMode.NAVIGATE_ALL, false);
			inputSequence.includeMetaNode(0,0);
			inputSequence.start();
			while (inputSequence.next())
			{
				// Each procedure entry is replayed into the parser, starting from depth 0.
				inputSequence.storeAll(m_listProcedures, 0);
				m_listProcedures.setComplete();
			}
		}
		finally
		{
			// This runs even when parsing throws, so the input sequence is always ended.
			inputSequence.end();
		}
	}

	/**
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#getDocumentURI()
	 */
	public final CharArrayReference getDocumentURI() throws TLException
	{
		return null;
	}

	/**
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#release()
	 */
	public final void release() throws TLException
	{
	}
}
