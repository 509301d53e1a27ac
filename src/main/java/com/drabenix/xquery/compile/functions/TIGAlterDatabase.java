/*
 * Holds the QName tig:alter-database in the TIG namespace and a single shared instance, and the
 * private constructor makes getInstance the only way to obtain it.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class TIGAlterDatabase {

    public static final QName NAME =
            new QName(Namespaces.TIG_URI, new CharString("alter-database"));

    private static final TIGAlterDatabase INSTANCE = new TIGAlterDatabase();

    public static TIGAlterDatabase getInstance() {
        return INSTANCE;
    }

    private TIGAlterDatabase() {
    }

}
