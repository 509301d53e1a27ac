package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;

/**
 * The DecimalToken class is used to identify decimal numbers, as
 * in &quot;1.0&quot;.
 * 
 *
 */
public class DecimalToken extends NumericToken {
    
    /**
     * The type name given to every decimal token.
     */
    private static final String DECIMAL_LITERAL = "DECIMAL_LITERAL";
    
    /**
     *  Constructs a new DecimalToken instance.
     * @param type the ID of the type.
     * @param value the literal string value of the token.
     * @param position the position of the occurrence of this
     * token in the query statement 
     */
	public DecimalToken(int type, String value, int position) {
      // Wraps the text the same way as the other literal tokens, so comparisons behave alike.
      this( type, new NormalizedCompareCharArraySequence(value.toCharArray()), position );
    }
    
    
    /**
     *  Constructs a new DecimalToken instance.
     * @param type the ID of the type.
     * @param value the DecimalToken's value.
     * @param position the position of the occurrence of this
     * token in the query statement 
     */
    public DecimalToken(int type, NormalizedCompareCharArraySequence value, int position) {
      super(type, DECIMAL_LITERAL, value, position);
    }
    
}
