package com.drabenix.xquery;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xquery.codegen.CodeGenerator;

/**
 * A class which represents the possible features available
 * for components such as content matchers, collections and index stores.
 * Many of these features indicate ways to fulfill expressions
 * that otherwise would have content components fulfill them.
 *
 */
public final class XQueryFeatures
{
    /** Components using this feature can restrict results to distinct values */
    public static final QName DISTINCT_RESTRICTION;
    
    /** Components using this feature can determine if a collection is empty */
    public static final QName EMPTY_RESTRICTION;
    
    /** Components using this feature can restrict results to non-empty collections */
    public static final QName EXISTS_RESTRICTION;

    /** Components using this feature can manage restrictions based on simple content matches */
    public static final QName SIMPLE_RESTRICTION;
    
    /** Components using this feature can manage restrictions based on binary content matches */
    public static final QName BINARY_RESTRICTION;
    
    /** Components using this feature can manage restrictions based on dynamic content matches */
    public static final QName DYNAMIC_RESTRICTION;
    
    /** Components using this feature can manage simple joins internally */
    public static final QName JOIN_RESTRICTION;
    
    /** Components using this feature can process streamed files */
    public static final QName STREAMING_CONTENT_TYPE;

    /** Components implement the {@link com.drabenix.xquery.common.CollectionStatistics CollectionStatistics} interface */
    public static final QName COLLECTION_STATISTICS;
    
    /** Components using this feature can support cursoring through the set of documents */
    public static final QName CURSORING;
    
    /** Components using this feature can support random access cursoring through the set of documents */
    public static final QName RANDOM_ACCESS_CURSORING;
    
    /** Components using this feature from an order sensitive collection return documents in order */
    public static final QName ORDERING;
    
    /** Components using meta nodes created by this collection to fulfill operations */
    public static final QName META_NODES_STABLE;
    
    /** Components using this feature can support linked node iteration */
    public static final QName NODE_ITERATION;
    
    /** Components using this feature can support global f&u operations */
    public static final QName GLOBAL_UPDATE;

    /** Components using this feature can support string comparison */
    public static final QName STRING_COMPARISON;
    
    /** Components using this feature can support double comparison */
    public static final QName DOUBLE_COMPARISON;

    /** Components using this feature can support float comparison */
    public static final QName FLOAT_COMPARISON;

    /** Components using this feature can support decimal comparison */
    public static final QName DECIMAL_COMPARISON;

    /** Components using this feature can support integer comparison */
    public static final QName INTEGER_COMPARISON;

    /** Components using this feature can support dateTime comparison */
    public static final QName DATETIME_COMPARISON;

    /** Components using this feature can support date comparison */
    public static final QName DATE_COMPARISON;

    /** Components using this feature can support time comparison */
    public static final QName TIME_COMPARISON;

    /** Components using this feature can support gDay comparison */
    public static final QName GDAY_COMPARISON;

    /** Components using this feature can support gMonth comparison */
    public static final QName GMONTH_COMPARISON;

    /** Components using this feature can support gMonthDay comparison */
    public static final QName GMONTHDAY_COMPARISON;

    /** Components using this feature can support gYear comparison */
    public static final QName GYEAR_COMPARISON;

    /** Components using this feature can support gYearMonth comparison */
    public static final QName GYEARMONTH_COMPARISON;

    /** Components using this feature can support dayTimeDuration comparison */
    public static final QName DAYTIMEDURATION_COMPARISON;

    /** Components using this feature can support yearMonthDuration comparison */
    public static final QName YEARMONTHDURATION_COMPARISON;

    /** Components using this feature can support untyped comparison */
    public static final QName UNTYPED_COMPARISON;

    /** Components using this feature can support anyURI comparison */
    public static final QName ANYURI_COMPARISON;
    /**
     * Boolean and binary comparison features follow the same "type-compare" naming as the other
     * comparison features.
     */
    public static final QName BOOLEAN_COMPARISON;
    public static final QName BASE64_BINARY_COMPARISON;
    public static final QName HEXBINARY_COMPARISON;
    
    /** Components using this feature can support contains-word() case-sensitive comparison */
    public static final QName CONTAINS_WORD_SENSITIVE;
    
    /** Components using this feature can support contains-word() case-insensitive comparison */
    public static final QName CONTAINS_WORD_INSENSITIVE;

    /** Components using this feature can return the number of documents in the collection */
    public static final QName DOCUMENT_COUNT;
    
    /** Components using this feature can return the time since last update of the collection */
    public static final QName LAST_UPDATE_TIME;
    
    /** Components using this feature can return an estimate of the count of nodes for a path expression */
    public static final QName ESTIMATE_NODE_COUNT; 
    
    /** Components using this feature can return an estimate of the count of simple text query matches */
    public static final QName ESTIMATE_SIMPLE_MATCH_COUNT; 

    /** Components using this feature can support renaming an index */
    public static final QName RENAME;

    /** Table holding the qualified names of all features. */
    public static final
    QNameTable FEATURES_TABLE = new QNameTable();

    /** Internalized class name of this class. */
    public static CharSequence CP_NAME;

    /**
     * Every feature name is interned in the one FEATURES_TABLE under Namespaces.OP_URI, so
     * features can be compared as table names.
     */
    static
    {
        // The local name here is "distinct-values", unlike the "-restriction" suffix used by its
        // neighbours; lookups by name must use this exact text.
        DISTINCT_RESTRICTION   = FEATURES_TABLE.getName(Namespaces.OP_URI, "distinct-values");
        // EXISTS and EMPTY are assigned in the reverse order of their declarations; each still
        // gets its own local name.
        EXISTS_RESTRICTION     = FEATURES_TABLE.getName(Namespaces.OP_URI, "exists-restriction");
        EMPTY_RESTRICTION      = FEATURES_TABLE.getName(Namespaces.OP_URI, "empty-restriction");
        SIMPLE_RESTRICTION     = FEATURES_TABLE.getName(Namespaces.OP_URI, "simple-restriction");
        BINARY_RESTRICTION     = FEATURES_TABLE.getName(Namespaces.OP_URI, "binary-restriction");
        DYNAMIC_RESTRICTION    = FEATURES_TABLE.getName(Namespaces.OP_URI, "dynamic-restriction");
        JOIN_RESTRICTION       = FEATURES_TABLE.getName(Namespaces.OP_URI, "join-restriction");
        STREAMING_CONTENT_TYPE = FEATURES_TABLE.getName(Namespaces.OP_URI, "streaming-content-type");
        COLLECTION_STATISTICS  = FEATURES_TABLE.getName(Namespaces.OP_URI, "collection-statistics");
        CURSORING              = FEATURES_TABLE.getName(Namespaces.OP_URI, "cursoring");
        RANDOM_ACCESS_CURSORING= FEATURES_TABLE.getName(Namespaces.OP_URI, "random-access-cursoring");
        ORDERING               = FEATURES_TABLE.getName(Namespaces.OP_URI, "ordering");
        META_NODES_STABLE      = FEATURES_TABLE.getName(Namespaces.OP_URI, "meta-nodes-stable");
        NODE_ITERATION         = FEATURES_TABLE.getName(Namespaces.OP_URI, "node-iteration");
        GLOBAL_UPDATE          = FEATURES_TABLE.getName(Namespaces.OP_URI, "global-update");
        // The comparison features use the "type-compare" local name pattern, with the type spelled
        // as in XML Schema, for example "dateTime-compare".
        STRING_COMPARISON      = FEATURES_TABLE.getName(Namespaces.OP_URI, "string-compare");
        DOUBLE_COMPARISON      = FEATURES_TABLE.getName(Namespaces.OP_URI, "double-compare");
        FLOAT_COMPARISON       = FEATURES_TABLE.getName(Namespaces.OP_URI, "float-compare");
        DECIMAL_COMPARISON     = FEATURES_TABLE.getName(Namespaces.OP_URI, "decimal-compare");
        INTEGER_COMPARISON     = FEATURES_TABLE.getName(Namespaces.OP_URI, "integer-compare");
        DATETIME_COMPARISON    = FEATURES_TABLE.getName(Namespaces.OP_URI, "dateTime-compare");
        DATE_COMPARISON        = FEATURES_TABLE.getName(Namespaces.OP_URI, "date-compare");
        TIME_COMPARISON        = FEATURES_TABLE.getName(Namespaces.OP_URI, "time-compare");
        GDAY_COMPARISON        = FEATURES_TABLE.getName(Namespaces.OP_URI, "gDay-compare");
        GMONTH_COMPARISON      = FEATURES_TABLE.getName(Namespaces.OP_URI, "gMonth-compare");
        GMONTHDAY_COMPARISON   = FEATURES_TABLE.getName(Namespaces.OP_URI, "gMonthDay-compare");
        GYEAR_COMPARISON       = FEATURES_TABLE.getName(Namespaces.OP_URI, "gYear-compare");
        GYEARMONTH_COMPARISON  = FEATURES_TABLE.getName(Namespaces.OP_URI, "gYearMonth-compare");
        DAYTIMEDURATION_COMPARISON  = FEATURES_TABLE.getName(Namespaces.OP_URI, "dayTimeDuration-compare");
        YEARMONTHDURATION_COMPARISON= FEATURES_TABLE.getName(Namespaces.OP_URI, "yearMonthDuration-compare");
        UNTYPED_COMPARISON     = FEATURES_TABLE.getName(Namespaces.OP_URI, "untyped-compare");
        // The contains-word features spell out "case-sensitive" and "case-insensitive" in their
        // local names, unlike their shorter constant names.
        CONTAINS_WORD_SENSITIVE= FEATURES_TABLE.getName(Namespaces.OP_URI, "contains-word-case-sensitive");
        CONTAINS_WORD_INSENSITIVE= FEATURES_TABLE.getName(Namespaces.OP_URI, "contains-word-case-insensitive");
        // These comparison features are registered later in the block than the others, but share
        // the same namespace and naming pattern.
        ANYURI_COMPARISON = FEATURES_TABLE.getName(Namespaces.OP_URI, "anyURI-compare");
        BOOLEAN_COMPARISON = FEATURES_TABLE.getName(Namespaces.OP_URI, "boolean-compare");
        BASE64_BINARY_COMPARISON = FEATURES_TABLE.getName(Namespaces.OP_URI, "base64Binary-compare");
        HEXBINARY_COMPARISON = FEATURES_TABLE.getName(Namespaces.OP_URI, "hexBinary-compare");
        DOCUMENT_COUNT         = FEATURES_TABLE.getName(Namespaces.OP_URI, "document-count");
        LAST_UPDATE_TIME       = FEATURES_TABLE.getName(Namespaces.OP_URI, "last-update-time");
        ESTIMATE_NODE_COUNT    = FEATURES_TABLE.getName(Namespaces.OP_URI, "estimate-node-count");
        ESTIMATE_SIMPLE_MATCH_COUNT= FEATURES_TABLE.getName(Namespaces.OP_URI, "estimate-simple-match-count");
        // Any new feature needs both a declaration above and an assignment here, since the fields
        // are final and must be set exactly once in this block.
        RENAME = FEATURES_TABLE.getName(Namespaces.OP_URI, "rename");
        
        //  Record the class name for the code.
        CP_NAME = CodeGenerator.internalizeClassName(XQueryFeatures.class);
    }
}
