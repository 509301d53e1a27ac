package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

/**
 * Provides an output sequence that submits output to the trace log as it comes
 * in.
 */
public class TraceOutputSequence extends OutputSequenceSerializer {

  /**
   * Collects characters into a fixed buffer and sends each full buffer to the query runtime's
   * trace log as one block.
   */
  private static class TraceWriter extends Writer {

    //Reusable wrapper instance for <code>m_buffer</code>.
    private CharArrayReference m_wrapper;

    // The internal buffer supports the reuse of the wrapper.
    private char[] m_buffer;

    //The next index into which to transfer a character.
    private int m_count;

    //The query runtime that receives the trace output.
    private final QueryRuntime m_queryRuntime;

    /* Size of the internal buffer. */
    private static final int BUFFER_SIZE = 4096;

    /**
    * Create a new TraceWriter.
    *
    * @param  queryRuntime  The query runtime to write trace output to.
    */
    public TraceWriter(final QueryRuntime queryRuntime) {
      m_queryRuntime = queryRuntime;
      m_buffer = new char[BUFFER_SIZE];
      m_count = 0;
      // The wrapper shares m_buffer, so its contents change whenever the buffer is refilled and it
      // must be used before the next write.
      m_wrapper = new CharArraySequence(m_buffer);
    }//end constructor

    /* Implements the Writer method. */
    public void write(final char[] characters) throws IOException {
      // Input larger than the whole buffer is traced directly after pending characters are
      // flushed, so the order of the output is kept.
      if(characters.length > m_buffer.length) {
        flush();
        debug(new CharArraySequence(characters));
      }//end if
      else if(characters.length + m_count > m_buffer.length) {
        // Fills the rest of the buffer, traces it, then moves the remainder to the front. For
        // example, with 4096 slots, m_count 4000 and 200 new characters, 96 are copied and sent
        // and the last 104 start the next buffer.
        System.arraycopy(characters, 0, m_buffer, m_count,
          m_buffer.length - m_count);
        debug(m_wrapper);
        m_count = characters.length - (m_buffer.length - m_count);
        System.arraycopy(characters, characters.length - m_count, m_buffer, 0,
          m_count);
      }//end else if
      else {
        System.arraycopy(characters, 0, m_buffer, m_count, characters.length);
        m_count += characters.length;
      }//end else
    }//end write

    /* Implements the Writer method. */
    public void write(final char[] characters, final int offset,
      final int length) throws IOException {
      if(length > m_buffer.length) {
        flush();
        debug(new CharArraySequence(characters, offset, length));
      }//end if
      else if(length + m_count > m_buffer.length) {
        System.arraycopy(characters, offset, m_buffer, m_count,
          m_buffer.length - m_count);
        debug(m_wrapper);
        m_count = length - (m_buffer.length - m_count);
        System.arraycopy(characters, offset + length - m_count, m_buffer, 0,
          m_count);
      }//end else if
      else {
        System.arraycopy(characters, offset, m_buffer, m_count, length);
        m_count += length;
      }//end else
    }//end write

    /* Implements the Writer method. */
    public void write(final int theCharacter) throws IOException {
      // A full buffer is flushed before the character is added, so the buffer never overflows.
      if(m_count == m_buffer.length) {
        flush();
      }//end if
      m_buffer[m_count] = (char)theCharacter;
      ++m_count;
    }//end write

    /* Implements the Writer method. */
    public void flush() throws IOException {
      // Only the filled part is traced; an empty buffer traces nothing, so completing a query
      // that traced nothing adds no empty trace message.
      if(m_count > 0) {
        debug(m_wrapper.getSubSequence(0, m_count));
      }//end if
      m_count = 0;
    }//end flush

    /* Implements the Writer method. */
    public void close() throws IOException {
      flush();
      // After close the buffer and wrapper are gone, so any further write or flush fails.
      m_wrapper.release();
      m_wrapper         = null;
      m_buffer          = null;
    }//end close

    /**
     * Writes the buffer to the trace log.
     *
     * @param  charArray  The characters to write out.
     */
    protected void debug(final CharArrayReference charArray)
    		throws IOException {
      try {
        m_queryRuntime.trace(charArray);
      }//end try
      catch(final TLException tlException) {
        // Writer methods may only throw IOException, so the TLException is wrapped here and
        // unwrapped again in handleIOException.
        final TLIOException ioException = new TLIOException(tlException);
        throw ioException;
      }//end catch
    }//end debug
  }//end class TraceWriter

  /** Create a new TraceOutputSequence. */
  public TraceOutputSequence(final QueryRuntime queryRuntime) {
    // The serializer writes its output only to the TraceWriter.
    super(null, new TraceWriter(queryRuntime));
  }//end constructor

  /**
   * If a TLIOException is routed here, then unpack the original TLException
   * and throw that.
   *
   * @param	ioException		The TLIOException that occurred.
   */
  protected void handleIOException(final IOException ioException)
      throws TLException {
    assert ioException != null
      : "TraceOutputSequence::handleIOException(): ioException is null.";
    final Throwable throwable = ioException.getCause();
    // Restores the TLException that debug wrapped, so callers see the trace failure itself and not
    // an I/O error.
    if(throwable instanceof TLException) {
      throw (TLException)throwable;
    }//end if
    super.handleIOException(ioException);
  }//end handleIOException
}//end class TraceOutputSequence
