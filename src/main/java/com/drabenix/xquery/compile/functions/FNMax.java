package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSYearMonthDuration;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implementation of the max() function.
 */
public class FNMax implements Simplifier
{
	/**
	 * Name of this function.
	 */
	public static final QName NAME =
		new QName( Namespaces.FN_URI, new CharString( "max" ));

    /**
     * Create an instance of a <code>FNMax</code>.
     * @return singleton instance of <code>FNMax</code>.
     */
    public static FNMax getInstance()
    {
        // Every call shares the one stateless instance.
        return( INSTANCE );
    }

    public Sequence simplify( ArgumentList arguments )
		throws TLException
    {
		assert arguments.getCount() == 1 :
			"FNMax::simplify: arguments count != 1.";

		Sequence argument = arguments.argumentAt(0);

        // max of the empty sequence is empty, so it is returned before any count is read.
        if( argument == Expression.EMPTY ) {
            return( Expression.EMPTY );
        }
		
		// Only a fully static argument list is folded; anything else is evaluated at run time.
		if( arguments.isStatic() ) {
			int count = argument.getCount();
			
			// EMPTY was handled above, so a static argument here holds at least one item.
			assert count > 0 :
				"FNMax::simplify: sequence size <= 0.";
			
			// One item is its own maximum, so the argument is returned without any comparison.
			if( count == 1 ) {
				return( argument );
			}

			return( max( argument ));
		}

		return( null );
	}

	/**
	 * Given a static sequence, compute the maximum. The argument
	 * sequence is assumed to be a valid argument sequence, thus
	 * no validation is performed. The assertions are active in
	 * debug mode to help with testing. This function should not
	 * be used to process arguments as it does no promotion.
	 * @param argument the arguments.
	 * @return Sequence containing the maximum value.
	 * @throws TLException on any error detected.
	 */
	protected static Sequence max( Sequence argument )
		throws TLException
	{
		assert argument != null :
			"FNMax::max: argument is null.";
		assert argument.getCount() > 0 :
			"FNMax::max: argument count is less than 1.";

		// The common ancestor type of all items chooses which comparison is used.
		ItemType commonBasicType =
            argument.getSequenceType().lowestCommonAncestor();
		
		// Untyped atomic values are compared as strings.
		if( commonBasicType == BaseAtomicType.XDT_UNTYPED_ATOMIC ) {
			commonBasicType = BaseAtomicType.XS_STRING;
		}

		// Validation is expected to have rejected any type other than string, numeric or the two
		// duration types.
		assert( commonBasicType.matches( BaseAtomicType.XS_STRING ) ||
				commonBasicType.matches( BaseAtomicType.FS_NUMERIC ) ||
				commonBasicType.matches( BaseAtomicType.XDT_DAY_TIME_DURATION ) ||
				commonBasicType.matches( BaseAtomicType.XDT_YEAR_MONTH_DURATION) ) :
			"FNMax::simplify: Type (" + commonBasicType + ") should have failed validation.";

		TypedValue max = null;
		
		// Strings are tested first, so a string-derived common type never reaches the numeric
		// branch.
		if( commonBasicType.matches( BaseAtomicType.XS_STRING )) {
			max = stringMax( argument );
		}
		else if( commonBasicType.matches( BaseAtomicType.FS_NUMERIC )) {
			max = numericMax( argument );
		}
		else if( commonBasicType.matches( BaseAtomicType.XDT_DAY_TIME_DURATION )) {
			max = dayTimeDurationMax( argument );
		}
		else {
			max = yearMonthDurationMax( argument );
		}
		
		return( new LiteralExpression( max ));
	}
		
	/** 
	 * Implement a static max() function for strings. Assumes the
	 * argument is a valid argument sequence. Does not promote
	 * untyped atomic.
	 * @param argument the argument to the max.
	 * @return a String of the maximum string value.
	 */
	protected static XSString stringMax( Sequence argument )
	{
		XSString max = (XSString) ((LiteralExpression) argument.itemAt(0)).getValue();
		int      count = argument.getCount();
		
		// Starts at 1 because item 0 seeds the maximum; on ties the earlier item is kept since
		// only a strictly greater candidate replaces it.
		for( int i = 1; i < count; i++ ) {
			XSString candidate =
				(XSString) ((LiteralExpression) argument.itemAt(i)).getValue();
			
			if( Strings.compare( max, candidate ) < 0 ) {
				max = candidate;
			}
		}

		return( max );
	}

	/** 
	 * Implement a static max() function for numerics. Assumes the
	 * argument is a valid argument sequence. Does not promote
	 * untyped atomic.
	 * @param argument the argument to the max.
	 * @return the maximum numeric value.
	 */
	protected static XSNumeric numericMax( Sequence argument )
		throws TLException
	{
		XSNumeric max = (XSNumeric) ((LiteralExpression) argument.itemAt(0)).getValue();
		int       count = argument.getCount();
		
		// Only a strictly greater candidate replaces the current maximum, so the first of equal
		// values wins.
		for( int i = 1; i < count; i++ ) {
			XSNumeric candidate =
				(XSNumeric) ((LiteralExpression) argument.itemAt(i)).getValue();
			
			if( Numerics.compare( max, candidate ) < 0 ) {
				max = candidate;
			}
		}

		return( max );
	}

	/** 
	 * Implement a static max() function for XSDayTimeDuration. Assumes the
	 * argument is a valid argument sequence. Does not promote
	 * untyped atomic.
	 * @param argument the argument to the max.
	 * @return an XSDayTimeDuration containing the maximum value.
	 */
	protected static XSDayTimeDuration dayTimeDurationMax( Sequence argument )
		throws TLException
	{
		XSDayTimeDuration max =
			(XSDayTimeDuration) ((LiteralExpression) argument.itemAt(0)).getValue();
		int count = argument.getCount();
		
		// Only a strictly greater candidate replaces the current maximum, so the first of equal
		// values wins.
		for( int i = 1; i < count; i++ ) {
			XSDayTimeDuration candidate =
				(XSDayTimeDuration) ((LiteralExpression) argument.itemAt(i)).getValue();
			
			if( Dates.compare( max, candidate ) < 0 ) {
				max = candidate;
			}
		}

		return( max );
	}

	/** 
	 * Implement a static max() function for XSYearMonthDuration. Assumes the
	 * argument is a valid argument sequence. Does not promote
	 * untyped atomic.
	 * @param argument the argument to the max.
	 * @return a XSYearMonthDuration object of the maximum duration value.
	 */
	protected static XSYearMonthDuration yearMonthDurationMax( Sequence argument )
		throws TLException
	{
		XSYearMonthDuration max =
			(XSYearMonthDuration) ((LiteralExpression) argument.itemAt(0)).getValue();
		int      count = argument.getCount();
		
		// Only a strictly greater candidate replaces the current maximum, so the first of equal
		// values wins.
		for( int i = 1; i < count; i++ ) {
			XSYearMonthDuration candidate =
				(XSYearMonthDuration) ((LiteralExpression) argument.itemAt(i)).getValue();
			
			if( Dates.compare( max, candidate ) < 0 ) {
				max = candidate;
			}
		}

		return( max );
	}
		
    // Prevent instantiation.
    private FNMax() { }

    // singleton
    private static final FNMax INSTANCE = new FNMax();

    /**
     * Loads a class by name and turns a missing class into an error rather than a checked
     * exception.
     */
    static Class class$( String className )
	{
		try {
			return Class.forName( className );
		} catch(java.lang.ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
}
