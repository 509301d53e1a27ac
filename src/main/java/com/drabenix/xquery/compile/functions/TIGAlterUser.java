/*
 * Holds the QName tig:alter-user in the TIG namespace and a single shared instance, and the
 * private constructor makes getInstance the only way to obtain it.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class TIGAlterUser {
    
    public static final QName NAME =
            new QName(Namespaces.TIG_URI, new CharString("alter-user"));
    
    private static final TIGAlterUser INSTANCE = new TIGAlterUser();
    
    public static TIGAlterUser getInstance() {
        return INSTANCE;
    }
    
    private TIGAlterUser() {
    }
    
}
