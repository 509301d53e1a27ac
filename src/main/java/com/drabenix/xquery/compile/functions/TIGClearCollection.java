package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * function simplifier tig:clear-collection
 */
public class TIGClearCollection implements Simplifier {
    public static final QName NAME =
            new QName(Namespaces.TIG_URI, new CharString("clear-collection"));

    private static final TIGClearCollection INSTANCE = new TIGClearCollection();

    public static TIGClearCollection getInstance() {
        return INSTANCE;
    }

    private TIGClearCollection() {
    }

    /**
     * Returns the empty sequence if the argument is empty.
     * @param arguments     The function call's arguments.
     * @return              The simplified sequence or null.
     */
    public final Sequence simplify(ArgumentList arguments) {

        // Exactly one argument is expected; the check runs only when assertions are enabled.
        assert arguments.getCount() == 1:
            "TIGClearCollection::simplify: arguments count != 1.";

        // An empty collection argument folds the call to the empty sequence at compile time.
        if (arguments.argumentAt(0).getCount() == 0)
            return Expression.EMPTY;

        // Null means no simplification, so the call stays as written.
        return null;
    }
}
