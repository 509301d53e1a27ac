package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;

/**
 * This class resolves a URI reference against a base URI and holds the
 * resulting URI together with its protocol part.
 **/
public class URI
{
   /**
    * This field holds the "sliced" protocol part of the uri.
    */
   private CharArrayReference m_protocol;

   /**
    * This field holds the URI reference. For an absolute URI it is the
    * specified reference; for a relative URI it is the base URI
    * concatenated with the relative URI, or a copy of the relative URI
    * if there is no base URI.
    */
   private CharArrayReference m_uri;


   /**
    * This constructor uses the runtime's base URI.
    */
   public URI(QueryRuntime runtime, CharArrayReference uri) throws TLException
   {
      assert runtime != null : "URI(): queryRuntime is null.";
      assert uri != null : "URI(): uri is null.";

      profile(runtime, runtime.getBaseURI(), uri);
   }

   /**
    * This constructor permits specification of a base URI
    * independent of the runtime's one.
    */
   public URI(QueryRuntime runtime, CharArrayReference baseURI,
              CharArrayReference uri) throws TLException
   {
      assert runtime != null : "URI(): queryRuntime is null.";
      assert uri != null : "URI(): uri is null.";

      profile(runtime, baseURI, uri);
   }

   /**
    * This method provides access to the protocol part of the URI.
    *
    * @return Returns the uri's protocol part, or <b>null</b> if the URI is
    *         relative and there was no base URI.
    */
   public final CharArrayReference getProtocol()
   {
      return m_protocol;
   }

   /**
    * This method provides access to the URI.
    *
    * @return Returns the resolved version of the initially specified URI.
    */
   public final CharArrayReference getURI()
   {
      return m_uri;
   }

   public String toString()
   {
      return m_uri.toString();
   }

   /**
    * This method applies the base URI as necessary to the specified URI. If it is
    * relative and the base is null, a copy of the reference becomes the URI,
    * the protocol is null and an error is logged. Otherwise, the URI is
    * handled as follows:

    *    <li>If URI is absolute, the reference is returned as the URI with the
    *        protocol sliced from the reference.
    *
    *    <li>If URI is relative, it is appended to the base URI, and the
    *        protocol part is sliced from the base URI's part.
    *
    * @param runtime The runtime instance in case we have to log an error message.
    * @param baseURI Origin for base URI to be tacked on or <b>null</b>.
    * @param uri The uri to be adjusted.
    */
   protected void profile(QueryRuntime runtime, CharArrayReference baseURI,
                          CharArrayReference uri) throws TLException
   {
      // A colon at position 0, or no colon at all, makes the reference relative.
      int index = uri.indexOf(':');

      // Are we ABSOLUTE?
      if (index <= 0)
      {
         // Nope, we need a base base URI, else its an error!
         if (baseURI != null)
         {
            // We need to prepend to construct the full URI reference.
            index = baseURI.indexOf(':');
            // The base and reference are joined directly with no separator and no path resolution,
            // so a base without a trailing slash runs into the reference.
            m_uri = new UnsyncStringBuffer(baseURI.length() + uri.length()).append(baseURI).append(uri);
            // The protocol is a slice of the combined buffer, which is valid because the base
            // forms its prefix; a base without a colon gives the null reference rather than null.
            m_protocol = (index >= 0)
               ? new CharString(m_uri.getArray(), m_uri.getOffset(), index)
               : CharArrayReference.NULL_REFERENCE;
         }
         else
         {
            // Logging uses priority 2, and the object is still completed so callers get a usable
            // copy of the reference.
            runtime.log(2, QueryException.relativeUriReference(uri.toString()));
            m_uri = uri.copy(true);
            m_protocol = null;
         }
      }
      else
      {
         // We're all absolute so just slice and dice!
         m_uri = uri;
         m_protocol = new CharString(m_uri.getArray(), m_uri.getOffset(), index);
      }
   }
}
