/*
 * Describes, as constants, the type, method and field references on the XML value classes that
 * code generation uses, each built from a Class loaded by name. Every initializer checks the
 * matching cache field in XMLTypeClasses and calls classForName only when that field is still
 * null, then stores the result, so a class named by several constants is loaded once. Interface
 * fields initialize in textual order, so the first constant naming a class does the lookup and
 * later ones read the cache. A class that cannot be found raises NoClassDefFoundError while the
 * interface initializes.
 */
package com.drabenix.xquery.codegen;

public interface XMLTypes {

    /**
     * Type reference for XSNumeric; ASSUME_ZERO later reuses the class cached here.
     */
    public static final ClassInfo XS_NUMERIC =
        new ClassInfo(XMLTypeClasses.xsNumericClass == null ?
                      XMLTypeClasses.xsNumericClass = XMLTypeClasses.classForName("com.drabenix.xml.types.XSNumeric") :
                        XMLTypeClasses.xsNumericClass);

    /**
     * First use of the TypedValue cache; MAKE_EMPTY, COPY_VALUE and GET_TYPE_ID read it
     * afterwards.
     */
    public static final MethodInfo EFFECTIVE_BOOLEAN_VALUE =
        new MethodInfo(XMLTypeClasses.typedValueClass == null ?
                       XMLTypeClasses.typedValueClass = XMLTypeClasses.classForName("com.drabenix.xml.types.TypedValue") :
                           XMLTypeClasses.typedValueClass,
                           "effectiveBooleanValue",
                           boolean.class);

    public static final MethodInfo MAKE_EMPTY =
        new MethodInfo(XMLTypeClasses.typedValueClass == null ?
                       XMLTypeClasses.typedValueClass = XMLTypeClasses.classForName("com.drabenix.xml.types.TypedValue") :
                           XMLTypeClasses.typedValueClass,
                           "makeEmpty",
                           void.class);

    /**
     * TypedValue appears twice in this call; arguments are evaluated left to right, so the first
     * expression reads the cache and the second reads the same cached value.
     */
    public static final MethodInfo COPY_VALUE =
        new MethodInfo(XMLTypeClasses.typedValueClass == null ?
                       XMLTypeClasses.typedValueClass = XMLTypeClasses.classForName("com.drabenix.xml.types.TypedValue") :
                           XMLTypeClasses.typedValueClass,
                           "copyValue",
                           boolean.class,
                           XMLTypeClasses.typedValueClass == null ?
                           XMLTypeClasses.typedValueClass = XMLTypeClasses.classForName("com.drabenix.xml.types.TypedValue") :
                               XMLTypeClasses.typedValueClass);
    public static final MethodInfo GET_TYPE_ID =
        new MethodInfo(XMLTypeClasses.typedValueClass == null ?
                       XMLTypeClasses.typedValueClass = XMLTypeClasses.classForName("com.drabenix.xml.types.TypedValue") :
                           XMLTypeClasses.typedValueClass,
                           "getTypeId",
                           int.class);

    /**
     * No earlier constant names XSInteger, so its class is looked up and cached here.
     */
    public static final MethodInfo ATTACH_INTEGER =
        new MethodInfo(XMLTypeClasses.xsIntegerClass == null ?
                       XMLTypeClasses.xsIntegerClass = XMLTypeClasses.classForName("com.drabenix.xml.types.XSInteger") :
                           XMLTypeClasses.xsIntegerClass,
                           "attachInteger",
                           int.class,
                           void.class);

    public static final MethodInfo GET_BOOLEAN_VALUE =
        new MethodInfo(XMLTypeClasses.xsBooleanClass == null ?
                       XMLTypeClasses.xsBooleanClass = XMLTypeClasses.classForName("com.drabenix.xml.types.XSBoolean") :
                           XMLTypeClasses.xsBooleanClass,
                           "getBooleanValue",
                           boolean.class);

    public static final MethodInfo ASSUME_ZERO =
        new MethodInfo(XMLTypeClasses.xsNumericClass == null ?
                       XMLTypeClasses.xsNumericClass = XMLTypeClasses.classForName("com.drabenix.xml.types.XSNumeric") :
                           XMLTypeClasses.xsNumericClass,
                           "assumeZero",
                           void.class);
    /**
     * getIntegerValue is referenced on XSDecimal, not XSInteger, so this constant uses its own
     * cache field.
     */
    public static final MethodInfo GET_INTEGER_VALUE =
        new MethodInfo(XMLTypeClasses.xsDecimalClass == null ?
                       XMLTypeClasses.xsDecimalClass = XMLTypeClasses.classForName("com.drabenix.xml.types.XSDecimal") :
                           XMLTypeClasses.xsDecimalClass,
                           "getIntegerValue",
                           int.class);

    /**
     * XSFloat and XSDouble each get their own getRoundedValue reference because the owning class
     * differs.
     */
    public static final MethodInfo GET_ROUNDED_VALUE_F =
        new MethodInfo(XMLTypeClasses.xsFloatClass == null ?
                       XMLTypeClasses.xsFloatClass = XMLTypeClasses.classForName("com.drabenix.xml.types.XSFloat") :
                           XMLTypeClasses.xsFloatClass,
                           "getRoundedValue",
                           int.class);
    public static final MethodInfo GET_ROUNDED_VALUE_D =
        new MethodInfo(XMLTypeClasses.xsDoubleClass == null ?
                       XMLTypeClasses.xsDoubleClass = XMLTypeClasses.classForName("com.drabenix.xml.types.XSDouble") :
                           XMLTypeClasses.xsDoubleClass,
                           "getRoundedValue",
                           int.class);

    /**
     * Combines two lookups, XSQName as the owner and QNameTable among the argument types, each
     * stored in its own cache field.
     */
    public static final MethodInfo GET_NAME_UNIQUE_ID =
        new MethodInfo(XMLTypeClasses.xsQNameClass == null ?
                       XMLTypeClasses.xsQNameClass = XMLTypeClasses.classForName("com.drabenix.xml.types.XSQName") :
                           XMLTypeClasses.xsQNameClass,
                           "getNameUniqueId",
                           XMLTypeClasses.qNameTableClass == null ?
                           XMLTypeClasses.qNameTableClass =
                               XMLTypeClasses.classForName("com.drabenix.util.xml.QNameTable") :
                                   XMLTypeClasses.qNameTableClass,
                                   int.class);
    /**
     * Field references on XSBoolean; GET_BOOLEAN_VALUE has already cached the class, so these
     * three initializers only read it.
     */
    public static final FieldInfo TRUE =
        new FieldInfo(XMLTypeClasses.xsBooleanClass == null ?
                      XMLTypeClasses.xsBooleanClass = XMLTypeClasses.classForName("com.drabenix.xml.types.XSBoolean") :
                          XMLTypeClasses.xsBooleanClass,
                          "TRUE", true);
    public static final FieldInfo FALSE =
        new FieldInfo(XMLTypeClasses.xsBooleanClass == null ?
                      XMLTypeClasses.xsBooleanClass = XMLTypeClasses.classForName("com.drabenix.xml.types.XSBoolean") :
                          XMLTypeClasses.xsBooleanClass,
                          "FALSE", true);

    public static final FieldInfo EMPTY =
        new FieldInfo(XMLTypeClasses.xsBooleanClass == null ?
                      XMLTypeClasses.xsBooleanClass = XMLTypeClasses.classForName("com.drabenix.xml.types.XSBoolean") :
                          XMLTypeClasses.xsBooleanClass,
                          "EMPTY", true);
}
