package com.drabenix.util;

/**
 * A version number such as a Java version: "1.4.2_05", "1.8.0_392", "17.0.21" or "21-ea".
 * Its numeric parts, separated by '.', '_' or '-', are compared in order, a missing part
 * counting as 0; parsing stops at the first part that does not start with a digit.
 */
public class Version implements Comparable
{
    /**
     * The version 1.4.2_05 of the Java runtime.
     */
    public static final Version JRE_1_4_2_05 = new Version("1.4.2_05");

    /**
     * This field contains the text of the version.
     */
    private final String m_text;

    /**
     * This field contains the numeric parts.
     */
    private final int[] m_parts;

    /**
     * This constructor parses a version number.
     * @param text the version number
     */
    public Version(String text)
    {
        m_text = (text != null) ? text : "";
        // Each part takes at least one digit, so the text never has more parts than characters;
        // the extra slot covers the empty text.
        int[] parts = new int[m_text.length() + 1];
        int count = 0;
        int i = 0;
        int length = m_text.length();
        while (i < length) {
            char c = m_text.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }
            long value = 0;
            while (i < length && (c = m_text.charAt(i)) >= '0' && c <= '9') {
                // Digits after the value reaches Integer.MAX_VALUE are skipped, so the long cannot
                // overflow. For example, "99999999999" gives 2147483647.
                if (value < Integer.MAX_VALUE) {
                    value = value * 10 + (c - '0');
                }
                i++;
            }
            parts[count++] = (int) Math.min(value, Integer.MAX_VALUE);
            // One separator is taken, and the outer loop then stops at a part that does not start
            // with a digit. "21-ea" gives the single part 21.
            if (i < length && (c == '.' || c == '_' || c == '-')) {
                i++;
            }
            else {
                break;
            }
        }
        m_parts = new int[count];
        System.arraycopy(parts, 0, m_parts, 0, count);
    }

    /**
     * Compares with another version part by part.
     * @param o the other version
     * @return int negative, zero or positive as this version is lower, equal or higher
     */
    public int compareTo(Object o)
    {
        // Comparing with anything but a Version throws ClassCastException.
        int[] other = ((Version) o).m_parts;
        int max = (m_parts.length > other.length) ? m_parts.length : other.length;
        for (int i = 0; i < max; i++) {
            // A missing part counts as 0, so "17" equals "17.0.0".
            int a = (i < m_parts.length) ? m_parts[i] : 0;
            int b = (i < other.length) ? other[i] : 0;
            if (a != b) {
                return (a < b) ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Returns the text of the version.
     */
    public String toString()
    {
        return m_text;
    }
}
