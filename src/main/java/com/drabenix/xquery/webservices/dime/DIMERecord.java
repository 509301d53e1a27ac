package com.drabenix.xquery.webservices.dime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.validation.exception.WSDLException;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encapsulates a DIME record that can be serialized and parsed.  This
 * primary responsibility of this class is to correctly format the message
 * to provide serialization and parsing data using the Direct Internet Message Encapsulation
 * (DIME) protocol.  For information about DIME, refer to the DIME Mechanism for SOAP
 * Messages specification.
 * <br><br>
 * As a convenience, this class provides constants for the BEGIN, END and CHUNK flags.
 */
public class DIMERecord {

  // maximum size of dime payload
  public static final long MAX_PAYLOAD_SIZE = 4294967295L;

  // marks the beginning of the DIME message (start of first record)
  public static final int BEGIN = 0x04;

  // marks the end of the DIME message (end of last record)
  public static final int END = 0x02;

  // use this to indicate there is another record in the chunk
  public static final int CHUNK = 0x01;

  // type name format indicator for this record
  private TypeNameFormat m_typeNameFormat;

  // unique id of this record
  private CharArrayReference m_id;

  // type of this record
  private CharArrayReference m_type;

  // flag indicating whether this is the first record in the message
  private boolean m_isFirst;

  // flag indicating whether this is the last record in the message
  private boolean m_isLast;

  // flag indicating whether this is one of several chunks that represent one
  // big payload
  private boolean m_isChunk;

  // length of the data in this payload

  private long m_dataLength;

  // a reference to the actual DIME data
  private DIMEInputStream m_dataInputStream;

  // dime version value, we currently only support 1
  private static final int DIME_VERSION = 0x01;

  // DIME header constants
  private static final int VERSION      = 0xf8;
  /**
   * CF, ME and MB equal CHUNK, END and BEGIN, so constructor flags map straight onto the first
   * header octet.
   */
  private static final int CF           = 0x01;
  private static final int ME           = 0x02;
  private static final int MB           = 0x04;
  /**
   * TYPE_T and RESERVED split the second header octet into its upper four bits (type name format)
   * and lower four bits (must be zero).
   */
  private static final int TYPE_T       = 0xf0;
  private static final int RESERVED     = 0x0f;

  // 4 K buffer
  private static final int MAX_BUFFER_SIZE = 4096;

  /**
   * Constructs an unparsed dime record
   *
   * @param records bytes that contain the actual data of this record.
   * @param typeNameFormat the type name format of this record.
   * @param id unique id of this record.
   * @param type type of the data in this record.
   * @param flags combination of the BEGIN, END and CHUNK flags.
   *
   * @throws com.drabenix.error.TLException if the data cannot be buffered.
   */
  public DIMERecord(byte[] records, TypeNameFormat typeNameFormat,
                    CharArrayReference id, CharArrayReference type,
                    int flags) throws TLException {

    // The array goes through a temp file just like stream input.
    this(new ByteArrayInputStream(records), records.length,
      typeNameFormat, id, type, flags);
  }

  /**
   * Constructs an unparsed dime record
   *
   * @param inputStream the stream that contains the actual data of this record.
   * @param length length of the data to be read off the input stream
   * @param typeNameFormat the type name format of this record.
   * @param id unique id of this record.
   * @param type type of the data in this record.
   * @param flags combination of the BEGIN, END and CHUNK flags.
   *
   * @throws com.drabenix.error.TLException if the data cannot be buffered.
   */
  public DIMERecord(InputStream inputStream, long length,
                    TypeNameFormat typeNameFormat,
                    CharArrayReference id, CharArrayReference type,
                    int flags) throws TLException {

    assert (inputStream != null) :
      "DIMERecord::DIMERecord(): inputStream is null.";

    assert ((length >= 0) && (length <= MAX_PAYLOAD_SIZE)) :
      "DIMERecord::DIMERecord(): invalid length.";

    assert (typeNameFormat != null) :
      "DIMERecord::DIMERecord(): typeNameFormat is null.";

    try {
      // The payload is copied now, reading exactly length bytes; a shorter stream ends in
      // TLException.
      m_dataInputStream = new DIMEInputStream(inputStream, length);
    }
    catch (IOException ioException) {
      throw new TLException(ioException);
    }
    m_dataLength = length;
    m_typeNameFormat = typeNameFormat;
    m_id = id;
    m_type = type;

    // Only the BEGIN, END and CHUNK bits of flags are looked at; other bits are ignored.
    m_isFirst = (flags & BEGIN) != 0;
    m_isLast  = (flags & END) != 0;
    m_isChunk = (flags & CHUNK) != 0;

  }

  /**
   * Constructs a dime record out of raw data.
   *
   * @param inputStream the input stream.
   * @throws com.drabenix.error.TLException if an unexpected condition is encountered.
   */
  public DIMERecord(InputStream inputStream)
    throws TLException {

    assert (inputStream != null) :
      "DIMERecord::DIMERecord(): inputStream is null.";

    try {
      parse(inputStream);
    }
    catch (Throwable throwable) {
      // Any failure, including end of stream, an unsupported version or nonzero reserved bits,
      // surfaces as TLException.
      throw new TLException(throwable);
    }
  }

  /**
   * Retrieves the Type Name Format of this record.
   *
   * @return the Type Name Format of this record.
   */
  public TypeNameFormat getTypeNameFormat() {

    return m_typeNameFormat;
  }

  /**
   * Retrieves the id of this record.
   *
   * @return the id of this record.
   */
  public CharArrayReference getId() {

    return m_id;
  }

  /**
   * Retrieves the type of this record.
   *
   * @return the type of this record.
   */
  public CharArrayReference getType() {

    return m_type;
  }

  /**
   * Retrieves the flag indicating whether this is this first record in the message.
   *
   * @return the flag indicating whether this is this first record in the message.
   */
  public boolean isFirst() {

    return m_isFirst;
  }

  /**
   * Retrieves the flag indicating whether this is this last record in the message.
   *
   * @return the flag indicating whether this is this last record in the message.
   */
  public boolean isLast() {

    return m_isLast;
  }

  /**
   * Retrieves the flag indicating whether this is this one of chunks that constitute
   * one payload.
   *
   * @return the flag indicating whether this is this one of chunks that constitute
   *         one payload.
   */
  public boolean isChunk() {

    return m_isChunk;
  }

  /**
   * Returns the length of the data contained in this record payload
   *
   * @return the length of the data contained in this record payload
   */
  public long getDataLenght() {

    return m_dataLength;
  }

  /**
   * Returns a reference to an input stream that contains data encapsulated
   * in this DIME record
   *
   * @return a reference to an input stream that contains data encapsulated
   *         in this DIME record
   */
  public InputStream getData() {

    // This is the same stream serialize reads from, so data read through it is no longer there for
    // writeTo.
    return m_dataInputStream;
  }

  /**
   * Retrieves a string representation of this record metadata.
   *
   * @return the string representation of this record.
   */
  public String toString() {

    return "DIME RECORD\n" +
           "{\n" +
           "\tVersion    : " + DIME_VERSION + "\n" +
           "\tMB         : " + m_isFirst + "\n" +
           "\tME         : " + m_isLast + "\n" +
           "\tCF         : " + m_isChunk + "\n" +
           "\tTNF        : " + m_typeNameFormat + "\n" +
           "\tID         : " + m_id + "\n" +
           "\tType       : " + m_type + "\n" +
           "\tData Length: " + m_dataLength + "\n" +
           "}\n";
  }

  /**
   * Serializes this record and writes to the provided output stream.
   *
   * @param outputStream the output stream to write to.
   * @throws com.drabenix.error.TLException if an unexpected condition is encountered.
   */
  public void writeTo(OutputStream outputStream)
    throws TLException {

    assert (outputStream != null) :
         "DIMERecord::write(): outputStream is null.";

    try {
      serialize(outputStream);
    }
    catch (IOException ioException) {
      throw new TLException(ioException);
    }
  }

  /**
   * Parses a dime record from the supplied input stream.  If the byte array contains
   * multiple or partial records are handled appropriatly by throwing exceptions.
   * Clients are responsible for catching appropriate exceptions and acting appropriately.
   *
   * @param inputStream the serialized bytes
   * @throws java.io.IOException if an I/O error occurs.
   * @throws com.drabenix.error.TLException if an unexpected condition is encountered.
   */
  private void parse(InputStream inputStream)
    throws IOException, TLException {

    assert (inputStream != null) :
      "DIMERecord::parse(): inputStream is null.";

    // parse the first octet (reading bits from left to right):
    //  5 bits  - dime version
    //  1 bit   - first record (MB)
    //  1 bit   - last record (ME)
    //  1 bit   - part of a chunked message (CF)
    //
    int octet = 0;

    // Layout, big-endian: an octet of version and flags, an octet of type name format and reserved
    // bits, 16-bit options, id and type lengths, and a 32-bit data length. Options, id, type and
    // data follow, each padded to four bytes.
    if ((octet  = inputStream.read()) == -1)
      throw new EOFException();

    // Example: a first octet of 0x0E gives version (0x0E & 0xf8) >>> 3 = 1, with MB and ME set and
    // CF clear.
    int version = (octet & VERSION) >>> 3;

    if (version != DIME_VERSION)
      throw WSDLException.dimeVersionNotSupported(version);

    m_isFirst = (octet & MB) != 0;
    m_isLast  = (octet & ME) != 0;
    m_isChunk = (octet & CF) != 0;

    // parse the second octet:
    //  4 bits  - type name format
    //  4 bits  - reserved bits (must be ZERO)
    octet = 0;

    if ((octet = inputStream.read()) == -1)
      throw new EOFException();

    // Any nonzero reserved bit rejects the record.
    if ((octet & RESERVED) != 0)
    {
      throw WSDLException.reservedFieldNotZero();
    }

    // Only values 0 to 4 are defined; a larger value fails the assertion in TypeNameFormat.get.
    int tnfValue = (octet & TYPE_T) >>> 4;
    m_typeNameFormat = TypeNameFormat.get(tnfValue);

    // parse the rest
    int optionsLength = convertToUnsignedShort(inputStream);

    int idLength      = convertToUnsignedShort(inputStream);

    int typeLength    = convertToUnsignedShort(inputStream);

    m_dataLength       = convertToUnsignedInt(inputStream);

    // Options are read together with their padding and discarded.
    read(inputStream, optionsLength);

    byte[] id = read(inputStream, idLength);

    // With no id or type bytes the field stays null. Bytes are decoded with the platform default
    // charset, the same one serialize encodes with.
    if (idLength > 0) {
      String idStr = new String(id);
      m_id = new CharString(idStr);
    }

    id = null;

    byte[] type = read(inputStream, typeLength);

    if (typeLength > 0) {
      String typeStr = new String(type);
      m_type = new CharString(typeStr);
    }

    type = null;
    // The payload is copied out before its padding is skipped, which leaves the stream at the
    // start of the next record.
    m_dataInputStream = new DIMEInputStream(inputStream, m_dataLength);

    // skip the padding that follows the data
    for (int i = pad(m_dataLength).length; i > 0; i--) {
      // A data length of 5 leaves 3 padding bytes to skip.
      if (inputStream.read() == -1)
        throw new EOFException();
    }
  }

  /**
   * Serializes this dime record to the provided output stream.
   *
   * @param outputStream the output stream to be written to.
   * @throws java.io.IOException if unable to write to the provided output stream.
   */
  private void serialize(OutputStream outputStream)
    throws IOException {

    DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

    // version (5 bits)
    int line = DIME_VERSION;
    // The version takes the top 5 bits of the first octet; the three flags fill its low bits.
    line <<= 3;

    // MB flag
    if (m_isFirst)
      line |= MB;

    // ME flag
    if (m_isLast)
      line |= ME;

    // CF flag
    if (m_isChunk)
      line |= CF;

    // TNF
    line <<= 4;
    // Example: version 1 with MB and ME set and media type 1 builds 0x0E, then 0xE1, and after the
    // reserved and options-length shifts 0x0E100000, written as 0E 10 00 00.
    line |= m_typeNameFormat.getIntValue();

    // reserved bits
    line <<= 4;

    // options length
    line <<= 16;

    // Options length is always zero here, so no options section follows.
    dataOutputStream.writeInt(line);

    byte[] id = m_id != null ? m_id.toString().getBytes() : new byte[0];
    byte[] type = m_type != null ? m_type.toString().getBytes() : new byte[0];

    // id length
    line = 0;
    // Id and type lengths share one 32-bit word at 16 bits each, so each byte length must stay
    // below 65536.
    line |= id.length;

    // type length
    line <<= 16;
    line |= type.length;
    dataOutputStream.writeInt(line);

    // The cast keeps the low 32 bits; a length of 4294967295 goes out as FF FF FF FF.
    dataOutputStream.writeInt((int)(0xFFFFFFFF & m_dataLength));
    dataOutputStream.write(id);
    // Each field is followed by zero bytes up to a four-byte boundary, mirroring read().
    dataOutputStream.write(pad(id.length));
    dataOutputStream.write(type);
    dataOutputStream.write(pad(type.length));
    byte[] buffer = new byte[MAX_BUFFER_SIZE];
    int bytesRead = 0;
    long bytesWritten = 0;
    // read(buffer) may return fewer bytes. The loop stops once m_dataLength bytes are written, and
    // a stream that ends sooner raises EOFException.
    while (bytesWritten < m_dataLength) {
      bytesRead = this.m_dataInputStream.read(buffer);

      // check if we reached end of stream
      if (bytesRead == -1)
        throw new EOFException();

      // write data into the output stream
      dataOutputStream.write(buffer, 0, bytesRead);
      bytesWritten += bytesRead;
    }
    dataOutputStream.write(pad(m_dataLength));
  }

  /**
   * Reads two bytes from the provided input stream and converts them to an unsigned two
   * byte integer in a big-endian format.
   *
   * @param inputStream the input stream to read from.
   * @return the converted integer.
   * @throws java.io.IOException if an I/O error occurs.
   */
  private int convertToUnsignedShort(InputStream inputStream)
    throws IOException {

    int b1 = inputStream.read();
    int b2 = inputStream.read();

    // Checked after both reads; -1 from either means the header is cut short.
    if (b1 == -1 || b2 == -1)
      throw new EOFException();

    // The result ranges from 0 to 65535; bytes 01 02 give 258.
    return (b1 << 8) | b2;
  }

  /**
   * Reads four bytes from the provided input stream and converts them to an unsigned four
   * byte integer in a big-endian format.
   *
   * @param inputStream the input stream to read from.
   * @return the converted integer.
   * @throws java.io.IOException if an I/O error occurs.
   */
  private long convertToUnsignedInt(InputStream inputStream)
    throws IOException {

    int b1 = inputStream.read();
    int b2 = inputStream.read();
    int b3 = inputStream.read();
    int b4 = inputStream.read();

    if (b1 == -1 || b2 == -1 || b3 == -1 || b4 == -1)
      throw new EOFException();

    // b1 is widened to long before shifting, so a top byte of 0x80 or more stays positive; FF FF
    // FF FF gives 4294967295.
    return ((long) b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
  }

  /**
   * Reads the specified number of bytes.
   *
   * @param inputStream the input stream to read from.
   * @param length the length of the stream.
   * @return the byte array read from the input stream.
   * @throws java.io.IOException if an I/O error occurs.
   */
  private byte[] read(InputStream inputStream, int length)
    throws IOException {

    byte[] data = new byte[length];

    int read = 0;
    // Loops because one read may fill only part of the array.
    for (int offset = 0; offset < length; offset += read) {
      read = inputStream.read(data, offset, length - offset);
      if (read == -1)
        throw new EOFException();
    }

    // Then skips the padding after the field: length 5 needs 3 bytes, length 8 needs none.
    byte[] padding = new byte[(4 - (length % 4)) % 4];
    for (int offset = 0; offset < padding.length; offset += read) {
      read = inputStream.read(padding, offset, padding.length - offset);
      if (read == -1)
        throw new EOFException();
    }
    padding = null;

    return data;
  }

  /**
   * Generates the padding bytes needed to align the given length to four bytes.
   *
   * @param length the length to pad.
   * @return the padding bytes.
   */
  private byte[] pad(long length) {

    // Zero-filled bytes that bring length up to a multiple of four; 6 gives 2 and 0 gives 0.
    return new byte[(4 - ((int)(length % 4))) % 4];
  }

}
