package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.validation.SchemaComponent;

/**
 * xs:anyType (type id 1), the root of the type hierarchy. It holds the lexical window every
 * typed value is built on: a character array, an offset and a length, shared with the source it
 * was attached to until the value allocates its own characters. It implements the behaviour the
 * subtypes share; they add parsing, validation, canonical forms, comparison and casting.
 */
public class XSAnyType implements TypedValue
{
    /**
     * This field contains the empty character array.
     */
    protected static final char[] EMPTY_ARRAY = new char[0];

    /**
     * This field contains the characters the value is attached to.
     */
    protected char[] m_array = EMPTY_ARRAY;

    /**
     * This field contains the offset of the first character of the lexical form.
     */
    protected int m_offset;

    /**
     * This field contains the length of the lexical form.
     */
    protected int m_length;

    /**
     * This field tells whether the value is the empty sequence.
     */
    protected boolean m_empty = true;

    /**
     * This field contains the schema type the value is annotated with, or null.
     */
    protected SchemaComponent m_type;

    /**
     * This constructor creates an empty value.
     */
    public XSAnyType()
    {
    }

    /**
     * Returns the type id.
     * @return int
     */
    public int getTypeId()
    {
        return 1;
    }

    /**
     * Returns the id of the primitive type the value belongs to (for casting).
     * @return int
     */
    protected int getPrimitiveId()
    {
        return getTypeId();
    }

    /**
     * Returns the white space facet applied when the value is cast from a string.
     * @return int
     */
    protected int getWhitespace()
    {
        return Lexical.PRESERVE;
    }

    /**
     * @see TypedValue#getTypeName()
     */
    public CharArrayReference getTypeName()
    {
        return DataTypes.NAMES[getTypeId()];
    }

    /**
     * @see TypedValue#getType()
     */
    public Type getType()
    {
        return m_type;
    }

    /**
     * @see TypedValue#annotate(SchemaComponent)
     */
    public void annotate(SchemaComponent type)
    {
        m_type = type;
    }

    /**
     * @see Item#getTypedValue()
     */
    public TypedValue getTypedValue()
    {
        return this;
    }

    /**
     * @see Item#getUniqueId()
     */
    public UniqueId getUniqueId()
    {
        return null;
    }

    //-- state ------------------------------------------------------------------------------------

    /**
     * Called whenever the lexical form changes, so subclasses can drop what they parsed.
     */
    protected void changed()
    {
    }

    /**
     * @see TypedValue#isEmpty()
     */
    public boolean isEmpty()
    {
        return m_empty;
    }

    /**
     * @see TypedValue#makeEmpty()
     */
    public void makeEmpty()
    {
        m_empty = true;
        // Going back to the shared empty array drops the reference to the former source
        // characters.
        m_array = EMPTY_ARRAY;
        m_offset = 0;
        m_length = 0;
        // changed() runs last, so subclasses reset cached state only after the fields hold the new
        // form.
        changed();
    }

    /**
     * @see TypedValue#attach(char[], int, int)
     */
    public void attach(char[] array, int offset, int length)
    {
        // The array is shared, not copied, so later writes to it show through. A null array
        // becomes the empty array.
        m_array = array == null ? EMPTY_ARRAY : array;
        m_offset = offset;
        m_length = length;
        // Any attach, even of length zero, makes the value non-empty: an attached "" is a
        // zero-length string, not the empty sequence.
        m_empty = false;
        changed();
    }

    /**
     * @see TypedValue#attach(CharArrayReference)
     */
    public void attach(CharArrayReference reference)
    {
        // A typed value is checked first so that its emptiness is kept; attaching its raw window
        // would turn an empty value into "".
        if (reference instanceof TypedValue) {
            attach((TypedValue) reference);
        }
        else if (reference == null) {
            makeEmpty();
        }
        else {
            attach(reference.getArray(), reference.getOffset(), reference.getLength());
        }
    }

    /**
     * @see TypedValue#attach(TypedValue)
     */
    public void attach(TypedValue value)
    {
        if (value == null || value.isEmpty()) {
            makeEmpty();
        }
        else {
            attach(value.getArray(), value.getOffset(), value.getLength());
        }
    }

    /**
     * @see TypedValue#attach(String)
     */
    public void attach(String s)
    {
        if (s == null) {
            makeEmpty();
        }
        else {
            // toCharArray returns a new array, so the value never shares characters with the
            // string.
            char[] array = s.toCharArray();
            attach(array, 0, array.length);
        }
    }

    /**
     * Gives the value a private, writable buffer of exactly the given length, which the caller
     * fills through getArray() and getOffset().
     * @param length the number of characters
     */
    public void allocate(int length)
    {
        // The new array is owned by this value alone, so writing into it affects no other holder.
        attach(new char[length], 0, length);
    }

    /**
     * Marks the lexical form as canonical. Values keep no flag for it: canonicalize() leaves a
     * canonical form as it is.
     */
    public void markAsCanonical()
    {
    }

    //-- casting ----------------------------------------------------------------------------------

    /**
     * Tells whether a value of the given primitive type may be cast to this type.
     * @param primitiveId the primitive type id of the source
     * @return boolean
     */
    protected boolean accepts(int primitiveId)
    {
        return true;
    }

    /**
     * Converts a non-empty value of an accepted type into this value. By default the canonical
     * form of the source goes through the white space facet and must be valid for this type.
     * @param value the value
     * @return boolean false when the result is not a valid value of this type
     */
    protected boolean convert(TypedValue value)
    {
        // The source is read in canonical form, e.g. a boolean "1" arrives as "true"; this type's
        // white space facet is then applied.
        attach(Lexical.whitespace(canonicalOf(value), getWhitespace()));
        return isValid();
    }

    /**
     * Casts by the XQuery casting rules; an annotated value must also satisfy the facets of its
     * schema type.
     * @see TypedValue#castFrom(TypedValue)
     */
    public void castFrom(TypedValue value) throws TLException
    {
        if (value == null || value.isEmpty()) {
            makeEmpty();
            return;
        }
        // && binds tighter than ||, so schema facets are checked only for annotated values, and
        // convert runs only for accepted primitive types.
        if (!accepts(primitiveOf(value)) || !convert(value)
            || m_type != null && !m_type.isValid(null, this)) {
            // The source text is read before makeEmpty, for the message; a failed cast always
            // leaves this value empty.
            String text = value.toString();
            makeEmpty();
            throw Lexical.invalidCast(text, getTypeName());
        }
    }

    /**
     * @see TypedValue#castableFrom(TypedValue)
     */
    public boolean castableFrom(TypedValue value)
    {
        try {
            // This casts into this value, so a successful test leaves the converted form attached
            // and a failed one leaves the value empty.
            castFrom(value);
            return true;
        }
        catch (TLException e) {
            return false;
        }
    }

    /**
     * Returns the primitive type id of a value.
     */
    static int primitiveOf(TypedValue value)
    {
        // Values outside this hierarchy fall back to their type id.
        return value instanceof XSAnyType ? ((XSAnyType) value).getPrimitiveId() : value.getTypeId();
    }

    /**
     * Returns the canonical lexical form of a value without changing it.
     */
    static String canonicalOf(TypedValue value)
    {
        return value instanceof XSAnyType ? ((XSAnyType) value).canonicalString() : value.toString();
    }

    //-- validation, canonical form, comparison ---------------------------------------------------

    /**
     * Tells whether the lexical form is valid for the type. Subclasses check their grammar.
     * @return boolean
     */
    protected boolean isValid()
    {
        return true;
    }

    /**
     * Checks the lexical form against the built-in type and, when the value is annotated, against
     * the facets of its schema type.
     * @see TypedValue#validate()
     */
    public boolean validate()
    {
        // An empty value is never valid.
        return !m_empty && isValid() && (m_type == null || m_type.isValid(null, this));
    }

    /**
     * Returns the canonical lexical form (the result of a cast to xs:string).
     * @return String
     */
    protected String canonicalString()
    {
        return Lexical.whitespace(toString(), getWhitespace());
    }

    /**
     * @see TypedValue#canonicalize()
     */
    public TypedValue canonicalize()
    {
        if (!m_empty && isValid()) {
            String canonical = canonicalString();
            // Reattaching only on a change keeps the shared window when the form is already
            // canonical; invalid forms are left as they are.
            if (!equals(canonical)) {
                attach(canonical);
            }
        }
        return this;
    }

    /**
     * Compares the canonical forms character by character.
     * @see TypedValue#compare(TypedValue)
     */
    public int compare(TypedValue value) throws TLException
    {
        int result = canonicalString().compareTo(canonicalOf(value));
        // String.compareTo returns a distance, e.g. "c" against "a" gives 2; it is reduced to 1.
        return result < 0 ? -1 : (result > 0 ? 1 : 0);
    }

    /**
     * The effective boolean value of a string-like value: true unless it has no characters.
     * @see TypedValue#effectiveBooleanValue()
     */
    public boolean effectiveBooleanValue()
    {
        // Both the empty sequence and an attached zero-length form are false.
        return !m_empty && m_length > 0;
    }

    //-- copying ----------------------------------------------------------------------------------

    /**
     * @see TypedValue#copyValue(boolean)
     */
    public TypedValue copyValue(boolean deep)
    {
        XSAnyType copy;
        try {
            // Every subclass needs a public no-argument constructor; without one the copy fails
            // with IllegalStateException.
            copy = (XSAnyType) getClass().newInstance();
        }
        catch (Exception e) {
            throw new IllegalStateException("XSAnyType::copyValue(): " + e);
        }
        copy.copyFrom(this, deep);
        return copy;
    }

    /**
     * Makes this value a copy of another of the same class.
     * @param other the value to copy
     * @param deep whether the characters are copied rather than shared
     */
    protected void copyFrom(XSAnyType other, boolean deep)
    {
        if (other.m_empty) {
            makeEmpty();
        }
        else if (deep) {
            // A deep copy holds only the window, rebased at offset 0; e.g. offset 10 and length 3
            // give a 3-character array.
            char[] array = new char[other.m_length];
            System.arraycopy(other.m_array, other.m_offset, array, 0, other.m_length);
            attach(array, 0, array.length);
        }
        else {
            attach(other.m_array, other.m_offset, other.m_length);
        }
        // The schema annotation is carried over; attach does not touch it, so its place after
        // attach does not matter.
        m_type = other.m_type;
    }

    //-- CharArrayReference -----------------------------------------------------------------------

    /**
     * @see CharArrayReference#getArray()
     */
    public char[] getArray()
    {
        return m_array;
    }

    /**
     * @see CharArrayReference#getOffset()
     */
    public int getOffset()
    {
        return m_offset;
    }

    /**
     * @see CharArrayReference#getLength()
     */
    public int getLength()
    {
        return m_length;
    }

    /**
     * @see CharSequence#length()
     */
    public int length()
    {
        return m_length;
    }

    /**
     * @see CharSequence#charAt(int)
     */
    public char charAt(int index)
    {
        // The index is relative to the window: array position m_offset + index.
        return m_array[m_offset + index];
    }

    /**
     * @see CharSequence#subSequence(int, int)
     */
    public CharSequence subSequence(int start, int end)
    {
        return getSubSequence(start, end);
    }

    /**
     * @see CharArrayReference#getSubSequence(int, int)
     */
    public CharArrayReference getSubSequence(int start, int end)
    {
        // Start and end are relative to the window, and the result shares the array; e.g. offset 4
        // with (1, 3) covers array positions 5 and 6.
        return new CharString(m_array, m_offset + start, end - start);
    }

    /**
     * Returns a copy of the value as a new holder of the same type.
     * @see CharArrayReference#copy(boolean)
     */
    public CharArrayReference copy(boolean deep)
    {
        return copyValue(deep);
    }

    /**
     * Values are not pooled; releasing one does nothing.
     * @see CharArrayReference#release()
     */
    public void release()
    {
    }

    /**
     * @see CharArrayReference#indexOf(char)
     */
    public int indexOf(char c)
    {
        return indexOf(c, 0);
    }

    /**
     * @see CharArrayReference#indexOf(char, int)
     */
    public int indexOf(char c, int from)
    {
        // A negative start is treated as 0; the result is relative to the window.
        for (int i = from < 0 ? 0 : from; i < m_length; i++) {
            if (m_array[m_offset + i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @see CharArrayReference#equals(CharSequence)
     */
    public boolean equals(CharSequence cs)
    {
        if (cs == null || cs.length() != m_length) {
            return false;
        }
        for (int i = 0; i < m_length; i++) {
            if (m_array[m_offset + i] != cs.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @see Object#equals(Object)
     */
    public boolean equals(Object o)
    {
        return o instanceof CharSequence && equals((CharSequence) o);
    }

    /**
     * Returns the hash code of the characters, computed as String does; a date or time hashes
     * its instant, as it compares, so equal values of other lexical forms or timezones hash alike.
     * @see Object#hashCode()
     */
    public int hashCode()
    {
        Temporal fields = Temporal.fieldsOf(this);
        if (fields != null) {
            return fields.instant().stripTrailingZeros().hashCode();
        }
        int h = 0;
        for (int i = 0; i < m_length; i++) {
            // Same formula as String.hashCode; e.g. "ab" gives 31*97+98 = 3105.
            h = 31 * h + m_array[m_offset + i];
        }
        return h;
    }

    /**
     * Compares the characters with another character sequence.
     * @see Comparable#compareTo(Object)
     */
    public int compareTo(Object o)
    {
        if (!(o instanceof CharSequence)) {
            throw new UnsupportedOperationException("XSAnyType::compareTo(): not a CharSequence.");
        }
        CharSequence cs = (CharSequence) o;
        int n = Math.min(m_length, cs.length());
        for (int i = 0; i < n; i++) {
            char a = m_array[m_offset + i];
            char b = cs.charAt(i);
            if (a != b) {
                // Returns the character difference, not -1/0/1: "a" against "c" gives -2. On a
                // common prefix the length difference decides.
                return a - b;
            }
        }
        return m_length - cs.length();
    }

    /**
     * Returns the lexical form as it is held.
     * @see Object#toString()
     */
    public String toString()
    {
        // The empty sequence prints as "", the same as a zero-length form.
        return m_empty ? "" : new String(m_array, m_offset, m_length);
    }

    //-- helpers for the subtypes -----------------------------------------------------------------

    /**
     * Returns the lexical form with leading and trailing white space removed.
     * @return String
     */
    protected String trimmed()
    {
        int start = m_offset;
        int end = m_offset + m_length;
        while (start < end && Lexical.isWhitespace(m_array[start])) {
            start++;
        }
        while (end > start && Lexical.isWhitespace(m_array[end - 1])) {
            end--;
        }
        // Returns a new string; the held window is unchanged.
        return new String(m_array, start, end - start);
    }
}
