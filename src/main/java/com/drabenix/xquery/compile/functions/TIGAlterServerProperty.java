/*
 * Holds the QName tig:alter-server-property in the TIG namespace together with a single shared
 * instance, and the private constructor makes getInstance the only way to obtain that object.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class TIGAlterServerProperty {
    
    public static final QName NAME =
            new QName(Namespaces.TIG_URI, new CharString("alter-server-property"));
    
    private static final TIGAlterServerProperty INSTANCE = new TIGAlterServerProperty();
    
    public static TIGAlterServerProperty getInstance() {
        return INSTANCE;
    }
    
    private TIGAlterServerProperty() {
    }
    
}
