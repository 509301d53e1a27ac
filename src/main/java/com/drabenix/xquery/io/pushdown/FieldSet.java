package com.drabenix.xquery.io.pushdown;

import com.drabenix.util.BitVector;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.SchemaIterator;

/**
**	A set of field identifiers, kept as a single field until a second
**	one is added and as a bit vector after that.
*/
public final class FieldSet
{
	public FieldSet()
	{
		m_queriable = null;

		return;
	}

	public FieldSet(BitVector fields)
	{
		this(null, fields);

		return;
	}

	public FieldSet(Queriable q,
	                BitVector fields)
	{
		m_fields = new BitVector();
		m_fields.unionLocal(fields);
		m_queriable = q;

		return;
	}

	public FieldSet(CharSequence fields)
	{
		this();
		includeAll(fields);

		return;
	}

	/**
	**	Set all the bits to zero.
	*/
	public final void clear()
	{
		m_field = UNINITIALIZED;
		if (m_fields != null)
		{
			m_fields.clear();
		}

		return;
	}

	/**
	**	Is at most a single field held.
	*/
	public final boolean isSingle()
	{
		// With no bit vector at most one field is held; this is also true when none has been set.
		return ((m_fields == null) || (m_fields.count() == 1));
	}

	/**
	**	How many bits are currently set.
	*/
	public final int getCount()
	{
		// Without a bit vector the count is always one, even if no field has been set.
		return (m_fields != null)
		     ? m_fields.count()
		     : 1;
	}

	/**
	**	Get the first and only bit that is currently set.  This should only called when
	**	it is known that one and only one bit is set in the bit vector.  If more than
	**	1 bit is set, the results are indeterminate.
	*/
	public final int getSingleField()
	{
		assert ((m_field != UNINITIALIZED) || ((m_fields != null) && (m_fields.count() == 1))) : "FieldSet::getSingleField(): m_field is not initialized.";

		return ((m_fields != null)
		     ? m_fields.iterator().next()
		     : m_field);
	}

	/**
	**	Iterate over all the bits set.
	*/
	public final BitVector.Iterator getFields()
	{
		// With a single field a bit vector is built first, so after this the set is always in
		// vector form.
		return ((m_fields != null)
		     ? m_fields.iterator()
		     : newFieldsIterator());
	}

	/**
	 * Narrows the schema iterator to the fields in this set; with a single field it keeps that
	 * field only if already present.
	 */
	public final void restrict(SchemaIterator schemaIterator)
	{
		assert (schemaIterator != null) : "FieldSet::restrict(): schemaIterator is null.";
		if (m_fields != null)
		{
			schemaIterator.keepOnly(m_fields);
		}
		else
		{
			boolean isContained;

			isContained = schemaIterator.contains(m_field);
			schemaIterator.clear();
			if (isContained)
			{
				schemaIterator.include(m_field);
			}
		}

		return;
	}

	/**
	**	Add the given field to the set.
	*/
	public final void include(int field)
	{
		if (m_fields != null)
		{
			m_fields.set(field);
		}
		else
		{
			if (m_field == UNINITIALIZED)
			{
				m_field = field;
			}
			else
			{
				// A second field switches the set to a bit vector holding both, and the single
				// slot goes back to unset.
				m_fields = new BitVector();
				m_fields.set(field);
				m_fields.set(m_field);
				m_field = UNINITIALIZED;
			}
		}

		return;
	}

	public final void include(BitVector fields)
	{
		if (m_fields == null)
		{
			m_fields = new BitVector();
		}
		// A single field already held is moved into the vector before the union so it is not lost.
		if (m_field != UNINITIALIZED)
		{
			m_fields.set(m_field);
			m_field = UNINITIALIZED;
		}
		m_fields.unionLocal(fields);

		return;
	}

	public final Queriable getQueriable()
	{
		return (m_queriable);
	}

	/**
	**	Given a series of field identifiers in the following form:
	**	   'n(1)|n(2)| ... |n(j)'
	**	this method adds each field 'n' to the set.
	*/
	public final void includeAll(CharSequence fields)
	{
		int i, last, length;

		length = fields.length();
		last = 0;
		for (i = 0;i <= length;i++)
		{
			if ((i == length) || (fields.charAt(i) == '|'))
			{
				// An empty text, or two separators in a row, passes an empty range to the parser.
				include(SimpleIntParser.parseInt(fields, last, i - last));
				last = i + 1;
			}
		}

		return;
	}

	/**
	**	Allocate and intialize a new bit vector and return an iterator over it.
	*/
	private final BitVector.Iterator newFieldsIterator()
	{
		m_fields = new BitVector();
		m_fields.set(m_field);
		m_field = UNINITIALIZED;

		return (m_fields.iterator());
	}

	protected int m_field = UNINITIALIZED;
	protected BitVector m_fields;
	private final static int UNINITIALIZED = -1;
	private final Queriable m_queriable;

	static Class fieldSetClass;
	static Class charSequenceClass;

	/**
	 * Each class is loaded once and the result cached in its static field for later entries.
	 */
	public static final ClassInfo CLASS = new ClassInfo((fieldSetClass != null) ? fieldSetClass : (fieldSetClass = loadClass("com.drabenix.xquery.io.pushdown.FieldSet")));

	public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo((fieldSetClass != null) ? fieldSetClass : (fieldSetClass = loadClass("com.drabenix.xquery.io.pushdown.FieldSet")));

	public static final ConstructorInfo CONSTRUCTOR_ALL_FIELDS = new ConstructorInfo((fieldSetClass != null) ? fieldSetClass : (fieldSetClass = loadClass("com.drabenix.xquery.io.pushdown.FieldSet")),
	                                                                                 (charSequenceClass != null) ? charSequenceClass : (charSequenceClass = loadClass("java.lang.CharSequence")));

	public static final MethodInfo INCLUDE = new MethodInfo((fieldSetClass != null) ? fieldSetClass : (fieldSetClass = loadClass("com.drabenix.xquery.io.pushdown.FieldSet")),
			                                                        "include", int.class, void.class);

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
