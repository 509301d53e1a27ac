/*
 * Supplies a basic query runtime with name and prefix tables, plus options and logging taken from
 * an optional ExecutionContext, and loads documents by URI. read resolves the URI and opens the
 * file, http, ftp and user protocols through a StreamDescriptor. Any other protocol goes to the
 * execution context's Queriable. The result is either parsed into an OutputSequence or returned as
 * an InputStream. Problems are reported through fatal, error, warning, info and debug, which pass
 * a severity to addMessage and throw when it returns false. Because addMessage here returns false,
 * every report throws unless a subclass overrides it.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.parser.XMLParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.buffer.DefaultBufferAllocator;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.streaming.FileDescriptor;
import com.drabenix.xquery.streaming.HttpDescriptor;
import com.drabenix.xquery.streaming.NullStream;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.UserStreamDescriptor;
import com.drabenix.xquery.streaming.ftp.FTPDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class DefaultSystemContext implements QueryRuntime {
  protected PrefixMapping m_prefixMapping;
  /**
   * This is either the QueryEnvironment's own table, shared with it, or a fresh table for this
   * instance.
   */
  protected QNameTable m_nameTable;
  protected ExecutionContext m_executionContext;
  /**
   * Null when no execution context was given, in which case trace writes nothing.
   */
  private final Log m_log;

  /**
   * This shared instance has no execution context, so getOption returns null and getQueriable and
   * getWriteable have no context to delegate to.
   */
  private static final DefaultSystemContext INSTANCE = new DefaultSystemContext();

  public DefaultSystemContext() {
    this(null, null);
  }

  public DefaultSystemContext(ExecutionContext context) {
    this(context, null);
  }

  public DefaultSystemContext(QueryEnvironment qe) {
    // Takes the environment's QNameTable, so this runtime and the environment share one name
    // table.
    this(qe.getExecutionContext(), qe.getQNameTable());
  }

  private DefaultSystemContext(ExecutionContext context, QNameTable nameTable) {
    m_executionContext = context;

    m_log = (context != null ? context.getLog() : null);

    m_prefixMapping = new PrefixMapping();

    m_nameTable = (nameTable == null ? new QNameTable() : nameTable);
  }
 
  /**
   * Returning false means no message is kept, so each of fatal, error, warning, info and debug
   * throws; subclasses may override this method to collect messages instead.
   */
  public boolean addMessage(int level, TLMessageEnabled message) {
    return false;
  }

  public final QNameTable getNameTable() {
    return m_nameTable;
  }

  public final PrefixMapping getPrefixMapping() {
    return m_prefixMapping;
  }

  public final BufferAllocator getBufferAllocator() {
    // A new allocator is created on every call; none is cached.
    return new DefaultBufferAllocator();
  }

  public final CharArrayReference getOption(QName option) {
    // Delegates to the execution context, or returns null when there is none.
    return (m_executionContext != null ? m_executionContext.getOption(option) : null);
  }

  public final ValidationDocument getInScopeSchemas() {
    return BasicTypes.getInstance();
  }

  public void read(CharArrayReference uri, OutputSequence sink) throws IOException, TLException {
    assert uri != null : "BaseContext::read(): uri is null.";
    assert sink != null : "BaseContext::read(): outputSequence is null.";

    // The URI is resolved against this runtime before its protocol is read. For example, a "file"
    // URI gets a FileDescriptor, while a protocol not listed below goes to readByQuery.
    URI auri = new URI(this, uri);

    CharArrayReference protocol = auri.getProtocol();

    // A URI without a protocol is reported as a relative reference, as in the stream variant.
    if (protocol != null) {
      StreamDescriptor descriptor = null;

      if (protocol.equals("file")) {
        descriptor = new FileDescriptor(auri.getURI());
      }
      else if (protocol.equals("http")) {
        descriptor = new HttpDescriptor(auri.getURI());
      }
      else if (protocol.equals("ftp")) {
        descriptor = new FTPDescriptor(auri.getURI());
      }
      else if (protocol.equals("user")) {
        //read directly from stream
        descriptor = new UserStreamDescriptor(this, auri.getURI());
      }
      if (descriptor != null) {
        readByStream(descriptor, sink);
      }
      //XQueryFramework call
      else {
        // Protocols without a descriptor are looked up through getQueriable, which needs a
        // non-null execution context.
        readByQuery(auri.getURI(), sink);
      }
    }
    //handle relative URI's
    else {
      // error throws here unless addMessage is overridden to accept the message; in that case read
      // returns without loading anything.
      error(QueryException.relativeUriReference(uri.toString()));
    }
  }

  public final InputStream read(CharArrayReference uri) throws IOException, TLException {
    assert uri != null : "BaseContext::read(): uri is null.";

    URI auri = new URI(this, uri);

    CharArrayReference protocol = auri.getProtocol();

    InputStream stream;

    // As in the sink variant, ftp is opened as a stream.
    if (protocol != null) {
      StreamDescriptor descriptor = null;

      if (protocol.equals("file")) {
        descriptor = new FileDescriptor(auri.getURI());
      }
      else if (protocol.equals("http")) {
        descriptor = new HttpDescriptor(auri.getURI());
      }
      else if (protocol.equals("ftp")) {
        descriptor = new FTPDescriptor(auri.getURI());
      }
      else if (protocol.equals("user")) {
        //read directly from stream
        descriptor = new UserStreamDescriptor(this, auri.getURI());
      }
      if (descriptor != null) {
        // The returned stream is not closed here, so closing it falls to the caller.
        stream = readByStream(descriptor);
      }
      //XQueryFramework call
      else {
        stream = readByQuery(auri.getURI());
      }
    }
    //handle relative URI's
    else {
      error(QueryException.relativeUriReference(uri.toString()));
      // Reached only when error did not throw; the caller gets NullStream rather than null.
      stream = NullStream.getInstance();
    }

    return stream;
  }

  public final void trace(CharArrayReference message) throws TLException {
    // Messages reach the log only when debug logging is enabled.
    if (m_log != null && m_log.isLoggingEnabledForDebug()) {
      m_log.debug(message.toString());
    }
  }

  public void log(int level, TLMessageEnabled exception) throws TLException {
    // levels 1 (fatal) and 2 (error)
    if (level == 1 || level == 2) {
      if (exception.isThrowable()) {
        // Only level 1 and 2 messages that report themselves throwable are rethrown, and the cast
        // requires such a message to be a TLException; every other level or message is ignored.
        throw (TLException) exception;
      }
    }

    return;
  }

  public final CharArrayReference getBaseURI() throws TLException {
    return null;
  }

  public final int getUserStreamCount() {
    // No user streams are provided here, and getUserStream returns null for any index.
    return 0;
  }

  public final InputStream getUserStream(int index) throws IOException {
    return null;
  }

  public final Queriable getQueriable(CharArrayReference collection) throws TLException {
    return m_executionContext.getQueriable(this, collection);
  }

  public final Writeable getWriteable(CharArrayReference document) throws TLException {
    return m_executionContext.getWriteable(this, document);
  }
  
  public final ParserFactory getParserFactory(CharArrayReference mediaType) {
    assert mediaType != null : "DefaultSystemContext::getParserFactory(): contentType is null.";

    // No parser factory is offered for any media type; the assert only checks the argument when
    // assertions are enabled.
    return null;
  } 

  public final void fatal(TLException exception) throws TLException {
    // The report methods pass severities 1, 2, 4, 8 and 16 for fatal through debug; only 1 and 2
    // lead log to rethrow.
    if (!addMessage(1, exception)) {
      throw exception;
    }
  }
  
  public final void error(TLException exception) throws TLException {
    if (!addMessage(2, exception)) {
      throw exception;
    }
  }

  public final void warning(TLException exception) throws TLException {
    if (!addMessage(4, exception)) {
      throw exception;
    }
  }

  public final void info(TLException exception) throws TLException {
    if (!addMessage(8, exception)) {
      throw exception;
    }
  }

  public final void debug(TLException exception) throws TLException {
    if (!addMessage(16, exception)) {
      throw exception;
    }
  }

  public static final DefaultSystemContext getInstance() {
    return INSTANCE;
  }

  protected void readByStream(StreamDescriptor descriptor, OutputSequence sink) throws TLException {
    assert descriptor != null : "BaseContext::readByStream(): streamDescriptor is null.";
    assert sink != null : "BaseContext::readByStream(): outputSequence is null.";

    if (!descriptor.isDocument()) {
      // With the default addMessage this throws; if a subclass accepts the message, parsing still
      // goes ahead.
      error(DynamicException.transformationNotDocument(descriptor.getOriginatingURI().toString()));
    }

    InputStream stream = null;
    
    try {
      //open created to stream to retrieve the attached document
      stream = descriptor.getStream(this);
      
      //now parse the created document
      XMLParser p = new XMLParser(sink, stream, this);
        
      // Parsing writes the document's events into the sink as the stream is read.
      p.parse();
    }
    catch (TLException ex) {
      // Failures are reported through error, and other exceptions are first wrapped in
      // TLException. If error does not throw, the method returns once the finally block has closed
      // the stream.
      error(ex);
      return;
    }
    catch (Exception ex) {
      error(new TLException(ex));
      return;
    }
    finally {
      //close resources
      if (stream != null) {
        // The stream is closed through the descriptor that opened it, on success and on failure
        // alike.
        descriptor.close(stream);
        stream = null;
      }
    }
  }

  protected InputStream readByStream(StreamDescriptor descriptor) throws TLException {
    assert descriptor != null : "BaseContext::readByStream(): streamDescriptor is null.";

    if (!descriptor.isDocument()) {
      error(DynamicException.transformationNotDocument(descriptor.getOriginatingURI().toString()));
    }

    InputStream retval = null;
    
    try {
      //open created to stream to retrieve the attached document
      retval = descriptor.getStream(this);
    }
    catch (TLException ex) {
      error(ex);
      // When error does not throw, callers get NullStream rather than null.
      retval = NullStream.getInstance();
    }
    catch (Exception ex) {
      error(new TLException(ex));
      retval = NullStream.getInstance();
    }

    return retval;
  }

  protected void readByQuery(CharArrayReference uri, OutputSequence sink) throws TLException {
    assert uri != null : "BaseContext::readByQuery(): uri is null.";
    assert sink != null : "BaseContext::readByQuery(): outputSequence is null.";

    InputSequence source = null;

    try {
      // getQueriable maps the URI to a Queriable, whose loadDocument supplies the document as an
      // InputSequence; a null result leaves the sink untouched.
      Queriable q = getQueriable(uri);

      //retrieve the input sequence to the document specified by the resolved URI
      source = q.loadDocument(this);
    
      if (source != null) {
        //transfer the transformation document by relaying events 
        //from the input sequence to the output sequence
        InputUtility.read(source, sink);
      
        //release input sequence resources
        source = null;
      }
    }
    finally {
      if (source != null) {
        source = null;
      }
    }
  }

  protected InputStream readByQuery(CharArrayReference uri) throws TLException {
    assert uri != null : "BaseContext::readByQuery(): uri is null.";

    InputSequence source = null;

    Queriable q = getQueriable(uri);
    
    //retrieve the input sequence to the document specified by the resolved URI
    source = q.loadDocument(this);
    
    // The whole document is serialized into memory as UTF-8 bytes before any stream is returned,
    // so its size is bounded by the heap.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OutputSequenceSerializer sink = null;

    try {
      sink = new OutputSequenceSerializer(out, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      assert false : "DefaultSystemContext::readByQuery(): exception never thrown - UTF-8 is always supported.";
    }
    
    if (source != null) {
      try {
        //transfer the transformation document by relaying events 
        //from the input sequence to the output sequence
        InputUtility.read(source, sink);
      }
      finally {
        //release input sequence resources
        source = null;
        // setComplete runs even when relaying fails, and the exception then propagates.
        sink.setComplete();
      }
    }
    
    // If loadDocument returned null, no events were relayed into the buffer.
    return new ByteArrayInputStream(out.toByteArray());
  }
}
