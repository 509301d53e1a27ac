package com.drabenix.xml.types;

import com.drabenix.error.TLException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * xs:hexBinary (type id 28): binary data in hexadecimal encoding.
 */
public class XSHexBinary extends XSAnyAtomicType
{
    /**
     * This constructor creates an empty value.
     */
    public XSHexBinary()
    {
    }

    /**
     * @see TypedValue#getTypeId()
     */
    public int getTypeId()
    {
        return 28;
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
            // Upper-case digits match canonicalString(), so a value attached from bytes is already
            // in canonical form.
            attach(HexFormat.of().withUpperCase().formatHex(bytes));
        }
    }

    /**
     * Returns the decoded bytes.
     * @return byte[]
     * @throws IOException when the lexical form is not hexadecimal
     */
    public byte[] getBytes() throws IOException
    {
        byte[] bytes = decode();
        if (bytes == null) {
            throw new IOException("XSHexBinary::getBytes(): invalid hexadecimal data.");
        }
        return bytes;
    }

    /**
     * Decodes the trimmed lexical form; null when it is invalid.
     */
    private byte[] decode()
    {
        try {
            // parseHex accepts either letter case and rejects an odd length or a non-hex
            // character, e.g. "ABC" or "0G". An empty form decodes to zero bytes and counts as
            // valid.
            return HexFormat.of().parseHex(trimmed());
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @see XSAnyType#isValid()
     */
    protected boolean isValid()
    {
        return decode() != null;
    }

    /**
     * @see XSAnyType#canonicalString()
     */
    protected String canonicalString()
    {
        // Only a decodable form is upper-cased. Any other form comes back from toString() as it
        // is.
        return isValid() ? trimmed().toUpperCase() : toString();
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
     * Base64 values are re-encoded.
     * @see XSAnyType#convert(TypedValue)
     */
    protected boolean convert(TypedValue value)
    {
        if (value instanceof XSBase64Binary) {
            try {
                // The Base64 value is converted through its bytes. If it cannot be decoded, the
                // cast fails instead of attaching.
                attach(((XSBase64Binary) value).getBytes());
                return true;
            }
            catch (IOException e) {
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
        if (!(value instanceof XSHexBinary)) {
            return super.compare(value);
        }
        // Decoded bytes are compared, so "0a" equals "0A". Two undecodable values both give null
        // and so compare equal.
        return Arrays.equals(decode(), ((XSHexBinary) value).decode()) ? 0 : 1;
    }
}
