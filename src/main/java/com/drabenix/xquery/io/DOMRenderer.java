/*
 * Walks a W3C DOM tree and replays each node as store calls on an OutputSequence, tracking nesting
 * with a depth number. renderToOutputSequence picks a store method by node type. Elements recurse
 * back into it for their children, one level deeper, after emitting their own attributes.
 * Qualified names are split at the first colon into a prefix and a local name, and the local name
 * is interned in the runtime's name table together with the namespace URI. An empty namespace URI
 * is treated as none. Attributes named with the xmlns: prefix become namespace declarations.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/*
 * Responsibility is to translate DOM'ified input into TL-style
 * storage semantics over an arbitrary OutputSequence.
 */
public class DOMRenderer
{
    private static final String XMLNS_LEADING = "xmlns:";

    public static final void renderToOutputSequence(QueryRuntime queryRuntime, Node topLevelElement,
            OutputSequence sequence, int beginningDepth) throws TLException
    {
        // Node types not listed here, such as entity references, are skipped with no output. A
        // document type node ignores the given depth.
        switch (topLevelElement.getNodeType())
        {
            case Node.ATTRIBUTE_NODE:
                storeAttributeNode(queryRuntime, (Attr) topLevelElement, sequence, beginningDepth);
                break;
            case Node.CDATA_SECTION_NODE:
                storeCDataNode((CDATASection) topLevelElement, sequence, beginningDepth);
                break;
            case Node.COMMENT_NODE:
                storeCommentNode((Comment) topLevelElement, sequence, beginningDepth);
                break;
            case Node.DOCUMENT_NODE:
                storeDocumentNode(queryRuntime, (Document) topLevelElement, sequence, beginningDepth);
                break;
            case Node.DOCUMENT_TYPE_NODE:
                storeDocumentTypeNode(((DocumentType) topLevelElement), sequence);
                break;
            case Node.ELEMENT_NODE:
                storeElementNode(queryRuntime, (Element) topLevelElement, sequence, beginningDepth);
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                storePINode((ProcessingInstruction) topLevelElement, sequence, beginningDepth);
                break;
            case Node.TEXT_NODE:
                storeTextNode((Text) topLevelElement, sequence, beginningDepth);
        }
    }

    /**
     * Emits the element first, then its attributes, then its children, each at depth + 1.
     */
    private static final void storeElementNode(QueryRuntime queryRuntime, Element element,
            OutputSequence outputSequence, int depth) throws TLException
    {
        String nodeName = element.getNodeName();
        // Example: "xs:element" gives the prefix "xs" and the local name "element". A name with no
        // colon, or with a colon at position 0, is used whole as the local name with no prefix.
        int colonIndex = nodeName.indexOf(':');
        CharArrayReference prefix = colonIndex > 0 ? new CharString(nodeName, 0, colonIndex) : null;
        String localName = colonIndex > 0 ? nodeName.substring(colonIndex + 1, nodeName.length()) : nodeName;
        String attrNamespace = element.getNamespaceURI();
        attrNamespace = (attrNamespace != null && attrNamespace.length() > 0) ? attrNamespace : null;

        // The final argument is true only when the element has no child nodes.
        outputSequence.storeElement(prefix, queryRuntime.getNameTable().get(attrNamespace, localName), depth, null,
                !element.hasChildNodes());

        // start with the attributes.
        NamedNodeMap attributes = element.getAttributes();
        int length = attributes.getLength();
        // The DOM attribute map also holds namespace declaration attributes, so these come out
        // through storeAttributeNode as storeNamespace calls.
        for (int i = 0; i < length; i++)
        {
            // attribute map entries are Attr nodes.
            storeAttributeNode(queryRuntime, (Attr) attributes.item(i), outputSequence, depth + 1);
        }

        // now the children.
        NodeList children = element.getChildNodes();
        int count = children.getLength();
        for (int i = 0; i < count; i++)
        {
            // Each child goes back through the type dispatch, so nested elements recurse to any
            // depth.
            renderToOutputSequence(queryRuntime, children.item(i), outputSequence, depth + 1);
        }
    }

    /**
     * Only the doctype, if any, and the document element are rendered, and the element is rendered
     * at the same depth as the document. Other children of the document node are not visited.
     */
    private static final void storeDocumentNode(QueryRuntime queryRuntime, Document document,
            OutputSequence outputSequence, int depth) throws TLException
    {
        // don't store document name!
        DocumentType docType = document.getDoctype();
        // is there a doctype?
        if (docType != null)
        {
            // store it!
            storeDocumentTypeNode(docType, outputSequence);
        }
        // not bothering with other fields at this point in time.
        DOMRenderer.renderToOutputSequence(queryRuntime, document.getDocumentElement(), outputSequence, depth);
    }

    private static final void storeAttributeNode(QueryRuntime queryRuntime, Attr attribute,
            OutputSequence outputSequence, int depth) throws TLException
    {
        String nodeName = attribute.getNodeName();
        // Only names beginning with "xmlns:" match. A bare "xmlns" attribute takes the ordinary
        // attribute branch.
        if (nodeName.startsWith(XMLNS_LEADING))
        {
            int leading = XMLNS_LEADING.length();
            // Example: "xmlns:xs" gives the prefix "xs". A name that is exactly "xmlns:" gives no
            // prefix.
            CharArrayReference prefix = nodeName.length() > leading ? new CharString(nodeName, leading,
                    nodeName.length() - leading) : null;
            outputSequence.storeNamespace(prefix, new CharString(attribute.getNodeValue()), depth, null, true);
        }
        else
        {
            int colonIndex = nodeName.indexOf(':');
            CharArrayReference prefix = colonIndex > 0 ? new CharString(nodeName, 0, colonIndex) : null;
            String localName = colonIndex > 0 ? nodeName.substring(colonIndex + 1, nodeName.length()) : nodeName;
            String attrNamespace = attribute.getNamespaceURI();
            // As for elements, an empty namespace URI from the DOM is passed to the name table as
            // null.
            attrNamespace = (attrNamespace != null && attrNamespace.length() > 0) ? attrNamespace : null;
            outputSequence.storeAttribute(prefix, queryRuntime.getNameTable().get(attrNamespace, localName),
                    new CharString(attribute.getValue()), depth, null, null, true);
        }
    }

    private static final void storeCDataNode(CDATASection cdata, OutputSequence outputSequence, int depth)
            throws TLException
    {
        outputSequence.storeCData(new CharString(cdata.getNodeValue()), depth, true);
    }

    private static final void storeCommentNode(Comment comment, OutputSequence outputSequence, int depth)
            throws TLException
    {
        outputSequence.storeComment(new CharString(comment.getNodeValue()), depth, true);
    }

    private static final void storeDocumentTypeNode(DocumentType docType, OutputSequence outputSequence)
            throws TLException
    {
        // These asserts only run when assertions are enabled. The name is wrapped without a
        // further null check.
        assert docType != null : "DOMRenderer::storeDocumentTypeNode(): docType is null.";
        assert docType.getNodeName() != null : "DOMRenderer::storeDocumentTypeNode(): DOCTYPE name is null.";

        // an empty DTD is just fine!
        CharArrayReference name = new CharString(docType.getName());

        // This is the full and complete internal DTD markup text.
        CharArrayReference internalMarkup = null;
        // Avoid NPE.
        if (docType.getInternalSubset() != null)
        {
            // We do have the internal DTD markup.
            internalMarkup = new CharString(docType.getInternalSubset());
        }
        // This can be empty.
        CharArrayReference externalId = null;
        // Depends on public or system id being used.
        if (docType.getPublicId() != null)
        {
            // external id is public id.
            externalId = new CharString(docType.getPublicId());
        }
        else if (docType.getSystemId() != null)
        {
            // Want the system id in the external id field.
            externalId = new CharString(docType.getSystemId());
        }

        outputSequence.storeDocTypeDeclaration(name, externalId, internalMarkup, null, true);
    }

    private static final void storePINode(ProcessingInstruction processingInstruction,
            OutputSequence outputSequence, int depth) throws TLException
    {
        // The separating whitespace between target and data is always given as the SPACE constant.
        outputSequence.storePI(new CharString(processingInstruction.getTarget()), new CharString(processingInstruction
                .getNodeValue()), depth, CharArrayReference.SPACE, true);
    }

    private static final void storeTextNode(Text text, OutputSequence outputSequence, int depth) throws TLException
    {
        outputSequence.storeText(new CharString(text.getNodeValue()), depth, true);
    }

} // end class DOMRenderer.
