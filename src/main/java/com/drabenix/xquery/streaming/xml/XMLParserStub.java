/*
 * Adapts an XMLParser to the streaming Parser interface. The XMLParser is built once, and each
 * parse call rebinds its context, sink and input stream before parsing, so one stub serves many
 * documents. IOException and TLException pass through unchanged, while any other exception is
 * rethrown unchecked.
 */
package com.drabenix.xquery.streaming.xml;

import com.drabenix.error.TLException;
import com.drabenix.parser.XMLParser;
import com.drabenix.parser.semtex.NullOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.Parser;

import java.io.IOException;
import java.io.InputStream;

public class XMLParserStub implements Parser {
   //
   // bean properties
   //
   /**
    * Indicates whether this parser is reusable.
    */
   public final boolean isReusable() {return true;}

   
   //
   // Fields
   //
   private final XMLParser m_xmlParser;


   //
   // Constructors
   //
   XMLParserStub(QueryRuntime cx) {
      // The null output sequence only fills the slot until parse supplies the real sink.
      m_xmlParser = new XMLParser(NullOutputSequence.getInstance(), cx);
   }


   //
   // Parser implementation
   //
   public final void parse(QueryRuntime cx, OutputSequence sink, 
         InputStream in) throws IOException, TLException {
      // Context, sink and stream are all reset before every parse(), because the same XMLParser
      // instance is shared across calls.
      m_xmlParser.setParserContext(cx);
      m_xmlParser.setOutputSequence(sink);
      m_xmlParser.setStream(in);
      
      try {
         m_xmlParser.parse();
      } catch (IOException e) {
         throw e;
      } catch (TLException e) {
         throw e;
      } catch (Exception e) {
         // Any other exception is propagated as an unchecked exception, so parse() never returns
         // normally with partial or no output.
         assert false;
         // A RuntimeException is rethrown as it is, and a checked exception is wrapped so the
         // declared throws clause still holds.
         if (e instanceof RuntimeException) throw (RuntimeException) e;
         throw new RuntimeException(e);
      }
   }


   static Class classForName(String s) {
      try {
         return Class.forName(s);
      } catch (ClassNotFoundException e) {
         // A missing class surfaces as an Error, so callers need not handle a checked exception.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
