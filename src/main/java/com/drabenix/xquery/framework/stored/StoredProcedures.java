/*
 * Exposes stored-procedure administration to queries: creating, dropping and listing procedures,
 * each done through the ProcedureManager taken from the current DynamicContext. Create and drop
 * first check that a manager exists and that the name is a valid NCName; a failed check reports
 * the error through the context and yields FALSE. Listing yields an empty sequence when no manager
 * exists. Creating compiles the query before asking the manager for a storage target, and only
 * then writes the procedure into that target. One shared instance also serves as the Decorator and
 * Simplifier, tying the procedures collection to the FNCollection machinery.
 */
package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.validation.facets.simple.XSDNCName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNCollection;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;

public final class StoredProcedures implements Decorator, Simplifier {
	/**
	 * Decorates the arguments against the fixed procedures collection URI, so the base reference
	 * set always comes from that collection.
	 */
	public final MetaReferenceSet getBase(final ArgumentList args)
			throws TLException {

		return FNCollection.decorate(Administrative.PROCEDURES_URI, args);
	}

	/**
	 * Simplification is handed straight to FNCollection.proxy with no step of its own.
	 */
	public Sequence simplify(final ArgumentList args) throws TLException {
		return FNCollection.proxy(args);
	}

	public static XSBoolean createStoredProcedure(final XSString name,
			final XSString query) throws TLException {

		// These asserts only run when assertions are enabled; otherwise a null name or query
		// reaches the calls below.
		assert (name != null) : "name is null.";
		assert (query != null) : "queryStatement is null.";
        
        // The result starts TRUE, and only the failure branches clear it.
        boolean result = true;
        final DynamicContext context = DynamicContext.getInstance();
        final ProcedureManager procedureManager = context.getProcedureManager();
        if (procedureManager == null) {
            context.error(QueryException.storedProceduresNotSupported());
            result = false;
        }
        else {
            // The name must be an XML NCName, so "2proc" (leading digit) or "my:proc" (colon) is
            // rejected before any compilation or storage.
            if (!XSDNCName.validate(name)) {
                context.error(
                    QueryException.storedProcedureNameInvalid(name.toString()));
                result = false;
            }
            else {
                // The new procedure takes the engine's next unique id and its event notifier, so
                // it is built against the engine of the running query.
                final XQueryEngine engine = context.getQueryEnvironment().getXQueryEngine();
                final StoredProcedure procedure = new StoredProcedure(engine, name, 
                        engine.getUniqueId(), query, engine.getEventNotifier());
                // The query is prepared before the target is created, so a query that does not
                // compile is reported, creates nothing and gives FALSE.
                final OutputSequence target = procedure.prepare(context.getQueryContext())
                        ? procedureManager.createStoredProcedure(context, name) : null;
                // A null target means the manager created nothing, so nothing is stored and the
                // result is FALSE.
                result = (target != null);
                if (result) {
                    // The procedure is written only into a target the manager actually returned.
                    procedure.store(target);
                    }
                }
            }
        return result ? XSBoolean.TRUE : XSBoolean.FALSE;
        }

	public static XSBoolean dropStoredProcedure(final XSString name)
			throws TLException {

		assert (name != null) : "name is null.";

        boolean result = true;
        final DynamicContext context = DynamicContext.getInstance();
        final ProcedureManager procedureManager = context.getProcedureManager();
		// Unlike create and list, a missing manager is reported here through context.fatal rather
		// than context.error.
		if (procedureManager == null) {
            context.fatal(QueryException.storedProceduresNotSupported());
            result = false;
        }
        else {
            if (!XSDNCName.validate(name)) {
                context.error(
                    QueryException.storedProcedureNameInvalid(name.toString()));
                result = false;
            }
            else {
                // The cached entry for the name is removed before the manager drops the stored
                // procedure.
                context.getQueryEnvironment().removeStoredProcedureFromCache(name);
                procedureManager.dropStoredProcedure(context, name);
                }
            }
        // Once both checks pass, TRUE is returned; the outcome of the manager's drop is not
        // inspected.
        return result ? XSBoolean.TRUE : XSBoolean.FALSE;
        }

	public static InputSequence listStoredProcedures() throws TLException {

		final DynamicContext context = DynamicContext.getInstance();
		final ProcedureManager procedureManager = context.getProcedureManager();
        if (procedureManager == null) {
            // Without a manager the error is reported, and if control returns the caller gets an
            // empty sequence instead of a list.
            context.error(QueryException.storedProceduresNotSupported());
            return EmptySequence.getInstance();
            }
        
		// The listing is a ProxiedIOSequence over a ListProceduresProvider bound to this manager,
		// paired with the context's virtual definition.
		return new ProxiedIOSequence(
            context,
			new ListProceduresProvider(procedureManager),
			context.getVirtualDefinition());
        }

    public static final StoredProcedures getInstance() {
        return INSTANCE;
        }

	/**
	 * This is the single shared instance, and the private constructor keeps it the only one.
	 */
	private static final StoredProcedures INSTANCE = new StoredProcedures();

	private StoredProcedures() {
		}
	}
