package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes characters to a Writer escaped as XML requires in each place: character content,
 * attribute values in either quote, comments, CDATA sections and processing instructions.
 */
public final class XMLEncoder
{
    /**
     * Disallow construction of utility class.
     */
    private XMLEncoder()
    {
    }

    /**
     * Writes character content: '&amp;', '&lt;' and '&gt;' become entity references and a
     * carriage return becomes a character reference, so that it survives line-end handling.
     * @param writer the writer
     * @param s the characters
     * @throws IOException if the writer fails
     */
    public static void encodeXMLValue(Writer writer, CharArrayReference s) throws IOException
    {
        // Quote 0 matches neither quote case, so both quote characters pass through unchanged in
        // content.
        encodeAttributeValue(writer, s, (char) 0);
    }

    /**
     * Writes an attribute value enclosed in double quotes.
     * @param writer the writer
     * @param s the characters
     * @throws IOException if the writer fails
     */
    public static void encodeDoubleQuote(Writer writer, CharArrayReference s) throws IOException
    {
        encodeAttributeValue(writer, s, '"');
    }

    /**
     * Writes an attribute value enclosed in single quotes.
     * @param writer the writer
     * @param s the characters
     * @throws IOException if the writer fails
     */
    public static void encodeSingleQuote(Writer writer, CharArrayReference s) throws IOException
    {
        encodeAttributeValue(writer, s, '\'');
    }

    /**
     * Writes an attribute value: '&amp;', '&lt;', '&gt;' and the enclosing quote become entity
     * references, and tab, line feed and carriage return become character references, so
     * that attribute value normalization keeps them. Quote 0 writes character content: no
     * quote is escaped, nor tab and line feed.
     */
    private static void encodeAttributeValue(Writer writer, CharArrayReference s, char quote)
        throws IOException
    {
        char[] array = s.getArray();
        int offset = s.getOffset();
        int end = offset + s.getLength();
        int start = offset;
        // Runs of plain characters are written in one call; start marks the first character not
        // yet written.
        for (int i = offset; i < end; i++) {
            char c = array[i];
            String replacement;
            switch (c) {
            case '&':
                replacement = "&amp;";
                break;
            case '<':
                replacement = "&lt;";
                break;
            case '>':
                replacement = "&gt;";
                break;
            case '\t':
            case '\n':
                // In content, tab and line feed are written as they are; only attribute values
                // need them as references.
                if (quote == 0) {
                    continue;
                }
                replacement = (c == '\t') ? "&#x9;" : "&#xA;";
                break;
            case '\r':
                // A carriage return is escaped in both places, since a parser turns a literal one
                // into a line feed.
                replacement = "&#xD;";
                break;
            case '"':
                if (quote != '"') {
                    continue;
                }
                replacement = "&quot;";
                break;
            case '\'':
                if (quote != '\'') {
                    continue;
                }
                replacement = "&apos;";
                break;
            default:
                continue;
            }
            // Write the pending run, then the replacement, and move start past the replaced
            // character.
            writer.write(array, start, i - start);
            writer.write(replacement);
            start = i + 1;
        }
        // This writes the tail. Input with nothing to escape goes out in this one call, and empty
        // input writes zero characters.
        writer.write(array, start, end - start);
    }

    /**
     * Writes the text of a comment, which may not hold "--" nor end with '-': a space is put
     * after every '-' that another '-' follows, and after a final '-'.
     * @param writer the writer
     * @param s the characters
     * @throws IOException if the writer fails
     */
    public static void encodeComment(Writer writer, CharArrayReference s) throws IOException
    {
        char[] array = s.getArray();
        int offset = s.getOffset();
        int end = offset + s.getLength();
        int start = offset;
        for (int i = offset; i < end; i++) {
            // Each '-' followed by '-', and a final '-', gets a space after it: "a---" becomes "a-
            // - - ".
            if (array[i] == '-' && (i + 1 == end || array[i + 1] == '-')) {
                writer.write(array, start, i + 1 - start);
                writer.write(' ');
                start = i + 1;
            }
        }
        writer.write(array, start, end - start);
    }

    /**
     * Writes the text of a CDATA section, which may not hold "]]&gt;": each one is split over
     * two sections, as "]]]]&gt;&lt;![CDATA[&gt;".
     * @param writer the writer
     * @param s the characters
     * @throws IOException if the writer fails
     */
    public static void encodeCDATASection(Writer writer, CharArrayReference s) throws IOException
    {
        char[] array = s.getArray();
        int offset = s.getOffset();
        int end = offset + s.getLength();
        int start = offset;
        // The bound i + 2 < end keeps the three-character test in range, so input shorter than
        // three characters is written whole.
        for (int i = offset; i + 2 < end; i++) {
            if (array[i] == ']' && array[i + 1] == ']' && array[i + 2] == '>') {
                // Write through "]]", close the section, open a new one and resume at '>': "a]]>b"
                // becomes "a]]]]><![CDATA[>b".
                writer.write(array, start, i + 2 - start);
                writer.write("]]><![CDATA[");
                start = i + 2;
            }
        }
        writer.write(array, start, end - start);
    }

    /**
     * Writes the data of a processing instruction, which may not hold "?&gt;": a space is put
     * between the two characters.
     * @param writer the writer
     * @param s the characters
     * @throws IOException if the writer fails
     */
    public static void encodeProcessingInstruction(Writer writer, CharArrayReference s)
        throws IOException
    {
        char[] array = s.getArray();
        int offset = s.getOffset();
        int end = offset + s.getLength();
        int start = offset;
        for (int i = offset; i + 1 < end; i++) {
            if (array[i] == '?' && array[i + 1] == '>') {
                // Write through '?', then a space, and resume at '>': "a?>b" becomes "a? >b".
                writer.write(array, start, i + 1 - start);
                writer.write(' ');
                start = i + 1;
            }
        }
        writer.write(array, start, end - start);
    }
}
