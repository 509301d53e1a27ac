/*
 * Folds fn:boolean at compile time when its single argument is static, returning that argument's
 * effective boolean value; otherwise simplify returns null and the call is planned instead. During
 * planning, translateArgs translates the one argument against the current step, and translate
 * wraps the resulting provider in an EBV step that it adds to the execution plan.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Implements the fn:boolean function.
 *
 **/
public class FNBoolean implements Simplifier, Transformer
{

   //
   // Construction

   /**
    * The QName of function fn:boolean which uniquely defines it
    *
    **/
   public static final QName NAME =
      new QName(Namespaces.FN_URI, new CharString("boolean"));


   //
   // Construction

   /**
    * Singleton instance.
    *
    **/
   private static final FNBoolean INSTANCE = new FNBoolean();

   /**
    * Returns the singleton instance of this function object.
    *
    **/
   public static FNBoolean getInstance()
   {
      // Every caller shares this one instance, because the private constructor prevents creating
      // any other.
      return INSTANCE;
   }

   /**
    * Private constructor to ensure we're singleton.
    *
    **/
   private FNBoolean()
   {
   }

   //
   // Instance method

   /**
    * {@inheritDoc}
    *
    **/
   public final Sequence simplify(ArgumentList arguments) throws TLException
   {
        // Only index 0 is ever read, so if assertions are disabled any extra arguments are
        // silently ignored.
        assert arguments.getCount() == 1 : "FNBoolean::simplify: arguments count != 1.";
        Sequence seq = arguments.argumentAt(0);
        // Returning null tells the caller that no compile-time folding was possible.
        if(seq.isStatic())
        {
          // The effective boolean value always reverts to a boolean literal.
          return seq.effectiveBooleanValue();
        }
        else
        {
          // This is not going to be static.
          return null;
        }
   }

   /**
    * {@inheritDoc}
    *
    **/
  public Provider[] translateArgs(
     ExecutionPlan   executionPlan,
     ArgumentList    al,
     SequenceType [] signature,
     SequenceType    returnType,
     Provider        current)
     throws TLException
     {
       assert al               != null : "FNNot::translateArgs(): arguments is null.";
       assert al.getCount()    == 1 &&
              al.argumentAt(0) != null : "FNNot::translateArgs(): arguments is unsound.";
       // Returns a one-element array holding the argument translated against the current step;
       // translate later receives this as arguments[0].
       return new Provider [] { al.argumentAt(0).translate(executionPlan, current)};
     }

  /**
   * {@inheritDoc}
   *
   **/
  public final Provider translate(
     ExecutionPlan executionPlan,
     ArgumentList  al,
     Provider []   arguments,
     SequenceType  returnType,
     Provider      currentStep)
     throws TLException
  {
    assert executionPlan != null : "FNNot::translate(): executionPlan is null.";
    assert arguments   != null &&
              arguments.length == 1 &&
              arguments[0]     != null : "FNNot::translate(): invalid arguments.";
    // The EBV step is built from the owning call's lexical value, the translated argument and the
    // flag true. It is registered in the plan and returned as this call's provider.
    return (Provider) executionPlan.add(
               new EBV(al.getOwner().getLexicalValue(),
                       arguments[0],
                       true));
  }

}
