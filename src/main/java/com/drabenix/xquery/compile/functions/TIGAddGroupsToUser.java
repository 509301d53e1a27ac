/*
 * Compile-time simplifier for tig:add-groups-to-user, used through one shared instance. It folds a
 * call to the empty sequence when its first argument is statically empty, and otherwise returns
 * null to leave the call as written.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class TIGAddGroupsToUser implements Simplifier {

    public static final QName NAME =
            new QName(Namespaces.TIG_URI, new CharString("add-groups-to-user"));

    private static final TIGAddGroupsToUser INSTANCE = new TIGAddGroupsToUser();

    public static TIGAddGroupsToUser getInstance() {
        return INSTANCE;
    }

    private TIGAddGroupsToUser() {
    }

    /**
     * Returns the empty sequence if the first argument is empty.
     * @param arguments     The function call's arguments.
     * @return              The simplified sequence or null.
     */
    public final Sequence simplify(ArgumentList arguments) {

        // Precondition: exactly two arguments, checked only when assertions are enabled.
        assert arguments.getCount() == 2:
            "TIGCreateGroup::simplify: arguments count != 2.";

        // Only the first argument's item count matters; for example, an empty first argument with
        // a non-empty second still yields Expression.EMPTY.
        if (arguments.argumentAt(0).getCount() == 0)
            return Expression.EMPTY;

        return null;
    }
}
