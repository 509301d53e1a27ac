/*
 * Folds calls to fn:get-years-from-yearMonthDuration at compile time. simplify returns the empty
 * sequence for an empty argument, an integer literal holding the years component of a static
 * duration argument, and null otherwise so the call stays unchanged. The private constructor
 * leaves getInstance as the only way to reach the shared instance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNGetYearsFromYearMonthDuration
    implements Simplifier {
    
    public static final QName NAME = 
        new QName( Namespaces.FN_URI, new CharString("get-years-from-yearMonthDuration") );

    public static FNGetYearsFromYearMonthDuration getInstance() {
        return INSTANCE;
    }

    private static final FNGetYearsFromYearMonthDuration INSTANCE = new FNGetYearsFromYearMonthDuration();
    
    private FNGetYearsFromYearMonthDuration() {
    }

    /**
     * The identity test against Expression.EMPTY runs before the single-item assert, so the empty
     * sequence is passed straight back.
     */
    public Sequence simplify( ArgumentList v ) throws TLException {
        assert v.getCount() == 1 : 
            "FNGetYearsFromYearMonthDuration::simplify: arguments count != 1.";
        Sequence arg1 = v.argumentAt(0);
        if ( arg1 == Expression.EMPTY ) return Expression.EMPTY;
        
        assert arg1.getCount() == 1 : 
            "FNGetYearsFromYearMonthDuration::simplify: argument count != 1";
        if ( arg1.isStatic() ) {
            // A static argument is assumed to be a LiteralExpression holding an
            // XSYearMonthDuration; another type throws ClassCastException.
            XSYearMonthDuration duration = (XSYearMonthDuration)((LiteralExpression)arg1).getValue();
            // getYears writes the years component into this XSInteger in place rather than
            // returning a new value.
            XSInteger years = new XSInteger();
            duration.getYears(years);
            return new LiteralExpression( years );
        }
        
        return null;
    }
    
    /**
     * Rethrows a missing class as NoClassDefFoundError, an unchecked Error, so callers need no
     * throws clause.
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
