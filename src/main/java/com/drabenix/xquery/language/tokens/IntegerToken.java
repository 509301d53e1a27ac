package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;

/**
 * The IntegerToken class is used to identify integer numbers, as
 * in &quot;1&quot;.
 * 
 *
 */
public class IntegerToken extends NumericToken {
    
    /**
     * The type name given to every integer token.
     */
    private static final String INTEGER_LITERAL = "INTEGER_LITERAL";
    
    /**
     *  Constructs a new IntegerToken instance.
     * @param type the ID of the type.
     * @param value the literal string value of the token.
     * @param position the position of the occurrence of this
     * token in the query statement 
     */
	public IntegerToken(int type, String value, int position) {
      // Wraps the text the same way as the other literal tokens, so comparisons behave alike.
      this( type, new NormalizedCompareCharArraySequence(value.toCharArray()), position );
    }
    
    
    /**
     *  Constructs a new IntegerToken instance.
     * @param type the ID of the type.
     * @param value the IntegerToken's value.
     * @param position the position of the occurrence of this
     * token in the query statement 
     */
    public IntegerToken(int type, NormalizedCompareCharArraySequence value, int position) {
      super(type, INTEGER_LITERAL, value, position);
    }
    
}
