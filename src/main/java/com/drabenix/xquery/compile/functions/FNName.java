package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.KindTest;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implementation of the name() function.
 */
public class FNName implements Simplifier
{
	/**
	 * Name of this function.
	 */
	public static final QName NAME =
		new QName( Namespaces.FN_URI, new CharString( "name" ));

    /**
     * Create an instance of a <code>FNName</code>.
     * @return singleton instance of <code>FNName</code>.
     */
    public static FNName getInstance()
    {
        // Every call shares the one stateless instance.
        return( INSTANCE );
    }

    /**
     * Implementation of <code>simplify()</code> to compute the
     * qualified name of the argument. If the argument is not static
     * we return null.
     * @param arguments the local arguments (valid after initial logic )
     * @return the qualified name, or null if it cannot be computed statically.
     */
    public final Sequence simplify( ArgumentList arguments )
    {
        assert arguments != null :
            "FNName::simplify(): arguments is null.";
        assert arguments.getCount() == 1 :
            "FNName::simplify: arguments count != 1.";

        Sequence argument = arguments.argumentAt(0);
        
        // An empty argument yields the zero-length string, checked before the static test so no
        // type cast is attempted.
        if( argument.getCount() == 0 ) {
            return( LiteralExpression.ZERO_LENGTH_STRING );
        }
        
        if( argument.isStatic() ) {
            KindTest kindTest = (KindTest) argument.getSequenceType().getItemType();
            QName    nodeName = kindTest.getNodeName();
            
            if( nodeName == null ) { // node without a name
                return( LiteralExpression.ZERO_LENGTH_STRING );
            }
            else if( ! nodeName.isAnyNamespace() &&
                     ! nodeName.isAnyLocalName() ) {
                // The prefix is found by resolving the namespace URI back through the static
                // context; attributes are flagged because they resolve differently.
                StaticContext context = StaticContext.getInstance();
                // node type 2 marks attributes
                CharArrayReference prefix =
                    context.resolveReverse
                    ( nodeName.getNamespaceURI(),
                      argument.getSequenceType().getNodeType() == 2 );
                CharArrayReference localName =
                    nodeName.getLocalName();
                XSString result = new XSString();

                // With no prefix bound the name is just the local name, for example "item";
                // otherwise "p" and "item" give "p:item".
                if( prefix == null ) {
                    result.attach( localName );
                }
                else {
                    result.attach( prefix );
                    Strings.concat( result, result, COLON );
                    Strings.concat( result, result, new XSString( localName ));
                }

                return( new LiteralExpression( result ));
            }
        }
        
        return( null );
    }

    // Prevent instantiation.
    private FNName() { }

    /**
     * Shared one-character separator reused for every prefixed name.
     */
    private static final XSString COLON = new XSString( new char[] { ':' }, 0, 1 );

    // singleton
    private static final FNName INSTANCE = new FNName();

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
