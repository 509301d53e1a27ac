package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;

/**
 * The DoubleToken class is used to identify double decimal numbers, as
 * in &quot;1e0&quot;.
 * 
 *
 */
public class DoubleToken extends NumericToken {
    
    /**
     * The type name given to every double token.
     */
    private static final String DOUBLE_LITERAL = "DOUBLE_LITERAL";
    
    /**
     *  Constructs a new DoubleToken instance.
     * @param type the ID of the type.
     * @param value the literal string value of the token.
     * @param position the position of the occurrence of this
     * token in the query statement 
     */
	public DoubleToken(int type, String value, int position) {
      // Wraps the text the same way as the other literal tokens, so comparisons behave alike.
      this( type, new NormalizedCompareCharArraySequence(value.toCharArray()), position );
    }
    
    
    /**
     *  Constructs a new DoubleToken instance.
     * @param type the ID of the type.
     * @param value the DoubleToken's value.
     * @param position the position of the occurrence of this
     * token in the query statement 
     */
    public DoubleToken(int type, NormalizedCompareCharArraySequence value, int position) {
      super(type, DOUBLE_LITERAL, value, position);
    }
    
}
