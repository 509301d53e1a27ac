package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * The function simplifier for tig:collection-info.
 */
public class TIGCollectionInfo implements Simplifier {
    public static final QName NAME =
            new QName(Namespaces.TIG_URI, new CharString("collection-info"));

    private static final TIGCollectionInfo INSTANCE = new TIGCollectionInfo();

    public static TIGCollectionInfo getInstance() {
        return INSTANCE;
    }

    private TIGCollectionInfo() {
    }

    /**
     * Returns the empty sequence if the single given argument is empty.
     * @param arguments     The function call's arguments.
     * @return              The simplified sequence or null.
     */
    public final Sequence simplify(ArgumentList arguments) {

        // Both the zero-argument and one-argument forms are accepted.
        assert arguments.getCount() == 0 || arguments.getCount() == 1:
            "TIGCollectionInfo::simplify: arguments count != 0 and != 1.";

        // The count is checked first so argumentAt(0) is never read in the zero-argument form,
        // where the call is left unsimplified.
        if (arguments.getCount() == 1 && arguments.argumentAt(0).getCount() == 0)
            return Expression.EMPTY;

        // Null means no simplification, so the call stays as written.
        return null;
    }
}
