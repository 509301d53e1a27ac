package com.drabenix.xquery.language.tokens;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.language.Token;

/**
 * The CompoundToken class represents a token that aggregates several separate tokens.
 */
public class CompoundToken extends Token {

	//the elements represent the tokens making up the compound token.
	//each element has a line on which it starts, an offset on that
	//line, the offset in the original character sequence that it
	//starts, and its length.
	//
	//The tokens must be listed sequentially as they were encountered.
    private int m_tokenCount;
    /**
     * False until the first token is recorded by a constructor or set(); reset() clears it again.
     */
    private boolean isSet;
    
  /**
     * The compound token represents multiple tokens. This constructor
     * is called with the first token and position states.
     * @param type int the first token's type
     * @param value the first token's value
     * @param firstPosition int the position of the first token 
     * @param firstLength the first token's length
     * @param firstLine the first line of the first token
     * @param firstLineStart the character index of the beginning of the
     * first line of the first token.
     */
    public CompoundToken(  
                         int type, 
                         CharArrayReference value, 
                         int firstPosition, 
                         int firstLength,
                         int firstLine,
                         int firstLineStart) {
        // No category array is passed, and the type name is left empty until setType() supplies
        // one.
        super(type, "", value, firstPosition, null);
        m_tokenCount = 0;
        // Every index array holds at most five entries, matching the limit asserted in
        // addTokenIndex().
        m_offsets = new int[5];
        m_lengths = new int[5];
        m_lines = new int[5];
        m_lineOffsets = new int[5];
        m_offsets[m_tokenCount] = firstPosition;
        m_lengths[m_tokenCount] = firstLength;
        m_lines[m_tokenCount] = firstLine;
        // The stored line offset is the column within the line. For example, position 42 on a line
        // starting at 30 gives 12.
        m_lineOffsets[m_tokenCount] = firstPosition - firstLineStart;
        m_tokenCount++;
        isSet = true;
    }
    
    /**
     * The compound token represents multiple tokens. This default constructor
     * is called with no initial token data.
     */
    public CompoundToken() {
        // Type -1 and position -1 mark an empty token. Only the offset and length arrays are
        // allocated here, so line lookups fail until set() runs.
        super(-1, "", null, -1, null);
        m_offsets = new int[5];
        m_lengths = new int[5];
        isSet = false;
    }
    
    /**
     * Sets this compound token to look like the found token.  This
     * is an expensive operation, incurring copying overhead.  This
     * call must also be followed by a call to <code>reset()</code>
     * to release the fetched token.
     * @param token the Token being set within the compound token.
     * @param line the line associated with the token.
     */
    public final void set(Token token,  int line, int lineOffset) {
        set(token, line, lineOffset, false);
    }

    /**
     * Sets this compound token to look like the found token.  This
     * is an expensive operation, incurring copying overhead.  This
     * call must also be followed by a call to <code>reset()</code>
     * to release the fetched token.
     * @param token the Token being set within the compound token.
     * @param line the line associated with the token.
     * @param lineOffset the offset in characters of the token. This is
     * the distance from the beginning of the source char sequence to
     * the position of the character of the start of the token.
     * @param noOffsetDeltaComputation if the flag is set to true, the
     * lineOffset is directly used in the token. Otherwise, it is
     * substracted from the token's position.
     */
    private final void set(Token token,  int line, int lineOffset,
                           boolean noOffsetDeltaComputation) {
        // Copies the found token's fields into this instance so a single CompoundToken can be
        // reused for every match.
        symbol = token.getType();
        left = -1;
        right = token.getPosition();
        value = token.getValue();
        m_typeName = token.getTypeName();
        m_line = line;
        // In absolute mode the caller passes the column directly. Otherwise it is computed from
        // the position, as in the constructor.
        m_lineOffset = noOffsetDeltaComputation
            ? lineOffset 
            : right - lineOffset;
        m_left = 0;
        m_right = 0;
        m_tokenCount = 0;
        // New arrays are allocated here, so arrays returned by earlier getters are not altered by
        // this call.
        m_offsets = new int[5];
        m_lengths = new int[5];
        m_lines = new int[5];
        m_lineOffsets = new int[5];
        m_offsets[m_tokenCount] = token.getPosition();
        m_lines[m_tokenCount] = line;
        // Always computed relative to the line start, whichever mode was chosen for m_lineOffset
        // above.
        m_lineOffsets[m_tokenCount] = token.getPosition() - lineOffset;

        // A token with no value keeps the length 0 that the new array already holds.
        if( token.getValue() != null ) {
          m_lengths[m_tokenCount] = token.getValue().getLength(); 
        }
        m_tokenCount++;
        isSet = true;
    }
    
    /**
     * Sets this compound token to look like the found token.  This
     * is an expensive operation, incurring copying overhead.  This
     * call must also be followed by a call to <code>reset()</code>
     * to release the fetched token.
     * @param token the Token being set within the compound token.
     * @param line the line associated with the token.
     */
    public final void setAbs(Token token,  int line, int lineOffset) {
        set(token, line, lineOffset, true);
    }
    
    /**
     * Efficient means to reset token to a blank slate.  Call
     * this method to be passed a new Token.
     */
    public final void reset() {
        // Only the type, flag and count are cleared; the arrays and the value stay as they were,
        // which keeps the reset cheap.
        symbol = 0;
        isSet = false;
        m_tokenCount = 0;
    }
    
    /**
     * Used to determine whether the CompoundToken has
     * been set or not.
     * @return whether the CompoundToken has been set.
     */
    public final boolean isSet() {
        return isSet;
    }
    
    /**
     * Method call is used to add an additional token
     * to the compound token.
     * @param offset the offset of the token.
     * @param length the length of the token.
     * @param line the line in which the token occurs.
     * @param lineOffset the offset of the start of the line.
     */
    public final void addTokenIndex(int offset, int length, int line, int lineOffset) {
        // The five-entry limit is checked only when assertions are enabled. A sixth add otherwise
        // throws ArrayIndexOutOfBoundsException.
        assert (m_tokenCount < 5)
          : "A compound token may only accomodate 5 tokens.";

        m_offsets[m_tokenCount] = offset;
        m_lengths[m_tokenCount] = length;
        m_lines[m_tokenCount] = line;
        // Stores the column within the line, just as the constructor does.
        m_lineOffsets[m_tokenCount] = offset - lineOffset;
        m_tokenCount++;
    }
    
    /**
     * Returns the offset of the token indicated by
     * tokenNumber.  0 is the offset of the first token
     * 1 is the offset of the second token, and so forth.
     * @param tokenNumber an integer representing the index
     * of the token for which we are seeking an offset.
     * 0 is the offset of the first token, 1 the second and
     * so forth.
     */
    public final int getOffset(int tokenNumber) {
        // Only the upper bound is checked, and only when assertions are enabled.
        assert (tokenNumber < m_tokenCount)
          : "CompoundToken::getOffset: The offset for the token does not exist.";
        
        return m_offsets[tokenNumber];
    }
    
    /**
     * Returns the length of the token indicated by
     * tokenNumber.
     * @param tokenNumber an integer representing the index
     * of the token for which we are seeking a length.
     * 0 is the offset of the first token, 1 the second and
     * so forth.
     */
    public final int getLength(int tokenNumber) {
        assert (tokenNumber < m_tokenCount)
          : "CompoundToken::getOffset: The offset for the token does not exist.";
        
        return m_lengths[tokenNumber];
    }
    
    /**
     * Sets the value of the token to that of the new token passed in
     * to the method call.
     */
    public final void setValue(CharArrayReference value) {
        this.value = value;
    }
    
    /**
     * Sets the type of the token to that of the parameter
     * which is passed in.
     */
    public final void setType(int type, String typeName) {
        symbol = type;
        m_typeName = typeName;
    }
    
    /**
     * Returns the number of tokens that make up this compound token.
     */
    public final int getTokenCount() {
        return m_tokenCount;
    }
    
    public final boolean isCompound() {
        return true;
    }
    
    /**
     * Returns the internal array itself. Entries at or beyond getTokenCount() are not meaningful.
     */
    public final int[] getOffsets() {
      return m_offsets;
    }
    
    public final int[] getLengths() {
        return m_lengths;
    }

  public final int[] getLines() {
    return m_lines;
  }

  /**
   * Indexes are not checked against the token count, so stale entries can be read.
   */
  public final int getLine(int index) {
    return m_lines[index];
  }
  
  public final int[] getLineOffsets() {
    return m_lineOffsets;
  }

  public final int getLineOffset(int index) {
    return m_lineOffsets[index];
  }
}
