/*
 * Folds fn:string-length at compile time. An EMPTY argument becomes the integer literal 0, and a
 * static string argument is measured by Strings.stringLength into a new XSInteger. A non-static
 * argument has callFnData invoked on it, and the method returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.PathExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

import java.util.ArrayList;

public class FNStringLength implements Simplifier
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("string-length"));
    
    private static final FNStringLength INSTANCE = new FNStringLength ();
    
    public static FNStringLength getInstance ()
    {
        return INSTANCE;
    }
    
    private FNStringLength ()
    {
    }
    
    public Sequence simplify (ArgumentList arguments) throws TLException
    {
        assert ( arguments.getCount() == 1 ) : "FNStringLength::simplify: arguments count != 1.";
        
        Sequence  argument =  arguments.argumentAt (0);
        
        // An empty argument folds to zero, the length of the empty string.
        if ( argument == Expression.EMPTY )
            return new LiteralExpression (new XSInteger ("0"));
        
        assert ( argument.getCount() == 1 ) : "FNStringLength::simplify: argument count != 1.";
        
        // A static argument is taken to be a LiteralExpression holding an XSString, for example
        // "abc", which gives 3.
        if ( argument.isStatic () )
        {
            XSInteger         result = new XSInteger ();
            
            Strings.stringLength (result, (XSString) ((LiteralExpression) argument).getValue ());
            
            return new LiteralExpression (result);
        }
        else
            argument.callFnData ();
        
        if ( ((Expression)argument).getClassId () == PathExpression.CLASS_ID )
        {
            ArrayList   stringArguments = new ArrayList (1);
            
            stringArguments.add (argument);
        }

        return null;
    }
}
