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
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Dates;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implementation of the min() function.
 */
public class FNMin implements Simplifier
{
	/**
	 * Name of this function.
	 */
	public static final QName NAME =
		new QName( Namespaces.FN_URI, new CharString( "min" ));

    /**
     * Create an instance of a <code>FNMin</code>.
     * @return singleton instance of <code>FNMin</code>.
     */
    public static FNMin getInstance()
    {
        // Every call shares the one stateless instance.
        return( INSTANCE );
    }

    public Sequence simplify( ArgumentList arguments )
		throws TLException
    {
		assert arguments.getCount() == 1 :
			"FNMin::simplify: arguments count != 1.";

		Sequence argument = arguments.argumentAt(0);

        // min of the empty sequence is empty, so it is returned before any count is read.
        if( argument == Expression.EMPTY ) {
            return( Expression.EMPTY );
        }
		
		// Only a fully static argument list is folded; anything else is evaluated at run time.
		if( arguments.isStatic() ) {
			int count = argument.getCount();
			
			// EMPTY was handled above, so a static argument here holds at least one item.
			assert count > 0 :
				"FNMin::simplify: sequence size <= 0.";
			
			// One item is its own minimum, so the argument is returned without any comparison.
			if( count == 1 ) {
				return( argument );
			}

			return( min( argument ));
		}

		return( null );
	}

	/**
	 * Given a static sequence, compute the minimum. The argument
	 * sequence is assumed to be a valid argument sequence, thus
	 * no validation is performed. The assertions are active in
	 * debug mode to help with testing. This function should not
	 * be used to process arguments as it does no promotion.
	 * @param argument the arguments.
	 * @return Sequence containing the min value.
	 * @throws TLException on any error detected.
	 */
	protected static Sequence min( Sequence argument )
		throws TLException
	{
		assert argument != null :
			"FNMin::min: argument is null.";
		assert argument.getCount() > 0 :
			"FNMin::min: argument count is less than 1.";

		// basic type codes: 4 untyped atomic, 48 string,
		// 16 day-time duration, 55 year-month duration
		int minType = argument.getSequenceType().getItemType().getBasicType();
		
		// Untyped atomic is mapped to string so it is compared as text.
		if( minType == 4 ) {
			minType = 48;
		}

		// Validation is expected to have rejected any type other than string, numeric or the two
		// duration types.
		assert( AnalysisTools.conformDataType( minType, 48 ) ||
				AnalysisTools.isNumeric( minType ) ||
				minType == TypedValue.XDT_DAY_TIME_DURATION ||
				minType == TypedValue.XDT_YEAR_MONTH_DURATION) :
			"FNMin::simplify: Type (" + minType
            + ") should have failed validation.";

		TypedValue min = null;
		
		// Strings are tested first, so any type conforming to string is compared as text.
		if( AnalysisTools.conformDataType( minType, 48 )) {
			min = stringMin( argument );
		}
		else if( AnalysisTools.isNumeric( minType )) {
			min = numericMin( argument );
		}
		else if( minType == TypedValue.XDT_DAY_TIME_DURATION ) {
			min = dayTimeDurationMin( argument );
		}
		else {
			assert( minType == TypedValue.XDT_YEAR_MONTH_DURATION ):
				"FNMin::min: minType (" + minType + ") is invalid.";
			min = yearMonthDurationMin( argument );
		}
		
		return( new LiteralExpression( min ));
	}
	/** 
	 * Implement a static min() function for strings. Assumes the
	 * argument is a valid argument sequence. Does not promote
	 * untyped atomic.
	 * @param argument the argument to the min.
	 * @return a String of the minimum string value.
	 */
	protected static XSString stringMin( Sequence argument )
	{
		XSString min = (XSString) ((LiteralExpression) argument.itemAt(0)).getValue();
		int      count = argument.getCount();
		
		// Starts at 1 because item 0 seeds the minimum; only a strictly smaller candidate replaces
		// it, so the first of equal values wins.
		for( int i = 1; i < count; i++ ) {
			XSString candidate =
				(XSString) ((LiteralExpression) argument.itemAt(i)).getValue();
			
			if( Strings.compare( min, candidate ) > 0 ) {
				min = candidate;
			}
		}

		return( min );
	}

	/** 
	 * Implement a static min() function for numerics. Assumes the
	 * argument is a valid argument sequence. Does not promote
	 * untyped atomic.
	 * @param argument the argument to the min.
	 * @return the minimum numeric value.
	 */
	protected static XSNumeric numericMin( Sequence argument )
		throws TLException
	{
		XSNumeric min = (XSNumeric) ((LiteralExpression) argument.itemAt(0)).getValue();
		int       count = argument.getCount();
		
		// Only a strictly smaller candidate replaces the current minimum, so the first of equal
		// values wins.
		for( int i = 1; i < count; i++ ) {
			XSNumeric candidate =
				(XSNumeric) ((LiteralExpression) argument.itemAt(i)).getValue();
			
			if( Numerics.compare( min, candidate ) > 0 ) {
				min = candidate;
			}
		}

		return( min );
	}

	/** 
	 * Implement a static min() function for XSDayTimeDuration. Assumes the
	 * argument is a valid argument sequence. Does not promote
	 * untyped atomic.
	 * @param argument the argument to the min.
	 * @return an XSDayTimeDuration containing the minimum value.
	 */
	protected static XSDayTimeDuration dayTimeDurationMin( Sequence argument )
		throws TLException
	{
		XSDayTimeDuration min =
			(XSDayTimeDuration) ((LiteralExpression) argument.itemAt(0)).getValue();
		int count = argument.getCount();
		
		// Only a strictly smaller candidate replaces the current minimum, so the first of equal
		// values wins.
		for( int i = 1; i < count; i++ ) {
			XSDayTimeDuration candidate =
				(XSDayTimeDuration) ((LiteralExpression) argument.itemAt(i)).getValue();
			
			if( Dates.compare( min, candidate ) > 0 ) {
				min = candidate;
			}
		}

		return( min );
	}

	/** 
	 * Implement a static min() function for XSYearMonthDuration. Assumes the
	 * argument is a valid argument sequence. Does not promote
	 * untyped atomic.
	 * @param argument the argument to the min.
	 * @return a XSYearMonthDuration object of the minimum duration value.
	 */
	protected static XSYearMonthDuration yearMonthDurationMin( Sequence argument )
		throws TLException
	{
		XSYearMonthDuration min =
			(XSYearMonthDuration) ((LiteralExpression) argument.itemAt(0)).getValue();
		int      count = argument.getCount();
		
		// Only a strictly smaller candidate replaces the current minimum, so the first of equal
		// values wins.
		for( int i = 1; i < count; i++ ) {
			XSYearMonthDuration candidate =
				(XSYearMonthDuration) ((LiteralExpression) argument.itemAt(i)).getValue();
			
			if( Dates.compare( min, candidate ) > 0 ) {
				min = candidate;
			}
		}

		return( min );
	}
		
    // Prevent instantiation.
    private FNMin() { }

    // singleton
    private static final FNMin INSTANCE = new FNMin();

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
