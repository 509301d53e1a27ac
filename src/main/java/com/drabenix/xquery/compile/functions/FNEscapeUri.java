package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Implementation of the fn:escape-uri function.
 * <p/>
 */
public class FNEscapeUri
        implements Simplifier {
    /**
     * Qualified name under which this simplifier is registered for fn:escape-uri.
     */
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("escape-uri"));

    private final static FNEscapeUri INSTANCE = new FNEscapeUri();

    /**
     * Get the singleton instance of this class.
     *
     * @return The singleton instance of this class.
     */
    public static FNEscapeUri getInstance() {
        return INSTANCE;
    }

    private FNEscapeUri() {
        super();
    }

    /**
     * Simplify the function call corresponding to the given arguments.
     * If the arguments contain constant values, return a literal expression.
     * <p/>
     */

    public Sequence simplify(ArgumentList arguments) throws TLException {
        // fn:escape-uri takes exactly two arguments, a single string and a single boolean; the
        // asserts check only those counts, not the types.
        assert arguments.getCount() == 2 : "FNEscapeUri::simplify: arguments count != 2.";

        Sequence argument1 = arguments.argumentAt(0);
        Sequence argument2 = arguments.argumentAt(1);

        assert argument1.getCount() == 1 : "FNEscapeUri::simplify: argument1 count != 1.";
        assert argument2.getCount() == 1 : "FNEscapeUri::simplify: argument2 count != 1.";
				
        // Folds the call to a literal only when both arguments are static; the casts to
        // LiteralExpression rely on a static argument being a literal.
        if (argument1.isStatic() && argument2.isStatic()) {
                XSString result = new XSString();
                Strings.escapeURI(result,
                                 (XSString) ((LiteralExpression) argument1).getValue(),
                                 (XSBoolean)((LiteralExpression) argument2).getValue());
                return new LiteralExpression(result);
        }
        // Null means the call could not be simplified and stays a runtime call.
        return null;
    }
}
