/*
 * Folds calls to fn:get-year-from-date at compile time. simplify returns the empty sequence for an
 * empty argument, an integer literal holding the year of a static date argument, and null
 * otherwise so the call stays as written. getInstance returns one shared instance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetYearFromDate
    implements Simplifier {
    
    public static final QName NAME = 
        new QName( Namespaces.FN_URI, new CharString("get-year-from-date") );

    public static FNGetYearFromDate getInstance() {
        return INSTANCE;
    }

    private static final FNGetYearFromDate INSTANCE = new FNGetYearFromDate();

    /**
     * The empty check by identity with Expression.EMPTY comes first, so an empty argument never
     * reaches the single-item assert.
     */
    public Sequence simplify( ArgumentList v ) throws TLException {
        assert v.getCount() == 1 : 
            "FNGetYearFromDate::simplify: arguments count != 1.";
        Sequence arg1 = v.argumentAt(0);
        if ( arg1 == Expression.EMPTY ) return Expression.EMPTY;
        
        assert arg1.getCount() == 1 : 
            "FNGetYearFromDate::simplify: argument count != 1.";
        if ( arg1.isStatic() ) {
            // A static argument is assumed to be a LiteralExpression holding an XSDate; another
            // type throws ClassCastException.
            XSDate date = (XSDate)((LiteralExpression)arg1).getValue();
            // getYear writes the year into this XSInteger in place rather than returning it.
            XSInteger year = new XSInteger();
            date.getYear( year );
            return new LiteralExpression( year );
        }
        
        return null;
    }
    
    /**
     * Rethrows a missing class as the unchecked NoClassDefFoundError, so callers need no checked
     * handling.
     */
    static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class ownClass;
}
