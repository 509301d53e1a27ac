package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the fn:ceiling function. The ceiling of x
 * is the mathematical ceiling of x, the value y such that y is an instance
 * of xs:integer and y >= x and y-1 < x.
 *
 **/
public class FNCeiling implements Simplifier
{

   //
   // Public constants

   /**
    * The QName of this function.
    *
    **/
   public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("ceiling"));

   //
   // Construction

   /**
    * Singleton instance.
    *
    **/
   private static final FNCeiling INSTANCE = new FNCeiling();

   /**
    * Returns the singleton instance of this function object.
    *
    **/
   public static FNCeiling getInstance()
   {
      return INSTANCE;
   }

   //
   // API methods

   /**
    * {@inheritDoc}
    *
    **/
   public final Sequence simplify(ArgumentList arguments) throws TLException
   {
      assert arguments != null : "FNCeiling::simplify(): arguments is null.";
      Sequence seq = arguments.argumentAt(0);
      if(seq == Expression.EMPTY)
      {
         // Propagate the empty sequence.
         return Expression.EMPTY;
      }
      else
      {
         // Determine the sequence type of the input.
         ItemType type = seq.getSequenceType().getItemType();
         // An integer subtype is its own ceiling, so the argument is returned unchanged even when
         // it is not static.
         if(type.matches(BaseAtomicType.XS_INTEGER))
         {
            // Input is a subtype of xs:integer -> same as output.
            return seq;
         }
         else if(seq.isStatic())
         {
            // The cast relies on isStatic() meaning the sequence is a single LiteralExpression.
            TypedValue value = ((LiteralExpression)seq).getValue();
            return new LiteralExpression(Numerics.ceiling(value));
         }
         else
         {
            // Sequence is not static. We can't do anything here.
            return null;
         }
      }
   }

}
