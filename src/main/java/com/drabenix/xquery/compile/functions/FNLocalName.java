package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.KindTest;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implementation of the local-name() function.
 */
public class FNLocalName implements Simplifier
{
	/**
	 * Name of this function.
	 */
	public static final QName NAME =
		new QName( Namespaces.FN_URI, new CharString( "local-name" ));

    /**
     * Create an instance of a <code>FNLocalName</code>.
     * @return singleton instance of <code>FNLocalName</code>.
     */
    public static FNLocalName getInstance()
    {
        // Every call shares the one stateless instance.
        return( INSTANCE );
    }

    /**
     * Implementation of <code>simplify()</code> to compute the
     * local name of the argument. If the argument is not static
     * we return null.
     * @param arguments the local arguments (valid after initial logic )
     * @return the local name, or null if it cannot be computed statically.
     */
    public final Sequence simplify( ArgumentList arguments )
    {
        assert arguments != null :
            "FNLocalName::simplify(): arguments is null.";
        assert arguments.getCount() == 1 :
            "FNLocalName::simplify: arguments count != 1.";

        Sequence argument = arguments.argumentAt(0);
        
        // An empty argument yields the zero-length string, checked before the static test so no
        // type cast is attempted.
        if( argument.getCount() == 0 ) {
            return( LiteralExpression.ZERO_LENGTH_STRING );
        }
        
        if( argument.isStatic() ) {
            // A static argument here is assumed to carry a node kind test; any other item type
            // would fail the cast.
            KindTest kindTest = (KindTest) argument.getSequenceType().getItemType();
            QName    nodeName = kindTest.getNodeName();
            
            // Nodes that have no name give the zero-length string.
            if( nodeName == null ) { // node without a name
                return( LiteralExpression.ZERO_LENGTH_STRING );
            }
            else if( ! nodeName.isAnyLocalName() ) {
                // A wildcard local name cannot be folded and falls through to null.
                return( new LiteralExpression
                        ( new XSString
                            ( nodeName.getLocalName() )));
            }
        }
        
        return( null );
    }

    // Prevent instantiation.
    private FNLocalName() { }

    // singleton
    private static final FNLocalName INSTANCE = new FNLocalName();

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
