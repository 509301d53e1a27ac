/*
 * Collects binary chunks, passes each one through an encoder, and gathers the encoded text in a
 * buffer. The buffer is attached to a caller-supplied XSString once the final chunk arrives.
 * storeBinary may be called several times for one value, but only the call with last set finishes
 * the encoder and publishes the buffer. reset clears both the string and the buffer so the
 * instance can take the next value.
 */
package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.Encoder;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;

/**
 * Implementation of {@link OutputSequence} that stores its events into an
 * {@link Encoder}
 *
 */
public class EncoderSequence extends AbstractOutputSequence {

    /**
     * The encoder to write to.
     */
    protected final Encoder m_encoder;
    
    /**
     * Result holder supplied by the caller; it receives the buffer only when a chunk marked last
     * is stored.
     */
    protected final XSString m_string;

    /**
     * Accumulates encoded output across storeBinary calls until the final chunk is stored.
     */
    protected final UnsyncStringBuffer m_buffer;

    /**
     * Public constructor.
     *
     * @param result XSString to use internally
     * @param encoder An {@link Encoder} instance
     */
    public EncoderSequence(XSString result, Encoder encoder) {
        assert result != null : "EncoderSequence(): result is null.";
        assert encoder != null : "EncoderSequence(): encoder is null.";
        m_encoder = encoder;
        m_string = result;
        m_buffer = new UnsyncStringBuffer();
    } 

    /**
     * Method getNameTable.
     * @return QNameTable
     * @see com.drabenix.xml.io.OutputSequence#getNameTable()
     */
    public final QNameTable getNameTable() {
        return null;
    } 

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeBinary(CharArrayReference, byte[], int, int, int, boolean)
     */
    public void storeBinary(CharArrayReference contentType, 
                            byte[] data, 
                            int offset, 
                            int length, 
                            int depth, 
                            boolean last) throws TLException {
        try {
            // encode returns how many input bytes it took; e.g. with length 100 and a first call
            // taking 60, the loop appends the pending output and encodes the remaining 40 from
            // offset+60.
            int enc = m_encoder.encode(data, offset, length);
            while (enc < length) {
                m_buffer.append(m_encoder.getEncodedBytes());
                enc += m_encoder.encode(data, offset+enc, length-enc);
            }
            if (last){
                // end flushes what the encoder still holds, so its output must be fetched after
                // this call and before the buffer is attached.
                m_encoder.end();
                m_buffer.append(m_encoder.getEncodedBytes());
                m_string.attach(m_buffer);
            }
        } catch (IOException e) {
            // An IOException from the encoder is rethrown as the query layer's exception type.
            throw QueryIOException.binaryIOException(e);
        }
    }

    /**
     * Method getString.
     * @return XSString
     */
    public final XSString getString() {
        return m_string;
    } 

    /**
     * Method reset.
     */
    public final void reset() {
        m_string.makeEmpty();
        // Both are cleared so that a later value does not inherit text from the previous one.
        m_buffer.clear();
    } 

    static Class encoderSequenceClass;
    static Class loadClass(String name) {
        try {
            // A missing class becomes NoClassDefFoundError, which is unchecked, so callers need no
            // catch.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        } 
    } 
}
