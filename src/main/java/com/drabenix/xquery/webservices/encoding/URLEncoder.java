package com.drabenix.xquery.webservices.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.BitSet;

/**
 * This class contains all the facilities to URL-encode Unicode character
 * arrays and output them to a <tt>Writer</tt> or a URLEncodingBuffer.
 * Those variants of the <tt>encode</tt> methods which take an
 * <tt>encoding</tt> as a parameter will encode the character(s)
 * using that encoding.  The others will use the default platform
 * encoding.
 */
public class URLEncoder
{
	/**
	 * Characters copied through without escaping. Any bit that is not set makes the character go
	 * through percent encoding or a special case.
	 */
	static final BitSet                     NOT_ENCODED;

	static final String                     DEFAULT_ENCODING_NAME;

	/**
	 * Subtracting this from a lowercase hex digit gives its uppercase form, for example 'a'
	 * becomes 'A'.
	 */
	static final int                        CASE_DIFF = ('a' - 'A');

	/**
	 * Escaped form written for a line break.
	 */
	static final String                     LINE_BREAK_ENCODING = "%0D%0A";

	/**
	 * Initial byte capacity for one encoded character. The stream grows if an encoding needs more
	 * bytes.
	 */
	static final int                        BUFFER_SIZE = 10;

	static final int                        READ_BUFFER_SIZE = 256;

	static
	{
		NOT_ENCODED = new BitSet(256);

		int i;
		for (i = 'a'; i <= 'z'; i++)
			NOT_ENCODED.set(i);

		for (i = 'A'; i <= 'Z'; i++)
			NOT_ENCODED.set(i);

		for (i = '0'; i <= '9'; i++)
			NOT_ENCODED.set(i);

		NOT_ENCODED.set('-');                       // hyphen
		NOT_ENCODED.set('_');                       // underscore
		NOT_ENCODED.set('.');                       // period
		NOT_ENCODED.set('*');                       // asterisk

		// platform default encoding, taken from the "file.encoding" system property
		DEFAULT_ENCODING_NAME = System.getProperty("file.encoding");
	}

	/**
	 * Disallow construction of utility class
	 */
	private URLEncoder()
	{
		// cannot be instantiated
	}

	/**
	 * URL-encodes the characters using the default platform encoding and
	 * appends them to the output buffer.
	 * @param source characters to escape
	 * @param output buffer to write the escaped chars into
	 * @return number of chars that were escaped
	 */
	public static int encode(CharArrayReference source, URLEncodingBuffer output)
	{
		return encode(source, DEFAULT_ENCODING_NAME, output);
	}

	public static int encode(char[] source, int offset, int length, String encoding, URLEncodingBuffer output)
	{
		int numEncodings = 0;
		// Covers source[offset, offset+length). The caller must keep this range within the array.
		int end = offset + length;

		for (int index = offset; index < end; index++) 
		{
			int peekIndex = index + 1;

			// a CR LF pair is encoded as a single line break
			if (source[index] == '\r' && peekIndex < end && source[peekIndex] == '\n') 
			{
				index++;
			}

			char character = source[index];

			if (encode(character, encoding, output)) 
				numEncodings++;
		}

		return numEncodings;
	}

	public static int encode(CharArrayReference source, String encoding, URLEncodingBuffer output) 
	{
		char[] array = source.getArray();
		int offset = source.getOffset();
		int length = source.getLength();

		return encode(array,offset,length,encoding,output);
	}

    /**
     * Takes the character and, if it needs to be escaped, writes the escaped
     * value to the output.  Which encoding to use is passed as a
     * parameter.  If no encoding is passed, the default encoding is used.
     *
     * @param character character to encode
     * @param encoding name of the encoding
     * @param output buffer to write the escaped chars into
     * @return boolean true if a character was encoded, false otherwise
     */

    public static boolean encode(char character, String encoding, URLEncodingBuffer output) {

        boolean result = false;

        // High surrogates are rejected because one char at a time cannot be encoded as a full code
        // point. Low surrogates fall through to the byte encoding.
        if (character >= '\uD800' && character <= '\uDBFF') {
            // surrogate high

            throw new WSDLRuntimeException(WSDLException.unsupportedFormCharacter());
        } else if (!NOT_ENCODED.get(character)) {

            result = true;

            // A space becomes '+', form style, rather than %20.
            if (character == ' ') {
                output.append('+');
            } else if (character == '\r') {
                output.append(LINE_BREAK_ENCODING);
            } else if (character == '\n') {
                output.append(LINE_BREAK_ENCODING);
            } else {

                // A null encoding falls back to the platform default read at class load.
                String useEncoding = (encoding != null) ? encoding : DEFAULT_ENCODING_NAME;

                ByteArrayOutputStream  bufferStream = new ByteArrayOutputStream(BUFFER_SIZE);
                try {
                    // The character is encoded to bytes in the chosen charset, and each byte
                    // becomes %XY. For example, in UTF-8 'é' becomes %C3%A9.
                    OutputStreamWriter hexBuffer = new OutputStreamWriter(bufferStream, useEncoding);
                    hexBuffer.write(character);
                    hexBuffer.flush();
                } catch (IOException ioException) {
                    // If encoding fails, nothing is appended and false is returned. Any '%'
                    // already written for earlier bytes is not involved, because this happens
                    // before any output.
                    assert (false) : "URLEncoder::encode(): unable to encode character";
                    return false;
                }
                byte[] byteArray = bufferStream.toByteArray();

                for (int j = 0; j < byteArray.length; j++) {
                    output.append('%');

                    // The mask removes sign extension from the byte shift, so 0xC3 gives the digit
                    // 'c' and not a negative value.
                    char ch = Character.forDigit((byteArray[j] >> 4) & 0xF, 16);

                    if (Character.isLetter(ch)) {
                        ch -= CASE_DIFF;
                    }

                    output.append(ch);

                    ch = Character.forDigit(byteArray[j] & 0xF, 16);

                    if (Character.isLetter(ch)) {
                        ch -= CASE_DIFF;
                    }

                    output.append(ch);
                }
            }
        } else {
            output.append(character);
        }

        return result;
    }                       

    /**
     * Writes the escaped chars for carriage return and linefeed characters
     * to a <tt>Writer</tt> stream.
     *
     * @param output used to write output chars
     */

    public static void encodeLineBreak(Writer output) throws IOException {
        output.write(LINE_BREAK_ENCODING);
    }

    /**
     * Takes the character and, if it needs to be escaped, writes the escaped
     * value to a <tt>Writer</tt> stream.
     *
     * @param character character to encode
     * @param writer used to write output chars
     * @return boolean true if a character was encoded, false otherwise
     */

    public static boolean encode(char character, Writer writer) throws IOException {

        boolean result = false;

        if (character >= '\uD800' && character <= '\uDBFF') {
            // surrogate high
            throw new WSDLRuntimeException(WSDLException.unsupportedFormCharacter());

        } else if (!NOT_ENCODED.get(character)) {

             result = true;

             if (character == ' ') {
                 writer.write('+');
             } else if (character == '\r') {
                 writer.write(LINE_BREAK_ENCODING);
             } else if (character == '\n') {
                 writer.write(LINE_BREAK_ENCODING);
             } else {

                ByteArrayOutputStream  bufferStream = new ByteArrayOutputStream(BUFFER_SIZE);
                try {
                    OutputStreamWriter hexBuffer = new OutputStreamWriter(bufferStream, DEFAULT_ENCODING_NAME);
                    hexBuffer.write(character);
                    hexBuffer.flush();
                } catch (IOException ioException) {
                    assert (false) : "URLEncoder::encode(): unable to encode character";
                    return false;
                }
                byte[] byteArray = bufferStream.toByteArray();

                for (int i = 0; i < byteArray.length; i++) {
                    writer.write('%');

                    char ch = Character.forDigit((byteArray[i] >> 4) & 0xF, 16);

                    if (Character.isLetter(ch)) {
                        ch -= CASE_DIFF;
                    }

                    writer.write(ch);

                    ch = Character.forDigit(byteArray[i] & 0xF, 16);

                    if (Character.isLetter(ch)) {
                        ch -= CASE_DIFF;
                    }

                    writer.write(ch);
                }
            }
        } else {
            writer.write(character);
        }

        return result;
    }
}
