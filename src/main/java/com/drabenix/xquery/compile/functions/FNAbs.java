package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the fn:abs function. The absolute value of x
 * returns 0 - x if arg < 0; and returns arg otherwise (that is, from the
 * spec, if arg > 0, fn:abs($arg) returns arg but if arg is positive zero
 * then fn:abs($arg) returns positive zero).
 *
 **/
public class FNAbs implements Simplifier
{

   //
   // Public constants

   /**
    * The QName of this function.
    *
    **/
   public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("abs"));

   //
   // Construction

   /**
    * Singleton instance.
    *
    **/
   private static final FNAbs INSTANCE = new FNAbs();

   //
   // API methods

   /**
    * {@inheritDoc}
    *
    **/
   public final Sequence simplify(ArgumentList arguments) throws TLException
   {
      // These asserts run only with assertions enabled. Without them, a wrong argument count goes
      // unchecked.
      assert arguments != null : "FNAbs::simplify(): arguments is null.";
      assert arguments.getCount() == 1 : "FNAbs::simplify(): arguments.length != 1.";
      // Get the argument sequence.
      Sequence seq = arguments.argumentAt(0);
      // Dispatch according to argument type.
      if(seq.getCount() == 0)                                    
      {
        // Propagate the empty sequence.
        return Expression.EMPTY;
      }
      else if(seq.isStatic())
      {
        // The cast relies on isStatic() meaning the sequence is a single LiteralExpression.
        TypedValue arg = ((LiteralExpression)seq).getValue();
        final int t = arg.getTypeId();
        // The type is tested from the narrowest numeric type to the widest, so a value is never
        // handled by a broader branch than it needs.
        if(AnalysisTools.conformDataType(t, TypedValue.XS_INTEGER))
        {
          arg = Numerics.abs(new XSInteger(), (XSInteger)arg);
        }
        else if(AnalysisTools.conformDataType(t, TypedValue.XS_DECIMAL))
        {
          arg = Numerics.abs(new XSDecimal(), (XSDecimal)arg);
        }
        else if(AnalysisTools.conformDataType(t, TypedValue.XS_FLOAT))
        {
          arg = Numerics.abs(new XSFloat(), (XSFloat)arg);
        }
        else
        {
          // Any type that fails the three checks above is cast to XSDouble, so a non-numeric
          // literal here would fail with a ClassCastException.
          arg = Numerics.abs(new XSDouble(), (XSDouble)arg);
        }
        // Folding a static argument replaces the call with a constant literal.
        return new LiteralExpression(arg);
      }
      else
      {
        // It's not static.
        return null;
      }
   }

   /**
    * Returns the singleton instance of this function object.
    *
    **/
   public static final FNAbs getInstance()
   {
      return INSTANCE;
   }

}
