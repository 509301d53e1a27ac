package com.drabenix.xquery.debug;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.io.AbstractInputSequenceDecorator;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * <p>
 * The InputTracer can be used as a debugging aid to obtain dumps of all
 * operations performed on and all nodes received/returned from an InputSequence
 * implementation.
 * </p>
 */
public class InputTracer extends AbstractInputSequenceDecorator {
	/**
	 * Holds the label given to trace followed by the input mode name in brackets, printed before
	 * every trace line.
	 */
	private final String m_lexical;

	/**
	 * One reusable buffer and serializer per tracer; serializeCurrent resets the buffer before
	 * each use, so output from earlier nodes never piles up.
	 */
	private final ByteArrayOutputStream m_byteArrayOutputStream;
	private final OutputSequenceSerializer m_outputSequenceSerializer;

	// Lazily resolved class objects used by the descriptors below
	static Class inputTracerClass;
	static Class queryRuntimeClass;
	static Class stringClass;
	static Class inputSequenceClass;

	/**
	 * CLASS descriptor for this class.
	 */
	public static final ClassInfo CLASS = new ClassInfo(inputTracerClass == null ? (inputTracerClass = classForName("com.drabenix.xquery.debug.InputTracer"))
			: inputTracerClass);

	/**
	 * MethodInfo descriptor for InputTracer.trace(QueryRuntime, String, int,
	 * InputSequence)
	 */
	public static final MethodInfo TRACE = new MethodInfo(inputTracerClass == null ? (inputTracerClass = classForName("com.drabenix.xquery.debug.InputTracer"))
			: inputTracerClass,
			"trace",
			new Class[] { queryRuntimeClass == null ? (queryRuntimeClass = classForName("com.drabenix.xquery.QueryRuntime"))
					: queryRuntimeClass, stringClass == null ? (stringClass = classForName("java.lang.String"))
					: stringClass, Integer.TYPE,
					inputSequenceClass == null ? (inputSequenceClass = classForName("com.drabenix.xquery.io.InputSequence"))
							: inputSequenceClass }, inputSequenceClass == null ? (inputSequenceClass = classForName("com.drabenix.xquery.io.InputSequence"))
					: inputSequenceClass);

	/**
	 * Constructor for InputTracer.
	 * 
	 * @param lexical
	 *            label printed in front of every trace line
	 * @param inputMode
	 *            input mode appended to the label
	 * @param inputSequence
	 *            The input sequence to get data from
	 */
	private InputTracer(String lexical, int inputMode, InputSequence inputSequence) {
		super(inputSequence);

		final StringBuffer buffer = new StringBuffer(lexical);
		m_lexical = buffer.append('[').append(InputMode.getNameFor(inputMode)).append(']').toString();

		m_byteArrayOutputStream = new ByteArrayOutputStream();
		m_outputSequenceSerializer = createSerializer(m_byteArrayOutputStream);

		// The wrapped sequence is announced when the tracer is built, before any operation is
		// traced.
		System.err.println(m_lexical + " [wrapping " + inputSequence + "]");
	}

	/*
	 * @see com.drabenix.xquery.io.AbstractInputSequenceDecorator#create(int,
	 *      int, boolean)
	 */
	public void create(int axisType, int inputMode, boolean multiPass) throws TLException {
		// The call is delegated first and logged afterwards, so nothing is printed if create
		// throws.
		super.create(axisType, inputMode, multiPass);

		System.err.print(m_lexical);
		System.err.print("->create(");
		System.err.print(AxisTypes.NAMES[axisType]);
		System.err.print(",");
		System.err.print(InputMode.getNameFor(inputMode));
		System.err.print(", reset = ");
		System.err.print(multiPass);
		System.err.println(")");
	}

	/*
	 * @see com.drabenix.xquery.io.AbstractInputSequenceDecorator#load(int,
	 *      int, boolean)
	 */
	public InputSequence load(int axisType, int inputMode, boolean multiPass) throws TLException {
		// Unlike create, load is logged before delegating, so the trace line shows even if loading
		// fails.
		System.err.print(m_lexical);
		System.err.print("->load(");
		System.err.print(AxisTypes.NAMES[axisType]);
		System.err.print(",");
		System.err.print(InputMode.getNameFor(inputMode));
		System.err.print(", reset = ");
		System.err.print(multiPass);
		System.err.println(")");

		return super.load(axisType, inputMode, multiPass);
	}


	/*
	 * @see com.drabenix.xquery.io.AbstractInputSequenceDecorator#includeMetaNode(int,
	 *      int)
	 */
	public void includeMetaNode(int parent, int index) throws TLException {
		System.err.print(m_lexical);
		System.err.print("->includeMetaNode: (");
		System.err.print(parent);
		System.err.print(",");
		System.err.print(index);
		System.err.println(")");

		super.includeMetaNode(parent, index);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see InputSequence#hasNext()
	 */
	public boolean hasNext() throws TLException {
		// Delegates before printing so the trace shows the real result; tracing never changes what
		// the caller sees.
		final boolean result = super.hasNext();

		System.err.print(m_lexical);
		System.err.println("->hasNext(): " + result);

		return result;
	}

	/**
	 * Moves the sequence cursor to the next node in the sequence <p>The method
	 * returns <code>false</code> when at the end of the sequence.</p>
	 * 
	 * @return true if a node was found in the node sequence.
	 * @throws TLException
	 *             if value is not available for any reason (end of sequence,
	 *             null value, etc).
	 */
	public final boolean next() throws TLException {
		final boolean result = super.next();

		System.err.print(m_lexical);
		System.err.print("->next(): ");
		if (result) {
			// Only a successful move is serialized, since with no current node there is nothing to
			// store.
			System.err.println(serializeCurrent());
		} else {
			System.err.println("false");
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see InputSequence#getTypedValue()
	 */
	public final TypedValue getTypedValue() throws TLException {
		final TypedValue typedValue = super.getTypedValue();

		System.err.print(m_lexical);
		System.err.print("->getTypedValue(): ");
		System.err.println(typedValue);

		return typedValue;
	}

	/**
	 * Restores the cursor to its state immediately after the constructor is
	 * called.
	 */
	public final void reset() {
		super.reset();

		System.err.print(m_lexical);
		System.err.println("->reset()");
	}

	/**
	 * Returns tracing input sequence for provided input sequence.
	 * 
	 * @param queryRuntime
	 *            current <code>QueryRuntime</code> instance
	 * @param lexical
	 *            label printed in front of every trace line
	 * @param inputMode
	 *            input mode of the wrapped sequence
	 * @param inputSequence
	 *            input sequence to 'wrap'
	 * 
	 * @return corresponding <code>InputSequence</code> instance
	 */
	public static final InputSequence trace(QueryRuntime queryRuntime, String lexical, int inputMode,
			InputSequence inputSequence) {
		// queryRuntime is only asserted non-null and otherwise unused; the tracer itself needs
		// only the label, mode and sequence.
		assert (queryRuntime != null) : "InputTracer::trace(): queryRuntime is null.";
		return new InputTracer(lexical, inputMode, inputSequence);
	}

	/**
	 * Utility method to create serializer for current {@link OutputStream}.
	 * 
	 * @param _outputStream
	 *            {@link OutputStream} in use
	 */
	private static final OutputSequenceSerializer createSerializer(final OutputStream _outputStream) {
		try {
			// Every conforming Java platform supports UTF-8, so the catch branch is not expected
			// to run.
			return new OutputSequenceSerializer(_outputStream, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			assert false : "InputTracer::createSerializer(): UTF-8 should always be supported!";
			return null;
		}
	}

	/**
	 * Serializes lexical representation of current node.
	 * 
	 * @return {@link String} representation of current node
	 * @throws TLException
	 */
	private final String serializeCurrent() throws TLException {
		// The buffer is cleared first so the string holds only the current node; setComplete is
		// called before reading so the serializer has finished the node's output.
		m_byteArrayOutputStream.reset();
		super.storeAll(m_outputSequenceSerializer, 0);
		m_outputSequenceSerializer.setComplete();
		try {
			return m_byteArrayOutputStream.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			assert false : "InputTracer::createSerializer(): UTF-8 should always be supported!";
			return null;
		}
	}

	/**
	 * Utility method to invoke reflective <code>Class.forName()</code> method.
	 * 
	 * @param className
	 *            name of class to load
	 * @return requested class
	 * @throws NoClassDefFoundError
	 *             to avoid checked exception
	 */
	static Class classForName(final String className) {
		try {
			// Turns ClassNotFoundException into NoClassDefFoundError so the static descriptor
			// initializers need no checked exception handling.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
