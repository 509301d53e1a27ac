/*
 * Folds fn:string at compile time. An argument with no items becomes the zero-length string
 * literal. A static string is returned as it is, and a static anyURI is attached to a new
 * XSString. Other static values are cast to a new XSString. A non-static argument has callFnData
 * invoked on it and the method returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Simplifier;

public class FNString implements Simplifier
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("string"));
    
    private static final FNString INSTANCE = new FNString ();
    
    public static FNString getInstance ()
    {
        return INSTANCE;
    }
    
    private FNString ()
    {
    }
    
    public Sequence simplify (ArgumentList arguments) throws TLException
    {
        assert ( arguments.getCount() == 1 ) : "FNString::simplify: arguments count != 1.";
        
        Sequence  argument = arguments.argumentAt (0);
        
        // An argument with no items folds to the shared zero-length string literal.
        if ( argument.getCount () == 0 )
            return LiteralExpression.ZERO_LENGTH_STRING;
        
        assert ( argument.getCount () == 1 ) : "FNString::simplify: argument count != 1.";
        
        SequenceType    type = argument.getSequenceType ();
        
        if ( argument.isStatic () )
        {
            ItemType        itemType = type.getItemType ();
            
            // An argument whose item type matches xs:string needs no conversion and is returned as
            // the same sequence.
            if ( itemType.matches (BaseAtomicType.XS_STRING) )
                return argument;
            
            TypedValue  result = new XSString ();
            
            // The item type is compared by identity with the XS_ANY_URI type; its value is
            // attached to the new string rather than cast from it.
            if ( itemType == BaseAtomicType.XS_ANY_URI )
            {
                TypedValue  source = ((LiteralExpression) argument).getValue ();
                
                result.attach (source);
            }
            else
                result.castFrom (((LiteralExpression) argument).getValue ());
            
            return new LiteralExpression (result);            
        }
        else
            // call fn:data to get simple type
            argument.callFnData ();
        
        return null;
    }
}
