package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the fn:codepoints-to-string function.
 * The resulting string consists of the sequence of characters consisting
 * of those characters that match the code points in the supplied sequence.
 *
 **/
public class FNCodepointsToString implements Simplifier
{

   //
   // Public constants

   /**
    * The QName of this function.
    *
    **/
   public static final
      QName NAME = new QName(
         Namespaces.FN_URI,
         new CharString("codepoints-to-string"));

   //
   // Construction

   /**
    * Singleton instance.
    *
    **/
   private static final FNCodepointsToString INSTANCE = new FNCodepointsToString();

   /**
    * Returns the singleton instance of this function object.
    *
    **/
   public static FNCodepointsToString getInstance()
   {
      return INSTANCE;
   }

   /**
    * Private constructor to ensure we're singleton.
    *
    **/
   private FNCodepointsToString()
   {
   }

   //
   // Constants

   /**
    * The base for a character in the surrogate range.
    *
    **/
   private static final int SURROGATE_BASE = 0x010000;

   /**
    * The base for a high surrogate character.
    *
    **/
   private static final int SURROGATE_HIGH_BASE = 0xD800;

   /**
    * The base for a low surrogate character.
    *
    **/
   private static final int SURROGATE_LOW_BASE = 0xDC00;

   //
   // API methods

 /**
  * {@inheritDoc}
  *
  **/
  public final Sequence simplify(ArgumentList arguments)
  {
      assert arguments.getCount() == 1 : "FNCodepointsToString::simplify: arguments count != 1.";
      Sequence seq = arguments.argumentAt(0);
      Sequence result;
      // An empty input yields the zero-length string rather than the empty sequence.
      if(seq == Expression.EMPTY)
      {
         // Means that we return the string literal "".
        result = LiteralExpression.ZERO_LENGTH_STRING;
      }
      else
      if(seq.isStatic())
      {
         // We will compile the result sequence into a string buffer.
         final int count = seq.getCount();
         // The buffer is sized to one char per code point. Supplementary code points take two
         // chars, so the buffer may need to grow.
         UnsyncStringBuffer sb = new UnsyncStringBuffer(count);
         // Walk through the input's children one by one.
         for(int i = 0; i < count; i++)
         {
            // Each item is assumed to be a literal xs:integer. Any other item type fails the cast.
            XSInteger codePoint = (XSInteger)
               ((LiteralExpression)
                  seq.itemAt(i)).getValue();
            int cp = codePoint.getIntegerValue();
            // Code points below 0x10000 fit in one UTF-16 char.
            if(cp < SURROGATE_BASE)
            {
               sb.append((char)cp);
            }
            else
            {
              // Surrogate range.
              cp -= SURROGATE_BASE;
              // This splits a supplementary code point into a surrogate pair. For example, 0x1F600
              // minus 0x10000 is 0xF600, which gives high 0xD800 + 61 = 0xD83D and low 0xDC00 +
              // 512 = 0xDE00.
              sb.append((char)(SURROGATE_HIGH_BASE + cp / 1024));
              sb.append((char)(SURROGATE_LOW_BASE  + cp % 1024));
            }
         }
         return new LiteralExpression(
            new XSString(sb.getArray(), sb.getOffset(), sb.getLength()));
      }
      else
      {
         return null;
      }
      return result;
  }


}
