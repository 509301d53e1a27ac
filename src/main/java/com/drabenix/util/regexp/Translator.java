package com.drabenix.util.regexp;

import com.drabenix.util.regexp.compile.CompileException;

import java.util.BitSet;
import java.util.regex.Pattern;

/**
 * Translates a regular expression in the XML Schema syntax, or in the XPath syntax that extends
 * it, into an equivalent java.util.regex pattern. It checks the syntax on the way: anything the
 * grammar does not allow (Java-only syntax included) is a CompileException.
 * <p>
 * The flags are bits: 1 ('s') lets '.' match newlines, 2 ('m') makes '^' and '$' match at line
 * ends, 4 ('i') ignores case, 8 ('x') removes whitespace outside character classes, and 16
 * selects the XPath syntax: the anchors '^' and '$', reluctant quantifiers, back-references,
 * non-capturing groups and the escape "\$". Without 16 the pattern is an XML Schema pattern, where
 * '^' and '$' are ordinary characters.
 */
final class Translator
{
    /**
     * The flag that lets '.' match newlines.
     */
    static final int DOT_ALL = 1;

    /**
     * The flag that makes '^' and '$' match at line ends.
     */
    static final int MULTI_LINE = 2;

    /**
     * The flag that ignores case.
     */
    static final int IGNORE_CASE = 4;

    /**
     * The flag that removes whitespace outside character classes.
     */
    static final int EXTENDED = 8;

    /**
     * The flag that selects the XPath syntax.
     */
    static final int XPATH = 16;

    /**
     * The XML name start characters (\i).
     */
    private static final String NAME_START = ":A-Z_a-z\\x{C0}-\\x{D6}\\x{D8}-\\x{F6}\\x{F8}-\\x{2FF}"
        + "\\x{370}-\\x{37D}\\x{37F}-\\x{1FFF}\\x{200C}-\\x{200D}\\x{2070}-\\x{218F}"
        + "\\x{2C00}-\\x{2FEF}\\x{3001}-\\x{D7FF}\\x{F900}-\\x{FDCF}\\x{FDF0}-\\x{FFFD}"
        + "\\x{10000}-\\x{EFFFF}";

    /**
     * The XML name characters (\c).
     */
    private static final String NAME = NAME_START + "\\-.0-9\\x{B7}\\x{300}-\\x{36F}\\x{203F}-\\x{2040}";

    /**
     * The XML whitespace characters (\s).
     */
    private static final String SPACE = "\\x{20}\\t\\n\\r";

    /**
     * The characters that are not word characters (\W).
     */
    private static final String NON_WORD = "\\p{P}\\p{Z}\\p{C}";

    /**
     * The Unicode general categories that \p{...} accepts.
     */
    private static final String CATEGORIES =
        " L Lu Ll Lt Lm Lo M Mn Mc Me N Nd Nl No P Pc Pd Ps Pe Pi Pf Po Z Zs Zl Zp S Sm Sc Sk So C Cc Cf Co Cn ";

    /**
     * The characters a single-character escape may escape in either syntax.
     */
    private static final String SINGLE_ESCAPES = "\\|.?*+(){}-[]^";

    /**
     * This field contains the pattern, as code points.
     */
    private final int[] m_pattern;

    /**
     * This field contains the pattern as given, for error messages.
     */
    private final String m_source;

    /**
     * This field contains the flags.
     */
    private final int m_flags;

    /**
     * This field contains the position of the next code point.
     */
    private int m_position;

    /**
     * This field contains the Java pattern made so far.
     */
    private final StringBuffer m_output = new StringBuffer();

    /**
     * This field contains the number of capturing groups opened so far.
     */
    private int m_groupCount;

    /**
     * This field contains the numbers of the capturing groups closed so far.
     */
    private final BitSet m_closedGroups = new BitSet();

    /**
     * This constructor creates a translator.
     * @param pattern the regular expression
     * @param flags the flags
     */
    private Translator(String pattern, int flags)
    {
        m_flags = flags;
        // Whitespace is stripped before the code points are taken, so all positions, including
        // those in error messages, refer to the stripped pattern.
        m_source = ((flags & EXTENDED) != 0) ? stripWhitespace(pattern) : pattern;
        m_pattern = toCodePoints(m_source);
    }

    /**
     * Translates and compiles a regular expression.
     * @param pattern the regular expression
     * @param flags the flags
     * @return Pattern the compiled Java pattern
     * @exception CompileException if the regular expression is not valid
     */
    static Pattern compile(String pattern, int flags) throws CompileException
    {
        Translator translator = new Translator(pattern, flags);
        translator.regExp();
        // regExp() returns early only at a ')' that closes no group, so any code point left here
        // is such a ')'.
        if (translator.m_position < translator.m_pattern.length) {
            throw translator.error("unmatched ')'");
        }
        int javaFlags = 0;
        if ((flags & DOT_ALL) != 0) {
            javaFlags |= Pattern.DOTALL;
        }
        if ((flags & MULTI_LINE) != 0) {
            // UNIX_LINES makes '\n' the only line end for '^' and '$'.
            javaFlags |= Pattern.MULTILINE | Pattern.UNIX_LINES;
        }
        if ((flags & IGNORE_CASE) != 0) {
            // UNICODE_CASE extends case folding beyond ASCII.
            javaFlags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        }
        try {
            return Pattern.compile(translator.m_output.toString(), javaFlags);
        } catch (RuntimeException e) {
            // The position is 0 because offsets in the Java pattern do not map back to the source
            // pattern.
            throw new CompileException(e.getMessage(), pattern, 0);
        }
    }

    /**
     * Removes the whitespace outside character class expressions.
     * @param pattern the regular expression
     * @return String the regular expression without that whitespace
     */
    private static String stripWhitespace(String pattern)
    {
        StringBuffer result = new StringBuffer(pattern.length());
        int depth = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // An escaped character is copied with its backslash, so "\ " and "\[" are neither
            // stripped nor counted as brackets. A trailing lone backslash is kept and is rejected
            // later.
            if (c == '\\' && i + 1 < pattern.length()) {
                result.append(c).append(pattern.charAt(++i));
                continue;
            }
            if (c == '[') {
                depth++;
            } else if (c == ']' && depth > 0) {
                // The depth never goes below zero, so a stray ']' outside a class does not stop
                // whitespace being stripped after it.
                depth--;
            } else if (depth == 0 && (c == ' ' || c == '\t' || c == '\n' || c == '\r')) {
                continue;
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Returns the code points of a string.
     * @param s the string
     * @return int[]
     */
    private static int[] toCodePoints(String s)
    {
        // The array has one slot per code point, so a surrogate pair takes one slot.
        int[] result = new int[s.codePointCount(0, s.length())];
        for (int i = 0, j = 0; i < s.length(); j++) {
            result[j] = s.codePointAt(i);
            i += Character.charCount(result[j]);
        }
        return result;
    }

    // ------ The grammar. ------------------------------------------------------------------------

    /**
     * regExp ::= branch ( '|' branch )*
     */
    private void regExp() throws CompileException
    {
        branch();
        while (peek() == '|') {
            m_position++;
            m_output.append('|');
            branch();
        }
    }

    /**
     * branch ::= piece*
     */
    private void branch() throws CompileException
    {
        // A ')' is left unread for close() or, if no group is open, for the check in compile().
        while (m_position < m_pattern.length && peek() != '|' && peek() != ')') {
            atom();
            quantifier();
        }
    }

    /**
     * quantifier ::= ( [?*+] | '{' quantity '}' ) '?'?   (the reluctant '?' in XPath only)
     */
    private void quantifier() throws CompileException
    {
        int c = peek();
        if (c == '?' || c == '*' || c == '+') {
            m_position++;
            m_output.append((char) c);
        } else if (c == '{') {
            m_position++;
            int min = number();
            int max = min;
            if (peek() == ',') {
                m_position++;
                // "{n,}" leaves max at -1, meaning no upper bound.
                max = (peek() == '}') ? -1 : number();
            }
            if (next() != '}') {
                throw error("invalid quantifier");
            }
            // "{3,2}" is rejected, while "{2,}" passes because max is -1.
            if (max >= 0 && max < min) {
                throw error("quantifier range is out of order");
            }
            m_output.append('{').append(min);
            // "{2}" and "{2,2}" both become "{2}", and "{2,}" becomes "{2,}".
            if (max != min) {
                m_output.append(',');
                if (max >= 0) {
                    m_output.append(max);
                }
            }
            m_output.append('}');
        } else {
            return;
        }
        // In XML Schema syntax a '?' here is not taken, so atom() then rejects it as a quantifier
        // without anything to repeat.
        if (isXPath() && peek() == '?') {
            m_position++;
            m_output.append('?');
        }
    }

    /**
     * Reads a decimal number of a quantifier.
     * @return int
     * @exception CompileException if there is no number
     */
    private int number() throws CompileException
    {
        int start = m_position;
        long value = 0;
        while (peek() >= '0' && peek() <= '9') {
            // Capping the value at Integer.MAX_VALUE keeps a long run of digits from overflowing,
            // so the cast below cannot wrap.
            value = Math.min(10 * value + (next() - '0'), Integer.MAX_VALUE);
        }
        if (m_position == start) {
            throw error("a quantifier needs a number");
        }
        return (int) value;
    }

    /**
     * atom ::= normalChar | charClass | '(' regExp ')'
     */
    private void atom() throws CompileException
    {
        int c = next();
        switch (c) {
        case '(':
            if (peek() == '?') {
                m_position++;
                // Every other "(?" form, such as lookahead, is rejected in both syntaxes.
                if (!isXPath() || next() != ':') {
                    throw error("'(?' is only allowed as '(?:' in XPath");
                }
                m_output.append("(?:");
                regExp();
                close();
            } else {
                // Groups are numbered in the order their '(' appears but marked closed only after
                // their ')', so a back-reference inside its own group is rejected.
                int group = ++m_groupCount;
                m_output.append('(');
                regExp();
                close();
                m_closedGroups.set(group);
            }
            break;
        case '[':
            m_output.append(charClassExpr());
            break;
        case '.':
            // The explicit class makes '\n' and '\r' the only characters '.' excludes without the
            // 's' flag.
            m_output.append(((m_flags & DOT_ALL) != 0) ? "." : "[^\\n\\r]");
            break;
        case '\\':
            escape();
            break;
        case '?':
        case '*':
        case '+':
            throw error("quantifier without anything to repeat");
        case '{':
        case '}':
        case ']':
            // ']' must always be escaped, while '{' and '}' are literals in XML Schema syntax and
            // errors only in XPath.
            if (isXPath() || c == ']') {
                throw error("'" + (char) c + "' must be escaped");
            }
            literal(m_output, c);
            break;
        case '^':
            if (isXPath()) {
                m_output.append('^');
            } else {
                literal(m_output, c);
            }
            break;
        case '$':
            if (isXPath()) {
                // Without 'm', "\z" matches only at the very end, not before a final newline as
                // Java's '$' would.
                m_output.append(((m_flags & MULTI_LINE) != 0) ? "$" : "\\z");
            } else {
                literal(m_output, c);
            }
            break;
        default:
            literal(m_output, c);
        }
    }

    /**
     * Reads the ')' that closes a group.
     * @exception CompileException if it is missing
     */
    private void close() throws CompileException
    {
        if (next() != ')') {
            throw error("unclosed group");
        }
        m_output.append(')');
    }

    /**
     * Translates an escape outside a character class; the backslash is read.
     */
    private void escape() throws CompileException
    {
        int c = next();
        if (c >= '1' && c <= '9' && isXPath()) {
            int group = c - '0';
            // Digits are taken while the number still names an opened group. With 12 groups "\123"
            // is group 12 followed by '3', and with 5 groups "\12" is group 1 followed by '2'.
            while (peek() >= '0' && peek() <= '9' && 10 * group + peek() - '0' <= m_groupCount) {
                group = 10 * group + next() - '0';
            }
            if (!m_closedGroups.get(group)) {
                throw error("back-reference to a group that is not closed before it");
            }
            // The wrapping keeps a following digit out of the group number: group 1 followed by
            // '2' gives "(?:\1)2", not "\12".
            m_output.append("(?:\\").append(group).append(')');
            return;
        }
        String multi = multiCharEscape(c);
        if (multi != null) {
            m_output.append(multi);
        } else {
            literal(m_output, singleCharEscape(c));
        }
    }

    /**
     * Translates a multi-character escape (\s \S \i \I \c \C \d \D \w \W \p{..} \P{..}).
     * @param c the character after the backslash
     * @return String the Java class, or null if c does not begin a multi-character escape
     */
    private String multiCharEscape(int c) throws CompileException
    {
        switch (c) {
        case 's': return "[" + SPACE + "]";
        case 'S': return "[^" + SPACE + "]";
        case 'i': return "[" + NAME_START + "]";
        case 'I': return "[^" + NAME_START + "]";
        case 'c': return "[" + NAME + "]";
        case 'C': return "[^" + NAME + "]";
        case 'd': return "\\p{Nd}";
        case 'D': return "\\P{Nd}";
        case 'w': return "[^" + NON_WORD + "]";
        case 'W': return "[" + NON_WORD + "]";
        case 'p': return property(false);
        case 'P': return property(true);
        default: return null;
        }
    }

    /**
     * Translates the property of \p{..} or \P{..}: a general category or a block ("Is" + name).
     * @param isComplement true for \P
     * @return String the Java class
     */
    private String property(boolean isComplement) throws CompileException
    {
        if (next() != '{') {
            throw error("'{' expected after \\p or \\P");
        }
        int start = m_position;
        while (m_position < m_pattern.length && peek() != '}') {
            m_position++;
        }
        String name = new String(m_pattern, start, m_position - start);
        if (next() != '}') {
            throw error("unclosed property");
        }
        // The spaces around the name require a whole entry, so "u" does not match inside "Lu".
        if (CATEGORIES.indexOf(" " + name + " ") >= 0) {
            return (isComplement ? "\\P{" : "\\p{") + name + "}";
        }
        String block = null;
        // Only letters, digits and hyphens reach Character.UnicodeBlock.forName, which throws
        // IllegalArgumentException for a name it does not know.
        if (name.startsWith("Is") && name.length() > 2 && name.substring(2).matches("[a-zA-Z0-9\\-]+")) {
            if (name.equals("IsPrivateUse")) {
                // IsPrivateUse is the union of three Java blocks, which is why the block text is
                // placed inside brackets below.
                block = "\\p{InPRIVATE_USE_AREA}\\p{InSUPPLEMENTARY_PRIVATE_USE_AREA_A}"
                    + "\\p{InSUPPLEMENTARY_PRIVATE_USE_AREA_B}";
            } else {
                try {
                    block = "\\p{In" + Character.UnicodeBlock.forName(name.substring(2)) + "}";
                } catch (IllegalArgumentException e) {
                    block = null;
                }
            }
        }
        if (block == null) {
            throw error("unknown character property '" + name + "'");
        }
        return (isComplement ? "[^" : "[") + block + "]";
    }

    /**
     * Returns the character of a single-character escape.
     * @param c the character after the backslash
     * @return int the escaped character
     * @exception CompileException if c cannot be escaped
     */
    private int singleCharEscape(int c) throws CompileException
    {
        if (c == 'n') {
            return '\n';
        }
        if (c == 'r') {
            return '\r';
        }
        if (c == 't') {
            return '\t';
        }
        // The -1 returned at the end of the pattern is excluded here so that it reaches the
        // message about a trailing backslash.
        if ((c >= 0 && SINGLE_ESCAPES.indexOf(c) >= 0) || (c == '$' && isXPath())) {
            return c;
        }
        throw error((c < 0) ? "'\\' at the end of the pattern" : "invalid escape '\\" + new String(new int[] { c }, 0, 1) + "'");
    }

    /**
     * charClassExpr ::= '[' charGroup ']', with charGroup ::= ( posCharGroup | '^' posCharGroup )
     * ( '-' charClassExpr )?; the '[' is read.
     * @return String the Java class
     */
    private String charClassExpr() throws CompileException
    {
        StringBuffer items = new StringBuffer();
        // '^' negates only as the first character of the class.
        boolean isNegated = (peek() == '^');
        if (isNegated) {
            m_position++;
        }
        String subtrahend = null;
        boolean isFirst = true;
        while (true) {
            int c = peek();
            if (c < 0) {
                throw error("unclosed character class");
            }
            if (c == ']') {
                // "[]" is an error, so a ']' in first place is never a literal.
                if (isFirst) {
                    throw error("empty character class");
                }
                m_position++;
                break;
            }
            // After at least one item, "-[" starts a subtraction, which must be followed at once
            // by the closing ']', as in "[a-z-[aeiou]]".
            if (c == '-' && !isFirst && peekAt(1) == '[') {
                m_position += 2;
                subtrahend = charClassExpr();
                if (next() != ']') {
                    throw error("a subtraction must end the character class");
                }
                break;
            }
            if (c == '[') {
                throw error("'[' must be escaped in a character class");
            }
            // An unescaped '-' is accepted only in first place or just before ']': "[-a]" and
            // "[a-]" pass, and "[a-b-c]" fails at its second '-'.
            if (c == '-' && !isFirst && peekAt(1) != ']') {
                throw error("'-' must be escaped inside a character class");
            }
            m_position++;
            // Multi-character escapes are added as nested classes and can never be range ends.
            if (c == '\\' && "sSiIcCdDwWpP".indexOf(peek()) >= 0) {
                items.append(multiCharEscape(next()));
            } else {
                int from = (c == '\\') ? singleCharEscape(next()) : c;
                // A '-' followed by ']' or '[' does not start a range; it is handled as a trailing
                // literal or a subtraction.
                if (peek() == '-' && peekAt(1) != ']' && peekAt(1) != '[') {
                    m_position++;
                    int to = next();
                    if (to == '\\') {
                        to = singleCharEscape(next());
                    } else if (to == '[') {
                        throw error("'[' must be escaped in a character class");
                    }
                    // Ends are compared as code points after escapes are resolved, so "[\n-\r]" is
                    // valid.
                    if (to < from) {
                        throw error("character range is out of order");
                    }
                    literal(items, from);
                    items.append('-');
                    literal(items, to);
                } else {
                    literal(items, from);
                }
            }
            isFirst = false;
        }
        String result = (isNegated ? "[^" : "[") + items + "]";
        // "[a-z-[aeiou]]" becomes "[[a-z]&&[^[aeiou]]]".
        return (subtrahend != null) ? "[" + result + "&&[^" + subtrahend + "]]" : result;
    }

    // ------ Helpers. ----------------------------------------------------------------------------

    /**
     * Appends a character to a Java pattern so that it stands for itself.
     * @param output the Java pattern
     * @param c the character
     */
    private static void literal(StringBuffer output, int c)
    {
        // Only ASCII letters and digits are copied as they are; everything else becomes "\x{hex}",
        // so no Java metacharacter stays active. For example, '.' becomes "\x{2e}".
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
            output.append((char) c);
        } else {
            output.append("\\x{").append(Integer.toHexString(c)).append('}');
        }
    }

    /**
     * Returns whether the XPath syntax is selected.
     * @return boolean
     */
    private boolean isXPath()
    {
        return (m_flags & XPATH) != 0;
    }

    /**
     * Returns the next code point without reading it, or -1 at the end.
     * @return int
     */
    private int peek()
    {
        return peekAt(0);
    }

    /**
     * Returns a code point ahead without reading it, or -1 past the end.
     * @param ahead how far ahead
     * @return int
     */
    private int peekAt(int ahead)
    {
        // -1 is never a code point, so tests like peek() == '|' fail at the end of the pattern.
        return (m_position + ahead < m_pattern.length) ? m_pattern[m_position + ahead] : -1;
    }

    /**
     * Reads the next code point, or returns -1 at the end.
     * @return int
     */
    private int next()
    {
        return (m_position < m_pattern.length) ? m_pattern[m_position++] : -1;
    }

    /**
     * Creates the exception for an error at the current position.
     * @param message what is wrong
     * @return CompileException
     */
    private CompileException error(String message)
    {
        // The position counts code points, but CompileException takes a char offset, so a
        // surrogate pair counts as two here.
        int offset = m_source.offsetByCodePoints(0, Math.min(m_position, m_pattern.length));
        return new CompileException(message, m_source, offset);
    }
}
