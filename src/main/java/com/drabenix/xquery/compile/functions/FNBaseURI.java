package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the fn:base-uri function. Only the zero-argument form is
 * supported; it returns the base URI of the static context, or the
 * empty sequence if none is set.
 *
 **/
public class FNBaseURI implements Simplifier
{

   //
   // Construction

   /**
    * Singleton instance.
    *
    **/
   private static final FNBaseURI INSTANCE = new FNBaseURI();

   /**
    * QName which uniquely identifies the fn:base-uri function.
    *
    **/
   private static final QName NAME = new QName(Namespaces.FN_URI, new CharString("base-uri"));

   //
   // API methods

   /**
    * {@inheritDoc}
    *
    **/
   public final Sequence simplify(ArgumentList arguments) throws TLException
   {
        assert arguments != null : "FNBaseURI::simplify(): arguments is null.";

        StaticContext sctx       = StaticContext.getInstance();
        int           nArguments = arguments.getCount();
        Sequence      result     = null;

        // Arguments are not rejected. A warning is logged at level 2, and the zero-argument result
        // is returned anyway.
        if(nArguments > 0)
        {
          sctx.log(2, StaticException.unsupportedFunctionSignature(
             NAME.toString(),
             arguments.getSignature().toString()));
        }

        // A null base URI means none is set in the static context.
        CharArrayReference baseURI = sctx.getBaseURI();

        if(baseURI != null)
        {
          // The base URI is folded into a compile-time string literal.
          result = new LiteralExpression(new XSString(baseURI));
        }
        else
        {
          // The empty sequence is returned when no base URI is available, rather than an empty
          // string.
          result = Expression.EMPTY;
        }
        return result;
   }

   /**
    * Returns the singleton instance of this function object.
    *
    **/
   public static final FNBaseURI getInstance()
   {
      return INSTANCE;
   }

}
