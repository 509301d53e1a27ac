package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.Token;

/**
 * The IdentifierToken class is used to identify identifier literals in
 * Xquery language statements. Identifiers includes many kinds of
 * qualified names.
 *
 */
public class IdentifierToken extends Token {
    
    /**
     * Used to construct identifier tokens so that the
     * system may determine the type of terminal based on
     * some qualified name hash.
     * @param type the ID of the type.
     * @param typeName the name of the type.
     * @param value a string representing a qualified name, for instance, can be
     * passed in.
     * @param categories of qualified names that this Token instance may
     * occupy.
     */
    public IdentifierToken(int type, String typeName, NormalizedCompareCharArraySequence value, 
                             int[] categories ) {
      // Position -1 marks a prototype identifier that has not yet been matched in a statement.
      super(type, typeName, value, -1, categories);
    }
    
    /**
     * Used to construct identifier tokens so that the
     * system may determine the type of terminal based on
     * some qualified name hash.
     * @param type the ID of the type.
     * @param typeName the name of the type.
     * @param value a string representing a qualified name, for instance, can be
     * passed in.
     * @param position the position of the occurrence of this
     * token in the query statement 
     * @param categories of qualified names that this Token instance may
     * occupy.
     */
    public IdentifierToken(int type, String typeName, NormalizedCompareCharArraySequence value, 
                             int position, int[] categories ) {
      // The categories array is passed through as given and lists every category this name may
      // fill.
      super(type, typeName, value, position, categories );
    }

}
