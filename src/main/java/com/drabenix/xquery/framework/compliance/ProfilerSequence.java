/*
 * Implements the output sequence contract as a sink that discards everything stored into it. Only
 * getNameTable does any work, delegating to the runtime given to the constructor. Because it holds
 * no other state, it accepts any number of store calls in any order, and setComplete and notify
 * never throw. Compliance tests such as the root reset test receive it as their profile argument.
 */
package com.drabenix.xquery.framework.compliance;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;

/**
 ProfilerSequence is an OutputSequence that ignores everything written to it.
*/


public class ProfilerSequence implements OutputSequence
{
   /**
    * The only state kept; it serves just getNameTable.
    */
   protected final QueryRuntime m_queryRuntime;

   /**
    * Delegates on each call, so it returns whatever table the runtime currently holds.
    */
   public final QNameTable getNameTable()
      { return( m_queryRuntime.getNameTable() ); }


   /**
    * Final, unlike most store methods, so a subclass cannot change how documents are handled, but
    * can override the other no-op methods.
    */
   public final void storeDocument (CharArrayReference documentURI) throws TLException
      {
      }

   /**
    * Namespace, attribute and binary events are dropped along with their fragment flags; nothing
    * waits for a continuation.
    */
   public void storeNamespace (CharArrayReference prefix, CharArrayReference namespaceURI,
                               int depth,
                               AttributeMarkup attributeMarkup,
                               boolean isComplete)
      throws TLException
      {
      }

   public void storeAttribute( CharArrayReference prefix,
                               QName name,
                               CharArrayReference value,
                               int depth,
                               TypeAnnotation annotation,
                               AttributeMarkup markup,
                               boolean isComplete)
      throws TLException
      {}

   public void storeBinary( CharArrayReference contentType,
                            byte[] data,
                            int off,
                            int len,
                            int depth,
                            boolean isComplete) throws TLException
      {}
   
   /**
    * CDATA, comment and doctype content is discarded without being read.
    */
   public void storeCData (CharArrayReference data, int depth, boolean isComplete) throws TLException
      {
      }

   public void storeComment (CharArrayReference data, int depth, boolean isComplete) throws TLException
      {
      }

   public void storeDocTypeDeclaration (CharArrayReference name,
                                        CharArrayReference externalId,
                                        CharArrayReference declarations,
                                        DocTypeMarkup docTypeMarkup,
                                        boolean isComplete)
      throws TLException
      {}

   /**
    * Elements have no end event in this contract, so ignoring the start leaves nothing to balance.
    */
   public void storeElement (CharArrayReference prefix,
                             QName name,
                             int depth,
                             ElementAnnotation annotation,
                             boolean nilled)
      throws TLException
      {}

   public void storePI (CharArrayReference target, CharArrayReference data, int depth, CharArrayReference whiteSpace, boolean isComplete) throws TLException
      {}

   /**
    * Text, whitespace and XML declaration events are all dropped alike.
    */
   public void storeText (CharArrayReference data, int depth, boolean isComplete) throws TLException
      {
      }

   public void storeWhiteSpace (CharArrayReference data, int depth, boolean isComplete) throws TLException
      {}

   public void storeXMLDeclaration (CharArrayReference version,
                                    CharArrayReference encoding,
                                    CharArrayReference standalone,
                                    CharArrayReference original)
      throws TLException
      {}

   /**
    * The typed value is not inspected or copied.
    */
   public void storeTypedValue (TypedValue typedValue) throws TLException
      {}

   /**
    * No pending state exists, so there is nothing to check at completion.
    */
   public void setComplete () throws TLException
      {}

   /**
    * Diagnostics reported here are lost.
    */
   public void notify (Priority priority, TLException exception) throws TLException
      {}

  // Constructor

  public ProfilerSequence (QueryRuntime queryRuntime)
  {
    // Checked only when assertions are enabled; otherwise a null runtime surfaces only as a
    // NullPointerException from getNameTable.
    assert( queryRuntime != null ) :
      "ProfilerSequence(): queryRuntime is null.";

    m_queryRuntime = queryRuntime;
  }
}
