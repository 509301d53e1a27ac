package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Singleton simplifier for tig:alter-collection, which takes exactly two arguments.
 */
public class TIGAlterCollection implements Simplifier {

    public static final QName NAME =
            new QName(Namespaces.TIG_URI, new CharString("alter-collection"));

    private static final TIGAlterCollection INSTANCE = new TIGAlterCollection();

    public static TIGAlterCollection getInstance() {
        return INSTANCE;
    }

    private TIGAlterCollection() {
    }

    /**
     * Returns the empty sequence if the collection argument is empty.
     * @param arguments     The function call's arguments.
     * @return              The simplified sequence or null.
     */
    public final Sequence simplify(ArgumentList arguments) {

        assert arguments.getCount() == 4:
            "TIGAlterCollection::simplify: arguments count != 4.";

        // An empty new name, description or configuration means "leave unchanged", so only an
        // empty collection folds the call.
        if (arguments.argumentAt(0).getCount() == 0)
            return Expression.EMPTY;

        // Null means no simplification, so the call stays as written.
        return null;
    }
}
