/*
 * Serves a fixed document of four book records to the query runtime as a flat table of rows, as
 * test input. The superclass receives NODES at construction. getQName turns each row's handle into
 * an element name by looking it up in the runtime's name table, while getDocumentURI and
 * getUniqueId describe where the rows come from. Unique ids pair the document string with
 * m_physicalPosition, a superclass field, so the id depends on the row the sequence currently
 * stands at.
 */
package com.drabenix.xquery.test;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.SchemaDefinition;

public class BibXMLInputSequence extends UseCaseInputSequence {

    /**
     * NODES is a static final field, so it is fully built at class initialization before this
     * constructor hands it on, and every instance shares the same array.
     */
    public BibXMLInputSequence(QueryRuntime queryRuntime,SchemaDefinition schemaDefinition) {
        super(queryRuntime,schemaDefinition,NODES);
    }

    /**
     * Attaches the one shared DOCUMENT_URI constant, so every instance reports the same URI
     * object; with assertions enabled, a null target fails here before attach is reached.
     */
    public void getDocumentURI(XSString xsString) throws TLException {
        assert xsString != null : "UseCaseInputSequence::getDocumentURI(): xsString is null.";
        xsString.attach(DOCUMENT_URI);
    }

    /**
     * Builds a new CharString with the same text as DOCUMENT_URI on each call and pairs it with
     * m_physicalPosition. Calls at different positions differ in the position part, while two
     * calls at the same position give separate objects with equal parts.
     */
    public UniqueId getUniqueId() {
        return new UniqueId(new CharString("test://xmp/bib.xml"),m_physicalPosition);
    }

    /**
     * No handle has a prefix here: the result is null whatever handle is passed.
     */
    protected CharArrayReference getPrefix(int handle) {
        return null;
    }

    /**
     * Handles must agree with the first column of NODES: 1 to 13 resolve, and any other value,
     * including 0 or a negative number, throws a RuntimeException. Each call looks the name up
     * again, with a null first argument and a newly made CharString.
     */
    protected QName getQName(int handle) {
        QNameTable nameTable = m_queryRuntime.getNameTable();
        switch (handle) {
            case 1 : return nameTable.get(null,new CharString("bib"));
            case 2 : return nameTable.get(null,new CharString("book"));
            case 3 : return nameTable.get(null,new CharString("year"));
            case 4 : return nameTable.get(null,new CharString("title"));
            case 5 : return nameTable.get(null,new CharString("author"));
            case 6 : return nameTable.get(null,new CharString("last"));
            case 7 : return nameTable.get(null,new CharString("first"));
            case 8 : return nameTable.get(null,new CharString("publisher"));
            case 9 : return nameTable.get(null,new CharString("price"));
            case 10 : return nameTable.get(null,new CharString("editor"));
            // Handles 11 and 12 give the same local names as 6 and 7. NODES uses 6 and 7 beneath
            // author (5) and 11 and 12 beneath editor (10), so the two sets of last and first rows
            // keep separate handles while sharing names.
            case 11 : return nameTable.get(null,new CharString("last"));
            case 12 : return nameTable.get(null,new CharString("first"));
            case 13 : return nameTable.get(null,new CharString("affiliation"));
            default : throw new RuntimeException("unknown meta-node");
        }
    }

    /**
     * getDocumentURI attaches this one shared instance, while getUniqueId rebuilds the same text
     * on each call.
     */
    private static final CharArrayReference DOCUMENT_URI = new CharString("test://xmp/bib.xml");
    /**
     * Rows are in document order, with columns as the header says. A row whose value is
     * NULL_REFERENCE is followed, for leaf fields, by a row with the same handle one depth deeper
     * that holds the text: handle 4 at depth 2, then handle 4 at depth 3 with the title. Year rows
     * (handle 3, type 2) instead carry their value directly at depth 2. Book rows (handle 2, depth
     * 1) occur four times. The third book repeats the author group (handle 5) three times, and the
     * fourth has an editor group (handles 10 to 13) in place of authors.
     */
    private static final Node NODES [] = {
              // handle type depth value
              new Node( 1, 1, 0,CharArrayReference.NULL_REFERENCE)
            , new Node( 2, 1, 1,CharArrayReference.NULL_REFERENCE)
            , new Node( 3, 2, 2,new CharString("1994"))
            , new Node( 4, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 4, 3, 3,new CharString("TCP/IP Illustrated"))
            , new Node( 5, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 3, 4,new CharString("Stevens"))
            , new Node( 7, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 7, 3, 4,new CharString("W."))
            , new Node( 8, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 8, 3, 3,new CharString("Addison-Wesley"))
            , new Node( 9, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 9, 3, 3,new CharString("65.95"))
            , new Node( 2, 1, 1,CharArrayReference.NULL_REFERENCE)
            , new Node( 3, 2, 2,new CharString("1992"))
            , new Node( 4, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 4, 3, 3,new CharString("Advanced Programming in the Unix environment"))
            , new Node( 5, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 3, 4,new CharString("Stevens"))
            , new Node( 7, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 7, 3, 4,new CharString("W."))
            , new Node( 8, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 8, 3, 3,new CharString("Addison-Wesley"))
            , new Node( 9, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 9, 3, 3,new CharString("65.95"))
            , new Node( 2, 1, 1,CharArrayReference.NULL_REFERENCE)
            , new Node( 3, 2, 2,new CharString("2000"))
            , new Node( 4, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 4, 3, 3,new CharString("Data on the Web"))
            , new Node( 5, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 3, 4,new CharString("Abiteboul"))
            , new Node( 7, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 7, 3, 4,new CharString("Serge"))
            , new Node( 5, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 3, 4,new CharString("Buneman"))
            , new Node( 7, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 7, 3, 4,new CharString("Peter"))
            , new Node( 5, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 3, 4,new CharString("Suciu"))
            , new Node( 7, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 7, 3, 4,new CharString("Dan"))
            , new Node( 8, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 8, 3, 3,new CharString("Morgan Kaufmann Publishers"))
            , new Node( 9, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 9, 3, 3,new CharString("39.95"))
            , new Node( 2, 1, 1,CharArrayReference.NULL_REFERENCE)
            , new Node( 3, 2, 2,new CharString("1999"))
            , new Node( 4, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 4, 3, 3,new CharString("The Economics of Technology and Content for Digital TV"))
            , new Node(10, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node(11, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node(11, 3, 4,new CharString("Gerbarg"))
            , new Node(12, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node(12, 3, 4,new CharString("Darcy"))
            , new Node(13, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node(13, 3, 4,new CharString("CITI"))
            , new Node( 8, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 8, 3, 3,new CharString("Kluwer Academic Publishers"))
            , new Node( 9, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 9, 3, 3,new CharString("129.95"))
    };

}
