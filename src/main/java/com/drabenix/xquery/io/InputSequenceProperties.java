/*
 * Defines fixed property names as QNames interned in one shared QNameTable. Five of the names use
 * the TIG namespace, and IS_DYNAMIC_SEQUENCE has no namespace. Because they come from the same
 * table, the same instance is returned for each name.
 */
package com.drabenix.xquery.io;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xquery.Namespaces;

public class InputSequenceProperties
{
    /*
     * Table of known properties.
     */
    public static final QNameTable PROPERTIES_TABLE = new QNameTable();
    public static final QName TIG_DOCUMENT_UNIQUE_ID = PROPERTIES_TABLE.getName(Namespaces.TIG_URI, "document-unique-id");
    public static final QName TIG_DOCUMENT_SIZE = PROPERTIES_TABLE.getName(Namespaces.TIG_URI, "document-size");
    public static final QName TIG_LAST_UPDATE_TIME =
            PROPERTIES_TABLE.getName(Namespaces.TIG_URI, "last-update-time");
    public static final QName TIG_CREATION_TIME = PROPERTIES_TABLE.getName(Namespaces.TIG_URI, "creation-time");
    public static final QName TIG_SEQUENCE_LOCKABLE =
            PROPERTIES_TABLE.getName(Namespaces.TIG_URI, "sequence-lockable");
    /**
     * The only property given a null namespace URI.
     */
    public static final QName IS_DYNAMIC_SEQUENCE = PROPERTIES_TABLE.getName(null, "is-dynamic-sequence");

}
