/*
 * Filters the decorated operand's matches by where their token chains lie: all in one sentence or
 * paragraph, or each in a distinct one. implMatch() picks the check by the scope type fixed at
 * construction. encode() writes the operand's postfix form followed by the matching scope mark.
 * The two distinct-scope checks push every index they read onto a stack that only reset() clears.
 */
package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.IntStack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTMatchSet;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.FTOperandFactory;

public class FTScope extends FTDecorator
{
   public static final int SAME_SENTENCE = 0;
   public static final int DIFFERENT_SENTENCE = 1;
   public static final int SAME_PARAGRAPH = 2;
   public static final int DIFFERENT_PARAGRAPH = 3;

   /**
    * One of the four constants above.
    */
   private final int m_scopeType;
   /**
    * Present only for the two different-scope types and null otherwise, so only those checks may
    * touch it.
    */
   private final IntStack m_different;

   public FTScope(FTOperand ftOperand, int scopeType)
   {
      super(ftOperand);
      m_scopeType = scopeType;
      m_different = isDifferent(scopeType) ? new IntStack() : null;
   }

   public final void reset(FTMatchSet ftMatchSet)
      throws TLException
   {
      super.reset(ftMatchSet);
      if (m_different != null)
         m_different.clear();
   }

   public final void encode(UnsyncStringBuffer unsyncStringBuffer)
   {
      super.encode(unsyncStringBuffer);
      switch (m_scopeType)
      {
         case SAME_SENTENCE:
         // An unknown scope type encodes as same sentence, whereas implMatch() passes such a match
         // through unchecked.
         default:
            FTOperandFactory.encodeFTScopeSameSentence(unsyncStringBuffer);
            break;
         case DIFFERENT_SENTENCE:
            FTOperandFactory.encodeFTScopeDifferentSentence(unsyncStringBuffer);
            break;
         case SAME_PARAGRAPH:
            FTOperandFactory.encodeFTScopeSameParagraph(unsyncStringBuffer);
            break;
         case DIFFERENT_PARAGRAPH:
            FTOperandFactory.encodeFTScopeDifferentParagraph(unsyncStringBuffer);
            break;
      }
   }
   
   public final FTMatchToken implMatch(FTMatchToken ftMatchToken)
      throws TLException
   {
      // A null match passes through as null.
      if (ftMatchToken != null)
      {
         switch (m_scopeType)
         {
            case SAME_SENTENCE:
               ftMatchToken = sameSentence(ftMatchToken);
               break;
            case DIFFERENT_SENTENCE:
               ftMatchToken = differentSentence(ftMatchToken);
               break;
            case SAME_PARAGRAPH:
               ftMatchToken = sameParagraph(ftMatchToken);
               break;
            case DIFFERENT_PARAGRAPH:
               ftMatchToken = differentParagraph(ftMatchToken);
               break;
         }
      }
      return ftMatchToken;
   }

   /**
    * Compares every later token's sentence with the first token's; e.g. sentences 4, 4, 5 fail at
    * the third token, while a single token always passes.
    */
   private final static FTMatchToken sameSentence(FTMatchToken ftMatchToken)
   {
      assert (ftMatchToken != null)
         : "FTScope::sameSentence(): " +
         "do not call this method if there is no token to verify.";
      final int baseValue = ftMatchToken.getSentence();
      for (FTMatchToken current = ftMatchToken.next(); current != null; current = current.next())
      {
         if (current.getSentence() != baseValue)
            return null;
      }
      return ftMatchToken;
   }

   /**
    * Pushes each token's sentence index and tests it against stack entries 1 through counter,
    * counter being the number of tokens already read in this chain; any equal entry rejects the
    * match. Pushed values stay on the stack whether the match passes or fails.
    */
   private final FTMatchToken differentSentence(FTMatchToken ftMatchToken)
   {
      assert (ftMatchToken != null)
         : "FTScope::differentSentence(): " +
         "do not call this method if there is no token to verify.";
      int counter = 0;
      for (FTMatchToken current = ftMatchToken;
           current != null; current = current.next())
      {
         final int value = current.getSentence();
         m_different.push(value);
         for (int i = 1; i <= counter; ++i)
         {
            if (value == m_different.peek(i))
               return null;
         }
         ++counter;
      }
      return ftMatchToken;
   }

   /**
    * Same walk as sameSentence(), over paragraph indexes.
    */
   private final static FTMatchToken sameParagraph(FTMatchToken ftMatchToken)
   {
      assert (ftMatchToken != null)
         : "FTScope::sameParagraph(): " +
         "do not call this method if there is no token to verify.";
      final int baseValue = ftMatchToken.getParagraph();
      for (FTMatchToken current = ftMatchToken.next(); current != null; current = current.next())
      {
         if (current.getParagraph() != baseValue)
            return null;
      }
      return ftMatchToken;
   }

   /**
    * Same push-and-compare walk as differentSentence(), over paragraph indexes.
    */
   private final FTMatchToken differentParagraph(FTMatchToken ftMatchToken)
   {
      assert (ftMatchToken != null)
         : "FTScope::differentParagraph(): " +
         "do not call this method if there is no token to verify.";
      int counter = 0;
      for (FTMatchToken current = ftMatchToken;
           current != null; current = current.next())
      {
         final int value = current.getParagraph();
         m_different.push(value);
         for (int i = 1; i <= counter; ++i)
         {
            if (value == m_different.peek(i))
               return null;
         }
         ++counter;
      }
      return ftMatchToken;
   }

   private static final boolean isDifferent(int scopeType)
   {
      return (scopeType == DIFFERENT_SENTENCE) || (scopeType == DIFFERENT_PARAGRAPH);
   }

   /**
    * The cast runs only after super.equals() has returned true; the scope types must then also
    * agree.
    */
   public final boolean equals(FTOperand ftOperand)
   {
      return super.equals(ftOperand) &&
	 (m_scopeType == ((FTScope)ftOperand).m_scopeType);
   }

   /**
    * Rethrows a missing class as an unchecked NoClassDefFoundError with the same message.
    */
   static Class classForName(String className)
   {
      try
      {
    return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

} // class FTScope
