/*
 * Holds the Class objects that the XMLTypes constants look up by name, each cached on first lookup
 * so that later constants reuse it, plus a lookup helper that turns a missing class into
 * NoClassDefFoundError.
 */
package com.drabenix.xquery.codegen;

final class XMLTypeClasses{
    static Class xsNumericClass;
    static Class typedValueClass;
    static Class xsIntegerClass;
    static Class xsBooleanClass;
    static Class xsDecimalClass;
    static Class xsFloatClass;
    static Class xsDoubleClass;
    static Class xsQNameClass;
    static Class qNameTableClass;
    

    static Class classForName(final String className){
        try{
            return Class.forName(className);

        }catch(ClassNotFoundException cnfException){
            throw new NoClassDefFoundError(cnfException.getMessage());
        }
    }
}
