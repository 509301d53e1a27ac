package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

import java.util.Iterator;

/**
 * <code>AbstractLexxer</code> provides basic functionality for an XQuery lexxical analyzer.
 *
 */
public abstract class AbstractLexxer implements Lexxer {
	protected CharArrayReference m_statement;
	protected static final char
		EXPONENT1 = 'E', // uppercase exponent character
		EXPONENT2 = 'e'; // lowercase exponent character

	/**
	 * Constructs a <code>AbstractLexxer</code> object with a char array reference analysis sequence.
	 *
	 * @param   analysisSequence char sequence for lexxer to operate on.
	 */

	public AbstractLexxer(CharArrayReference analysisSequence) {
		// Goes through the setter so a null sequence is replaced here exactly as it is on later
		// resets.
		setAnalysisSequence(analysisSequence);
	}

	/**
   * Modifies the analysis sequence for the current query. Lexxer
   * must tokenize the new sequence when getTokens is called.
	 *
	 * @param   analysisSequence char array reference to be tokenized; null is replaced by the null reference.
	 *
	 */
	public void setAnalysisSequence(CharArrayReference analysisSequence) {
		// Subclasses can read m_statement without null checks, since it always holds a reference.
		m_statement = (analysisSequence != null) ? analysisSequence : CharArrayReference.NULL_REFERENCE;
	}

	/**
   * Return an iterator over the tokens in the current sequence.
	 *
   * @return iterator over the token model.
   * @see #setAnalysisSequence
	 *
   */
	public Iterator getTokens() throws TLException {
		// Each call builds a fresh model and lexes the current sequence again, so earlier
		// iterators keep their own tokens.
		TokenModel tokenModel = new TokenModel();

		// Subclasses fill the model from m_statement; the two-argument lexx is not used here.
		this.lexx(tokenModel);
		return tokenModel.iterator();
	}

	/**
   * Tokenize the query and store tokens in the model parameter.
	 *
   * @param model is the TokenModel to hold the tokens.
   * @param statement is the analysis sequence.
   * @see #getTokens
	 *
	 */
	protected abstract void lexx (TokenModel model, CharArrayReference statement) throws TLException;

	/**
	 * Must tokenize m_statement into the model; getTokens relies on this override.
	 */
	protected abstract void lexx (TokenModel model) throws TLException;
	
	protected abstract int getNumberId();

	protected abstract int getLiteralId();

	protected abstract int getIdentifierId();

	/**
	 * Match a pattern: `ch'
	 *
   * @param offset from current token.
   * @param ch pattern to match.
	 *
   * @return boolean true if match is successful.
	 *
   */
	protected final boolean match(int offset, char ch) {
		// The offset is taken as the current position and the character one past it is compared,
		// so match(3, 'x') tests index 4. Past the end it gives false instead of reading out of
		// range.
		return ((++offset < m_statement.length()) ? (m_statement.charAt(offset) == ch) : false);
	}

	/**
	 * Match a literal: `pattern'
	 *
   * @param offset from current token.
   * @param pattern literal to match.
   * @return boolean true if match is successful.
   * 
	 */
	protected final boolean matchPattern(int offset, String pattern) {
		int length = pattern.length();
		// The subsequence starts at offset itself, not offset + 1, unlike match and next, so the
		// two matchPattern overloads line up differently against the same offset.
		return (offset + length <= m_statement.length()) && m_statement.getSubSequence(offset, offset + length).equals(pattern);
	}

	/**
	 * Match an array of characters.
	 *
   * @param offset position of beginning of pattern.
   * @param pattern to match.
	 *
   * @return boolean true if match is successful.
   * @see #match
   *
	 */
	protected final boolean matchPattern(int offset, CharArrayReference pattern) {
		// Because each step calls match, the pattern is compared from offset + 1; an empty pattern
		// always matches.
		for (int i = 0, length = pattern.length(); i < length; i++, offset++) {
			if (!match(offset, pattern.charAt(i))) {
				return (false);
			}
		}

		return (true);
	}

	/**
	 * Get the next character.
	 *
   * @param offset from current position.
   * @return character at position offset, or null character if offset expands past the end of the sequence.
	 *
   */
	protected final char next(int offset) {
		// Like match, this reads one past offset; at the end it gives the NUL character, so
		// callers can tell end of input from a real character only by its value.
		return (++offset < m_statement.length()) ? m_statement.charAt(offset) : (char) 0;
	}

	/**
	 * Create a new token. Given a token, set the position and line attributes.
	 *
   * @param token is the base token value.
   * @param position is the position in the query stream.
   * @param line is the line number.
   * @param lineOffset is the line-start offset, or the offset within the line if absolute is specified.
   * @param absolute is true iff the lineOffset is absolute, and the line-start offset should not be subtracted.
   * @param lexicalLeft is the left substring position, or -1.
   * @param lexicalRight is the right substring position, defined if lexicalLeft is &gt;= 0.
	 *
   * @return new Token with position and line information.
   *
   */
	private final Token getToken(Token token, int position, int line, int lineOffset, boolean absolute, int lexicalLeft, int lexicalRight) {
		// Works on a clone so the shared template token is never changed by positions or lexical
		// values.
		token = (Token) token.clone();

		token.setPosition(position);
		token.m_left = position;
		// The right edge is taken from the template's own value length, so the value must be a
		// CharArrayReference.
		token.m_right = position + ((CharArrayReference) token.value).length();
		token.m_line = line;
		// Relative mode turns a line-start offset into a column: position 57 with line start 50
		// gives 7.
		token.m_lineOffset = absolute ? lineOffset : position - lineOffset;
      // With -1 the lexical value is the token value itself; otherwise it is cut from the
      // statement between lexicalLeft and lexicalRight.
      token.m_lexicalValue = lexicalLeft == -1 ? (CharArrayReference) token.value : m_statement.getSubSequence(lexicalLeft, lexicalRight);
      return token;
	}

	/**
	 * Create a new token. Given a token and a value, set the position and line attributes.
	 *
   * @param token the base token value.
   * @param value is the designated token value.
   * @param position is the position within the query stream.
   * @param line is the line number.
   * @param lineOffset is the line-start offset, or the offset within the line if absolute is specified.
   * @param absolute is true iff the lineOffset is absolute, and the line-start offset should not be subtracted.
   * @param lexicalLeft is the left substring position, or -1.
   * @param lexicalRight is the right substring position, defined if lexicalLeft is &gt;= 0
	 *
   * @return  new Token with position and line information.
   *
   */
	protected final Token getToken(Token token, CharArrayReference value, int position, int line, int lineOffset, boolean absolute, int lexicalLeft, int lexicalRight) {
		// Cloned before the value is replaced so the template keeps its original value.
		token = (Token) token.clone();

		token.value = value;
		token.setPosition(position);
		token.m_left = position;
      // string literals are widened by their two quote characters
      token.m_right = position + ((CharArrayReference) token.value).length() + ((token.getType() == XQueryTokens.STRING_LITERAL.getType()) | (token.getType() == XQueryTokens.AT_STRING_LITERAL.getType()) ? 2 : 0);
      // The value may differ from the source text, such as a literal without quotes, so a lexical
      // range gives the raw text.
      token.m_lexicalValue = lexicalLeft == -1 ? (CharArrayReference) token.value : m_statement.getSubSequence(lexicalLeft, lexicalRight);
		token.m_line = line;
		token.m_lineOffset = absolute ? lineOffset : position - lineOffset;
      return token;
	}

	/**
	 * Set token as the new last token in the model.
	 *
   * @param model holding the tokens.
   * @param token is new base token value.
   * @param position is the position in the query stream.
   * @param line is the line number.
   * @param lineOffset is the line-start offset.
	 *
   * @see #getToken
	 *
   */
	protected final void setLastToken(TokenModel model, Token token, int position, int line, int lineOffset) {
		// Replaces the model's last token instead of adding one, with a relative line offset and
		// no lexical range.
		model.setLastToken(getToken(token, position, line, lineOffset, false, -1, -1));
	}

	/**
	 * Set token as the new last token in the model, with lexixal substring range.
	 *
   * @param model holding the tokens.
   * @param token is new base token value.
   * @param position is the position in the query stream.
   * @param line is the line number.
   * @param lineOffset is the line-start offset.
   * @param lexicalLeft is the left substring position, or -1.
   * @param lexicalRight is the right substring position, defined if lexicalLeft is &gt;= 0
	 *
   * @see #getToken
	 *
   */
	protected final void setLastToken(TokenModel model, Token token, int position, int line, int lineOffset, int lexicalLeft, int lexicalRight) {
		model.setLastToken(getToken(token, position, line, lineOffset, false, lexicalLeft, lexicalRight));
	}

	/**
	 * Add a token to the model.
	 *
   * @param model holding the tokens.
   * @param token is new base token value.
   * @param position is the position in the query stream.
   * @param line is the line number.
   * @param lineOffset is the line-start offset.
	 *
   * @see #getToken
	 *
   */
	protected final void add(TokenModel model, Token token, int position, int line, int lineOffset) {
		model.add(getToken(token, position, line, lineOffset, false, -1, -1));
	}

	/**
	 * Add a token to the model, with lexixal substring range.
	 *
   * @param model holding the tokens.
   * @param token is new base token value.
   * @param position is the position in the query stream.
   * @param line is the line number.
   * @param lineOffset is the line-start offset.
   * @param lexicalLeft is the left substring position, or -1.
   * @param lexicalRight is the right substring position, defined if lexicalLeft is &gt;= 0
	 *
   * @see #getToken
	 *
   */
	protected final void add(TokenModel model, Token token, int position, int line, int lineOffset, int lexicalLeft, int lexicalRight) {
		model.add(getToken(token, position, line, lineOffset, false, lexicalLeft, lexicalRight));
	}

	/**
	 * Add a token to the model with absolute line offset.
	 *
   * @param model holding the tokens.
   * @param token is new base token value.
   * @param position is the position in the query stream.
   * @param line is the line number.
   * @param lineOffset is the offset within the line.
	 *
   * @see #getToken
	 *
   */
	protected final void addAbs(TokenModel model, Token token, int position, int line, int lineOffset) {
		// The only add that passes an absolute column; lineOffset is stored unchanged.
		model.add(getToken(token, position, line, lineOffset, true, -1, -1));
	}

	/**
	 * Add a token to the model, with a new value and with lexixal substring range.
	 *
   * @param model holding the tokens.
   * @param token is new base token value.
   * @param value is the new token value.
   * @param position is the position in the query stream.
   * @param line is the line number.
   * @param lineOffset is the line-start offset.
   * @param lexicalLeft is the left substring position, or -1.
   * @param lexicalRight is the right substring position, defined if lexicalLeft is &gt;= 0
	 *
   * @see #getToken
	 *
   */
	protected final void add(TokenModel model, Token token, CharArrayReference value, int position, int line, int lineOffset, int lexicalLeft, int lexicalRight) {
		model.add(getToken(token, value, position, line, lineOffset, false, lexicalLeft, lexicalRight));
	}

	/**
	 * Add a token to the model, with a new value.
	 *
   * @param model holding the tokens.
   * @param token is new base token value.
   * @param value is the new token value.
   * @param position is the position in the query stream.
   * @param line is the line number.
   * @param lineOffset is the line-start offset.
	 *
   * @see #getToken
	 *
   */
	protected final void add(TokenModel model, Token token, CharArrayReference value, int position, int line, int lineOffset) {
		// Neither value-taking overload offers absolute mode, so lineOffset is always turned into
		// a column.
		model.add(getToken(token, value, position, line, lineOffset, false, -1, -1));
	}
	
}
