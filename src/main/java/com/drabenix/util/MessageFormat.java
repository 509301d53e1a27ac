package com.drabenix.util;

/**
 * A minimal message formatter: every placeholder {n} in a pattern is replaced by the text of
 * argument n. Placeholders without a matching argument and all other text are kept as they are.
 */
public final class MessageFormat
{
    /**
     * Disallow construction of utility class.
     */
    private MessageFormat()
    {
    }

    /**
     * Fills the {n} placeholders of the pattern with the arguments.
     * @param pattern the pattern
     * @param args the arguments, or null
     * @return String the formatted text
     */
    public static String format(String pattern, Object[] args)
    {
        if (pattern == null) {
            return null;
        }
        // With no arguments, or no '{' at all, nothing can be replaced, so the pattern itself is
        // returned.
        if (args == null || pattern.indexOf('{') < 0) {
            return pattern;
        }
        int length = pattern.length();
        StringBuffer buffer = new StringBuffer(length + 32);
        int i = 0;
        while (i < length) {
            char c = pattern.charAt(i);
            if (c == '{') {
                int j = i + 1;
                int index = 0;
                // At most 9 digits are read, because j - i stays below 10. The index therefore
                // stays under 1,000,000,000 and cannot overflow an int.
                while (j < length && pattern.charAt(j) >= '0' && pattern.charAt(j) <= '9' && j - i < 10) {
                    index = index * 10 + (pattern.charAt(j) - '0');
                    j++;
                }
                // A placeholder needs at least one digit, a closing '}' and an existing argument.
                // Otherwise the '{' is copied as text and scanning resumes after it. For example,
                // "{x}" stays as it is, and so does "{5}" with two arguments. A null argument is
                // written as "null".
                if (j > i + 1 && j < length && pattern.charAt(j) == '}' && index < args.length) {
                    buffer.append(String.valueOf(args[index]));
                    i = j + 1;
                    continue;
                }
            }
            buffer.append(c);
            i++;
        }
        return buffer.toString();
    }
}
