package com.drabenix.xquery.binding;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.streaming.ContentTypeQueriable;

/**
 * The input sequence used to retrieve documents and collections from the
 * store.  Note that a \RootDynamicInputSequence\ must be bound before it
 * can be used.
 *
 * @see com.drabenix.xquery.binding.DynamicInputSequence
 *
 */
public class RootDynamicInputSequence extends DynamicInputSequence
{
	private QueryRuntime m_queryRuntime;
	private Queriable m_queriable;
	private boolean m_isDocument;

	static Class rootDynamicInputSequenceClass;

	/**
	 * Instantiates a new instance.
	 *
	 * @param queryRuntime query runtime environment of the query that
	 *  contains this instance.
	 * @param dynamicQueriable queriable to be used to load documents.
	 * @param isDocument whether this instance represents a document.
	 *
	 */
	public RootDynamicInputSequence(
		QueryRuntime queryRuntime, DynamicQueriableInstance dynamicQueriable, boolean isDocument)
	{
		// Passes no binding here; one is created when bind is called.
		super(dynamicQueriable, null);

		assert(queryRuntime != null): "RootDynamicInputSequence(): queryRuntime is null.";

		m_queryRuntime = queryRuntime;
		m_isDocument = isDocument;
	}


	/**
	 * Creates the sequence and registers this root dynamic input sequence.
	 *
	 * @see com.drabenix.xquery.io.InputSequence#create(int, int, boolean)
	 */
	public void create(int axis, int inputMode, boolean isResetRequired)
	{
		// The base sequence is set up first, then this instance registers itself.
		super.create(axis, inputMode, isResetRequired);
		register(this);
	}


	/**
	 * Binds this sequence to the specified queriable and parameters.
	 *
	 * @param queriable The queriable object to bind to.
	 * @param contentType The content type specified for document retrieval.
	 *
	 * @throws TLException if an error occurs loading a binding.
	 *
	 */
	public void bind(Queriable queriable, TypedValue contentType) throws TLException
	{
		// Ends the current binding before the queriable is replaced. This requires a binding to
		// exist when bind is called.
		getBinding().end();
		// Must be set before super.bind, because createBinding reads m_queriable.
		m_queriable = queriable;
		super.bind(queriable, contentType);
	}


	/**
	 * Creates a binding to the bound queriable and sequence properties.
	 *
	 * @param contentType parameters for the underlying input sequence.
	 *
	 * @return an input sequence that this instance binds to.
	 *
	 * @throws TLException if an error occurs creating the input sequence.
	 *
	 */
	protected InputSequence createBinding(TypedValue contentType) throws TLException
	{
		assert(m_queriable != null): "RootDynamicInputSequence::createBinding(): m_queriable is not bound.";

		InputSequence binding;

		if (m_isDocument)
		{
			// A missing or empty content type uses the plain load. Any other value requires the
			// queriable to be a ContentTypeQueriable; otherwise the cast throws
			// ClassCastException.
			if ((contentType == null) || contentType.isEmpty())
			{
				binding = m_queriable.loadDocument(m_queryRuntime);
			}
			else
			{
				binding = ((ContentTypeQueriable) m_queriable).loadDocument(
					m_queryRuntime, contentType);
			}
		}
		else
		{
			if ((contentType == null) || contentType.isEmpty())
			{
				binding = m_queriable.loadCollection(m_queryRuntime);
			}
			else
			{
				binding = ((ContentTypeQueriable) m_queriable).loadCollection(
					m_queryRuntime, contentType);
			}
		}

		// The new binding is created with the axis, mode and reset flag that this instance was
		// created with.
		binding.create(m_axis, m_inputMode, m_isResetRequired);
		return binding;
	}


	/**
	 * Calls <code>start()</code> on the binding.
	 *
	 * @throws TLException if the underlying binding fails to start.
	 *
	 * @see com.drabenix.xquery.binding.DynamicInputSequence#startBinding()
	 */
	public final void startBinding() throws TLException
	{
		getBinding().start();
	}


	/**
	 * Load an instance of <code>Class</code> for the given type name.
	 *
	 * @param type name of the class to load.
	 *
	 * @return an instance of <code>Class</code>.  If the given name is
	 *  not found, a <code>NoClassDefFoundError</code> will be thrown.
	 *
	 */
	static Class loadClass(String type)
	{
		// Turns a missing class into an Error rather than a checked exception.
		try
		{
			return Class.forName(type);
		}

		catch (ClassNotFoundException exception)
		{
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}
}
