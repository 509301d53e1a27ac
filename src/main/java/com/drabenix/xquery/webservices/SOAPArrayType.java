package com.drabenix.xquery.webservices;

import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.facets.simple.XSDInt;
import com.drabenix.validation.facets.simple.XSDQName;

import java.text.ParseException;

/**
 * This class implements the SOAP Array type.
 */
public class SOAPArrayType
   {
   /**
    * Element type name, resolved from the part of the literal before the bracket group.
    */
   private final QName m_elementType;

   private final int m_rank;

   /**
    * Zero when parse finds no leading digit inside the final brackets, meaning the size is not
    * given.
    */
   private final int m_size;

   /**
    * Creates a SOAP Array Type object.
    *
    * @param elementType the element qname.
    * @param rank        the rank.
    * @param size        the size.
    */
   public SOAPArrayType(QName elementType, int rank, int size)
      {
      m_elementType = elementType;
      m_rank        = rank;
      m_size        = size;
      }

   /**
    * Parses a SOAP array type.
    *
    * @param prefixMapping the prefix mapping.
    * @param nameTable     the qname table.
    * @param literal       the literal to parse.
    * @return the parsed SOAP array type.
    * @throws java.text.ParseException if the input literal is illegal for the SOAP array type.
    */
   public static SOAPArrayType parse(PrefixMapping prefixMapping, QNameTable nameTable,
                                     CharArrayReference literal) throws ParseException
      {
      assert prefixMapping != null : "SOAPArrayType::parse(): prefixMapping is null.";
      assert nameTable != null     : "SOAPArrayType::parse(): nameTable is null.";
      assert literal != null       : "SOAPArrayType::parse(): literal is null.";

      QName atype = null;

      int rank = 0;
      int asize = 0;

      // The literal must end with ']'; the scan then walks back to the '[' that opens the last
      // bracket group.
      final int length = literal.length();
      int offset = length - 1;

      if (literal.charAt(offset) != ']')
         throw new ParseException(literal.toString(), offset);

      while (--offset >= 0 && literal.charAt(offset) != '[');

      if (offset >= 0)
         {
         // A digit right after '[' means the brackets hold a size. For "xsd:int[5]", '[' is at 7
         // and the digit count is length - offset - 2 = 10 - 7 - 2 = 1.
         if (CharacterClasses.isDecimalDigit(literal.charAt(offset + 1)))
            {
            // have a known size array

            try
               {
               asize = XSDInt.parseInt(literal, offset + 1, length - offset - 2);
               }
            catch (NumberFormatException numberFormatException)
               {
               // A size that is not a valid int is reported at the first character after '['.
               throw new ParseException(literal.toString(), offset + 1);
               }

            if (asize > 0)
               if (--offset >= 0 && literal.charAt(offset) == ']')
                  while (--offset >= 0 && literal.charAt(offset) != '[')
                     if (literal.charAt(offset) != ',')
                        throw new ParseException(literal.toString(), offset);
                     else
                        ++rank;
            }
         else
            {
            // have an unknown size array

            final int bound = length - 1;
            // Without a size, everything between the brackets must be a comma, and rank counts
            // them: "xsd:int[,,]" yields rank 2 and size 0.
            for (int index = offset + 1; index < bound; ++index)
               if (literal.charAt(index) != ',')
                  throw new ParseException(literal.toString(), index);
               else
                  ++rank;
            }

         // The offset test comes first, so a literal with no '[' never reaches the qname check. An
         // unbound prefix or a name missing from the table also fails here.
         if (offset < 0 || !XSDQName.isLegalQName(literal, 0, offset) ||
                          (atype = SOAPArrayType.resolve(prefixMapping, nameTable, literal, 0,
                                                         offset)) == null)
            throw new ParseException(literal.toString(), offset);
         }
      else
         throw new ParseException(literal.toString(), offset);

      return new SOAPArrayType(atype, rank, asize);
      }

   /**
    * Retrieves the element type qname.
    *
    * @return the element type qname.
    */
   public final QName getElementType()
      {
      return m_elementType;
      }

   /**
    * Retrieves the rank of the array.
    *
    * @return the rank of the array.
    */
   public final int getRank()
      {
      return m_rank;
      }
    /**
     * Retrieves the size of the array.
     *
     * @return the size of the array.
     */
    public final int getSize()
       {
       return m_size;
       }

    /**
     * Resolves a QName.
     *
     * @param prefixMapping the prefix mapping used to resolve prefixes.
     * @param nameTable     the qname table.
     * @param chars         the character sequence containing the qname.
     * @param start         the start of the qname.
     * @param end           the end of the qname.
     * @return the resolved qname or <code>null</code> if the qname is undefined.
     */
    private static QName resolve(PrefixMapping prefixMapping, QNameTable nameTable,
                                 CharArrayReference chars, int start, int end)
       {
       assert prefixMapping != null           : "SOAPArrayType::resolve(): prefixMapping is null.";
       assert nameTable != null               : "SOAPArrayType::resolve(): nameTable is null.";
       assert chars != null                   : "SOAPArrayType::resolve(): literal is null.";
       assert start >= 0 && end - start <= chars.length() && end >= start : "SOAPArrayType::resolve(): start and end inconsistent.";

       CharArrayReference prefix  = null;
       CharArrayReference localName = null;
       try
          {
          // Only a colon before end splits prefix from local name; a colon found later in chars
          // lies outside the qname.
          final int separator = chars.indexOf(':', start);
          if (separator >= 0 && separator < end)
             {
             prefix = chars.getSubSequence(start, separator);
             localName = chars.getSubSequence(separator + 1, end);
             }
          else
             {
             localName = chars.getSubSequence(start, end);
             }

          final CharArrayReference namespace = prefixMapping.resolve(prefix);
          // A prefix that maps to no namespace yields null. An unprefixed name is looked up with
          // whatever the mapping returns for a null prefix.
          return (prefix != null && namespace == null) ? null :
                                                         nameTable.get(namespace, localName);
          }

       finally
          {
          // The table lookup finishes before these sub-sequences are released, on normal return
          // and on exception alike.
          if (prefix != null)
             {
             prefix.release();
             prefix = null;
             }
          if (localName != null)
             {
             localName.release();
             localName = null;
             }
          }
       }

   }
