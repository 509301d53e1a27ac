package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The names of the built-in data types, indexed by type id. Ids 1 to 4 are the abstract and
 * untyped types, ids 10 to 55 the primitive and derived types in alphabetical order. Ids 0, 5
 * to 9 (9 is kept free for the numeric supertype), 56, 57 and 58 have no name.
 */
public interface DataTypes
{
    /**
     * The prefixed names of the data types by type id; null where an id has no data type.
     */
    CharArrayReference[] NAMES = {
        /*  0 */ null,
        /*  1 */ new CharString("xs:anyType"),
        /*  2 */ new CharString("xs:anySimpleType"),
        /*  3 */ new CharString("xdt:anyAtomicType"),
        /*  4 */ new CharString("xdt:untypedAtomic"),
        /*  5 */ null,
        /*  6 */ null,
        /*  7 */ null,
        /*  8 */ null,
        /*  9 */ null,
        /* 10 */ new CharString("xs:anyURI"),
        /* 11 */ new CharString("xs:base64Binary"),
        /* 12 */ new CharString("xs:boolean"),
        /* 13 */ new CharString("xs:byte"),
        /* 14 */ new CharString("xs:date"),
        /* 15 */ new CharString("xs:dateTime"),
        /* 16 */ new CharString("xdt:dayTimeDuration"),
        /* 17 */ new CharString("xs:decimal"),
        /* 18 */ new CharString("xs:double"),
        /* 19 */ new CharString("xs:duration"),
        /* 20 */ new CharString("xs:ENTITIES"),
        /* 21 */ new CharString("xs:ENTITY"),
        /* 22 */ new CharString("xs:float"),
        /* 23 */ new CharString("xs:gDay"),
        /* 24 */ new CharString("xs:gMonth"),
        /* 25 */ new CharString("xs:gMonthDay"),
        /* 26 */ new CharString("xs:gYear"),
        /* 27 */ new CharString("xs:gYearMonth"),
        /* 28 */ new CharString("xs:hexBinary"),
        /* 29 */ new CharString("xs:ID"),
        /* 30 */ new CharString("xs:IDREF"),
        /* 31 */ new CharString("xs:IDREFS"),
        /* 32 */ new CharString("xs:int"),
        /* 33 */ new CharString("xs:integer"),
        /* 34 */ new CharString("xs:language"),
        /* 35 */ new CharString("xs:long"),
        /* 36 */ new CharString("xs:Name"),
        /* 37 */ new CharString("xs:NCName"),
        /* 38 */ new CharString("xs:negativeInteger"),
        /* 39 */ new CharString("xs:NMTOKEN"),
        /* 40 */ new CharString("xs:NMTOKENS"),
        /* 41 */ new CharString("xs:nonNegativeInteger"),
        /* 42 */ new CharString("xs:nonPositiveInteger"),
        /* 43 */ new CharString("xs:normalizedString"),
        /* 44 */ new CharString("xs:NOTATION"),
        /* 45 */ new CharString("xs:positiveInteger"),
        /* 46 */ new CharString("xs:QName"),
        /* 47 */ new CharString("xs:short"),
        /* 48 */ new CharString("xs:string"),
        /* 49 */ new CharString("xs:time"),
        /* 50 */ new CharString("xs:token"),
        /* 51 */ new CharString("xs:unsignedByte"),
        /* 52 */ new CharString("xs:unsignedInt"),
        /* 53 */ new CharString("xs:unsignedLong"),
        /* 54 */ new CharString("xs:unsignedShort"),
        /* 55 */ new CharString("xdt:yearMonthDuration"),
        /* 56 */ null,
        /* 57 */ null,
        /* 58 */ null
    };
}
