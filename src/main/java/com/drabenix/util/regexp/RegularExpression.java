package com.drabenix.util.regexp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.regexp.compile.CompileException;

import java.nio.CharBuffer;
import java.util.regex.Pattern;

/**
 * A regular expression in the XML Schema syntax or in the XPath syntax (see the flags of
 * {@link #compile(int)}), carried out by java.util.regex. Once compiled it does not change, so one
 * instance can serve any number of matches at once; the state of a match is kept in a
 * {@link RegularMatchState}.
 */
public class RegularExpression
{
    /**
     * This field contains the regular expression as written.
     */
    private final CharArrayReference m_literalForm;

    /**
     * This field contains the compiled pattern, or null before compilation.
     */
    private Pattern m_pattern;

    /**
     * This constructor creates a regular expression; it must be compiled before use.
     * @param pattern the regular expression as written
     */
    public RegularExpression(CharArrayReference pattern)
    {
        assert pattern != null : "RegularExpression(): pattern is null.";
        // The literal form is a CharString built from the pattern's string form, not the given
        // reference.
        m_literalForm = new CharString(pattern.toString());
    }

    /**
     * Compiles the regular expression in the XML Schema syntax, with no flags.
     * @exception CompileException if the regular expression is not valid
     */
    public final void compile() throws CompileException
    {
        // Flags 0 mean the XML Schema syntax with no options.
        compile(0);
    }

    /**
     * Compiles the regular expression.
     * @param flags the sum of the flags: 1 ('s', '.' matches newlines), 2 ('m', '^' and '$'
     *   match at line ends), 4 ('i', case is ignored), 8 ('x', whitespace outside character
     *   classes is removed) and 16 (the XPath syntax rather than the XML Schema syntax)
     * @exception CompileException if the regular expression is not valid
     */
    public final void compile(int flags) throws CompileException
    {
        // If Translator throws, m_pattern keeps its earlier value; compiling again replaces it,
        // with the new flags.
        m_pattern = Translator.compile(m_literalForm.toString(), flags);
    }

    /**
     * Returns whether the regular expression is compiled.
     * @return boolean
     */
    public final boolean isCompiled()
    {
        return m_pattern != null;
    }

    /**
     * Returns whether the regular expression matches the whole input.
     * @param input the input
     * @return boolean
     */
    public final boolean match(CharArrayReference input)
    {
        // Checked only when assertions are enabled; without a compiled pattern the call fails.
        assert m_pattern != null : "RegularExpression::match(): not compiled.";
        // matches() requires the whole input to match, not a part of it.
        return m_pattern.matcher(wrap(input)).matches();
    }

    /**
     * Returns whether the regular expression matches the whole input.
     * @param input the input
     * @return boolean
     */
    public final boolean match(String input)
    {
        assert m_pattern != null : "RegularExpression::match(): not compiled.";
        return m_pattern.matcher(input).matches();
    }

    /**
     * Returns whether the regular expression matches some part of the input.
     * @param input the input
     * @return boolean
     */
    public final boolean matchSubString(CharArrayReference input)
    {
        assert m_pattern != null : "RegularExpression::matchSubString(): not compiled.";
        // find() accepts a match anywhere in the input.
        return m_pattern.matcher(wrap(input)).find();
    }

    /**
     * Looks for the first match that begins at or after from and ends at or before to, and
     * records it in the match state. '^' still means the start of the whole input, and lookups
     * around the range see the whole input.
     * @param state the state that receives the match
     * @param input the input
     * @param from where the search begins, relative to the input
     * @param to where the range ends, relative to the input
     * @return boolean true if a match was found
     */
    public final boolean matchSubString(RegularMatchState state, CharArrayReference input, int from, int to)
    {
        assert m_pattern != null : "RegularExpression::matchSubString(): not compiled.";
        assert state != null : "RegularExpression::matchSubString(): state is null.";
        // The whole input is passed along with the range, so lookarounds can see past from and to.
        return state.find(m_pattern, input, wrap(input), from, to);
    }

    /**
     * Returns the regular expression as written.
     * @return CharArrayReference
     */
    public final CharArrayReference getLiteralForm()
    {
        return m_literalForm;
    }

    /**
     * Returns the regular expression as written.
     * @return String
     */
    public String toString()
    {
        return m_literalForm.toString();
    }

    /**
     * Returns the characters of a reference as a sequence, without copying them.
     * @param input the reference
     * @return CharSequence
     */
    static CharSequence wrap(CharArrayReference input)
    {
        // Index 0 of the sequence is the reference's first character, so with offset 5 and length
        // 3, charAt(0) is array[5]. The array is shared, not copied.
        return CharBuffer.wrap(input.getArray(), input.getOffset(), input.getLength());
    }
}
