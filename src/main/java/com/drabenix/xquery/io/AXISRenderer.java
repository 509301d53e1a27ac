package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.webservices.ResultSequence;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.Text;

public class AXISRenderer
{
	/**
	 * Renders the XML represented in an AXIS SOAPElement construct to an OutputSequence
	 * 
	 * @param topLevelNode the top level node of an AXIS SOAPElement tree
	 * @param output the sequence to render into
	 * @param beginningDepth the depth at which to begin rendering
	 * @throws TLException
	 */
	public static final void renderToOutputSequence(Node topLevelNode, ResultSequence output, int beginningDepth) throws TLException
	{
		if(topLevelNode instanceof SOAPElement)
			storeSOAPElement((SOAPElement)topLevelNode, output, beginningDepth);
		else if(topLevelNode instanceof Text)
			storeText((Text)topLevelNode, output, beginningDepth);
	}
		
	private static final void storeSOAPElement(SOAPElement element, ResultSequence output, int depth) throws TLException
	{
		QNameTable t = output.getNameTable();
		Name soapName = element.getElementName();
		String prefix;
		String URI = soapName.getURI();
		prefix = soapName.getPrefix();
		// An empty namespace URI is looked up as null so unqualified names share one table entry.
		QName qName = t.get((URI != null && URI.length()>0) ? URI : null ,soapName.getLocalName());

		Iterator attributes = element.getAllAttributes();
		Iterator children = element.getChildElements();
		
		// The element goes at the given depth; its namespaces, attributes, text and children go
		// one level deeper.
		output.storeElement((prefix.length() > 0) ? 	// store the element
				new CharString(prefix): null, qName, depth, null, false);
		Iterator iter = element.getNamespacePrefixes();
		while(iter.hasNext())
		{
			String nsPrefix = (String)iter.next();
			String namespace = element.getNamespaceURI(nsPrefix);
			// A prefix with no bound URI is skipped rather than stored as a namespace.
			if(namespace == null) continue; // this should never happen, but it can cause null pointers
			
			output.storeNamespace((nsPrefix.length() > 0) ?	// store the namespace
					new CharString(nsPrefix): null, new CharString(namespace), depth+1, null, true); 
		}
		assert (prefix != null) : "AXISRenderer::storeSOAPElement(): prefix is null.";
		while(attributes.hasNext())	// store the attributes
		{
			Name attName = (Name)attributes.next();
			URI = attName.getURI();
			prefix = attName.getPrefix();
			// Unlike the element URI, an attribute URI is assumed non-null here.
			qName = t.get((URI.length() > 0) ? URI : null ,attName.getLocalName());
			
			// skip href attributes
			if(attName.getLocalName() != null && attName.getLocalName().equals("href")) continue;
			
			CharString attValue = 
				new CharString(element.getAttributeValue(attName));
			output.storeAttribute((prefix.length() > 0) ?
				new CharString(prefix) :
					null,qName, attValue, depth+1,
					null, null, true);
		}
		
		while(children.hasNext())	// recurse with children in document order
		{
			// Every child is cast to Node, so text and comment children are rendered as well.
			Node child = (Node)children.next();
			renderToOutputSequence(child, output, depth+1);
		}
	}
	
	
	private static final void storeText(javax.xml.soap.Text text, OutputSequence output, int depth) throws TLException
	{
		String elementData = text.getValue();
		// Comment nodes are stored as comments and all other text as text, both at the given
		// depth.
		if(text.isComment())
			output.storeComment(new CharString(elementData), depth, true);
		else
		output.storeText(new CharString(elementData), depth, true);
	}
}
