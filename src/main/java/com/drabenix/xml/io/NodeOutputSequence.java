package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.nodes.AttributeMetaNode;
import com.drabenix.parser.nodes.BinaryMetaNode;
import com.drabenix.parser.nodes.CDataMetaNode;
import com.drabenix.parser.nodes.CommentMetaNode;
import com.drabenix.parser.nodes.DocTypeDeclarationMetaNode;
import com.drabenix.parser.nodes.ElementMetaNode;
import com.drabenix.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.parser.nodes.TextMetaNode;
import com.drabenix.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.parser.nodes.XMLDeclarationMetaNode;

/**
 * The interface <code>NodeOutputSequence</code> is an {@link OutputSequence}
 * that also receives its events as node objects.
 */
public interface NodeOutputSequence
    extends OutputSequence
{
    /** Stores a namespace declaration. */
    public void storeNamespace(AttributeMetaNode namespace) throws TLException;

    /** Stores an attribute. */
    public void storeAttribute(AttributeMetaNode attribute) throws TLException;

    /** Stores binary content. */
    public void storeBinary(BinaryMetaNode binary) throws TLException;

    /** Stores a CDATA section. */
    public void storeCData(CDataMetaNode cdata) throws TLException;

    /** Stores a comment. */
    public void storeComment(CommentMetaNode comment) throws TLException;

    /** Stores an element. */
    public void storeElement(ElementMetaNode element) throws TLException;

    /** Stores a processing instruction. */
    public void storePI(ProcessingInstructionMetaNode pi) throws TLException;

    /** Stores text. */
    public void storeText(TextMetaNode text) throws TLException;

    /** Stores markup whitespace. */
    public void storeWhiteSpace(WhiteSpaceMetaNode whiteSpace) throws TLException;

    /** Stores the XML declaration. */
    public void storeXMLDeclaration(XMLDeclarationMetaNode declaration) throws TLException;

    /** Stores a document type declaration. */
    public void storeDocTypeDeclaration(DocTypeDeclarationMetaNode declaration) throws TLException;
}
