package com.drabenix.xquery.language;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.tokens.CompoundToken;

/**
 * This is the base class for all lexical and synthetic tokens
 *
 */
public class Token extends Symbol implements Cloneable{
	/**
	 * EOF has type 0 and position Integer.MAX_VALUE, so it sorts after any real token; clone() and
	 * the splitting iterator both treat type 0 as a token with no parts.
	 */
	public static final Token EOF = new Token(0, "EOF", new NormalizedCompareCharArraySequence(new String("EOF").toCharArray()), Integer.MAX_VALUE, null);

	protected String m_typeName;
	protected CharArrayReference m_lexicalValue;
	protected int m_line; // one-based line number of the token start
	protected int m_lineOffset; // column offset of start of token in line
	// categories for characters in token, or null for non-multicharacter tokens
	// that by definition do not represent more than one parse state
	protected int[] m_categories;

	// For multitoken symbols only:
	// starting offset of each component, length of each component,
	// line, and line offset
	protected int[] m_offsets;
	protected int[] m_lengths;
	protected int[] m_lines;
	protected int[] m_lineOffsets;

		
	/**
	 * Creates a token of the given type with its value and categories for each character
	 * @param type the type of the token
	 * @param typeName the name of the type
	 * @param value the token's value
	 * @param categories of each character in the lexical value
	 */
	public Token(int type, String typeName, CharArrayReference value,
				 int[] categories) {
		super(type, value);
		m_typeName = typeName;
		// The inherited right field holds the stream offset; -1 means no position was given.
		right = -1;
		// Line and column stay -1 until setLine and setLineOffset are called.
		m_line = -1;
		m_lineOffset = -1;
		m_categories = categories;
	}

	/**
	 * Creates a token of the given type with its value and position and categories for each character
	 * @param type the type of the token
	 * @param typeName the name of the type
	 * @param value the token's value
	 * @param position the token's offset in the stream
	 * @param categories of each character in the lexical value
	 */
	public Token(int type, String typeName, CharArrayReference value,
				 int position, int[] categories) {
		super(type, value);
		m_typeName = typeName;
		right = position;
		m_line = -1;
		m_lineOffset = -1;
		m_categories = categories;
	}

	/**
	 * Gets the token's type
	 * @return the token's type
	 */
	public final int getType() {
		return symbol;
	}

	/**
	 * Gets the token's value
	 * @return the token's value as a CharArrayReference
	 */
	public CharArrayReference getValue() {
		return (CharArrayReference)value;
	}

	/**
	 * Gets the token's lexical value
	 * @return the token's lexical value as a CharArrayReference
	 */
	public CharArrayReference getLexicalValue() {
		return m_lexicalValue;
	}

	/**
	 * Gets the offset of this token in the token stream
	 * @return the offset of this token in the token stream
	 */
	public final int getPosition(){
		return right;
	}

	/**
	 * Sets the offset of this token in the token stream
	 * @param position	offset of this token in the token stream
	 */
	public final void setPosition(int position){
		right = position;
	}

	/**
	 * Sets the token's line number
	 */
	public final void setLine(int line){
		m_line = line;
	}

	/**
	 * Sets the offset of the token's starting position on its line
	 */
	public final void setLineOffset(int lineOffset){
		m_lineOffset = lineOffset;
	}

	/**
	 * Gets a copy of this token
	 * @return the copy of this token
	 */
	public Object clone() {
		try {
			Token t = (Token)super.clone();
			// Tokens of type 0 or with no categories share the array with the copy; the per-part
			// offset, length and line arrays are always shared.
			if ((symbol != 0) && (m_categories != null)) {
				// Copy by-reference elements
				t.m_categories = new int[m_categories.length];
				System.arraycopy(m_categories, 0, t.m_categories, 0, m_categories.length);
			}
			return t;
		}
		catch (CloneNotSupportedException e) {
			// Token implements Cloneable, so this branch should not be reached.
			return null;
		}
	}

	/**
	 * Gets the name of this token's type
	 * @return the name of this token's type
	 */
	public String getTypeName() {
		return m_typeName;
	}

	/**
	 * Gets the token's line number
	 * @return the token's line number
	 */
	public final int getLineNumber(){
		return m_line;
	}

	/**
	 * Gets the offset the token's starting position on its line
	 * @return the token's column offset
	 */
	public final int getLineOffset(){
		return m_lineOffset;
	}
        
  	/**
	 * Answers whether this is a multi-token symbol
	 * @return boolean true if it is
	 */
        public boolean isCompound() {
			return false;
        }

	/**
	 * Gets the category value for an indexed character in the value of this token
	 * @return the character category
	 */
	public int getCategory(int offset){
		// The assert catches only an index that is too high, and only when assertions are on; a
		// null array or a negative index fails on the array access.
		assert offset < m_categories.length;
		return m_categories[offset];
	}

	/**
	 * Gets all of the character categories in this token's value
	 * @return the array of character categories in this token's value
	 */
	public int[] getCategories() {
		return m_categories;
	}

	/**
	 * Sets this token to be the information in a compound token,
	 * but with the specified value.
	 * @param token	compound token with position, offsets, and line info
	 * @param newValue its own value (usually the leading lexeme)
	 */
	public final void set(CompoundToken token, CharArrayReference newValue){
		// The part arrays are shared with the compound token, so later changes to either token
		// show in both.
		m_offsets = token.getOffsets();
		m_lengths = token.getLengths();
		m_lines = token.getLines();
		m_lineOffsets = token.getLineOffsets();
		// The position becomes the offset of the first part, so getOffset(0) on the compound token
		// must exist.
		right = token.getOffset(0);
		value = newValue;
	}



	/**
	 * Sets this token to be the information in a compound token,
	 * but with the specified value.
	 * @param token	compound token
	 * @param newValue its own value (usually the leading lexeme)
	 * @param offsets	array of offsets
	 * @param lengths   array of lengths
	 * @param lines	array of line numbers
	 * @param lineOffsets array of line offsets
	 */
	public final void set(CompoundToken token, CharArrayReference newValue,
		int[] offsets, int[] lengths, int[] lines, int[] lineOffsets){
		m_offsets = offsets;
		m_lengths = lengths;
		right = token.getOffset(0);
		m_lines = lines;
		m_lineOffsets = lineOffsets;
		value = newValue;
	}

	/**
	 * Establish the token parts for a multi-token symbol.
	 * @param offsets	array of offsets
	 * @param lengths   array of lengths
	 * @param lines	array of line numbers
	 * @param lineOffsets array of line offsets
	 */
	public void setMultiTokenInfo(int[] offsets, int[] lengths,
		int[] lines, int[] lineOffsets) {
		m_offsets = offsets;
		m_lengths = lengths;
		m_lines = lines;
		m_lineOffsets = lineOffsets;
	}

	/**
	 * Get offset for a token of a multi-token symbol
	 * @param tokIndex token index for the offset
	 * @return offset
	 */
	public int getOffset(int tokIndex) {
		// Valid only after set or setMultiTokenInfo; before that the array is null and this
		// throws.
		return m_offsets[tokIndex];
	}

	/**
	 * Get length for a token of a multi-token symbol
	 * @param tokIndex token index for the offset
	 * @return length of token
	 */
	public int getLength(int tokIndex) {
		return m_lengths[tokIndex];
	}

	/**
	 * Get line for a token of a multi-token symbol
	 * @param tokIndex token index for the offset
	 * @return line
	 */
	public int getLine(int tokIndex) {
		return m_lines[tokIndex];
	}

	/**
	 * Get line offset for a token of a multi-token symbol
	 * @param tokIndex token index for the offset
	 * @return lineOffset
	 */
	public int getLineOffset(int tokIndex) {
		return m_lineOffsets[tokIndex];
	}

    public String toString() {
        // Throws if the value is null.
        return value.toString();
    }


}
