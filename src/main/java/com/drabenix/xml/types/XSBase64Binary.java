package com.drabenix.xml.types;

import com.drabenix.error.TLException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

/**
 * xs:base64Binary (type id 11): binary data in base64 encoding.
 */
public class XSBase64Binary extends XSAnyAtomicType
{
    /**
     * This constructor creates an empty value.
     */
    public XSBase64Binary()
    {
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 11;
    }

    /**
     * @see XSAnyType#getWhitespace()
     */
    protected int getWhitespace()
    {
        return Lexical.COLLAPSE;
    }

    /**
     * Attaches the value to the encoding of bytes; null makes it empty.
     * @param bytes the bytes
     */
    public void attach(byte[] bytes)
    {
        if (bytes == null) {
            makeEmpty();
        }
        else {
            attach(Base64.getEncoder().encodeToString(bytes));
        }
    }

    /**
     * Returns the decoded bytes.
     * @return byte[]
     * @throws IOException when the lexical form is not base64
     */
    public byte[] getBytes() throws IOException
    {
        byte[] bytes = decode();
        if (bytes == null) {
            throw new IOException("XSBase64Binary::getBytes(): invalid base64 data.");
        }
        return bytes;
    }

    /**
     * Decodes the lexical form without its white space; null when it is invalid.
     */
    private byte[] decode()
    {
        // White space is removed first because the basic java.util.Base64 decoder rejects
        // characters outside its alphabet, such as spaces and line breaks.
        StringBuffer buffer = new StringBuffer(m_length);
        for (int i = 0; i < m_length; i++) {
            char c = m_array[m_offset + i];
            if (!Lexical.isWhitespace(c)) {
                buffer.append(c);
            }
        }
        try {
            return Base64.getDecoder().decode(buffer.toString());
        }
        catch (IllegalArgumentException e) {
            // The decoder reports bad input by exception; null lets isValid and getBytes report
            // it.
            return null;
        }
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        // Decodes on every call; nothing is cached.
        return decode() != null;
    }

    /**
     * @see XSAnyType#canonicalString()
     */
    protected String canonicalString()
    {
        byte[] bytes = decode();
        // Re-encoding drops white space, e.g. "QU JD" becomes "QUJD"; invalid forms stay
        // unchanged.
        return bytes == null ? toString() : Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Binary values are cast from strings, untyped values and binary values.
     * @see XSAnyType#accepts(int)
     */
    protected boolean accepts(int primitiveId)
    {
        return primitiveId == 48 || primitiveId == 4 || primitiveId == 11 || primitiveId == 28;
    }

    /**
     * Hexadecimal values are re-encoded.
     * @see XSAnyType#convert(TypedValue)
     */
    protected boolean convert(TypedValue value)
    {
        if (value instanceof XSHexBinary) {
            try {
                attach(((XSHexBinary) value).getBytes());
                return true;
            }
            catch (IOException e) {
                // An undecodable hexadecimal value makes the cast fail.
                return false;
            }
        }
        return super.convert(value);
    }

    /**
     * Binary values are equal (0) or unequal (1).
     * @see TypedValue#compare(TypedValue)
     */
    public int compare(TypedValue value) throws TLException
    {
        if (!(value instanceof XSBase64Binary)) {
            return super.compare(value);
        }
        // Only equality is defined here. Two undecodable forms both decode to null and compare as
        // equal.
        return Arrays.equals(decode(), ((XSBase64Binary) value).decode()) ? 0 : 1;
    }
}
