/*
 * Serves a small fixed document, one chapter with nested sections, as a table of rows for test
 * queries, in the same way as the bib sample. The superclass receives the rows at construction,
 * and getQName maps their handles to names from the runtime table. Ids and the document URI both
 * come from the one static UNIQUE_ID.
 */
package com.drabenix.xquery.test;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.SchemaDefinition;

public class BooksXMLInputSequence extends UseCaseInputSequence {

    public BooksXMLInputSequence(QueryRuntime queryRuntime,SchemaDefinition schemaDefinition) {
        super(queryRuntime,schemaDefinition,NODES);
    }

    public UniqueId getUniqueId() {
        // The document's id paired with the current physical position, one id per node.
        return new UniqueId(UNIQUE_ID.getDocumentId(), m_physicalPosition);
    }

    /**
     * The URI is the same document id that getUniqueId pairs with positions, so the two always
     * carry the same document id.
     */
    public void getDocumentURI(XSString xsString) {
        xsString.attach(UNIQUE_ID.getDocumentId());
    }

    /**
     * No handle has a prefix: the result is null for every handle.
     */
    protected CharArrayReference getPrefix(int handle) {
        return null;
    }

    /**
     * Names are looked up in the runtime name table, as the bib sample's are. Handles 1 to 6
     * must match the handle column of NODES, and any other handle throws.
     */
    protected QName getQName(int handle) {
        QNameTable nameTable = m_queryRuntime.getNameTable();
        switch (handle) {
            case 1 : return nameTable.get(null,new CharString("chapter"));
            case 2 : return nameTable.get(null,new CharString("title"));
            case 3 : return nameTable.get(null,new CharString("section"));
            // Titles and sections get a new handle at each nesting level (2, 4 and 6 for title; 3
            // and 5 for section) though the names repeat, so rows at different depths keep
            // distinct handles.
            case 4 : return nameTable.get(null,new CharString("title"));
            case 5 : return nameTable.get(null,new CharString("section"));
            case 6 : return nameTable.get(null,new CharString("title"));
            default : throw new RuntimeException("unknown meta-node");
        }
    }

    /**
     * Built from the document string alone; only its document id is used, by getUniqueId and
     * getDocumentURI.
     */
    private static final UniqueId UNIQUE_ID = new UniqueId(new CharString("test://xmp/books.xml"));
    /**
     * The chapter (handle 1) sits at depth 0 with its title at depth 1. The second of its two
     * sections (handle 3) holds two nested sections (handle 5, depth 2), each with a title whose
     * text is at depth 4. Each text row repeats its parent row's handle one depth deeper.
     */
    private static final Node NODES [] = {
              // handle type depth value
              new Node( 1, 1, 0,CharArrayReference.NULL_REFERENCE)
            , new Node( 2, 1, 1,CharArrayReference.NULL_REFERENCE)
            , new Node( 2, 3, 2,new CharString("Data Model"))
            , new Node( 3, 1, 1,CharArrayReference.NULL_REFERENCE)
            , new Node( 4, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 4, 3, 3,new CharString("Syntax For Data Model"))
            , new Node( 3, 1, 1,CharArrayReference.NULL_REFERENCE)
            , new Node( 4, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 4, 3, 3,new CharString("XML"))
            , new Node( 5, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 3, 4,new CharString("Basic Syntax"))
            , new Node( 5, 1, 2,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 1, 3,CharArrayReference.NULL_REFERENCE)
            , new Node( 6, 3, 4,new CharString("XML and Semistructured Data"))
    };

}
