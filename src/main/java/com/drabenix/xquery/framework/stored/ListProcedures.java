package com.drabenix.xquery.framework.stored;

import com.drabenix.parser.ParserContext;
import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.semtex.SemtexParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;
import java.io.Reader;

/**
 * Turns each stored procedure document into a function element with a name, full support, an
 * optional description and an arguments element carrying the return type.
 */
public class ListProcedures
	extends SemtexParser
{
	private OutputSequence m_outputSequence;

	/**
	 * Reused for every text chunk by retargeting it, so no text is copied into a new sequence.
	 */
	private final CharArraySequence m_sequence = new CharArraySequence(null, 0, 0);

	private QName m_function;
	private QName m_name;
	private QName m_support;
	private QName m_description;
	private QName m_arguments;
	private QName m_argument;
	private QName m_type;
	private QName m_returns;

	/**
	 * Names resolved in the parser's own name table by setup(), used to read the input attributes,
	 * unlike the output names, which come from the query runtime.
	 */
	private QName QNAME_NAME;
	private QName QNAME_TYPE;
	private QName QNAME_RETURNS;

	/**
	 * Whether the arguments element has been written for the current procedure; reset at every
	 * procedure start.
	 */
	private boolean m_isArgumentOutput;
	private CharArrayReference m_returnType;

	private static final CharArrayReference
		COLON = new CharString(":"),
		FULL_SUPPORT = new CharString("full"),
		DEFAULT_RETURN_TYPE = new CharString("item()*");

	//---Generic constructors-------------------------------------------------------------------------------------------

	/**
	 * Creates a generic semtex parser.
	 */
	public ListProcedures()
	{
	}
	
	/**
	 * Creates a generic semtex parser with the
	 * given context.
	 *
	 * @param context The parser context.
	 */
	public ListProcedures(final ParserContext context)
	{
		super(context);
	}

	/**
	 * Creates a semtex parser with the given input source.
	 *
	 * @param source The input source.
	 */
	public ListProcedures(final InputStream source)
	{
		super(source);
	}

	/**
	 * Creates a semtex parser with the given input
	 * source and context.
	 *
	 * @param context The parser context.
	 * @param source The input source.
	 */
	public ListProcedures(final InputStream source, final ParserContext context)
	{
		super(source, context);
	}

	/**
	 * Creates a semtex parser with the given input
	 * source.
	 *
	 * @param source The input source.
	 */
	public ListProcedures(final Reader source)
	{
		super(source);
	}

	/**
	 * Creates a semtex parser with the given input
	 * source and context.
	 *
	 * @param context The parser context.
	 * @param source The input source.
	 */
	public ListProcedures(final Reader source, final ParserContext context)
	{
		super(source, context);
	}

	//---SemtexParser methods-------------------------------------------------------------------------------------------

	/**
	 * @see com.drabenix.parser.semtex.SemtexParser#getRootSymbol()
	 */
	protected int getRootSymbol()
	{
		// Selects row 2 of STATE_MACHINE as the root's transition row.
		return 2;
	}

	/**
	 * @see com.drabenix.parser.semtex.SemtexParser#getStartState()
	 */
	protected int getStartState()
	{
		return 0;
	}

	/**
	 * @see com.drabenix.parser.semtex.SemtexParser#getStateMachine()
	 */
	protected int[][] getStateMachine()
	{
		return STATE_MACHINE;
	}

	/**
	 * @see com.drabenix.parser.semtex.SemtexParser#startElementAction(com.drabenix.util.xml.QName, com.drabenix.util.CharArrayReference, com.drabenix.parser.common.Attributes, boolean, int, java.lang.Object)
	 */
	protected Object startElementAction(
		final QName qname,
		final CharArrayReference prefix,
		final Attributes attributes,
		boolean isTerminal,
		int state,
		final Object object)
		throws Exception
	{
		Object child = null;

		switch (state)
		{
			// Procedure start: writes the function element and its name attribute in three pieces,
			// prefix, colon and local name, where only the last piece has the final flag set.
			case 0:
			{
				CharArrayReference name = attributes.getValue(QNAME_NAME);
				CharArrayReference returnType = attributes.getValue(QNAME_RETURNS);


				m_outputSequence.storeElement(null, m_function, 1, null, false);
				m_outputSequence.storeAttribute(null, m_name, Namespaces.TLSP_PREFIX, 2, null, null, false);
				m_outputSequence.storeAttribute(null, m_name, COLON, 2, null, null, false);
				m_outputSequence.storeAttribute(null, m_name, name, 2, null, null, true);
				m_outputSequence.storeAttribute(null, m_support, FULL_SUPPORT, 2, null, null, true);

				//Lazily outputting arguments element
				//(as there may be zero or more arguments),
				//make sure we don't output that element yet...
				m_isArgumentOutput = false;
				//...and save the return type, if any.
				m_returnType = returnType != null ? returnType : DEFAULT_RETURN_TYPE;

				break;
			}

			// Description element; its text is written in textAction under the same state.
			case 1:
			{
				m_outputSequence.storeElement(null, m_description, 2, null, false);
				break;
			}

			// The arguments element is written before the first argument only, and nested at depth
			// 2 so each argument at depth 3 falls inside it.
			case 2:
			{
				CharArrayReference name = attributes.getValue(QNAME_NAME);
				CharArrayReference type = attributes.getValue(QNAME_TYPE);

				//Now is the time to lazily apply the arguments element...
				if (!m_isArgumentOutput)
				{
					m_outputSequence.storeElement(null, m_arguments, 2, null, false);
					m_outputSequence.storeAttribute(null, m_returns, m_returnType, 3, null, null, true);
					m_isArgumentOutput = true;
				}

				m_outputSequence.storeElement(null, m_argument, 3, null, true);
				m_outputSequence.storeAttribute(null, m_name, name, 4, null, null, true);
				m_outputSequence.storeAttribute(null, m_type, type, 4, null, null, true);

				break;
			}

			//Nothing to do in this state.
			case 3:
			{
				break;
			}

			default:
			{
				// Any state outside the table means the input did not match the state machine.
				throw new RuntimeException();
			}
		}

		return child;
	}

	/**
	 * @see com.drabenix.parser.semtex.SemtexParser#endElementAction(com.drabenix.util.CharArrayReference, com.drabenix.util.xml.QName, int, java.lang.Object, java.lang.Object)
	 */
	protected void endElementAction(
		final CharArrayReference prefix,
		final QName qname,
		int state,
		final Object object,
		final Object child)
		throws Exception
	{
		switch (state)
		{
			case 0:
			{
				//Make sure the arguments element was written at
				//least once, else (if there were no arguments),
				//do it now...
				if (!m_isArgumentOutput)
				{
					m_outputSequence.storeElement(null, m_arguments, 2, null, false);
					m_outputSequence.storeAttribute(null, m_returns, m_returnType, 3, null, null, true);
				}

				break;
			}

			//Nothing to do in these states.
			case 1:
			case 2:
			case 3:
			{
				break;
			}

			default:
			{
				throw new RuntimeException();
			}
		}
	}

	/**
	 * @see com.drabenix.parser.semtex.SemtexParser#textAction(char[], int, int, boolean, int, java.lang.Object, java.lang.Object)
	 */
	protected void textAction(
		final char[] text,
		int offset,
		int length,
		boolean more,
		int state,
		final Object object,
		final Object child)
		throws Exception
	{
		switch (state)
		{
			//Nothing to do in these states.
			case 0:
			case 2:
			case 3:
			{
				break;
			}

			case 1:
			{
				// The text is written at depth 3, one deeper than the description element, and the
				// more flag is passed through so split text stays one node.
				m_sequence.retarget(text);
				m_sequence.reposition(offset, length);
				m_outputSequence.storeText(m_sequence, 3, more);

				break;
			}

			default:
			{
				throw new RuntimeException();
			}
		}
	}


	/**
	 * @see com.drabenix.parser.semtex.SemtexParser#setup()
	 */
	protected void setup()
	{
		// Registration order matters: each getQName call adds a name to the parser's table, and
		// its position presumably has to match the symbol columns of STATE_MACHINE, so reordering
		// or inserting calls would shift the symbols.
		getQName(null, new CharString("*"));
		getQName(null, new CharString("procedure"));
		getQName(null, new CharString("query"));
		getQName(null, new CharString("compiled"));
		getQName(null, new CharString("environment"));
		getQName(null, new CharString("queriable"));
		getQName(null, new CharString("external"));
		QNAME_NAME = getQName(null, new CharString("name"));
		QNAME_TYPE = getQName(null, new CharString("type"));
		QNAME_RETURNS = getQName(null, new CharString("returns"));
	}

	/**
	 * Must be called before parsing, because it sets the output and the output names; without it,
	 * the element actions would dereference null fields.
	 */
	public final void target(
		final QueryRuntime queryRuntime,
		final OutputSequence outputSequence)
	{
		assert queryRuntime != null : "ListProcedures::target(): queryRuntime is null.";

		assert outputSequence != null : "ListProcedures::target(): outputSequence is null.";

		m_outputSequence = outputSequence;
		loadNames(queryRuntime.getNameTable());
	}

	/**
	 * Resolves the output element and attribute names.
	 *
	 * @param nameTable The name table of the query runtime.
	 */
	private final void loadNames(final QNameTable nameTable)
	{
		m_function = nameTable.get(null, "function");
		m_name = nameTable.get(null, "name");
		m_support = nameTable.get(null, "support");
		m_description = nameTable.get(null, "description");
		m_arguments = nameTable.get(null, "arguments");
		m_argument = nameTable.get(null, "argument");
		m_type = nameTable.get(null, "type");
		m_returns = nameTable.get(null, "returns");
	}

	/**
	 * Transition table of the parser, indexed by state.
	 */
	public static final int[][] STATE_MACHINE =
	{
		//	    0,    1,    2,    3,    4,    5,    6,    7,    8
		{	   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1},	//	   0
		{	   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1},	//	   1
		{	   -1,   -1,   -1,    1,    3,    3,    3,    2,   -1},	//	   2
		{	   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1},	//	   3
		{	   -1,    3,   -1,   -1,   -1,   -1,   -1,   -1,   -1},	//	   4
		{	   -1,    3,   -1,   -1,   -1,   -1,   -1,   -1,   -1},	//	   5
		{	   -1,    3,   -1,   -1,   -1,   -1,   -1,   -1,   -1},	//	   6
		{	   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1},	//	   7
		{	   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1}	//	   8
	};
}
