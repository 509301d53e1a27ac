/*
 * Holds the parts of an XML declaration (version, encoding, standalone and the original text) as
 * character references, and writes them back through storeXMLDeclaration. The node always reports
 * depth 0, is always complete, and atomizes as xs:string. Attaching, naming, merging, item typing
 * and changes to completion or value all throw UnsupportedOperationException. Any part may be
 * null, and release, equals and partEquals all allow for that.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;

public class XMLDeclaration
extends Node
{
	public XMLDeclaration(int nodeIdentifier,
	                      CharArrayReference version,
	                      CharArrayReference encoding,
	                      CharArrayReference standalone,
	                      CharArrayReference original)
	{
		super(null,
		      nodeIdentifier);
		m_version = version;
		m_encoding = encoding;
		m_standalone = standalone;
		m_original = original;

		return;
	}

	public final int getNodeType()
	{
		return (10);
	}

	public final void store(OutputSequence out,
	                        int depth)
	throws TLException
	{
		// The caller's depth is not passed on, so the declaration is written the same way at any
		// nesting level.
		out.storeXMLDeclaration(m_version, m_encoding, m_standalone, m_original);

		return;
	}

	public TypedValue attach(TypedValue typedValue)
	throws TLException
	{
		throw new UnsupportedOperationException("DocumentType::attach()");
	}

	public final SchemaComponent getAtomizedType()
	{
		return (BasicTypes.XS_STRING);
	}

	public void getName(XSQName name)
	throws TLException
	{
		throw new UnsupportedOperationException("XMLDeclaration::getName()");
	}

	public void getNodeKind(XSString nodeKind)
	{
		assert (nodeKind != null) : "XMLDeclaration::getNodeKind(): xsString is null.";
		NodeKind.attach(10, nodeKind);

		return;
	}

	public void release()
	{
		// Each part is released only if present and is then nulled, so calling release again
		// releases nothing twice.
		if (m_version != null)
		{
			m_version.release();
			m_version = null;
		}
		if (m_encoding != null)
		{
			m_encoding.release();
			m_encoding = null;
		}
		if (m_standalone != null)
		{
			m_standalone.release();
			m_standalone = null;
		}
		if (m_original != null)
		{
			m_original.release();
			m_original = null;
		}

		return;
	}

	public final boolean isComplete()
	{
		// A declaration arrives whole and never has a partial piece, which is why merge and
		// setIsComplete refuse.
		return (true);
	}

	public final void merge(Node node)
	{
		throw new UnsupportedOperationException("XMLDeclaration::merge()");
	}

	public final int getDepth()
	{
		// A fixed depth of 0 is consistent with store, which ignores depth altogether.
		return (0);
	}

	public final ItemType getItemType()
	{
		throw new UnsupportedOperationException("XMLDeclaration::getItemType()");
	}

	public final void setIsComplete(boolean isComplete)
	{
		throw new UnsupportedOperationException("XMLDeclaration::setIsComplete()");
	}

	public final void setName(QName name)
	{
		throw new UnsupportedOperationException("XMLDeclaration::setName()");
	}

	public final void setValue(TypedValue value)
	{
		throw new UnsupportedOperationException("XMLDeclaration::setValue()");
	}

	public boolean equals(Object object)
	{
		boolean flag = false;
		if (object instanceof XMLDeclaration)
		{
			XMLDeclaration node = (XMLDeclaration)object;
			// All four parts must match; a missing part matches only another missing part.
			flag = (partEquals(m_version, node.m_version) &&
			        partEquals(m_encoding, node.m_encoding) &&
			        partEquals(m_standalone, node.m_standalone) &&
			        partEquals(m_original, node.m_original));
		}

		return (flag);
	}

	private static boolean partEquals(CharArrayReference a,
	                                  CharArrayReference b)
	{
		// a is tested for null first, so equals is only ever called on a present part; when a is
		// present, a.equals(b) alone decides, even if b is null.
		return ((a == null) ? (b == null) : a.equals(b));
	}

	/**
	 * Any of these four may be null; release and equals check for null before each use.
	 */
	private CharArrayReference m_version;
	private CharArrayReference m_encoding;
	private CharArrayReference m_standalone;
	private CharArrayReference m_original;

	static Class xmlDeclarationClass;

	/**
	**	Load a class by name, turning a missing class into an error.
	*/
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
