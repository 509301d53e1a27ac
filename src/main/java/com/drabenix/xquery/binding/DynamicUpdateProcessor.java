package com.drabenix.xquery.binding;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.update.DefaultUpdateProcessor;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * The dynamic update processor required by transform expressions.
 *
 * @see com.drabenix.xquery.update.UpdateProcessor
 *
 */
public class DynamicUpdateProcessor implements UpdateProcessor
{
	/**
	 * The query execution environment.
	 *
	 */
	private QueryRuntime m_queryRuntime;

	/**
	 * Actual update processor to which updates are delegated.
	 *
	 */
	private UpdateProcessor m_updateProcessor;

	/**
	 * The input sequence currently bound to the update processor.
	 *
	 */
	private InputSequence m_inputSequence;

	/**
	 * Number of failed updates.
	 *
	 */
	private int m_failedUpdateCount;

	/**
	 * Class information.
	 *
	 */
	public static final ClassInfo CLASS = new ClassInfo(DynamicUpdateProcessor.dynamicUpdateProcessorClass == null?
		(DynamicUpdateProcessor.dynamicUpdateProcessorClass = loadClass("com.drabenix.xquery.binding.DynamicUpdateProcessor")): DynamicUpdateProcessor.dynamicUpdateProcessorClass);

	/**
	 * The <code>newInstance</code> method information.
	 *
	 */
	public static final MethodInfo NEW_INSTANCE = new MethodInfo(DynamicUpdateProcessor.dynamicUpdateProcessorClass, "newInstance", DynamicUpdateProcessor.dynamicUpdateProcessorClass);

	static Class dynamicUpdateProcessorClass;

	/**
	 * Instantiates a dynamic update processor instance.
	 *
	 */
	private DynamicUpdateProcessor()
	{
	}


	/**
	 * {@inheritDoc}
	 *
	 * @see com.drabenix.xquery.update.UpdateProcessor#initialize(com.drabenix.xquery.QueryRuntime)
	 */
	public final void initialize(QueryRuntime queryRuntime) throws TLException
	{
		m_queryRuntime = queryRuntime;
	}


	/**
	 * {@inheritDoc} Binds this update processor to an input sequence.
	 *
	 * @see com.drabenix.xquery.update.UpdateProcessor#bindTo(com.drabenix.xquery.io.InputSequence)
	 */
	public final void bindTo(InputSequence inputSequence) throws TLException
	{
		// Rebinding to the same sequence is a no-op, so the delegate processor and its failure
		// count survive repeated binds to one input.
		if (m_inputSequence != inputSequence)
		{
			// The old delegate must be ended, and its failures folded into the local count, before
			// the field is overwritten; otherwise those failures would be lost.
			releaseCurrentSequence();
			m_inputSequence = inputSequence;
			initializeNewSequence();
		}
	}


	/**
	 * {@inheritDoc} Does nothing.
	 *
	 * @see com.drabenix.xquery.update.UpdateProcessor#start()
	 */
	public final void start() throws TLException
	{
	}


	/**
	 * Satisfies the <code>UpdateProcessor</code> interface.
	 *
	 * @throws TLException if a component fails to close.
	 *
	 * @see com.drabenix.xquery.update.UpdateProcessor#end()
	 */
	public final void end() throws TLException
	{
		// Ends the delegate and moves its failure count into m_failedUpdateCount, so
		// countFailedUpdates stays correct after the run.
		releaseCurrentSequence();
	}


	/**
	 * Methods that implement the various update primitives.  These methods
	 * delegate to the actual processor that can perform the update operation.
	 * If none exists, the update is treated as a failure.
	 *
	 */
	public final void insert(UniqueId target, InputSequence content, boolean afterSibling) throws TLException
	{
		// With no delegate (empty input or nothing bound yet), the update cannot be applied and is
		// only counted as failed; no exception is raised.
		if (m_updateProcessor != null)
		{
			m_updateProcessor.insert(target, content, afterSibling);
		}
		else
		{
			m_failedUpdateCount++;
		}
	}

	public final void insertChild(UniqueId target, InputSequence content, boolean asLast) throws TLException
	{
		if (m_updateProcessor != null)
		{
			m_updateProcessor.insertChild(target, content, asLast);
		}
		else
		{
			m_failedUpdateCount++;
		}
	}

	public final void delete(UniqueId target) throws TLException
	{
		if (m_updateProcessor != null)
		{
			m_updateProcessor.delete(target);
		}
		else
		{
			m_failedUpdateCount++;
		}
	}

	public final void replace(UniqueId target, InputSequence content) throws TLException
	{
		if (m_updateProcessor != null)
		{
			m_updateProcessor.replace(target, content);
		}
		else
		{
			m_failedUpdateCount++;
		}
	}

	public final void replaceValue(UniqueId target, TypedValue content) throws TLException
	{
		if (m_updateProcessor != null)
		{
			m_updateProcessor.replaceValue(target, content);
		}
		else
		{
			m_failedUpdateCount++;
		}
	}

	public final void replaceValue(UniqueId target, InputSequence content) throws TLException
	{
		if (m_updateProcessor != null)
		{
			m_updateProcessor.replaceValue(target, content);
		}
		else
		{
			m_failedUpdateCount++;
		}
	}

	public final void rename(UniqueId target, QName newName) throws TLException
	{
		if (m_updateProcessor != null)
		{
			m_updateProcessor.rename(target, newName);
		}
		else
		{
			m_failedUpdateCount++;
		}
	}


	/**
	 * Satisfies the <code>UpdateProcessor</code> interface.
	 *
	 * @throws TLException if a component fails to begin/end an update.
	 *
	 * @see com.drabenix.xquery.update.UpdateProcessor#beginUpdate()
	 */
	public final void beginUpdate() throws TLException
	{
		// Begin and end markers are forwarded only when a delegate exists; without one there is
		// nothing to bracket.
		if (m_updateProcessor != null)
		{
			m_updateProcessor.beginUpdate();
		}
	}

	public final void endUpdate() throws TLException
	{
		if (m_updateProcessor != null)
		{
			m_updateProcessor.endUpdate();
		}
	}


	/**
	 * Always returns <code>true</code>.
	 *
	 * @return <code>true</code> always.
	 *
	 * @see com.drabenix.xquery.update.UpdateProcessor#isDocumentOrderRequired()
	 */
	public final boolean isDocumentOrderRequired()
	{
		return true;
	}


	/**
	 * Returns the number of failed updates.
	 *
	 * @return the number of failed updates.
	 *
	 * @see com.drabenix.xquery.update.UpdateProcessor#countFailedUpdates()
	 */
	public final int countFailedUpdates()
	{
		// Sums failures counted here, including those of released delegates, with those of the
		// live delegate. A released delegate is set to null, so its failures are counted only
		// once.
		return m_failedUpdateCount + (m_updateProcessor != null? m_updateProcessor.countFailedUpdates(): 0);
	}


	/**
	 * Instantiates a dynamic update processor.
	 *
	 * @return a new dynamic update processor instance.
	 *
	 */
	public static final DynamicUpdateProcessor newInstance()
	{
		return new DynamicUpdateProcessor();
	}


	/**
	 * Closes the current update processor and input sequence.
	 *
	 * @throws TLException if the current processor fails to close.
	 *
	 */
	private final void releaseCurrentSequence() throws TLException
	{
		// The delegate exists only while a sequence is bound, so a null sequence means there is
		// nothing to release.
		if (m_inputSequence != null)
		{
			if (m_updateProcessor != null)
			{
				m_updateProcessor.end();
				m_failedUpdateCount += m_updateProcessor.countFailedUpdates();
				m_updateProcessor = null;
			}

			m_inputSequence = null;
		}
	}


	/**
	 * Obtains the new update processor depending on the type of sequence
	 * being bound to.
	 *
	 * @throws TLException if an update processor cannot be obtained.
	 *
	 */
	private final void initializeNewSequence() throws TLException
	{
		// Callers set m_inputSequence before calling this method.
		assert(m_inputSequence != null): "DynamicUpdateProcessor::initializeNewSequence(): m_inputSequence is null.";

		// An empty sequence gets no delegate, so every update against it is counted as failed.
		if (!m_inputSequence.isEmpty())
		{
			CharArrayReference uri = m_inputSequence.getUniqueId().getDocumentId();

			// A node without a document id has no store to write to, so this is reported as a
			// fatal update error.
			if (uri == null)
			{
				m_queryRuntime.fatal(XQueryUpdateException.updateTargetConstructed(""));
			}
			else
			{
				Writeable writeable = m_queryRuntime.getWriteable(uri);

				// TODO  Cache the instance in the query resources.
				Queriable queriable = m_queryRuntime.getQueriable(uri);
				// The writeable may supply its own processor; a null result falls back to the
				// default one.
				m_updateProcessor = writeable.getUpdateProcessor(queriable);

				if (m_updateProcessor == null)
				{
					m_updateProcessor = new DefaultUpdateProcessor(queriable, writeable);
				}

				// Order matters: initialize, then bind to the concrete sequence, then start.
				m_updateProcessor.initialize(m_queryRuntime);
				dynamicBind();
				m_updateProcessor.start();
			}
		}
	}


	/**
	 * Obtains and binds to the underlying sequence bound to m_inputSequence.
	 *
	 * @throws TLException if the underlying sequence cannot be bound.
	 *
	 */
	private final void dynamicBind() throws TLException
	{
		// TODO  Try to avoid creating new objects.
		XSBoolean isDynamic = new XSBoolean();
		// Dynamic sequences may wrap other dynamic sequences. Unwrap the chain so the delegate is
		// bound to the innermost non-dynamic sequence. For example, A bound to B bound to C, with
		// only C not dynamic, binds to C.
		InputSequence currentSequence = m_inputSequence;

		while (true)
		{
			currentSequence.getProperty(isDynamic, InputSequenceProperties.IS_DYNAMIC_SEQUENCE);

			if (isDynamic.getBooleanValue() == false)
			{
				break;
			}

			currentSequence = ((DynamicInputSequence) currentSequence).getBinding();
			// Clears the reused flag before the next sequence writes into it.
			isDynamic.makeEmpty();
		}

		m_updateProcessor.bindTo(currentSequence);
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
		// Turns a missing class into an Error, so a failure inside the CLASS static initializer
		// cannot be ignored by callers.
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
