package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * This interface facilitates registration of external variables
 * for a submitted query.
 */
public interface VariableMap
{
   /**
    * This method registers a stream-based external variable reference in the
    * variable map.
    *
    * @param varName External variable name.
    * @param type Subtype to constraint external variable to.
    * @param streamId The stream index.
    *
    * @throws TLException Should cover type resolution failure.
    */
   abstract public void register(
         CharArrayReference varName,
         CharArrayReference type,
         int streamId
      ) throws TLException;

   /**
    * This method registers a sequence-based external variable reference in the
    * variable map.
    *
    * @param varName External variable name.
    * @param type Subtype to constraint external variable to.
    * @param value Common sequence type instance to constrain value to.
    *
    * @throws TLException Should cover type resolution failure.
    */
   abstract public void register(
         CharArrayReference varName,
         CharArrayReference type,
         SequenceType value
      ) throws TLException;
}
