/*
 * Pairs the field set of a binary operation's left operand with that of its right operand, each
 * optionally tied to the Queriable it comes from. Both constructors wrap the given bit vectors in
 * new FieldSet objects. reverse swaps the two sides in place, and the queriable getters follow the
 * swap.
 */
package com.drabenix.xquery.io.pushdown;

import com.drabenix.util.BitVector;
import com.drabenix.xquery.Queriable;

/**
**	A pair of field sets, one for the left and one for the right operand.
*/
public class BinaryFieldSet
{
	public BinaryFieldSet(BitVector left,
	                      BitVector right)
	{
		assert ((left != null) && (right != null)) : "BinaryFieldSet(): missing operands.";

		// FieldSet copies the bits into its own vector, so later changes to left or right do not
		// reach this pair.
		m_left = new FieldSet(left);
		m_right = new FieldSet(right);

		return;
	}

	public BinaryFieldSet(Queriable qLeft,
	                      BitVector left,
	                      Queriable qRight,
	                      BitVector right)
	{
		assert ((left != null) && (right != null)) : "BinaryFieldSet(): missing operands.";

		m_left = new FieldSet(qLeft, left);
		m_right = new FieldSet(qRight, right);

		return;
	}

	public final FieldSet getLeft()
	{
		return (m_left);
	}

	public final FieldSet getRight()
	{
		return (m_right);
	}

	public final BinaryFieldSet reverse()
	{
		FieldSet temp;

		// reverse changes this object and returns it rather than a copy, so every holder of this
		// instance sees the swapped sides.
		temp = m_left;
		m_left = m_right;
		m_right = temp;

		return (this);
	}

	public final Queriable getQueriableLeft()
	{
		return (m_left.getQueriable());
	}

	public final Queriable getQueriableRight()
	{
		return (m_right.getQueriable());
	}

	private FieldSet m_left;
	private FieldSet m_right;

	static Class binaryFieldSetClass;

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
