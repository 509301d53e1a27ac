package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.Token;

/**
 * The NumericToken class is used to identify numeric literals in
 * XQuery language statements.
 * 
 *
 */
public abstract class NumericToken extends Token {
    
    /**
     * Constructor for numeric literal tokens.  Passes off
     * value to parent class.
     * @param type the Numeric ID.
     * @param value the string value of the token.
     * @param position the position of the occurrence of this
     * token in the query statement 
     */
    public NumericToken(int type, String value, int position) {
      // The String form uses the generic type name "numeric". The subclasses supply their own
      // names through the other constructor.
      this (type, "numeric", new NormalizedCompareCharArraySequence(value.toCharArray()), position);
    }
    
    public NumericToken(int type, String typeName, NormalizedCompareCharArraySequence value, int position) {
      // Every numeric token gets the single category 12.
      super(type, typeName, value, position, new int[]{
          12
      } );
    }
}
