package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.io.Decoder;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.RawOutputSequence;

/**
 * Offers a string as a single binary item, decoded into bytes by the given Decoder only when it is
 * stored.
 */
public class DecoderSequence implements InputSequence
{
	/**
	 * Constructs a DecoderSequence.
	 *
	 * @param decoder the decoder to encode to another encoding.
	 */
	public DecoderSequence(Decoder decoder, XSString string)
	{
		// assert
		//
		assert decoder != null : "DecoderSequence(): decoder is null.";
		assert string != null : "DecoderSequence(): string is null.";

		// set decoder.
		//
		m_decoder = decoder;
		m_string = string;
	}

	/**
	 * Returns true if the string is empty or already consumed.
	 */
	public final boolean isEmpty()
	{
		// Consumption is tracked separately from the string, so reset() makes the same item
		// readable again.
		return m_string.isEmpty() || m_isConsumed;
	}

        /**
         * Sets the typed value of the named property of this node.
         *
         * @param result the typed value, is set to the empty value.
         * @param name the qname of the property.
         */
        public final void getProperty(TypedValue result, QName name)
	{
		assert result != null : "DecoderSequence::getProperty(): result is null.";
		result.makeEmpty();
	}

	/**
	 * Returns the document URI.
	 *
	 * @param result is empty on return.
	 */
	public final void getDocumentURI(XSString result) throws TLException
	{
		assert result != null : "DecoderSequence::getDocumentURI(): xsString is null.";

		// always return the empty string.
		//
		result.makeEmpty();
	}

        /**
         * Provide the result node kind.
         *
         * @param result is the node kind, is set with attach.
         */
        public final void getNodeKind(XSString result)
		throws TLException
	{
		assert result != null : "DecoderSequence::getNodeKind(): xsString is null.";

		// always return binary
		//
		result.attach(NodeKind.BINARY);
	}

        /**
         * Provide the result node name.
         *
         * @param result is the name, is set to the empty value.
         */
        public final void getNodeName(XSQName result)
		throws TLException
	{
		assert result != null : "DecoderSequence::getNodeName(): xsQName is null.";

		// always return empty
		//
		result.makeEmpty();
	}

        /**
         * @return the binary item type.
         */
        public final ItemType getItemType()
		throws TLException
	{
		// always binary
		//
		return Binary.BINARY;
	}

	/**
	 * Always does nothing.
	 */
	public void create(int axis, int inputMode, boolean isResetRequired)
		throws TLException
	{
		// do nothing
		//
	}

	/**
	 * Always does nothing.
	 */
	public final void includeMetaNode(int parent, int index)
		throws TLException
	{
		// do nothing
		//
	}

	/**
	 * Does nothing and always returns this, this is always loaded.
	 */
	public final InputSequence load(int axis, int inputMode, boolean isResetRequired)
		throws TLException
	{
		// do nothing
		//
		return this;
	}

	/**
	 * Always does nothing.
	 */
	public final void start() throws TLException
	{
		// do nothing
		//
	}

	/**
	 * True while not consumed and the string is not empty.
	 */
	public final boolean hasNext() throws TLException
	{
		return !m_isConsumed && !m_string.isEmpty();
	}

	/**
	 * Returns whether an item was available and marks it consumed.
	 */
	public final boolean next() throws TLException
	{
		// Always marks the item consumed, even when it returns false for an empty string.
		boolean result = !m_string.isEmpty() && !m_isConsumed;

		// flag now consumed.
		//
		m_isConsumed = true;

		return result;

	}

	/**
	 * Sends the decoded bytes as partial chunks, then one final chunk with isComplete true. That
	 * chunk may be empty, and consumers such as CharEncoderSequence rely on it.
	 */
	public void storeAll(OutputSequence output, int rootLevelDepth)
		throws TLException
	{
		assert output != null : "DecoderSequence::storeAll(): outputSequence is null.";

		// get the characters of the string.
		//
		char[] array = m_string.getArray();
		int offset   = m_string.getOffset();
		int length   = m_string.getLength();

		// decode into bytes and store them
		//
		int read = 0;
		ByteArrayReference reference = null;

		// intially decode and store into bytearrayreference; text the decoder rejects is an
		// invalid value, reported as a bad cast is.
		//
		try
		{
			for (read = m_decoder.decode(array, offset, length); read < length;)
			{
				// we need to store the bytes found so far.
				//
				reference = m_decoder.getEncodedCharacters();

				// store into output
				//
				output.storeBinary(null, reference.getArray(), reference.getOffset(),
						   reference.getLength(), rootLevelDepth, false);

				// read the remaining into decoder.
				//
				read += m_decoder.decode(array, offset + read, length - read);
			}

			// we need to complete the decoding.
			//
			m_decoder.end();
		}
		catch (IllegalArgumentException illegalArgumentException)
		{
			throw TypeException.invalidCast(m_string.toString(), getItemType().toString());
		}
		// end() flushes the decoder's remaining state. These bytes must be stored last, with the
		// completion flag set.
		reference = m_decoder.getEncodedCharacters();

		// store the remaining.
		//
		output.storeBinary(null, reference.getArray(), reference.getOffset(),
				   reference.getLength(), rootLevelDepth, true);
	}


	/**
	 * Stores all as binary at the output's depth.
	 */
	public final void storeAsBinary(RawOutputSequence output) throws TLException
	{
		assert output != null : "DecoderSequence::storeAsBinary(): rawOutputSequence is null.";

		// store all as binary
		//
		storeAll(output, output.getDepth());
	}

	/**
	 * Does nothing.
	 */
	public void end() throws TLException
	{
		// do nothing
		//
	}

	/**
	 * Clears the consumed flag.
	 */
	public final void reset()
	{
		// reset is consumed flag.
		//
		m_isConsumed = false;
	}

	/**
	 * Not supported.
	 */
	public final TypedValue getTypedValue()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Always returns 1.
	 */
	public final UniqueId getUniqueId() throws TLException
	{
		// Always yields the same id, since there is only one item.
		return new UniqueId(null, 1);
	}

	/**
	 * Used by Java reflection to get dynamic class
	 **/
        static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException failure)
		{
			// only happens if installed into a bad env.
			throw new NoClassDefFoundError(failure.getMessage());
		}
	}


// ----------------------------------------------------------------------
	// Protected members
	// ----------------------------------------------------------------------

	protected final Decoder m_decoder;
	protected XSString m_string;
	protected boolean m_isConsumed;

	protected final static SequenceType BINARY = new SequenceType(new Binary(), SequenceType.EXACTLY_ONE);


	////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////										  //////////
	//////////              		       Dynamic Class Info			  //////////
	//////////										  //////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	static Class decoderSequenceClass;

}
