package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.language.TokenModel;
import com.drabenix.xquery.language.XQueryLexxer;
import com.drabenix.xquery.language.XQueryParser;
import com.drabenix.xquery.monitor.XQueryEventNotifier;

import java.util.Iterator;

/**
 * Encapsulation of the lexical analysis and parsing attributes
 * of the XQuery Statement.
 */
public class StagedXQueryStatement extends AbstractXQueryStatement
	{
	/**
	 * A token model which can hold the list of tokens for this XQuery program,
	 * including all modules and global variables.
	 */
	private TokenModel m_tokenModel;

	/**
	 * Built once over the source text in the constructor and reused by every lexx and parse call.
	 */
	private XQueryLexxer m_xqueryLexxer;

    /**
     * Replaced on each lexx or parse; null until one of them has run, so getGlobals fails before
     * that.
     */
    private StaticContext m_staticContext;

	/**
	 * Construct a StagedXQueryStatement from the query string.
	 *
	 * @param engine  .
	 * 
	 * @param sourceId the source identifier.
	 *
	 * @param sourceCharArrayReference the character array reference pointing to the query
	 *                text.
	 * 
	 * @param xqueryEventNotifier xqueryEventNotifier.
	 */
	public StagedXQueryStatement 
		(XQueryEngine engine, CharArrayReference sourceId, CharArrayReference sourceCharArrayReference, XQueryEventNotifier xqueryEventNotifier)
		{
		super(engine, sourceId, sourceCharArrayReference, xqueryEventNotifier);
		
        // Starts empty; lexx and parse clear it before filling it again, so repeated calls do not
        // accumulate tokens.
        m_tokenModel = new TokenModel();
		m_xqueryLexxer = new XQueryLexxer(sourceCharArrayReference);
		}

	/**
	 * Lexx the statement.
	 *
	 * @param queryContext the query context.
	 */
	public synchronized void lexx(QueryContext queryContext) throws TLException
		{
		lexx(queryContext, false);
		}
		
	/**
	 * Lexx the statement.
	 *
	 * @param queryContext the query context.
	 *
	 * @param sysIndependentNewlineChar whether newlines are handled independently of the system.
	 */
	public synchronized void lexx
		(QueryContext queryContext, boolean sysIndependentNewlineChar)
		throws TLException
		{
        m_tokenModel.clear();
        // Creates the static context for this call and then reads it back through getInstance, so
        // the two calls must stay in this order.
        StaticContext.create (queryContext, m_queryEnvironment);
        m_staticContext = StaticContext.getInstance ();
		m_xqueryLexxer.lexx(m_tokenModel, sysIndependentNewlineChar);
		// execution level: lexed
		m_executionLevel = 0;
		}

	/**
	 * Parse the statement.
	 *
	 * @param queryContext the query context.
	 */
	public synchronized void parse(QueryContext queryContext) throws TLException
		{
		parse(queryContext, false);
		}
	

	/**
	 * Parse the statement.
	 *
	 * @param queryContext the query context.
	 *
	 * @param sysIndependentNewlineChar whether newlines are handled independently of the system.
	 */
	public synchronized void parse
		(QueryContext queryContext, boolean sysIndependentNewlineChar)
		throws TLException
		{
		assert m_queryEnvironment != null : "StagedXQueryStatement::parse(): m_queryEnvironment is null.";
		assert queryContext != null : "StagedXQueryStatement::parse(): queryContext is null.";
	    // Parse rebuilds the static context and relexes from scratch, so it does not depend on an
	    // earlier lexx call.
	    StaticContext.create (queryContext, m_queryEnvironment); 

        m_staticContext = StaticContext.getInstance ();

		XQueryParser parser = new XQueryParser (m_staticContext);
		m_tokenModel.clear();
		m_xqueryLexxer.lexx(m_tokenModel, sysIndependentNewlineChar);
		try
			{
			// The parser may swap in its own token model; the finally block picks it up even when
			// parsing throws, so error tokens stay available to getTokenModel.
			parser.parse(m_statement, m_tokenModel);
			}
		finally
			{
			m_tokenModel = parser.getTokenModel();
			}
		// execution level: parsed
		m_executionLevel = 1;
		}
	

    /**
     * Return the token model for this query.
     * If there were recoverable errors during parsing,
     * the system will attempt to return a model with the error tokens.
     * 
     * @return m_tokenModel the token model.
     */

    public final TokenModel getTokenModel()
        {
        return m_tokenModel;
        }


    /**
     * Get an iterator over the globals names in the static context.
     * 
     * @return iterator.
     */
    public final Iterator getGlobals()
        {
        return m_staticContext.getGlobals();
        }
    }
