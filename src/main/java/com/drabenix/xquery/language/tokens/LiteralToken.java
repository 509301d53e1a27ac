package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.Token;

/**
 *  The LiteralToken class represents generic literal strings in the
 *  XQuery language. Each Token has a numeric code that can be
 *  referenced from within the parser and scanner. Each Token also has
 *  a corresponding text string. The type of the Token is encoded with
 *  that string. Each Token may also occupy a number of possible
 *  categories.
 *
 */
public class LiteralToken extends Token {
    
    /**
     * Constructor.  Also forwards value to the Token
     * parent class.  This constructor is used to create
     * Token instances.
     * @param type Numeric code of the Token instance.
     * @param typeName String code that describes the type
     * of the token.
     * @param value Value of the token.
     * @param categories List of the categories which this token may
     * occupy.
     */
    public LiteralToken(int type, String typeName, NormalizedCompareCharArraySequence value, 
                             int[] categories ) {
      // Position -1 marks a prototype literal that has not yet been matched in a statement.
      super(type, typeName, value, -1, categories);
    }
    
    /**
     * Constructor.  Also forwards value to the Token
     * parent class.  This constructor is used to create
     * Token instances.
     * @param type Numeric code of the Token instance.
     * @param typeName String code that describes the type
     * of the token.
     * @param value Value of the token.
     * @param position the position of the occurrence of this
     * token in the query statement 
     * @param categories List of the categories which this token may
     * occupy.
     */
    public LiteralToken(int type, String typeName, NormalizedCompareCharArraySequence value, 
                             int position, int[] categories ) {
      // Same as the prototype form, but records where the literal occurs in the statement.
      super(type, typeName, value, position, categories );
    }

}
