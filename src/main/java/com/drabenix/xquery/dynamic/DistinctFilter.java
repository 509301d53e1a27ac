package com.drabenix.xquery.dynamic;

/**
 * Records values by hash so a later lookup can find an earlier one with the same hash; each bucket
 * chain stores records of two hash chars, two length chars and the value chars, and a record may
 * span buffer boundaries.
 */
public class DistinctFilter {

 private static final class HashBucket {

  protected int m_offset;

  protected com.drabenix.util.buffer.Buffer m_buffer;

  protected HashBucket m_next;

 }

 protected final com.drabenix.xquery.QueryRuntime m_queryRuntime;

 protected final HashBucket [] m_buckets;

 protected final int m_size;

 protected final int m_modulo;

 protected final com.drabenix.util.CharArraySequence m_subSpan;

 protected final com.drabenix.util.UnsyncStringBuffer m_unsyncStringBuffer;

 protected HashBucket m_current;

 protected com.drabenix.util.buffer.Buffer m_buffer;

 protected int m_offset;

 /**
  * The default initial size of the {@link DistinctFilter} instance containment array.
  */
 protected static final int DEFAULT_INITIAL_SIZE = 2048;

 /**
  * The default size of a hash bucket buffer.
  */
 protected static final int DEFAULT_BUFFER_SIZE = 4096;

 /**
  * Constructor.
  */
 public DistinctFilter(com.drabenix.xquery.QueryRuntime queryRuntime) {
  assert queryRuntime != null : "DistinctFilter(): queryRuntime is null.";

  m_queryRuntime = queryRuntime;

  // The size must stay a power of two so masking with m_modulo (2047) picks a bucket; hash 5000
  // goes to bucket 5000 & 2047 = 904.
  m_buckets = new HashBucket[DEFAULT_INITIAL_SIZE]; m_size = DEFAULT_INITIAL_SIZE; m_modulo = m_size - 1; m_subSpan = new com.drabenix.util.CharArraySequence(null, 0, 0); m_unsyncStringBuffer = new com.drabenix.util.UnsyncStringBuffer(); m_current = null; m_offset = -1;
 }

 public void add(int hashCode, com.drabenix.xml.types.TypedValue typedValue) {
  assert typedValue != null : "DistinctFilter::add(): typedValue is null.";

  // Empty values are never recorded, so a lookup cannot match one.
  if (!typedValue.isEmpty()) {

   HashBucket hashBucket;

   // New records always go at the end of the last buffer in the chain.
   int index = hashCode & m_modulo; hashBucket = m_buckets[index]; if (hashBucket != null) while (hashBucket.m_next != null) hashBucket = hashBucket.m_next; else hashBucket = create(index);

   com.drabenix.util.buffer.Buffer buffer = hashBucket.m_buffer; int offset = hashBucket.m_offset; int valueLength = typedValue.getLength(); int totalLength = valueLength + 4; int available = buffer.getLength() - offset; char[] array = buffer.getArray(); int arrayOffset = offset + buffer.getOffset();

   if (available < totalLength) {

    // An available count of 0 to 3 is how many header chars still fit; the rest of the header
    // starts the next buffer. Afterwards available counts what is left for value chars.
    switch (available) {
     case 0: {

      // THE HASH VALUE:
      hashBucket = create(hashBucket); buffer = hashBucket.m_buffer; offset = hashBucket.m_offset; array = buffer.getArray(); arrayOffset = offset + buffer.getOffset(); available = buffer.getLength() - 4; array[arrayOffset++] = (char) (hashCode >>> 16); array[arrayOffset++] = (char) (hashCode & 0xFFFF); array[arrayOffset++] = (char) (valueLength >>> 16); array[arrayOffset++] = (char) (valueLength & 0xFFFF);
     } break;
     case 1: {

      // THE HIGH ORDER BYTES OF THE HASH VALUE:
      array[arrayOffset++] = (char) (hashCode >>> 16);

      // THE LOW ORDER BYTES OF THE HASH VALUE:
      hashBucket = create(hashBucket); buffer = hashBucket.m_buffer; offset = hashBucket.m_offset; array = buffer.getArray(); arrayOffset = offset + buffer.getOffset(); available = buffer.getLength() - 3; array[arrayOffset++] = (char) (hashCode & 0xFFFF); array[arrayOffset++] = (char) (valueLength >>> 16); array[arrayOffset++] = (char) (valueLength & 0xFFFF);
     } break;
     case 2: {

      // THE HIGH ORDER BYTES OF THE HASH VALUE:
      array[arrayOffset++] = (char) (hashCode >>> 16);

      // THE LOW ORDER BYTES OF THE HASH VALUE:
      array[arrayOffset++] = (char) (hashCode & 0xFFFF);

      // THE HIGH ORDER BYTES OF THE VALUE LENGTH:
      hashBucket = create(hashBucket); buffer = hashBucket.m_buffer; offset = hashBucket.m_offset; array = buffer.getArray(); arrayOffset = offset + buffer.getOffset(); available = buffer.getLength() - 2; array[arrayOffset++] = (char) (valueLength >>> 16); array[arrayOffset++] = (char) (valueLength & 0xFFFF);
     } break;
     case 3: {

      // THE HIGH ORDER BYTES:
      array[arrayOffset++] = (char) (hashCode >>> 16);

      // THE LOW ORDER BYTES:
      array[arrayOffset++] = (char) (hashCode & 0xFFFF);

      // THE HIGH ORDER BYTES OF THE VALUE LENGTH:
      array[arrayOffset++] = (char) (valueLength >>> 16);

      // THE LOW ODER BYTES OF THE VALUE LENGTH:
      hashBucket = create(hashBucket); buffer = hashBucket.m_buffer; offset = hashBucket.m_offset; array = buffer.getArray(); arrayOffset = offset + buffer.getOffset(); available = buffer.getLength() - 1; array[arrayOffset++] = (char) (valueLength & 0xFFFF);
     } break;
     default: {

      // THE WHOLE HEADER FITS, ONLY THE VALUE SPILLS:
      array[arrayOffset++] = (char) (hashCode >>> 16); array[arrayOffset++] = (char) (hashCode & 0xFFFF); array[arrayOffset++] = (char) (valueLength >>> 16); array[arrayOffset++] = (char) (valueLength & 0xFFFF); available -= 4;
     } break;
    }

    // Long values spill over as many new buffers as needed.
    int copied = 0; while (available < valueLength) {
     System.arraycopy(typedValue.getArray(), typedValue.getOffset() + copied, array, arrayOffset, available); copied += available; valueLength -= available; hashBucket = create(hashBucket); buffer = hashBucket.m_buffer; offset = hashBucket.m_offset; array = buffer.getArray(); arrayOffset = offset + buffer.getOffset(); available = buffer.getLength();
    }

    if (valueLength > 0) System.arraycopy(typedValue.getArray(), typedValue.getOffset() + copied, array, arrayOffset, valueLength);
   } else {

    // THE HIGH ORDER BYTES OF THE HASH VALUE:
    array[arrayOffset++] = (char) (hashCode >>> 16);

    // THE LOW ORDER BYTES OF THE HASH VALUE:
    array[arrayOffset++] = (char) (hashCode & 0xFFFF);

    // THE HIGH ORDER BYTES OF THE VALUE LENGTH:
    array[arrayOffset++] = (char) (valueLength >>> 16);

    // THE LOW ORDER BYTES OF THE VALUE LENGTH:
    array[arrayOffset++] = (char) (valueLength & 0xFFFF);

    // COPY THE VALUE!
    System.arraycopy(typedValue.getArray(), typedValue.getOffset(), array, arrayOffset, valueLength);
   }

   // UPDATE THE OFFSET COUNT:
   hashBucket.m_offset = arrayOffset - buffer.getOffset() + valueLength;
  }
 }

 /**
  * Moves to the start of the chain for this hash and reports whether any value was recorded there.
  */
 public boolean begin(int hashCode) {

  int index = hashCode & m_modulo;

  m_current = m_buckets[index]; if (m_current != null) m_buffer = m_current.m_buffer; m_offset = 0;

  return m_current != null;
 }

 /**
  * Returns the next recorded value with this exact hash or null; the result is reused storage and
  * is only valid until the next call.
  */
 public com.drabenix.util.CharArrayReference next(int hashCode) {

  com.drabenix.util.CharArrayReference result = null;

  if (m_current != null) {

   int _hashCode = -1, valueLength = -1;

   do {

    int length = m_buffer.getLength(); int difference = length - m_offset;

    // DETERMINE HASH VALUE (SOMETIMES THIS IS SPLIT ACROSS BUFFERS):
    switch (difference) {
     // An exact buffer end means the header starts in the next buffer; with no next buffer the
     // lengths stay -1 and the method returns null.
     case 0: if (!next()) break; length = m_buffer.getLength(); m_offset = 4; _hashCode = (m_buffer.charAt(0) << 16) | m_buffer.charAt(1); valueLength = (m_buffer.charAt(2) << 16) | m_buffer.charAt(3); break;
     case 1: {
      _hashCode = m_buffer.charAt(m_offset) << 16;

      // TRANSMOGRIFY INTO THE NEXT BUFFER:
      boolean next = next();assert next;

      length = m_buffer.getLength(); m_offset = 3; _hashCode |= m_buffer.charAt(0); valueLength = (m_buffer.charAt(1) << 16) | m_buffer.charAt(2); break;
     }
     case 2: {
      _hashCode = (m_buffer.charAt(m_offset) << 16) | m_buffer.charAt(m_offset + 1);

      // TRANSMOGRIFY INTO THE NEXT BUFFER:
      boolean next = next();assert next;

      length = m_buffer.getLength(); m_offset = 2; valueLength = (m_buffer.charAt(0) << 16) | m_buffer.charAt(1); break;
     }
     case 3: {
      _hashCode = (m_buffer.charAt(m_offset) << 16) | m_buffer.charAt(m_offset + 1); valueLength = m_buffer.charAt(m_offset + 2) << 16;

      // TRANSMOGRIFY INTO THE NEXT BUFFER:
      boolean next = next();assert next;

      length = m_buffer.getLength(); m_offset = 1; valueLength |= m_buffer.charAt(0); break;
     }
     default: {
      _hashCode = (m_buffer.charAt(m_offset) << 16) | m_buffer.charAt(m_offset + 1); valueLength = (m_buffer.charAt(m_offset + 2) << 16) | m_buffer.charAt(m_offset + 3);

      // UPDATE THE OFFSET:
      m_offset += 4; break;
     }
    }

    // A length below zero means nothing more was read.
    if (valueLength < 0) return result;

    if (_hashCode == hashCode) {

     // A value split across buffers is joined into one shared buffer; a value in one buffer is
     // returned as a view with no copy.
     difference = length - m_offset; if (difference < valueLength) {
      m_unsyncStringBuffer.clear(); m_unsyncStringBuffer.append(m_buffer, m_offset, difference); valueLength -= difference; while (valueLength > 0) { boolean next = next(); assert next; if (valueLength > DEFAULT_BUFFER_SIZE) { m_unsyncStringBuffer.append(m_buffer, 0, DEFAULT_BUFFER_SIZE); valueLength -= DEFAULT_BUFFER_SIZE; } else { m_unsyncStringBuffer.append(m_buffer, 0, valueLength); m_offset = valueLength; valueLength = 0; } }
     result = m_unsyncStringBuffer;
    } else {

     m_subSpan.retarget(m_buffer.getArray()); m_subSpan.reposition(m_offset, valueLength); m_offset += valueLength;
     result = m_subSpan;
    }
    break;
   } else {

    m_offset += valueLength;
    while (m_offset > length) { valueLength = m_offset - length; boolean next = next(); assert next; length = m_buffer.getLength(); m_offset = valueLength; }
   }
  } while (m_offset < m_current.m_offset || m_current.m_next != null);
 }

 return result;
 }

 /**
  * Hands every buffer back to the allocator and empties all chains; the filter can be filled again
  * afterwards.
  */
 public void flush() {

  for (int index = 0; index < m_size; index++) {

   HashBucket hashBucket = m_buckets[index];
   while (hashBucket != null) {

    hashBucket.m_buffer.release(); hashBucket.m_buffer = null; // CLEAR THE HASH BUCKET:
    hashBucket = hashBucket.m_next;
   }

   // CLEAR THE BUCKET LIST:
   m_buckets[index] = null;
  }
 }

 /**
  * Starts a new chain with one buffer of DEFAULT_BUFFER_SIZE chars from the runtime allocator.
  */
 protected HashBucket create(int index) {
  assert index >= 0 && index < m_size : "DistinctFilter::create(): index out of range.";

  HashBucket hashBucket = new HashBucket(); m_buckets[index] = hashBucket; hashBucket.m_buffer = m_queryRuntime.getBufferAllocator().acquire(DEFAULT_BUFFER_SIZE); hashBucket.m_offset = 0;

  return hashBucket;
 }

 protected HashBucket create(HashBucket hashBucket) {
  assert hashBucket != null : "DistinctFilter::create(): hashBucket is null.";

  HashBucket hashBucketNew = new HashBucket(); hashBucket.m_next = hashBucketNew; hashBucketNew.m_buffer = m_queryRuntime.getBufferAllocator().acquire(DEFAULT_BUFFER_SIZE); hashBucketNew.m_offset = 0;

  return hashBucketNew;
 }

 /**
  * Advances to the next buffer in the chain; reading starts again at offset 0.
  */
 protected boolean next() {

  m_current = m_current.m_next;

  m_offset = 0;

  if (m_current != null) {

   m_buffer = m_current.m_buffer;

   return true;
  } else return false;
 }

}
