/*
 * Presents the pieces of a string that lie between matches of a regular expression as a sequence
 * of string items. target() binds the input and rewinds, associate() binds the expression, and
 * both must come before hasNext() or next(). nextToken() does the scanning: hasNext() calls it
 * only to test, while next() lets it move the bounds and then attaches the piece to m_result,
 * which isEmpty(), getTypedValue() and the store methods read. Node-oriented queries answer with
 * empty values or fixed results.
 */
package com.drabenix.xquery.dynamic.regexp;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.regexp.RegularMatchState;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.RawOutputSequence;

/**
 * Wraps a "tokenizable" sequence and produces a new sequence.
 */
public class TokenizeSequence implements InputSequence
{
	private final RegularMatchState	m_regularMatchState;

	private RegularExpression		m_regularExpression;

	private final XSString			m_result;
	
	private CharArrayReference				m_input;		
	private int						m_length;
	/**
	 * Start and exclusive end of the current token within m_input; both are -1 until next() finds
	 * a token.
	 */
	private int						m_start;
	private int						m_end;
	/**
	 * Where the next search begins; it is set to m_length + 1 after the last token so that nothing
	 * further is produced.
	 */
	private int						m_offset;
		
	public TokenizeSequence()
	{
		m_regularMatchState = new RegularMatchState();
		m_result = new XSString();
	}

	/**
	 * @see InputSequence#isEmpty()
	 */
	public final boolean isEmpty()
	{
		return m_result.isEmpty();
	}

	/**
	 * @see InputSequence#getProperty(com.drabenix.xml.types.TypedValue, QName)
	 */
	public final void getProperty(TypedValue result, QName name)
	{
		assert result != null : "TokenizeSequence::getProperty(): result is null.";
		result.makeEmpty();
	}

	/**
	 * @see InputSequence#getDocumentURI(com.drabenix.xml.types.XSString)
	 */
	public final void getDocumentURI(XSString typedValue) throws TLException
	{
		typedValue.makeEmpty();
	}

	/**
	 * @see InputSequence#getNodeKind(com.drabenix.xml.types.XSString)
	 */
	public final void getNodeKind(XSString typedValue) throws TLException
	{
		NodeKind.attach(16, typedValue);
	}

	/**
	 * @see InputSequence#getNodeName(com.drabenix.xml.types.XSQName)
	 */
	public final void getNodeName(XSQName typedValue) throws TLException
	{
		typedValue.makeEmpty();
	}

	/**
	 * @see InputSequence#getItemType()
	 */
	public final ItemType getItemType() throws TLException
	{
		return BaseAtomicType.XS_STRING;
	}

	/**
	 * @see InputSequence#create(int, int, boolean)
	 */
	public final void create(int axis, int inputMode, boolean isResetRequired) throws TLException
	{
	}

	/**
	 * @see InputSequence#includeMetaNode(int, int)
	 */
	public final void includeMetaNode(int parent, int index) throws TLException
	{
		assert index == 0 : "TokenizeSequence:;includeMetaNode(): paths not allowed.";
	}

	/**
	 * @see InputSequence#load(int, int, boolean)
	 */
	public final InputSequence load(int axis, int inputMode, boolean isResetRequired) throws TLException
	{
		return EmptySequence.getInstance();
	}
	
	/**
	 * @see InputSequence#start()
	 */
	public final void start() throws TLException
	{
		m_result.makeEmpty();
	}

	/**
	 * @see InputSequence#hasNext()
	 */
	public final boolean hasNext() throws TLException
	{
		assert m_input != null : "TokenizeSequence::hasNext(): no input bound.";
		// Passing false leaves the bounds and offset unchanged, so hasNext() can be called
		// repeatedly before next().
		return nextToken(false);
	}

	/**
	 * @see InputSequence#next()
	 */
	public final boolean next() throws TLException
	{
		// The previous token is released before the bounds move; when no token is left, m_result
		// stays released.
		m_result.release();
		boolean result = false;						
		if (nextToken(true))
		{
			result = true;
			m_result.attach(m_input.getSubSequence(m_start, m_end));
		}
		return result;
	}

	/**
	 * @see InputSequence#storeAll(com.drabenix.xml.io.OutputSequence, int)
	 */
	public final void storeAll(OutputSequence outputSequence, int depth) throws TLException
	{
		// Stored as text when a positive depth is given. storeAsBinary passes the output depth
		// here, so below the top level the token goes out as text.
		if (depth > 0)
		{
			outputSequence.storeText(m_result, depth, true);
		}
		else
		{
			outputSequence.storeTypedValue(m_result);
		}
	}

	/**
	 * @see InputSequence#storeAsBinary(com.drabenix.xml.io.RawOutputSequence)
	 */
	public final void storeAsBinary(RawOutputSequence rawOutputSequence) throws TLException
	{
		storeAll(rawOutputSequence, rawOutputSequence.getDepth());
	}

	/**
	 * @see InputSequence#end()
	 */
	public final void end() throws TLException
	{
		m_result.release();
		m_input = null;
	}

	/**
	 * @see InputSequence#reset()
	 */
	public final void reset()
	{
		m_result.release();
		m_start = -1;
		m_end = -1;
		m_offset = 0;
	}

	/**
	 * @see InputSequence#getTypedValue()
	 */
	public final TypedValue getTypedValue()
	{
		return m_result;
	}

	/**
	 * @see InputSequence#getUniqueId()
	 */
	public final UniqueId getUniqueId() throws TLException
	{
		return null;
	}

	/**
	 * @see InputSequence#getPosition()
	 */
	public final int getPosition()
	{
		return -1;
	}

	public final void target(TypedValue input)
	{
		assert input != null : "TokenizeSequence::target(); input is null.";
		// An empty input is swapped for the null reference, while m_length is still taken from the
		// original input.
		m_input = input.isEmpty() ? CharArrayReference.NULL_REFERENCE : input;
		m_length = input.length();
		m_result.release();
		m_start = -1;
		m_end = -1;
		m_offset = 0;
	}

	public final void associate(RegularExpression regularExpression)
	{
		assert regularExpression != null : "TokenizeSequence::associate(): regularExpression is null.";
		m_regularExpression = regularExpression;
	}
	
	/**
	 * Looks for the next token; moves the token bounds and offset only if isAdvance is set.
	 */
	private final boolean nextToken(boolean isAdvance)
	{
		// A match found from m_offset ends a token at the match start, and the search resumes at
		// the match end. For input "a,b" with a comma pattern, offset 0 matches at 1..2, giving
		// token [0,1) and offset 2.
		boolean result = (m_offset < m_length && m_regularExpression.matchSubString(m_regularMatchState, m_input, m_offset, m_length));
		
		if (result)
		{
			if (isAdvance)
			{
				m_start = m_offset;
				m_end = m_regularMatchState.getStartIndex();
				m_offset = m_regularMatchState.getEndIndex();				
			}
		}
		else
		{
			// With no further match, everything from m_offset up to m_length is the last token,
			// and setting the offset to m_length + 1 closes the sequence. Continuing "a,b", offset
			// 2 gives [2,3) and then offset 4, so the next call fails. For "a," the second call
			// has offset 2 equal to length 2, so an empty final token [2,2) is produced. A zero
			// length yields no tokens at all.
			result = (m_length > 0 && m_offset <= m_length);
			if (result && isAdvance)
			{
				m_start = m_offset;
				m_end = m_length;
				m_offset = m_length + 1;				
			}
		}

		return result;
	}
}
