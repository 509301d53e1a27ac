package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.xquery.error.TypeException;

/**
 * Lexical helpers shared by the typed values: white space processing, XML name checks and the
 * cast error.
 */
final class Lexical
{
    /** White space is kept. */
    static final int PRESERVE = 0;

    /** Tabs, line feeds and carriage returns become spaces. */
    static final int REPLACE = 1;

    /** White space is replaced, runs become one space, and the ends are trimmed. */
    static final int COLLAPSE = 2;

    /**
     * This constructor is private; the class is static only.
     */
    private Lexical()
    {
    }

    /**
     * Tells whether a character is XML white space.
     */
    static boolean isWhitespace(char c)
    {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /**
     * Applies a white space facet to a string.
     */
    static String whitespace(String s, int facet)
    {
        if (facet == PRESERVE) {
            return s;
        }
        int length = s.length();
        StringBuffer buffer = new StringBuffer(length);
        boolean space = false;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (isWhitespace(c)) {
                // Replace maps each white space character to one space and keeps the length.
                if (facet == REPLACE) {
                    buffer.append(' ');
                }
                else {
                    // Collapse only marks a pending space once text has been written, so leading
                    // white space is dropped. Trailing white space is dropped too, because the
                    // space is written only before the next other character. For example, "  a \t
                    // b " becomes "a b".
                    space = buffer.length() > 0;
                }
            }
            else {
                if (space) {
                    buffer.append(' ');
                    space = false;
                }
                buffer.append(c);
            }
        }
        String result = buffer.toString();
        // When nothing changed, the original instance is returned.
        return result.equals(s) ? s : result;
    }

    /**
     * Tells whether a character may start an XML name (colon excluded).
     */
    static boolean isNCNameStart(char c)
    {
        // Surrogate halves fall inside 0x3001-0xDFFF, so each half of a supplementary character
        // passes on its own.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_'
            || (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
            || (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF)
            || c == 0x200C || c == 0x200D || (c >= 0x2070 && c <= 0x218F)
            || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xDFFF)
            || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD);
    }

    /**
     * Tells whether a character may continue an XML name (colon excluded).
     */
    static boolean isNCNameChar(char c)
    {
        return isNCNameStart(c) || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == 0xB7
            || (c >= 0x300 && c <= 0x36F) || c == 0x203F || c == 0x2040;
    }

    /**
     * Tells whether a sequence is an NCName.
     */
    static boolean isNCName(CharSequence s)
    {
        int length = s.length();
        if (length == 0 || !isNCNameStart(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < length; i++) {
            if (!isNCNameChar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether a sequence is an XML Name (colons allowed).
     */
    static boolean isName(CharSequence s)
    {
        int length = s.length();
        // Unlike an NCName, a Name may start with a colon.
        if (length == 0 || !(s.charAt(0) == ':' || isNCNameStart(s.charAt(0)))) {
            return false;
        }
        for (int i = 1; i < length; i++) {
            char c = s.charAt(i);
            if (c != ':' && !isNCNameChar(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether a sequence is an NMTOKEN.
     */
    static boolean isNMToken(CharSequence s)
    {
        int length = s.length();
        if (length == 0) {
            return false;
        }
        // Every character, the first included, may be any name character, so "1-a" and ".x" are
        // accepted.
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c != ':' && !isNCNameChar(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether a sequence is a QName (NCName or NCName:NCName).
     */
    static boolean isQName(CharSequence s)
    {
        String text = s.toString();
        // The split is at the first colon only. In "a:b:c" the second colon lands in the local
        // part and fails, and ":a" or "a:" fail on the empty side.
        int colon = text.indexOf(':');
        if (colon < 0) {
            return isNCName(text);
        }
        return isNCName(text.substring(0, colon)) && isNCName(text.substring(colon + 1));
    }

    /**
     * Tells whether a sequence is a language tag: [a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*.
     */
    static boolean isLanguage(CharSequence s)
    {
        // Limit -1 keeps trailing empty parts, so "en-" fails the length check. Empty input yields
        // one empty part and is rejected.
        String[] parts = s.toString().split("-", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() < 1 || part.length() > 8) {
                return false;
            }
            for (int j = 0; j < part.length(); j++) {
                char c = part.charAt(j);
                boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
                // The first subtag is letters only; later subtags may also hold digits. For
                // example, "de-1996" passes and "1de" fails.
                if (!letter && (i == 0 || c < '0' || c > '9')) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the error for a value that cannot be cast to a type.
     */
    static TLException invalidCast(String value, CharSequence typeName)
    {
        // A null type name is reported as the empty string.
        return TypeException.invalidCast(value, typeName == null ? "" : typeName.toString());
    }
}
