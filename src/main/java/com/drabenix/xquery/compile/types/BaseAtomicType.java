package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;

import java.util.HashMap;

/**
 *      The BaseAtomicType is an atomic one of the fundamental data types in
 *      the XML Schema specification.
 */
public class BaseAtomicType extends AtomicType
{

    /**
     *      The type entry for the xdt:anyAtomicType type.
     */
    public static final BaseAtomicType XDT_ANY_ATOMIC_TYPE =
        new BaseAtomicType(BasicTypes.XDT_ANY_ATOMIC_TYPE, false);

    /**
     *      The type entry for the xs:anySimpleType type.
     */
    public static final BaseAtomicType XS_ANY_SIMPLE_TYPE =
        new BaseAtomicType(BasicTypes.XS_ANY_SIMPLE_TYPE, false)
    {
        /**
         *      Returns whether this static atomic type matches that of another
         *      type.
         *
         *      @param otherItemType the other type
         *      @return whether this type matches the other type
         */
        public boolean matches(ItemType otherItemType)
        {
            // Item.ITEM, any base of this type and xdt:untypedAtomic all count as matches. The
            // last is accepted even though it is not a base of xs:anySimpleType, so an
            // untypedAtomic target admits an anySimpleType item.
            return (otherItemType == Item.ITEM ||
                otherItemType.isBaseOf(this) ||
                otherItemType == XDT_UNTYPED_ATOMIC);
        }
    };

    /**
     *      The type entry for the xs:anyType type.
     */
    public static final BaseAtomicType XS_ANY_TYPE =
        new BaseAtomicType(BasicTypes.XS_ANY_TYPE, false);

    /**
     *      The type entry for the xs:anyURI type.
     */
    public static final BaseAtomicType XS_ANY_URI =
        new BaseAtomicType(BasicTypes.XS_ANY_URI, false);

    /**
     *      The type entry for the xs:base64Binary type.
     */
    public static final BaseAtomicType XS_BASE64_BINARY =
        new BaseAtomicType(BasicTypes.XS_BASE64_BINARY, false);

    /**
     *      The type entry for the xs:boolean type.
     */
    public static final BaseAtomicType XS_BOOLEAN =
        new BaseAtomicType(BasicTypes.XS_BOOLEAN, false);

    /**
     *      The type entry for the xs:byte type.
     */
    public static final BaseAtomicType XS_BYTE =
        new BaseAtomicType(BasicTypes.XS_BYTE, false);

    /**
     *      The type entry for the xs:date type.
     */
    public static final BaseAtomicType XS_DATE =
        new BaseAtomicType(BasicTypes.XS_DATE, false);

    /**
     *      The type entry for the xs:dateTime type.
     */
    public static final BaseAtomicType XS_DATE_TIME =
        new BaseAtomicType(BasicTypes.XS_DATE_TIME, false);

    /**
     *      The type entry for the xdt:dayTimeDuration type.
     */
    public static final BaseAtomicType XDT_DAY_TIME_DURATION =
        new BaseAtomicType(BasicTypes.XDT_DAY_TIME_DURATION, false);

    /**
     *      The type entry for the xs:decimal type.
     */
    public static final BaseAtomicType XS_DECIMAL =
        new BaseAtomicType(BasicTypes.XS_DECIMAL, false);

    /**
     *      The type entry for the xs:double type.
     */
    public static final BaseAtomicType XS_DOUBLE =
        new BaseAtomicType(BasicTypes.XS_DOUBLE, false);

    /**
     *      The type entry for the xs:duration type.
     */
    public static final BaseAtomicType XS_DURATION =
        new BaseAtomicType(BasicTypes.XS_DURATION, false);

    /**
     *      The type entry for the xs:ENTITIES type.
     */
    public static final BaseAtomicType XS_ENTITIES =
        new BaseAtomicType(BasicTypes.XS_ENTITIES, false);

    /**
     *      The type entry for the xs:ENTITY type.
     */
    public static final BaseAtomicType XS_ENTITY =
        new BaseAtomicType(BasicTypes.XS_ENTITY, false);

    /**
     *      The type entry for the xs:float type.
     */
    public static final BaseAtomicType XS_FLOAT =
        new BaseAtomicType(BasicTypes.XS_FLOAT, false);

    /**
     *      The type entry for the xs:gDay type.
     */
    public static final BaseAtomicType XS_GDAY =
        new BaseAtomicType(BasicTypes.XS_GDAY, false);

    /**
     *      The type entry for the xs:gMonth type.
     */
    public static final BaseAtomicType XS_GMONTH =
        new BaseAtomicType(BasicTypes.XS_GMONTH, false);

    /**
     *      The type entry for the xs:gMonthDay type.
     */
    public static final BaseAtomicType XS_GMONTHDAY =
        new BaseAtomicType(BasicTypes.XS_GMONTHDAY, false);

    /**
     *      The type entry for the xs:gYear type.
     */
    public static final BaseAtomicType XS_GYEAR =
        new BaseAtomicType(BasicTypes.XS_GYEAR, false);

    /**
     *      The type entry for the xs:gYearMonth type.
     */
    public static final BaseAtomicType XS_GYEARMONTH =
        new BaseAtomicType(BasicTypes.XS_GYEARMONTH, false);

    /**
     *      The type entry for the xs:hexBinary type.
     */
    public static final BaseAtomicType XS_HEX_BINARY =
        new BaseAtomicType(BasicTypes.XS_HEX_BINARY, false);

    /**
     *      The type entry for the xs:ID type.
     */
    public static final BaseAtomicType XS_ID =
        new BaseAtomicType(BasicTypes.XS_ID, false);

    /**
     *      The type entry for the xs:IDREF type.
     */
    public static final BaseAtomicType XS_IDREF =
        new BaseAtomicType(BasicTypes.XS_IDREF, false);

    /**
     *      The type entry for the xs:IDREFS type.
     */
    public static final BaseAtomicType XS_IDREFS =
        new BaseAtomicType(BasicTypes.XS_IDREFS, false);

    /**
     *      The type entry for the xs:int type.
     */
    public static final BaseAtomicType XS_INT =
        new BaseAtomicType(BasicTypes.XS_INT, false);

    /**
     *      The type entry for the xs:integer type.
     */
    public static final BaseAtomicType XS_INTEGER =
        new BaseAtomicType(BasicTypes.XS_INTEGER, false);

    /**
     *      The type entry for the xs:language type.
     */
    public static final BaseAtomicType XS_LANGUAGE =
        new BaseAtomicType(BasicTypes.XS_LANGUAGE, false);

    /**
     *      The type entry for the xs:long type.
     */
    public static final BaseAtomicType XS_LONG =
        new BaseAtomicType(BasicTypes.XS_LONG, false);

    /**
     *      The type entry for the xs:Name type.
     */
    public static final BaseAtomicType XS_NAME =
        new BaseAtomicType(BasicTypes.XS_NAME, false);

    /**
     *      The type entry for the xs:NCName type.
     */
    public static final BaseAtomicType XS_NCNAME =
        new BaseAtomicType(BasicTypes.XS_NCNAME, false);

    /**
     *      The type entry for the xs:negativeInteger type.
     */
    public static final BaseAtomicType XS_NEGATIVE_INTEGER =
        new BaseAtomicType(BasicTypes.XS_NEGATIVE_INTEGER, false);

    /**
     *      The type entry for the xs:NMTOKEN type.
     */
    public static final BaseAtomicType XS_NMTOKEN =
        new BaseAtomicType(BasicTypes.XS_NMTOKEN, false);

    /**
     *      The type entry for the xs:NMTOKENS type.
     */
    public static final BaseAtomicType XS_NMTOKENS =
        new BaseAtomicType(BasicTypes.XS_NMTOKENS, false);

    /**
     *      The type entry for the xs:nonNegativeInteger type.
     */
    public static final BaseAtomicType XS_NON_NEGATIVE_INTEGER =
        new BaseAtomicType(BasicTypes.XS_NON_NEGATIVE_INTEGER, false);

    /**
     *      The type entry for the xs:nonPositiveInteger type.
     */
    public static final BaseAtomicType XS_NON_POSITIVE_INTEGER =
        new BaseAtomicType(BasicTypes.XS_NON_POSITIVE_INTEGER, false);

    /**
     *      The type entry for the xs:normalizedString type.
     */
    public static final BaseAtomicType XS_NORMALIZED_STRING =
        new BaseAtomicType(BasicTypes.XS_NORMALIZED_STRING, false);

    /**
     *      The type entry for the xs:NOTATION type.
     */
    public static final BaseAtomicType XS_NOTATION =
        new BaseAtomicType(BasicTypes.XS_NOTATION, false);

    /**
     *      The type entry for the fs:numeric type.
     */
    public static final BaseAtomicType FS_NUMERIC =
        new BaseAtomicType(BasicTypes.XS_DOUBLE, false)
    {
        /**
         *      Returns whether this item type is of a particular type.
         *
         *      @param derivedItemType the other type
         *      @return whether the other type is a decimal, double or float
         *              type
         */
        protected boolean isBaseOf(ItemType derivedItemType)
        {
            // fs:numeric is the union of xs:decimal, xs:double and xs:float, so a type is below it
            // when it is below any one of those three. Integer subtypes such as xs:int qualify
            // through xs:decimal, provided XS_DECIMAL.isBaseOf accepts its derived types.
            return (XS_DECIMAL.isBaseOf(derivedItemType) ||
                XS_DOUBLE.isBaseOf(derivedItemType) ||
                XS_FLOAT.isBaseOf(derivedItemType));
        }

        /**
         *      Returns whether this dynamic item type matches a particular
         *      type.
         *
         *      @param itemType the item type
         *      @return whether the item type matches this type
         */
        public boolean matches(ItemType itemType)
        {
            // fs:numeric only describes operand types and never stands as the type of an item.
            // Calling matches here is a programming error: with assertions on it fails, and with
            // them off it returns false.
            assert false : "FS_NUMERIC::matches: cannot be used as type.";
            return false;
        }
    };

    /**
     *      The type entry for the xs:positiveInteger type.
     */
    public static final BaseAtomicType XS_POSITIVE_INTEGER =
        new BaseAtomicType(BasicTypes.XS_POSITIVE_INTEGER, false);

    /**
     *      The type entry for the xs:QName type.
     */
    public static final BaseAtomicType XS_QNAME =
        new BaseAtomicType(BasicTypes.XS_QNAME, false);

    /**
     *      The type entry for the RestrictedXPath type.
     */
    public static final BaseAtomicType XS_RESTRICTED_XPATH =
        new BaseAtomicType(BasicTypes.XS_RESTRICTED_XPATH, false);

    /**
     *      The type entry for the xs:short type.
     */
    public static final BaseAtomicType XS_SHORT =
        new BaseAtomicType(BasicTypes.XS_SHORT, false);

    /**
     *      The type entry for the xs:string type.
     */
    public static final BaseAtomicType XS_STRING =
        new BaseAtomicType(BasicTypes.XS_STRING, false);

    /**
     *      The type entry for the xs:time type.
     */
    public static final BaseAtomicType XS_TIME =
        new BaseAtomicType(BasicTypes.XS_TIME, false);

    /**
     *      The type entry for the xs:token type.
     */
    public static final BaseAtomicType XS_TOKEN =
        new BaseAtomicType(BasicTypes.XS_TOKEN, false);

    /**
     *      The type entry for the xs:unsignedByte type.
     */
    public static final BaseAtomicType XS_UNSIGNED_BYTE =
        new BaseAtomicType(BasicTypes.XS_UNSIGNED_BYTE, false);

    /**
     *      The type entry for the xs:unsignedInt type.
     */
    public static final BaseAtomicType XS_UNSIGNED_INT =
        new BaseAtomicType(BasicTypes.XS_UNSIGNED_INT, false);

    /**
     *      The type entry for the xs:unsignedLong type.
     */
    public static final BaseAtomicType XS_UNSIGNED_LONG =
        new BaseAtomicType(BasicTypes.XS_UNSIGNED_LONG, false);

    /**
     *      The type entry for the xs:unsignedShort type.
     */
    public static final BaseAtomicType XS_UNSIGNED_SHORT =
        new BaseAtomicType(BasicTypes.XS_UNSIGNED_SHORT, false);

    /**
     *      The type entry for the xdt:untypedAtomic type.
     */
    public static final BaseAtomicType XDT_UNTYPED_ATOMIC =
        new BaseAtomicType(BasicTypes.XDT_UNTYPED_ATOMIC, false);

    /**
     *      The type entry for the XPath type.
     */
    public static final BaseAtomicType XS_XPATH =
        new BaseAtomicType(BasicTypes.XS_XPATH, false);

    /**
     *      The type entry for the xdt:yearMonthDuration type.
     */
    public static final BaseAtomicType XDT_YEAR_MONTH_DURATION =
        new BaseAtomicType(BasicTypes.XDT_YEAR_MONTH_DURATION, false);

    /**
     *      The array of basic atomic types.
     */
    public static final BaseAtomicType[] BASE_ATOMIC_TYPES;

    /**
     * The table is indexed by data type number, so each slot must agree with the numbering used by
     * getBasicType and by DataTypes. The array is sized from DataTypes.NAMES so every index of
     * that numbering fits. Any slot not assigned here stays null, and several lookups rely on that
     * null.
     */
    static
    {

        //
        //  Build a table of base atomic types by data type index.
        //
        BASE_ATOMIC_TYPES = new BaseAtomicType[DataTypes.NAMES.length];
        // Assignments do not follow the order of the constants above. Each entry goes in its own
        // numbered slot; for example xs:restrictedXPath sits at 57 and xs:XPath at 58, beyond
        // yearMonthDuration at 55.
        BASE_ATOMIC_TYPES[3] =
            XDT_ANY_ATOMIC_TYPE;
        BASE_ATOMIC_TYPES[2] =
            XS_ANY_SIMPLE_TYPE;
        BASE_ATOMIC_TYPES[1] = XS_ANY_TYPE;
        BASE_ATOMIC_TYPES[10] = XS_ANY_URI;
        BASE_ATOMIC_TYPES[11] = XS_BASE64_BINARY;
        BASE_ATOMIC_TYPES[12] = XS_BOOLEAN;
        BASE_ATOMIC_TYPES[13] = XS_BYTE;
        BASE_ATOMIC_TYPES[14] = XS_DATE;
        BASE_ATOMIC_TYPES[15] = XS_DATE_TIME;
        BASE_ATOMIC_TYPES[16] =
            XDT_DAY_TIME_DURATION;
        BASE_ATOMIC_TYPES[17] = XS_DECIMAL;
        BASE_ATOMIC_TYPES[18] = XS_DOUBLE;
        BASE_ATOMIC_TYPES[19] = XS_DURATION;
        BASE_ATOMIC_TYPES[20] = XS_ENTITIES;
        BASE_ATOMIC_TYPES[21] = XS_ENTITY;
        BASE_ATOMIC_TYPES[22] = XS_FLOAT;
        BASE_ATOMIC_TYPES[23] = XS_GDAY;
        BASE_ATOMIC_TYPES[24] = XS_GMONTH;
        BASE_ATOMIC_TYPES[25] = XS_GMONTHDAY;
        BASE_ATOMIC_TYPES[26] = XS_GYEAR;
        BASE_ATOMIC_TYPES[27] = XS_GYEARMONTH;
        BASE_ATOMIC_TYPES[28] = XS_HEX_BINARY;
        BASE_ATOMIC_TYPES[29] = XS_ID;
        BASE_ATOMIC_TYPES[30] = XS_IDREF;
        BASE_ATOMIC_TYPES[31] = XS_IDREFS;
        BASE_ATOMIC_TYPES[32] = XS_INT;
        BASE_ATOMIC_TYPES[33] = XS_INTEGER;
        BASE_ATOMIC_TYPES[34] = XS_LANGUAGE;
        BASE_ATOMIC_TYPES[35] = XS_LONG;
        BASE_ATOMIC_TYPES[36] = XS_NAME;
        BASE_ATOMIC_TYPES[37] = XS_NCNAME;
        BASE_ATOMIC_TYPES[38] =
            XS_NEGATIVE_INTEGER;
        BASE_ATOMIC_TYPES[39] = XS_NMTOKEN;
        BASE_ATOMIC_TYPES[40] = XS_NMTOKENS;
        BASE_ATOMIC_TYPES[41] =
            XS_NON_NEGATIVE_INTEGER;
        BASE_ATOMIC_TYPES[42] =
            XS_NON_POSITIVE_INTEGER;
        BASE_ATOMIC_TYPES[43] =
            XS_NORMALIZED_STRING;
        BASE_ATOMIC_TYPES[44] = XS_NOTATION;
        BASE_ATOMIC_TYPES[45] =
            XS_POSITIVE_INTEGER;
        BASE_ATOMIC_TYPES[46] = XS_QNAME;
        // This slot is out of sequence on purpose. It must stay at 57 and not be moved next to 46
        // and 47.
        BASE_ATOMIC_TYPES[57] =
            XS_RESTRICTED_XPATH;
        BASE_ATOMIC_TYPES[47] = XS_SHORT;
        BASE_ATOMIC_TYPES[48] = XS_STRING;
        BASE_ATOMIC_TYPES[49] = XS_TIME;
        BASE_ATOMIC_TYPES[50] = XS_TOKEN;
        BASE_ATOMIC_TYPES[51] =
            XS_UNSIGNED_BYTE;
        BASE_ATOMIC_TYPES[52] =
            XS_UNSIGNED_INT;
        BASE_ATOMIC_TYPES[53] =
            XS_UNSIGNED_LONG;
        BASE_ATOMIC_TYPES[54] =
            XS_UNSIGNED_SHORT;
        BASE_ATOMIC_TYPES[4] =
            XDT_UNTYPED_ATOMIC;
        BASE_ATOMIC_TYPES[58] = XS_XPATH;
        BASE_ATOMIC_TYPES[55] =
            XDT_YEAR_MONTH_DURATION;
    }

    //
    //  A map of type names to base atomic types.
    //
    private static final HashMap BASE_ATOMIC_TYPES_BY_QNAME;

    /**
     * This block reads BASE_ATOMIC_TYPES, so it must stay after the block that fills the table;
     * Java runs static initializers in textual order.
     */
    static
    {

        //
        //  Build a map of base atomic types by type name, registering each
        //  type both under its full name and under its bare local name.
        //
        BASE_ATOMIC_TYPES_BY_QNAME =
            new HashMap(BASE_ATOMIC_TYPES.length);
        // Null slots are skipped. Each type goes in twice, under a name with a null namespace and
        // under its full QName, so a lookup by bare local name such as "string" also finds it.
        for (int i = 0; i < BASE_ATOMIC_TYPES.length; i++)
        {
            BaseAtomicType type = BASE_ATOMIC_TYPES[i];
            if (type != null)
            {
                QName typeName = type.getTypeName();
                // The bare-name key is stored before the full-name key. If two types ever shared a
                // local name, the one at the higher index would win the bare key. When the full
                // name itself has a null namespace, the second put simply writes over the first
                // with the same value.
                BASE_ATOMIC_TYPES_BY_QNAME.put(new QName(null,
                    typeName.getLocalName()), type);
                BASE_ATOMIC_TYPES_BY_QNAME.put(typeName, type);
            }
        }
    }

    //
    //  A map of schema types to base atomic types.
    //
    private static final HashMap BASE_ATOMIC_TYPES_BY_SCHEMA_COMPONENT;

    /**
     * This block also depends on the table already being filled. The map is keyed by schema
     * component identity as seen by the component's equals and hashCode.
     */
    static
    {

        //
        //  Build a map of base atomic types by schema component.
        //
        BASE_ATOMIC_TYPES_BY_SCHEMA_COMPONENT =
            new HashMap(BASE_ATOMIC_TYPES.length);
        // FS_NUMERIC is not in the table, so it cannot be found by schema component. Its component
        // is the same one used by XS_DOUBLE, and a lookup by that component returns XS_DOUBLE.
        for (int i = 0; i < BASE_ATOMIC_TYPES.length; i++)
        {
            BaseAtomicType type = BASE_ATOMIC_TYPES[i];
            if (type != null)
            {
                BASE_ATOMIC_TYPES_BY_SCHEMA_COMPONENT.put(
                    type.getSchemaComponent(), type);
            }
        }
    }

    /**
     *      Constructs a basic atomic type.
     *
     *      @param basicType the schema type
     *      @param isUserDefined whether the type is user-defined
     */
    protected BaseAtomicType(SchemaComponent basicType,
        boolean isUserDefined)
    {
        // All constants above pass false for isUserDefined, so every built-in entry counts as not
        // user-defined.
        super(basicType, isUserDefined);
    }

    /**
     *      Returns the item type resulting from atomization (dynamically).
     *
     *      @return the item type resulting from atomization
     */
    public ItemType fnDataItemType(QueryRuntime runtime, CharSequence content)
        throws TLException
    {

        //
        //  If the type is generic, xs:anyType, then the resulting type is
        //  xdt:untypedAtomic.
        //
        return (getBasicType() == 1) ?
            XDT_UNTYPED_ATOMIC:this;
    }

    /**
     *      Returns a basic atomic type for a given type.
     *
     *      @param type the type identifier
     */
    public static final BaseAtomicType getBaseAtomicType(int type)
    {
        // The index must come from the DataTypes numbering. An unregistered index trips the
        // assertion when assertions are on, and returns null when they are off. An index outside
        // the array throws ArrayIndexOutOfBoundsException either way.
        assert BASE_ATOMIC_TYPES[type] != null : new StringBuffer().append
            ("BasicAtomicType::getBaseAtomicType: entry for dataType ").
            append(type).append(" is null.").toString();
        return BASE_ATOMIC_TYPES[type];
    }

    /**
     *      Returns a basic atomic type for a given type.
     *
     *      @param typeName the type name
     */
    public static final BaseAtomicType getBaseAtomicType(QName typeName)
    {
        // A name that is not registered returns null and is not an error. Callers must check for
        // null.
        assert typeName != null : "BaseAtomicType::getBaseAtomicType: " +
            "qName is null.";
        return (BaseAtomicType)BASE_ATOMIC_TYPES_BY_QNAME.get(typeName);
    }

    /**
     *      Returns a basic atomic type for a given type.
     *
     *      @param type the schema component
     */
    public static final BaseAtomicType getBaseAtomicType(
        SchemaComponent type)
    {
        assert type != null : "BaseAtomicType::getBaseAtomicType: " +
            "schemaComponent is null.";
        // A component that is not a built-in atomic type, such as a user-defined type, returns
        // null.
        return (BaseAtomicType)BASE_ATOMIC_TYPES_BY_SCHEMA_COMPONENT.get(
            type);
    }
}
