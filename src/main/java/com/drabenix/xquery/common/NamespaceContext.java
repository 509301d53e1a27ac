package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.NamespaceResolver;
import com.drabenix.util.xml.ReverseNamespaceResolver;

/**
 * Holds one scope of prefix-to-namespace bindings in a flat array searched linearly, so lookups
 * cost time proportional to the number of explicit mappings.
 */
public class NamespaceContext implements NamespaceResolver,
                                         ReverseNamespaceResolver {

  // Constants: ---------------------------------------------------------------

  /** Literal for the reserved prefix of namespace definitions. */
  public static final CharString XMLNS = new CharString("xmlns");

  // Attributes: --------------------------------------------------------------

  /** Default namespace mapping. */
  private CharArrayReference m_default = null;

  /** Default prefix to be used for attributes of default namepace. */
  private CharArrayReference m_defaultAttributePrefix = null;

  /**
   * Flat mapping buffer where even- numbered members represent prefixes and
   * odd-numbered ones represent the namespaces they point to.
   */
  private CharArrayReference[] m_mappings = new CharArrayReference[DEFAULT_BUFFER_SIZE];

  /** Number of non-default mapping definitions. */
  private int m_numberOfExplicit = 0;

  /** Mapping have been compiled into an index table */
  private int[] m_compiled = null;

  // Constants: ---------------------------------------------------------------

  /** Default size of the non-default mapping array.*/
  private static final int DEFAULT_BUFFER_SIZE = 4;

  /** Initial size of the prefix-to-be allocation buffer. */
  private static final int PREFIX_BUFFER_SIZE = 2;

  /** Indicates defualt values, i.e. undefined nested context. */
  private static final int LOCAL = - 1;

  // Methods: -----------------------------------------------------------------

  /**
   * Resolves a prefix into a namespace.
   *
   * @param prefix Prefix.
   * @return Namespace, if corresponding prefix can be resolved; null,
   * otherwise.
   */
  public CharArrayReference resolve(CharArrayReference prefix) {

    CharArrayReference result = null;

    if (prefix != null) {

      int offset = 0;

      // Search all explicit mappings:
      for (int i = 0; i < m_numberOfExplicit; i ++) {

          // The default namespace is never consulted here, so an unprefixed name resolves to null
          // rather than to m_default.
          if (prefix.equals(m_mappings[offset])) {

            result = m_mappings[offset + 1];
            break;

          } // if ...

          offset += 2;

      } // for i

    } // if ...

    return result;

  } // resolve()


  /**
   * Resolve a namespace URI into a prefix.
   *
   * @param namespaceURI Namespace URI.
   * @param isAttribute Indicates whether or not the prefix should be resolved
   * for an attribute.
   * @return Prefix, if corresponding prefix can be resolved; null,
   * otherwise.
   */
  public CharArrayReference resolveReverse(CharArrayReference namespaceURI,
                                           boolean isAttribute) {

    CharArrayReference result = null;

    if (namespaceURI != null) {

      // Check the default namespace mapping:
      if (m_default == null || ! m_default.equals(namespaceURI)) {

        CharArrayReference[] mappings = m_mappings;

        // Starts at 1 because namespaces sit at odd slots; the prefix of a hit is the slot just
        // before it.
        int offset = 1;

        // Search all explicit mappings:
        for (int i = 0; i < m_numberOfExplicit; i ++) {

          // The first match wins, so when several prefixes share one URI the earliest defined
          // prefix is returned.
          if (namespaceURI.equals(mappings[offset])) {

            result = mappings[offset - 1];
            break;

          } // if ...

          offset += 2;

        } // for i

      // Matched default namespace:
      } else {

        // Attribute default namespace must be prefixed:
        if (isAttribute) {

          result = m_defaultAttributePrefix;

        // All other entities can be treated as unprefixed:
        } else {

          // An empty reference, not null, means "resolved to no prefix", so callers can tell it
          // apart from an unresolved URI.
          result = CharArrayReference.NULL_REFERENCE;

        } // if ... else ...

      } // if ... else ...

    } // if ...

    return result;

  } // resolveReverse ()


  /**
   * Returns the default mapping.
   *
   * @return Default mapping, if one is defined; null, otherwise.
   */
  public final CharArrayReference getDefaultMapping() {

    return m_default;

  } // getDefaultMapping()


  /**
   * Returns number of user-defined prefix-to-namespace bindings.
   *
   * @return Number of user-defined prefix-to-namespace bindings.
   */
  public final int getNumberOfMappings() {

    return m_numberOfExplicit;

  } // getNumberOfMappings()


  /**
   * Returns user-defined non-default prefix-to-namespace bindings buffer.
   *
   * @return User-defined non-default prefix-to-namespace bindings buffer.
   */
  public final CharArrayReference[] getMappings() {

    return m_mappings;

  } // getMappings()


  /**
   * Returns prefix for namespace with compiled index.
   *
   * @param index Index.
   * @param isAttribute Indicates whether or not the prefix should be resolved
   * for an attribute.
   * @return Prefix, if one is defined for the index; null, otherwise.
   */
  public CharArrayReference getPrefix(int index, boolean isAttribute) {

    CharArrayReference prefix;

    // Requires that m_compiled has been built and that index is within it; m_compiled starts null.
    int prefixIndex = m_compiled[index];

    if (prefixIndex == LOCAL) {

      // Prefix is undefined:
      if (! isAttribute) {

        prefix = null;

      // Attribute default prefix must be explicitly defined:
      } else {

        prefix = m_defaultAttributePrefix;

      } // if ... else ...

    // Prefix is explicitly defined:
    } else {

      // Shifting left by one doubles the pair index into the prefix slot, e.g. pair 3 is at slot
      // 6.
      prefix = m_mappings[prefixIndex << 1];

    } // prefixIndex == LOCAL, if ... else ...

    return prefix;

  } // getPrefix()



  /**
   * Sets default namespace target.
   *
   * @param uri Namespace URI.
   * @return true if default namespace existed prior to this operation; false
   * otherwise.
   */
  public final boolean setDefaultMapping(CharArrayReference uri) {

    // Passing null removes the default mapping, and the return value still reports whether one
    // existed before.
    boolean result = (m_default != null);

    m_default = uri;

    return result;

  } // setDefaultMapping()


  /**
   * Sets prefix-namespace pair.
   *
   * @param prefix Prefix literal.
   * @param uri Namespace URI.
   * @return true, if this mapping is an override; false, otherwise.
   */
  public boolean setMapping(CharArrayReference prefix,
                            CharArrayReference uri) {

    // Redefining an existing prefix overwrites its URI in place and does not change
    // m_numberOfExplicit.
    boolean result = false;

    int offset = 0;

    // Search all explicit mappings:
    for (int i = 0; i < m_numberOfExplicit; i ++) {

      // Prefix already exists:
      if (m_mappings[offset].equals(prefix)) {

        result = true;
        break;

      } // if ...

      // Move to next pair:
      offset += 2;

    } // for i ...

    // Expand mapping buffer if necessary:
    ensureCapacity();

    // offset is either the slot of the matched pair or the first free pair slot after the loop.
    m_mappings[offset] = prefix;

    offset ++;

    m_mappings[offset] = uri;

    // Only a new definition adds a pair:
    if (! result) {

      m_numberOfExplicit ++;

    } // if ...

    return result;

  } // setMapping ()


  /**
   * Expands mapping buffer if necessary.
   */
  private void ensureCapacity() {

    // Grows when the next pair's URI slot would fall outside the array. For example, with 2 pairs
    // in a 4-slot array, 2*2+1 = 5 > 4, so it grows to 8 slots.
    if ((m_numberOfExplicit << 1) + 1 > m_mappings.length) {

      // The array grows by a fixed 4 slots, which is two pairs, so one expansion always covers the
      // pair being added.
      final int DELTA = 4;

      CharArrayReference[]  mappings = new CharArrayReference[m_mappings.length + DELTA];

      System.arraycopy(m_mappings, 0, mappings, 0, m_mappings.length);

      m_mappings = mappings;

    } // if ...

  } // ensureCapacity()


  /**
   * Generates the next available prefix-to-be and corresponding mapping.
   */
  private void createPrefixMapping(int autoGenerationCount,
                                   CharArrayReference namespaceURI) {

    char[] buffer;

    CharArrayReference prefix;

    // Create and initialize buffer:
    if (autoGenerationCount < 10) {

      // The prefix shares this buffer, so the digits written after construction become part of the
      // prefix.
      buffer = new char[3];

      prefix = new CharArraySequence(buffer);

      buffer[0] = 'n'; buffer[1] = 's';

      buffer[2] = (char) ('0' + autoGenerationCount);

    } else if (autoGenerationCount < 100) {

      buffer = new char[4];

      prefix = new CharArraySequence(buffer);

      buffer[0] = 'n'; buffer[1] = 's';

      // Two digits, e.g. a count of 42 gives "ns42".
      buffer[2] = (char) ('0' + autoGenerationCount / 10);

      buffer[3] = (char) ('0' + autoGenerationCount % 10);

    } else if (autoGenerationCount < 1000) {

      buffer = new char[5];

      prefix = new CharArraySequence(buffer);

      buffer[0] = 'n'; buffer[1] = 's';

      buffer[2] = (char) ('0' + autoGenerationCount / 100);

      // The middle digit, e.g. 305 gives 0 here, so the prefix is "ns305".
      buffer[3] = (char) ('0' + autoGenerationCount % 100 / 10);

      buffer[4] = (char) ('0' + autoGenerationCount % 10);

    } else {

      // Counts above 999 would need more digits than this routine writes.
      throw new RuntimeException("Excessive number of namespace " +
                                 "declarations.");

    } // if ...

    // Recursion moves past taken prefixes, one call per clash, until it finds a free name or
    // reaches the 1000 limit.
    if (! isMapped(prefix)) {

        // This prefix is unique within its scope:
      setMapping(prefix, namespaceURI);

    } else {

      // Autogeneration had a clash: try again:
      createPrefixMapping(autoGenerationCount + 1, namespaceURI);

    } // if ... else ...

  } // createPrefixMapping ()


  /**
   * Verifies if prefix mapped within current scope.
   *
   * @param prefix Prefix.
   * @return true, if prefix exists within current scope; false, otherwise.
   */
  private boolean isMapped (CharArrayReference prefix) {

    boolean result = false;

    int offset = 0;

    // Search all explicit mappings:
    for (int i = 0; i < m_numberOfExplicit; i ++) {

      if (m_mappings[offset].equals(prefix)) {

        result = true;
        break;

      } // if ...

      offset += 2;

    } // for i

    return result;

  } // isMapped ()


} // NamespaceContext
