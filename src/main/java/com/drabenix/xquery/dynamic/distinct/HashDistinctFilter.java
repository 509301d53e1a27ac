package com.drabenix.xquery.dynamic.distinct;

import com.drabenix.validation.TypeProperties;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisTools;

/**
 * Compares a list of values against each other for the purpose of finding
 * distinct ones.
 *
 * <p> Maintains a basic table of {@link DistinctBucketEntry}s, indexed by
 * <code>hashCode</code>. When {@link #add(int, TypedValue)}ing a
 * new {@link com.drabenix.xml.types.TypedValue} to a bucket, the hash code is used
 * to index into the list, as an optimization.
 *
 */
public class HashDistinctFilter {

    /**
     * Array of linked lists of {@link DistinctBucketEntry}s.
     */
    private final DistinctBucketEntry[] m_buckets;

    /**
     * Total number of <code>buckets</code> in this instance.
     */
    private final int m_size;

    /**
     * Bit mask used to convert absolute hash codes to bucket index.
     */
    private final int m_modulo;

    /**
     * Cursor into the bucket chain set by begin() and advanced by next(); it carries state between
     * the two calls.
     */
    private DistinctBucketEntry m_current;
  
    /**
     * When true, untyped values are normalised to one type id and matches also require comparable
     * or both-numeric types.
     */
    private final boolean m_isUntyped;

    /**
     * Field DEFAULT_INITIAL_SIZE.
     */
    protected static final int DEFAULT_INITIAL_SIZE = 2048;

    /**
     * The class is loaded lazily by name and cached in a static field shared by all the
     * descriptors below; these describe the constructor and methods for generated code.
     */
    public static final ClassInfo CLASS = new ClassInfo(HashDistinctFilter.cachedHashDistinctFilterClass == null ? (HashDistinctFilter.cachedHashDistinctFilterClass = classForName("com.drabenix.xquery.dynamic.distinct.HashDistinctFilter")) : HashDistinctFilter.cachedHashDistinctFilterClass);

    public static final MethodInfo CONSTRUCTOR = new ConstructorInfo(HashDistinctFilter.cachedHashDistinctFilterClass == null ? (HashDistinctFilter.cachedHashDistinctFilterClass = classForName("com.drabenix.xquery.dynamic.distinct.HashDistinctFilter")) : HashDistinctFilter.cachedHashDistinctFilterClass,
                                                                     boolean.class);
  
    public static final MethodInfo ADD = new MethodInfo(HashDistinctFilter.cachedHashDistinctFilterClass == null ? (HashDistinctFilter.cachedHashDistinctFilterClass = classForName("com.drabenix.xquery.dynamic.distinct.HashDistinctFilter")) : HashDistinctFilter.cachedHashDistinctFilterClass,
                                                        "add",
                                                        new Class[] {
                                                            int.class,
                                                            HashDistinctFilter.cachedTypedValueClass == null ? (HashDistinctFilter.cachedTypedValueClass = classForName("com.drabenix.xml.types.TypedValue")) : HashDistinctFilter.cachedTypedValueClass
                                                        },
                                                        void.class);
  
    public static final MethodInfo BEGIN = new MethodInfo(HashDistinctFilter.cachedHashDistinctFilterClass == null ? (HashDistinctFilter.cachedHashDistinctFilterClass = classForName("com.drabenix.xquery.dynamic.distinct.HashDistinctFilter")) : HashDistinctFilter.cachedHashDistinctFilterClass,
                                                          "begin",
                                                          int.class,
                                                          boolean.class);
  
    public static final MethodInfo FLUSH = new MethodInfo(HashDistinctFilter.cachedHashDistinctFilterClass == null ? (HashDistinctFilter.cachedHashDistinctFilterClass = classForName("com.drabenix.xquery.dynamic.distinct.HashDistinctFilter")) : HashDistinctFilter.cachedHashDistinctFilterClass,
                                                          "flush",
                                                          void.class);
  
    public static final MethodInfo NEXT = new MethodInfo(HashDistinctFilter.cachedHashDistinctFilterClass == null ? (HashDistinctFilter.cachedHashDistinctFilterClass = classForName("com.drabenix.xquery.dynamic.distinct.HashDistinctFilter")) : HashDistinctFilter.cachedHashDistinctFilterClass,
                                                         "next",
                                                         new Class[] {
                                                             int.class,
                                                             HashDistinctFilter.cachedTypedValueClass == null ? (HashDistinctFilter.cachedTypedValueClass = classForName("com.drabenix.xml.types.TypedValue")) : HashDistinctFilter.cachedTypedValueClass
                                                         },
                                                         HashDistinctFilter.cachedTypedValueClass == null ? (HashDistinctFilter.cachedTypedValueClass = classForName("com.drabenix.xml.types.TypedValue")) : HashDistinctFilter.cachedTypedValueClass);
  
    /**
     * Constructs and initializes an instance with the default number of
     * buckets.
     *
     * @param isUntyped whether values are compared by the untyped rules
     */
    public HashDistinctFilter(boolean isUntyped) {
        m_isUntyped = isUntyped;
        m_buckets = new DistinctBucketEntry[DEFAULT_INITIAL_SIZE];
        m_size = DEFAULT_INITIAL_SIZE;
        // Masking only spreads values over all buckets when the size is a power of two; 2048 gives
        // mask 2047, e.g. hash 4097 goes to bucket 1.
        m_modulo = m_size - 1; // assumes power of 2 for the size
        m_current = null;
    } 

    /**
     * Adds a copy of the specified {@link TypedValue} to the bucket selected
     * by its hash code. Empty values are ignored.
     *
     * @param hashValue hash code of the value
     * @param typedValue TypedValue to be added
     */
    public void add(int hashValue, TypedValue typedValue) {
        assert typedValue != null
            : "DistinctFilter::add(): typedValue is null.";

        // Empty items cannot be members of the distinct set.
        if (!typedValue.isEmpty()) {
            // The mask also keeps negative hash codes in range, e.g. -1 maps to bucket 2047.
            int index = (hashValue & m_modulo);
            DistinctBucketEntry entry =
                new DistinctBucketEntry(hashValue, typedValue.copyValue(true));
            if (m_buckets[index] == null) { // empty bucket
                m_buckets[index] = entry;
            } else { // non-empty bucket
                // Insert first in list.
                entry.m_next = m_buckets[index];
                m_buckets[index] = entry;
            } 
        }
        return;
    }

    public boolean begin(int hashCode) {
        // Must use the same hash as the later next() calls, or the wrong chain is searched.
        int index = (hashCode & m_modulo);
        m_current = m_buckets[index];
        return m_current != null;
    }
  
    /**
     * Returns the first entry after the cursor with an equal hash, and under untyped rules a
     * compatible type, or null. Repeated calls continue the scan, so a caller can test candidates
     * one by one.
     */
    public TypedValue next(int hashValue, TypedValue typedValue) {
        assert (typedValue != null) && !typedValue.isEmpty() 
            : "UntypedDistinctFilter::next(): typedValue is null or empty.";

        TypedValue ret = null;
        int type = typedValue.getTypeId();
        // Untyped values are compared under a single type id.
        if (m_isUntyped && AnalysisTools.isUntyped(type))
            type = 48;

        while (m_current != null) {
            TypedValue curTypedValue = m_current.m_typedValue;
            int curHashValue = m_current.m_hashCode;
            int curValueType = curTypedValue.getTypeId();
            // The cursor is advanced before the test, so the next call resumes after a returned
            // entry.
            m_current = m_current.m_next;
            if (curHashValue == hashValue) {
                // For untyped, an entry with the same hash code is only a
                // candidate if its type is comparable with the searched type,
                // or if both types are numeric.
                if (!m_isUntyped || 
                    (TypeProperties.areComparable(type, curValueType) ||
                     (AnalysisTools.isNumeric(type) &&
                      AnalysisTools.isNumeric(curValueType)))) {
                    ret = curTypedValue;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Prepares this instance to be used again by doing away with old contents
     * of buckets. Does <i>not</i> deallocate the existing bucket array; the
     * values held by the current bucket entries are released so that they
     * may have their contents reclaimed.
     */
    public void flush() {
        // Cycle through all buckets and release the value of each entry,
        // following each "m_next" link until it is <code>null</code>.
        for (int i = 0; i < m_size; i++) {
            for (DistinctBucketEntry cur = m_buckets[i]; cur != null;
                cur = cur.m_next) {
                cur.m_typedValue.release();
                cur.m_typedValue = null;
            } 
            // Clearing the head leaves the table empty; entries become unreachable after their
            // values are released.
            m_buckets[i] = null; // release current buckets
        } 
    } 

    static Class cachedHashDistinctFilterClass;
    static Class cachedTypedValueClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
