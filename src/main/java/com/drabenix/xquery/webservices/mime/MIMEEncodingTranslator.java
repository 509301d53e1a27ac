/*
 * Maps a MIME content type to a transfer encoding for a message part. A static table, filled once
 * when the class loads, gives an exact answer for known image, document, octet-stream, HTML,
 * plain-text and XML types. Any type not in the table falls back to a prefix rule: types starting
 * with "text" get the default encoding and every other type gets binary. The table is only written
 * in the static block, and getEncoding only reads it.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.HashMap;

/**
 * Translator for MIME content types to encodings.
 * 
 */
public abstract class MIMEEncodingTranslator
{
    /**
     * Provides the encoding for a particular content type.
     * 
     * @param contentType
     *            the content type
     * 
     * @return the encoding for the passed in content type
     */
    public static final CharString getEncoding(CharArrayReference contentType)
    {
        // The assert only runs when assertions are enabled; with them off, an empty type reaches
        // the lookup, misses, and falls to binary because its length is under 4.
        assert contentType.length() > 0 : "MIMEEncodingTranslator::getEncoding(): empty contentType";
        // The HashMap finds an entry only when the passed reference matches one of the
        // MIMEConstants keys under their equals and hashCode; any miss yields null and the
        // fallback below.
        CharString encoding = (CharString) ENCODING_LOOKUP_TABLE.get(contentType);
        if (encoding == null) {
            int keyLength = contentType.length();
            // The length check keeps subSequence(0, 4) in range. For example, an unlisted
            // "text/csv" passes both tests and gets the default encoding, while "txt" (length 3)
            // or "image/bmp" gets binary.
            if ((keyLength >= 4) && contentType.subSequence(0, 4).equals("text")) {
                encoding = MIMEConstants.DEFAULT_ENCODING;
            } else {
                encoding = MIMEConstants.ENCODING_BINARY;
            }
        }
        return encoding;
    }

    /**
     * Keys are the MIMEConstants content-type references and values are the encoding constants;
     * each type appears once, so no put in the static block replaces an earlier one.
     */
    private static final HashMap ENCODING_LOOKUP_TABLE = new HashMap();
    static {
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.GIF, MIMEConstants.ENCODING_BINARY);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.JPEG, MIMEConstants.ENCODING_BINARY);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TIFF, MIMEConstants.ENCODING_BINARY);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.PNG, MIMEConstants.ENCODING_BINARY);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.PCL, MIMEConstants.ENCODING_BINARY);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.PDF, MIMEConstants.ENCODING_BINARY);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.PS, MIMEConstants.ENCODING_BINARY);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.OCTET, MIMEConstants.ENCODING_BINARY);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML, MIMEConstants.DEFAULT_ENCODING);
        // The ASCII variants of HTML and plain text are the only entries mapped to 7-bit rather
        // than to the default encoding or binary.
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML_ASCII, MIMEConstants.ENCODING_7BIT);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML_UTF8,
                MIMEConstants.DEFAULT_ENCODING);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML_UTF16,
                MIMEConstants.DEFAULT_ENCODING);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML_UTF16BE,
                MIMEConstants.DEFAULT_ENCODING);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_HTML_UTF16LE,
                MIMEConstants.DEFAULT_ENCODING);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN, MIMEConstants.DEFAULT_ENCODING);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN_ASCII, MIMEConstants.ENCODING_7BIT);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN_UTF8,
                MIMEConstants.DEFAULT_ENCODING);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN_UTF16,
                MIMEConstants.DEFAULT_ENCODING);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN_UTF16BE,
                MIMEConstants.DEFAULT_ENCODING);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_PLAIN_UTF16LE,
                MIMEConstants.DEFAULT_ENCODING);
        ENCODING_LOOKUP_TABLE.put(MIMEConstants.TEXT_XML, MIMEConstants.DEFAULT_ENCODING);
    }
}
