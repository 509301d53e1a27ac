package com.drabenix.xquery.webservices.dime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Encapsulates a DIME enveloped SOAP message.  For information about
 * DIME, refer to the DIME Mechanism for SOAP Messages specification.
 *
 * This class encapsulates algorithm to parse DIME and SOAP messages.  It allows clients
 * to create a DIMEMessage to have raw data written against it.  Raw data is provided either
 * by an input stream or a byte array.
 * <br><br>
 * This class operates on DIME Records, represented by a DIMERecord class.  In case where
 * raw data does not lend itself to fit into one record, several smaller records are
 * created and data distributed across them.
 * <br><br>
 * Once a DIME message is read in and constructed, its records can be inspected individually.
 * A record's metadata is available through a DIMERecord object.  Specifics of the DIME
 * message can be inspected by looking at DIMERecord's. <b>Data within a single record cannot
 * exceed 4GB</b>.
 */
public class DIMEMessage {

  // list of records in this message
  private ArrayList m_records;

  // set once the last record has been added to this message
  private boolean m_isClosed;

  /**
   * Constructs a DIME message.
   */
  public DIMEMessage() {

    initialize();
  }

  /**
   * Constructs a DIME message.
   *
   * @param inputStream input stream that contains DIME message to be parsed.
   * @throws com.drabenix.error.TLException if an unexpected condition is encountered.
   */
  public DIMEMessage(InputStream inputStream)
    throws TLException {

    assert (inputStream != null) :
      "DIMEMessage::DIMEMessage(): inputStream is null.";

    initialize();
    parse(inputStream);
  }

  /**
   * Adds a record to this message.  The contents of the byte array pointed to
   * by "data" end up in a single record.
   *
   * @param typeNameFormat type name format.
   * @param type of the data in this record.  If type name format is set to UNCHANGED,
   *        a null value can be passed into this argument.
   * @param id unique id of this record.  This argument can be set to null.
   * @param data byte array with data that needs to end up in this record.
   * @param isLast flag indicating whether this record is the last in this message container.
   * @throws com.drabenix.error.TLException if an unexpected condition is encountered.
   */
  public void add(TypeNameFormat typeNameFormat, CharArrayReference type,
                  CharArrayReference id, byte[] data, boolean isLast)
    throws TLException {

    assert (typeNameFormat != null) :
      "DIMEMessage::add(): typeNameFormat is null.";

    assert (type != null) :
      "DIMEMessage::add(): type is null.";

    assert (data != null) :
      "DIMEMessage::add(): data is null.";

    assert (!m_isClosed) :
      "DIMEMessage::add(): message is closed.";

    if (isLast)
      // "close" this message to indicate end of messages in this container
      m_isClosed = true;

    int flags = 0;

    // this can be the first record only if no other records have been added yet
    if (m_records.size() == 0)
      flags |= DIMERecord.BEGIN;

    // if this is the last, set the ME flag
    if (isLast)
      flags |= DIMERecord.END;

    m_records.add(new DIMERecord(data, typeNameFormat, id, type, flags));

  }

  /**
   * Adds a record to this message.  If length does not exceed the maximum payload
   * size, the data is simply added to this message as a DIME record.  Otherwise it
   * is distributed across several chunked DIME records.
   *
   * @param typeNameFormat type name format.
   * @param type of the data in this record.  If type name format is set to UNCHANGED,
   *        a null value can be passed into this argument.
   * @param id unique id of this record.  This argument can be set to null.
   * @param inputStream input stream with data that needs to end up in this record.
   * @param length length of the data that needs to be read from the input stream.
   * @param isLast flag indicating whether this record is the last in this message container.
   * @throws com.drabenix.error.TLException if an unexpected condition is encountered.
   */
  public void add(TypeNameFormat typeNameFormat, CharArrayReference type,
                  CharArrayReference id, InputStream inputStream,
                  long length, boolean isLast)
    throws TLException {

    assert (typeNameFormat != null) :
      "DIMEMessage::add(): typeNameFormat is null.";

    assert (type != null) :
      "DIMEMessage::add(): type is null.";

    assert (inputStream != null) :
      "DIMEMessage::add(): inputStream is null.";

    assert ((length >= 0) && (length <= DIMERecord.MAX_PAYLOAD_SIZE)) :
      "DIMEMessage::add(): invalid data length.";

    assert (!m_isClosed) :
      "DIMEMessage::add(): message is closed.";

    if (isLast)
      // "close" this message to indicate end of messages in this container
      m_isClosed = true;

    // required number of records
    int chunks = (int)(length / DIMERecord.MAX_PAYLOAD_SIZE);

    // if there is a remainder left, we need that many more records
    if (length % DIMERecord.MAX_PAYLOAD_SIZE > 0)
      ++chunks;

    int flags = 0;

    // this can be the first record only if no other records have been added yet
    if (m_records.size() == 0)
      flags |= DIMERecord.BEGIN;

    if (chunks <= 1) {
      // if this is the last, set the ME flag
      if (isLast)
        flags |= DIMERecord.END;

      m_records.add(new DIMERecord(inputStream, length, typeNameFormat,
                                   id, type, flags));
    }
    else {
      int chunkIdx = 1;
      long chunkLength = 0;

      while (chunkIdx <= chunks) {

        // let the receiving end know there are more chunks on the way
        if (chunkIdx < chunks)
          flags |= DIMERecord.CHUNK;

        // if we're at the last chunk, and the last flag was set
        if ((chunkIdx == chunks) && isLast)
          flags |= DIMERecord.END;

        // type name format and type should only appear in the first chunk
        if (chunkIdx > 1) {
          typeNameFormat = TypeNameFormat.UNCHANGED;
          type = null;
          id = null;
        }

        chunkLength = (length > DIMERecord.MAX_PAYLOAD_SIZE) ?
                      DIMERecord.MAX_PAYLOAD_SIZE : length;

        length -= chunkLength;

        m_records.add(new DIMERecord(inputStream, chunkLength, typeNameFormat,
                                     id, type, flags));

        chunkIdx++;
        flags = 0;

      }
    }
  }

  /**
   * Writes this message out to the provided ouput stream.
   *
   * @param outputStream output stream that will receive data from this message.
   * @throws com.drabenix.error.TLException if an unexpected condition is encountered.
   */
  public void writeTo(OutputStream outputStream)
    throws TLException {

    assert (outputStream != null) :
      "DIMEMessage::writeTo(): outputStream is null.";

    int size = m_records.size();
    DIMERecord record = null;

    for (int i = 0; i < size; ++i) {
      record = (DIMERecord)m_records.get(i);
      record.writeTo(outputStream);
    }
  }

  /**
   * Returns number of records in this DIME message
   *
   * @return number of records in this DIME message
   */
  public int size() {

    return m_records.size();
  }

  /**
   * Returns a reference to DIME record stored at given index
   *
   * @param n index of the DIME record
   *
   * @return a reference to DIME record stored at given index
   */
  public DIMERecord get(int n) {

    return (DIMERecord)m_records.get(n);
  }

  /**
   * Resets this instance.
   */
  private void initialize() {

    m_records = new ArrayList();
    m_isClosed = false;
  }

  /**
   * Parses this DIME message.
   *
   * @param inputStream input stream that contains DIME message to be parsed.
   * @throws com.drabenix.error.TLException if an unexpected condition is encountered.
   */
  private void parse(InputStream inputStream)
    throws TLException {

    DIMERecord record = null;

    // the record with the ME flag set is the last in this message
    do {
      record = new DIMERecord(inputStream);
      m_records.add(record);
    }
    while (!record.isLast());
  }

}
