package com.drabenix.xquery.language;

import com.drabenix.xquery.language.tokens.CompoundToken;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The TokenModel class collects a sequence of syntactic tokens. It can be
 * constructed empty and later have tokens added to it, as by a lexical analyzer.
 * The implementation uses no locking.
 *
 */
public class TokenModel {		 
     private Token[] m_tokens;
     private int m_count;

     private static final int INITIAL_SIZE = 64;
     /**
      * Raw map from an Integer type to the symbol token of that type; it is filled once in the
      * static block and read only by add().
      */
     private static final HashMap SYMBOL_MAP;
         
     /** Constructs an empty token model */
     public TokenModel(){
     	m_tokens = new Token[INITIAL_SIZE];
        m_count = 0;
     }
         
     static {
         // Map the type of each symbol-type token to the token itself
         SYMBOL_MAP = new HashMap(XQueryTokens.NAME_TOKEN_PAIRS.length);
         for (int i = 0; i < XQueryTokens.SYMBOL_TOKEN_PAIRS.length; i++){
             Token t = (Token)XQueryTokens.SYMBOL_TOKEN_PAIRS[i];
             SYMBOL_MAP.put(new Integer(t.getType()), (Token)XQueryTokens.SYMBOL_TOKEN_PAIRS[i]);
         }
      }

     /**
      * Adds a token to the end of the model
      * @param token The token to be added
      */
     public void add(Token token){
         assert token != null : "TokenModel::add(): token is null.";
         // Compound tokens get a copy of the categories of the symbol token
         // with the same type
         if (token instanceof CompoundToken){
             // Every compound token type must have an entry, or the lookup returns null and the
             // next line throws.
             Token symbolToken = (Token)SYMBOL_MAP.get(new Integer(token.getType()));
             int[] categories = symbolToken.getCategories();
                int length = categories.length;
                // The model gives each compound token its own copy of the categories, so changes
                // to it never reach the shared symbol token.
                token.m_categories = new int[length];
                System.arraycopy(categories, 0, token.m_categories, 0, length);
         }            
         ensureCapacity();
         m_tokens[m_count] = token;
         m_count++;
       }
     
     /** 
      * Gets the current size of the token model 
      * @return The size of the token model
      */
     public final int getSize(){
         return m_count;
     }
     
     /**
      * Gets the token at a given index
      * @param index The index of a token in the model
      * @return The token with the given index
      */
     public final Token getTokenAt(int index){
    	assert ((index >= 0) && (index < m_count)) : 
    		"TokenModel::getTokenAt(): index out of range.";
        return m_tokens[index];
     }
     
     /**
      * Gets the last token
      * @return The last token
      */
      public final Token getLastToken(){
    	  assert (m_count > 0) : "TokenModel::getLastToken(): m_count is zero";
    	return m_tokens[m_count - 1];
     }
     
     /**
      * On an empty model this appends the token instead of replacing one.
      */
     public final void setLastToken(Token originalToken){
    	 if (m_count == 0){
    		 add(originalToken);
    	 }
    	 else{
        	 m_tokens[m_count - 1] = originalToken;    		 
    	 }
     }
     
     
     /** 
      * Indicates whether the token model is empty 
      * @return true if the model is empty
      */
     public final boolean isEmpty(){
         return m_count == 0;
     }

     
     /** Removes all the tokens from this model */
     public final void clear(){
         // The old references stay in the array until they are overwritten.
         m_count = 0;
     }
     
     /**
      * Gets an iterator for the tokens in the model
      * @return An iterator for the token model
      */
     public final Iterator iterator(){
         return new ModelIterator();
     }


     /**
      * Gets an iterator for the tokens in the model
      * @return An iterator for the token model
      */
     public final Iterator iterator(boolean splitCompoundTokens){
     	if (splitCompoundTokens){
     		return new SplittingModelIterator();
     	}
     	else{
         	return new ModelIterator();
     	}
     }
     
     /**
      * Protected method to ensure that the token storage has room
      * for one more token
      */
     protected void ensureCapacity(){
         // Grows while one slot is still free, so the array always keeps one spare entry. For
         // example, with 63 tokens in 64 slots, the array is copied into 127 slots.
         if ((m_count + 1) >= m_tokens.length){
             Token[] tokens = new Token[m_count + INITIAL_SIZE];
             System.arraycopy(m_tokens, 0, tokens, 0, m_count);
             m_tokens = tokens;           
         }
     }
    

     private final class SplittingModelIterator implements Iterator{
        private int m_index;
        private int m_subIndex;

        /**
         * Answers whether there are more tokens
         * @return true if there are more tokens acquirable with next()
         */
         public boolean hasNext() {
             // Iterators read m_count and m_tokens live, so adding or clearing during iteration
             // changes what they return.
             return m_index < m_count;
         }
         
         /** Gets the next token in the iterator and advances forward a position */
         public Object next() {
             if (m_index < m_count){
                 Token t = m_tokens[m_index];
                 int type = t.getType();
                 int[] categories = t.getCategories();
				 // Single-part tokens are returned whole; m_lengths is replaced so that
				 // getLength(0) gives the full lexical length.
				 if ((type == 0) || (categories.length == 1)) {
					 m_index++;
					// This throws if the lexical value was never set, since the constructors leave
					// it null.
					t.m_lengths = new int[]{t.getLexicalValue().getLength()};
					 return t;
				 }
				 else {
					// Each category is one part of the compound token; m_subIndex walks the parts
					// before m_index moves on.
					int category = categories[m_subIndex];
					int nLexemes = categories.length;
                    
					int tokenOffset = t.getOffset(m_subIndex);
					int tokenLength = t.getLength(m_subIndex);
                    int tokenLine = t.getLine(m_subIndex);
                    int tokenLineOffset = t.getLineOffset(m_subIndex);
					
					int symbolOffset = t.getOffset(0);
					Token currentToken =
					new Token(-1, 
							null, 
							t.getLexicalValue().getSubSequence(
									tokenOffset - symbolOffset, tokenOffset - symbolOffset + tokenLength), 
									tokenOffset, 
									new int[] { category });
					currentToken.setLine(tokenLine);
					currentToken.setLineOffset(tokenLineOffset);
					
					// The split part's lexical value is its own value, so callers can treat it
					// like any lexed token.
					currentToken.m_lexicalValue = currentToken.getValue();
					currentToken.m_lengths = new int[]{currentToken.getLexicalValue().getLength()};
					m_subIndex++;
					if (m_subIndex >= nLexemes) {
						m_index++;
						m_subIndex = 0;
					}
					return currentToken;
				}
             }
             else{
                 // Returns null once the tokens are exhausted
                 return null;
             }             
         }

         /**
          * Removal is ignored without an error.
          */
         public void remove() {
         }
       }
    

     /**
      * An inner class for iterating over a model
      */
     private final class ModelIterator implements Iterator{
        private int m_index;
        
        /**
         * Answers whether there are more tokens
         * @return true if there are more tokens acquirable with next()
         */
         public boolean hasNext() {
             return m_index < m_count;
         }
         
         /** Gets the next token in the iterator and advances forward a position */
         public Object next() {
             // Returns null instead of throwing once the tokens run out.
             return (m_index < m_count) 
                 ? m_tokens[m_index++]
                 : null;
         }
         public void remove() {
         }
      }

    
}
