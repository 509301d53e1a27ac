/*
 * Folds fn:round-half-to-even at compile time, with or without the precision argument. Folding
 * needs a static argument, and a static precision when one is given. The result value takes the
 * argument's own basic type. Numerics.roundHalfToEven then fills it through its double, decimal or
 * float overload, chosen by that type and by whether a precision is present. An EMPTY argument
 * stays EMPTY, and any non-static input yields null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

public class FNRoundHalfToEven implements Simplifier
{
	public static final QName NAME = new QName (Namespaces.FN_URI, new CharString("round-half-to-even"));

    private static final FNRoundHalfToEven INSTANCE = new FNRoundHalfToEven();

    public static FNRoundHalfToEven getInstance ()
    {
        return INSTANCE;
    }

    private FNRoundHalfToEven ()
	{
	}

	/** Simplify the function call.
     *
	 *  @param arguments (ArgumentList) We retrieve the argument and the optional precision from the argument list.
     *
     *  @return (LiteralExpression) A value containing the static numeric argument rounded half to even.
     *           A static non-numeric argument without precision is returned unchanged; non-static arguments yield null.
     *   
	 */
    public Sequence simplify (ArgumentList arguments)
	{
        assert ( arguments != null ) : "FNRoundHalfToEven::simplify(): expression is null.";

        Sequence    argument = arguments.argumentAt (0);
        // The precision exists only in a two-argument call; in a one-argument call it stays null
        // for every check below.
        Sequence    scale = (arguments.getCount () == 2) ? arguments.argumentAt (1) : null;
        int             type;
        
        if ( argument == Expression.EMPTY )
            return Expression.EMPTY;
        
        assert ( argument.getCount () == 1 ) : "FNRoundHalfToEven::simplify(): argument count != 1.";        
        assert ( (scale == null) || scale.getCount () == 1 ) : "FNRoundHalfToEven::simplify(): scale count != 1.";        
        
        // Both the argument and any precision must be static; if either is not, the method returns
        // null.
        if ( argument.isStatic () && ((scale == null) || scale.isStatic ()) )
        {
            // A static precision is taken to be a literal holding an XSInteger.
            XSInteger scaleValue = (scale == null) ? null : (XSInteger) (((LiteralExpression)scale).getValue ());
            
            type = argument.getSequenceType ().getItemType ().getBasicType ();
            // Float, double and decimal are always folded, and any type is folded once a precision
            // is given; for example, integer 1234 with precision -2 enters here, while integer
            // 1234 alone is returned as it is.
            if ( (type == TypedValue.XS_FLOAT) || (type == TypedValue.XS_DOUBLE) || (type == TypedValue.XS_DECIMAL) || (scaleValue != null) )
            {
                XSNumeric       result;
                XSNumeric       operand;
                
                // The result is created with the operand's own basic type, so an xs:integer
                // operand gets an xs:integer result that the decimal overloads then fill.
                result = (XSNumeric) TypedValueFactory.typedValueFor (type);
                operand = (XSNumeric) (((LiteralExpression)argument).getValue ());
                
                if ( type == TypedValue.XS_DOUBLE )
                {
                    if ( scaleValue != null )
                        Numerics.roundHalfToEven( (XSDouble) result, (XSDouble) operand, scaleValue );
                    else
                        Numerics.roundHalfToEven ((XSDouble) result, (XSDouble) operand);
                }
                else if (( type == TypedValue.XS_DECIMAL ) || ( type == TypedValue.XS_INTEGER ) )
                {
                    if ( scaleValue != null )
                        Numerics.roundHalfToEven ((XSDecimal) result, (XSDecimal) operand, scaleValue);
                    else
                        Numerics.roundHalfToEven ((XSDecimal) result, (XSDecimal) operand);
                }
                else    // XS_FLOAT
                {
                    if ( scaleValue != null )
                        Numerics.roundHalfToEven ((XSFloat)result, (XSFloat) operand, scaleValue);
                    else
                        Numerics.roundHalfToEven ((XSFloat) result, (XSFloat) operand);                    
                }
                return new LiteralExpression (result);
            }
            else
                // not XSNumeric
                return argument;
        }
        
    	return null;
	}
}
