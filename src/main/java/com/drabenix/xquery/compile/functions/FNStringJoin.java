/*
 * Folds fn:string-join at compile time when both arguments are static. An EMPTY sequence becomes
 * the zero-length string, and a single item is returned as it is. Otherwise the items are
 * concatenated into a new XSString, with the separator placed between them.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public class FNStringJoin implements Simplifier
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("string-join"));
    
    private static final FNStringJoin INSTANCE = new FNStringJoin ();
    
    public static FNStringJoin getInstance ()
    {
        return INSTANCE;
    }
    
    private FNStringJoin ()
    {
    }
    
    public Sequence simplify (ArgumentList arguments) throws TLException
    {
        assert ( arguments.getCount() == 2 ) : "FNStringJoin::simplify: arguments count != 2.";
        
        // The whole argument list must be static; if it is not, the method returns null.
        if ( arguments.isStatic () )
        {
            Sequence      argument1 = arguments.argumentAt (0);
            int             argument1Count;
        
            if ( argument1 == Expression.EMPTY )
                return LiteralExpression.ZERO_LENGTH_STRING;
            
            argument1Count = argument1.getCount ();
            // A single item is returned without its separator; for example, string-join(("a"),
            // "-") gives "a".
            if ( argument1Count == 1 )
                return argument1;
            
            assert ( arguments.argumentAt (1).getCount () == 1 ) : "FNStringJoin::simplify: argument2 count != 1.";

            XSString      result = new XSString ();
            XSString      seperator = (XSString) ((LiteralExpression) arguments.argumentAt (1)).getValue ();
            
            // A zero-length separator is set to null, so the loop skips the separator concat.
            if ( seperator.getLength () == 0 )
                seperator = null;
            
            // The separator goes only before items after the first; for example, ("a","b","c")
            // with "," builds "a", then "a,b", then "a,b,c".
            for ( int argX = 0; argX < argument1Count; argX++ )
            {   
                if ( (seperator != null) && (argX > 0) )
                    // append the separator
                    Strings.concat (result, result, seperator);
                
                // append the char data to the result
                Strings.concat (result, result, (XSString) ((LiteralExpression) argument1.itemAt(argX)).getValue());
            }
            
            return new LiteralExpression (result);
        }
        
        return null;
    }
}
