/*
 * Folds fn:round at compile time. An EMPTY argument stays EMPTY. A static float, double or decimal
 * literal is rounded by Numerics.round into a value new from TypedValueFactory and returned as a
 * new literal. A static argument of any other basic type is returned as it is, and a non-static
 * argument yields null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

public class FNRound implements Simplifier
{
	public static final QName NAME = new QName (Namespaces.FN_URI, new CharString("round"));

    private static final FNRound INSTANCE = new FNRound();

    public static FNRound getInstance ()
    {
        return INSTANCE;
    }

    private FNRound ()
	{
	}

	/** Simplify the function call.
     *
	 *  @param arguments (ArgumentList) We retrieve the argument from the argument list.
     *
     *  @return (LiteralExpression) A value containing the rounded static numeric argument.
     *           A static non-numeric argument is returned unchanged; a non-static argument yields null.
     *   
	 */
    public Sequence simplify (ArgumentList arguments)
	{
        assert ( arguments.getCount () == 1 ) : "FNRound::simplify(): arguments count != 1.";
        
        Sequence argument = arguments.argumentAt (0);
        int             type;
        
        // The empty check comes before the count assertion below, since EMPTY holds no item.
        if ( argument == Expression.EMPTY )
            return Expression.EMPTY;
        
        assert ( argument.getCount () == 1 ) : "FNRound::simplify(): argument count != 1.";
        
        // A static argument is assumed to be a LiteralExpression; the casts in each branch depend
        // on this.
        if ( argument.isStatic () )
        {
            // The branch is chosen from the basic type of the argument's item type, for example
            // XS_DOUBLE for a literal 2.5e0.
            type = argument.getSequenceType ().getItemType ().getBasicType ();
            if ( type == TypedValue.XS_FLOAT )
            {
                XSFloat     result;
                XSFloat     operand;
                
                // Numerics.round writes into this value, which the factory creates, and the value
                // becomes the new literal; the argument's own value is only read.
                result = (XSFloat) TypedValueFactory.typedValueFor (TypedValue.XS_FLOAT);
                operand = (XSFloat) (((LiteralExpression)argument).getValue ());

                Numerics.round (result, operand);
                return new LiteralExpression (result);
            }
            else if ( type == TypedValue.XS_DOUBLE )
            {
                XSDouble    result;
                XSDouble    operand;
                
                result = (XSDouble) TypedValueFactory.typedValueFor (TypedValue.XS_DOUBLE);
                operand = (XSDouble) (((LiteralExpression)argument).getValue ());
                
                Numerics.round (result, operand);
                return new LiteralExpression (result);
            }
            else if ( type == TypedValue.XS_DECIMAL )
            {
                XSDecimal    result;
                XSDecimal    operand;
                
                result = (XSDecimal) TypedValueFactory.typedValueFor (TypedValue.XS_DECIMAL);
                operand = (XSDecimal) (((LiteralExpression)argument).getValue ());
                
                Numerics.round (result, operand);
                return new LiteralExpression (result);
            }
            else
                // not XSNumeric
                return argument;
        }
        
    	// A non-static argument is not folded here.
    	return null;
	}
}
