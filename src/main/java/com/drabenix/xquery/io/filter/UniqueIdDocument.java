/*
 * A document whose setBaseIndex() lowers its node index by the base, clamped at zero: for example,
 * 10 with base 4 gives 6, and with base 12 gives 0.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.util.CharArrayReference;

public class UniqueIdDocument extends Document
   {
   public UniqueIdDocument(int originalId, CharArrayReference docUri)
      {super(originalId, docUri);}

   protected void setBaseIndex(int index)
      {m_nodeIndex = Math.max(0, m_nodeIndex-index);}
   }
