package com.drabenix.util;

/**
 * Static character classification: XML white space, name and document characters, digits, and
 * a bit mask of classes for {@link #isOfType(char, short)}.
 */
public final class CharacterClasses
{
    /**
     * The class bit of letters (including combining marks).
     */
    private static final short LETTER = 0x0001;

    /**
     * The class bit of XML white space.
     */
    private static final short WHITESPACE = 0x0002;

    /**
     * The class bit of characters that may start an XML name.
     */
    private static final short NAME_START = 0x0004;

    /**
     * The class bit of XML name characters.
     */
    private static final short NAME_CHARACTER = 0x0008;

    /**
     * The class bit of hexadecimal digits.
     */
    private static final short HEXADECIMAL = 0x0010;

    /**
     * The class bit of punctuation.
     */
    private static final short PUNCTUATION = 0x0020;

    /**
     * The class bit of symbols.
     */
    private static final short SYMBOL = 0x0040;

    /**
     * The class bit of other characters: controls, format characters and unassigned ones.
     */
    private static final short OTHER = 0x0080;

    /**
     * The class bit of separators other than XML white space.
     */
    private static final short SEPARATOR = 0x0100;

    /**
     * The class bit of decimal digits.
     */
    private static final short DIGIT = 0x0200;

    /**
     * Disallow construction of utility class.
     */
    private CharacterClasses()
    {
    }

    /**
     * Returns whether the character is XML white space: space, tab, line feed or carriage
     * return.
     * @param c the character
     * @return boolean
     */
    public static boolean isWhitespace(char c)
    {
        // Only these four count, not the wider Character.isWhitespace() set.
        return c == ' ' || c == '\n' || c == '\t' || c == '\r';
    }

    /**
     * Returns whether the character may start an XML name without a prefix (an NCName): a
     * letter, '_' or a character of the name start ranges of XML 1.0. The colon is not one.
     * @param c the character
     * @return boolean
     */
    public static boolean isLegalNameStart(char c)
    {
        // ASCII fast path: digits, '-', '.' and ':' may not start a name.
        if (c < 0x80) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
        }
        // 0xD7 and 0xF7 are left out. High surrogates up to 0xDB7F and all low surrogates pass, so
        // each half of a pair above 0xFFFF is accepted alone; 0xDB80 to 0xDBFF are not.
        return (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
            || (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF)
            || c == 0x200C || c == 0x200D || (c >= 0x2070 && c <= 0x218F)
            || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xDB7F)
            || (c >= 0xDC00 && c <= 0xDFFF) || (c >= 0xF900 && c <= 0xFDCF)
            || (c >= 0xFDF0 && c <= 0xFFFD);
    }

    /**
     * Returns whether the character may appear in an XML name: a name start character, a
     * digit, '-', '.', ':', #xB7 or a combining character of XML 1.0.
     * @param c the character
     * @return boolean
     */
    public static boolean isNameCharacter(char c)
    {
        if (c < 0x80) {
            // Unlike a name start, ':' is allowed here, so a prefixed name passes character by
            // character.
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '-' || c == '.' || c == ':';
        }
        // Beyond the start characters, only 0xB7, 0x300 to 0x36F, 0x203F and 0x2040 are added.
        return isLegalNameStart(c) || c == 0xB7 || (c >= 0x300 && c <= 0x36F)
            || c == 0x203F || c == 0x2040;
    }

    /**
     * Returns whether the character is a hexadecimal digit.
     * @param c the character
     * @return boolean
     */
    public static boolean isHexidecimalCharacter(char c)
    {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Returns whether the character is an ASCII digit '0' to '9'.
     * @param c the character
     * @return boolean
     */
    public static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }

    /**
     * Returns whether the character is a Unicode decimal digit.
     * @param c the character
     * @return boolean
     */
    public static boolean isDecimalDigit(char c)
    {
        // Non-ASCII characters go by Unicode category, so digits of other scripts pass; isDigit()
        // takes ASCII only.
        return (c >= '0' && c <= '9') || (c >= 0x80 && Character.getType(c) == Character.DECIMAL_DIGIT_NUMBER);
    }

    /**
     * Returns whether the character may appear in an XML document (and so in a query): tab,
     * line feed, carriage return, or any character from #x20 on except #xFFFE and #xFFFF;
     * surrogates count, as halves of characters above #xFFFF.
     * @param c the character
     * @return boolean
     */
    public static boolean isXQueryChar(char c)
    {
        // The upper bound 0xFFFD excludes 0xFFFE and 0xFFFF; surrogates fall inside the range;
        // controls below 0x20 fail except tab, line feed and carriage return.
        return (c >= 0x20 && c <= 0xFFFD) || c == '\t' || c == '\n' || c == '\r';
    }

    /**
     * Returns whether the character belongs to any of the classes in the mask. The classes are
     * letters (0x0001), white space (0x0002), name start characters (0x0004), name characters
     * (0x0008), hexadecimal digits (0x0010), punctuation (0x0020), symbols (0x0040), other
     * characters (0x0080), other separators (0x0100) and decimal digits (0x0200); word
     * characters are 0x0201.
     * @param c the character
     * @param mask the classes
     * @return boolean
     */
    public static boolean isOfType(char c, short mask)
    {
        // True if any class in the mask matches, e.g. 0x0201 (letter or decimal digit) misses '_',
        // which is punctuation.
        return (getTypes(c) & mask) != 0;
    }

    /**
     * Returns the class bits of the character.
     */
    private static int getTypes(char c)
    {
        int types = 0;
        // Each category sets at most one of the letter, digit, punctuation, symbol, separator and
        // other bits.
        switch (Character.getType(c)) {
        case Character.UPPERCASE_LETTER:
        case Character.LOWERCASE_LETTER:
        case Character.TITLECASE_LETTER:
        case Character.MODIFIER_LETTER:
        case Character.OTHER_LETTER:
        case Character.NON_SPACING_MARK:
        case Character.COMBINING_SPACING_MARK:
        case Character.ENCLOSING_MARK:
            types |= LETTER;
            break;
        case Character.DECIMAL_DIGIT_NUMBER:
            types |= DIGIT;
            break;
        case Character.CONNECTOR_PUNCTUATION:
        case Character.DASH_PUNCTUATION:
        case Character.START_PUNCTUATION:
        case Character.END_PUNCTUATION:
        case Character.INITIAL_QUOTE_PUNCTUATION:
        case Character.FINAL_QUOTE_PUNCTUATION:
        case Character.OTHER_PUNCTUATION:
            types |= PUNCTUATION;
            break;
        case Character.MATH_SYMBOL:
        case Character.CURRENCY_SYMBOL:
        case Character.MODIFIER_SYMBOL:
        case Character.OTHER_SYMBOL:
            types |= SYMBOL;
            break;
        case Character.SPACE_SEPARATOR:
        case Character.LINE_SEPARATOR:
        case Character.PARAGRAPH_SEPARATOR:
            // The space is a Unicode space separator but also XML white space, so it gets
            // WHITESPACE rather than SEPARATOR; a no-break space gets SEPARATOR.
            types |= isWhitespace(c) ? 0 : SEPARATOR;
            break;
        default:
            // Tab, line feed and carriage return are controls, so they land here; they get
            // WHITESPACE, not OTHER.
            types |= isWhitespace(c) ? 0 : OTHER;
            break;
        }
        if (isWhitespace(c)) {
            types |= WHITESPACE;
        }
        // The XML bits are added whatever the category, e.g. 'a' gets LETTER, NAME_START,
        // NAME_CHARACTER and HEXADECIMAL.
        if (isLegalNameStart(c)) {
            types |= NAME_START;
        }
        if (isNameCharacter(c)) {
            types |= NAME_CHARACTER;
        }
        if (isHexidecimalCharacter(c)) {
            types |= HEXADECIMAL;
        }
        return types;
    }
}
