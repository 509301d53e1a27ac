/*
 * Represents a run of whitespace text as a shared character reference, with its own depth offset
 * and a flag saying whether the run is finished. store adds the caller's depth to the node's own
 * before writing. merge joins later pieces of the same run: the first merge switches the data to a
 * growable buffer, and later merges append to that buffer. setValue replaces the data and restarts
 * that cycle. release leaves the data null.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;

public class WhiteSpace
extends Node
{
	public WhiteSpace(int nodeIdentifier,
	                  CharArrayReference data,
	                  int depth,
	                  boolean isComplete)
	{
		super(null,
		      nodeIdentifier);
		m_data = data;
		m_depth = depth;
		m_isComplete = isComplete;

		return;
	}

	public final int getNodeType()
	{
		return (19);
	}

	public void store(OutputSequence out,
	                  int depth)
	throws TLException
	{
		// The node's depth is relative, so a node with m_depth 2 stored at depth 3 is written at
		// depth 5.
		out.storeWhiteSpace(m_data, depth + m_depth, m_isComplete);

		return;
	}

	public TypedValue attach(TypedValue typedValue)
	throws TLException
	{
		assert (typedValue instanceof XSString) : "ProcessingInstruction::attach(): not attaching to a string.";
		assert (m_isComplete) : "ProcessingInstruction::attach(): not complete.";
		// The assertions require a complete run, so a typed value is never built from part of a
		// whitespace run.
		typedValue.attach(m_data);

		return (typedValue);
	}

	public void getName(XSQName name)
	throws TLException
	{
		throw new UnsupportedOperationException("WhiteSpace::getName()");
	}

	public void getNodeKind(XSString nodeKind)
	{
		assert (nodeKind != null) : "ProcessingInstruction::getNodeKind(): xsString is null.";
		NodeKind.attach(7, nodeKind);

		return;
	}

	public void release()
	{
		assert (m_data != null) : "WhiteSpace::release(): m_data is null.";
		// The reference is released and then nulled, so a second release trips the assertion
		// above.
		m_data.release();
		m_data = null;

		return;
	}

	public final boolean isComplete()
	{
		return (m_isComplete);
	}

	public final void merge(Node node)
	{
		UnsyncStringBuffer b;

		assert (node != null) : "WhiteSpace::merge(): node is null.";
		assert (node instanceof WhiteSpace) : "WhiteSpace::merge(): node is not a processing instruction.";
		WhiteSpace data = (WhiteSpace)node;
		// After the first merge, m_data is this node's own buffer, so further pieces are appended
		// to it without another copy.
		if (m_isMerged)
		{
			b = (UnsyncStringBuffer)m_data;
		}
		else
		{
			// The first merge copies the current data into a buffer sized for both pieces; for
			// example, lengths 3 and 4 give a capacity of 7.
			b = new UnsyncStringBuffer(m_data.length() + data.m_data.length());
			b.append(m_data);
			m_data = b;
			m_isMerged = true;
		}
		b.append(data.m_data);
		// Completion follows the last piece merged, so the run counts as complete once its final
		// piece is.
		m_isComplete = data.m_isComplete;

		return;
	}

	public final int getDepth()
	{
		return (m_depth);
	}

	public final ItemType getItemType()
	{
		return (null);
	}

	public final SchemaComponent getAtomizedType()
	{
		return (null);
	}

	public boolean equals(Object object)
	{
		boolean flag = false;
		if (object instanceof WhiteSpace)
		{
			WhiteSpace node = (WhiteSpace)object;
			// Equality needs the same depth and equal character data; completeness and merge state
			// are not compared.
			flag = ((m_depth == node.m_depth) && m_data.equals(node.m_data));
		}

		return (flag);
	}

	public final void setIsComplete(boolean isComplete)
	{
		m_isComplete = isComplete;

		return;
	}

	public void setName(QName name)
	{
		throw new UnsupportedOperationException("WhiteSpace::setName()");
	}

	public final void setValue(TypedValue value)
	{
		// The null check covers a node that has already been released.
		if (m_data != null)
		{
			m_data.release();
		}
		// The merge flag is cleared here, so a merge after a new value copies the data into a new
		// buffer.
		m_data = value.copy(false);
		m_isMerged = false;

		return;
	}

	private CharArrayReference m_data;
	private int m_depth;
	private boolean m_isComplete;
	/**
	 * True once m_data is the UnsyncStringBuffer created by merge, which is what makes the cast in
	 * merge valid.
	 */
	private boolean m_isMerged;

	static Class whiteSpaceClass;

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
