package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.ArithmeticExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implements the fn:avg function.
 *
 **/
public class FNAvg implements Simplifier
{

   //
   // Public constants

   /**
    * The QName of this function.
    *
    **/
   public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("avg"));

   //
   // Construction

   /**
    * Singleton instance.
    *
    **/
   private static final FNAvg INSTANCE = new FNAvg();

   /**
    * Returns the singleton instance of this function object.
    *
    **/
   public static FNAvg getInstance()
   {
      return INSTANCE;
   }

   /**
    * Private constructor to ensure we're singleton.
    *
    **/
   private FNAvg()
   {
   }

   //
   // API methods

   /**
    * {@inheritDoc}
    *
    **/
   public Sequence simplify(ArgumentList arguments)
      throws TLException
   {
      assert arguments != null : "FNAvg::simplify: arguments is null.";
      // Only the identity with EMPTY is tested here. The count assert below depends on a static
      // sequence never having zero items other than EMPTY.
      Sequence seq = arguments.argumentAt(0);
      if(seq == Expression.EMPTY)
      {
        // Propagate empty sequence.
        return Expression.EMPTY;
      }
      else if(seq.isStatic())
      {
        final int count = seq.getCount();
        assert count > 0 : "FNAvg::simplify: sequence size <= 0";
        // The average of one item is that item, so the sequence is returned without summing or
        // dividing.
        if(count == 1)
        {
          // Special case: sequence contains 1 element only.
          return seq;
        }
        // Determine the result type of "avg" for seq; for integers, the average is a decimal.
        final int t = seq.getSequenceType().getItemType().getBasicType();
        // Summation must be performed first.
        seq = FNSum.performSummation(seq, t);
        // Perform the rest of "avg".
        try
        {
          // The cast relies on performSummation returning a LiteralExpression.
          return performAvg((LiteralExpression)seq, count, t);
        }
        catch(TLException ex)
        {
          // A division error here is treated as impossible. Without assertions enabled, null is
          // returned, which means the call is not folded.
          assert false; // Inconceivable!
          return null;
        }
      }
      else
      {
        return null;
      }
   }

   /**
    * Performs the pieces of "avg" that are to be executed after
    * "sum". Returns the result.
    *
    * @param sum A literal expression representing the sum.
    * @param count The number of items in the sequence used to calculate
    * the sum.
    * @param t The result type of "avg"; an integer type gives a decimal result.
    *
    **/
   private LiteralExpression performAvg(
      LiteralExpression sum,
      int               count,
      int               t)
      throws TLException
   {
      // The average of integers is a decimal.
      final TypedValue result = TypedValueFactory.typedValueFor(
         AnalysisTools.conformDataType(t, TypedValue.XS_INTEGER) ? TypedValue.XS_DECIMAL : t);
      // The divisor is the item count. For example, a sum of 10 over 4 items is divided by 4.
      final XSInteger divisor = new XSInteger();
      divisor.attachInteger(count);
      assert sum    != null : "FNAvg::performAvg(): sum is null.";
      assert result != null : "FNAvg::performAvg(): result is null.";
      // For integer types this is decimal division. For example, 7 over 2 items gives 3.5.
      if(AnalysisTools.conformDataType(t, TypedValue.XS_INTEGER))
      {
        Numerics.divide(
           (XSDecimal)result,
           (XSInteger)sum.getValue(),
           divisor,
           ArithmeticExpression.determineSignificantDigits(divisor.getIntegerLength()));
      }
      else
      if(t == TypedValue.XS_DECIMAL)
      {
        // The precision is derived from the number of digits in the divisor. For a count of 12, d
        // is 2.
        final int d = divisor.getFractionalLength() +
                      divisor.getIntegerLength();
        Numerics.divide(
           (XSDecimal)result,
           (XSDecimal)sum.getValue(),
           divisor,
           ArithmeticExpression.determineSignificantDigits(d));
      }
      else
      if(t == TypedValue.XS_DOUBLE)
      {
        // The count is converted to the result's floating type so that both operands of divide
        // match.
        XSDouble div = new XSDouble();
        div.attach(divisor);
        Numerics.divide(
           (XSDouble)result,
           (XSDouble)sum.getValue(),
           div,
           0);
      }
      else
      if(t == TypedValue.XS_FLOAT)
      {
        XSFloat div = new XSFloat();
        div.attach(divisor);
        Numerics.divide(
           (XSFloat)result,
           (XSFloat)sum.getValue(),
           div,
           0);
      }
      else
      if(t == TypedValue.XDT_DAY_TIME_DURATION)
      {
        // Duration averages use the significant digits of the static context instead of a value
        // derived from the divisor.
        Dates.divide(
           (XSDayTimeDuration)result,
           (XSDayTimeDuration)sum.getValue(),
           divisor,
           StaticContext.getInstance().getSignificantDigits());
      }
      else
      if(t == TypedValue.XDT_YEAR_MONTH_DURATION)
      {
        Dates.divide(
           (XSYearMonthDuration)result,
           (XSYearMonthDuration)sum.getValue(),
           divisor,
           StaticContext.getInstance().getSignificantDigits());
      }
      else
      {
        // If assertions are disabled, an unknown type falls through and returns the result without
        // any division applied.
        assert false : "FNSum::performAvg(): illegal data type (" +
                          t + ").";
      }
      return new LiteralExpression(result);
   }


}
