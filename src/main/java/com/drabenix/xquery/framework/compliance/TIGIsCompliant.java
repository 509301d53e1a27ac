package com.drabenix.xquery.framework.compliance;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.functions.Decorator;

/**
 * Stateless decorator shared through getInstance(); its base signature is always the virtual base
 * from StaticContext, whatever the argument types.
 */
public class TIGIsCompliant implements Decorator
{
   /*****************************************************************************
        Returns the Base signatures for the specified argument types
        @param argumentTypes    Argument types
        @return MetaReferenceSet
    *****************************************************************************/

   public final MetaReferenceSet getBase (ArgumentList argumentTypes) throws TLException
      {
        // The argument types are ignored.
        return( StaticContext.getVirtualBase() );
      }

   // The single instance of this
   private static final TIGIsCompliant INSTANCE = new TIGIsCompliant();
    
   /*****************************************************************************
        Returns the single instance of this
        @return TIGIsCompliant
    *****************************************************************************/

   public static final TIGIsCompliant getInstance()
      { return( INSTANCE ); }

}
