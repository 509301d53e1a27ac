package com.drabenix.xquery.streaming.xml;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;

/**
 * Stateless singleton; every call to newParser builds a fresh stub, and the uri and format
 * arguments are ignored.
 */
public final class XMLParserFactory implements ParserFactory {
   //
   // Constants
   //
   private static final XMLParserFactory INSTANCE = new XMLParserFactory();

   //
   // Bean properties
   //
   /**
    * Indicates whether this parser is actually a parser or if it aggregates 
    * other parsers.  Any parsers supplied by this factory should be of a
    * non-aggregating type.
    */
   public final boolean isAggregated() {return false;}

   
   //
   // Methods
   //
   public final Parser newParser(QueryRuntime cx, CharArrayReference uri,
         CharArrayReference format) throws TLException {
      // The runtime given here only seeds the stub; parse() replaces it with the runtime passed on
      // each call.
      return new XMLParserStub(cx);
   }


   //
   // Accessors
   //
   public static final XMLParserFactory getInstance() {return INSTANCE;}
}
