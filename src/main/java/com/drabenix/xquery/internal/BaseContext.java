package com.drabenix.xquery.internal;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.parser.XMLParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.log.Log;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypeContext;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.framework.shared.IndexRegistry;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.language.LanguageException;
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
import java.util.Iterator;

/**
 * Shared runtime context for a query: resolving URIs and reading resources, options, error levels
 * and access to the query environment. establish must run before the name table, query context or
 * execution context are used.
 */
public abstract class BaseContext
    implements QueryRuntime, TypeContext
  {

  //-- Member data ----------------------------------------------------------

    /**
     *  The scoped environment.
     **/
    protected QueryEnvironment m_queryEnvironment;
    /**
     *  A handy reference to the execution context which contains this 
     *  query.
     **/
    protected ExecutionContext m_executionContext;
    /**
     *  A handy reference to the static context for this query.
     **/
    protected QueryContext m_queryContext;
    /**
     *  A handy reference to the symbol table.
     **/
    protected QNameTable m_qNameTable;

    /**
     *  The value of the xquery.static.trace system property.
     **/
    public static final String TRACE =
        System.getProperty("xquery.static.trace");

  //-- Method contracts -----------------------------------------------------

    public static final MethodInfo GET_SIGNIFICANT_DIGITS =
        new MethodInfo
          (
            class$("com.drabenix.xquery.internal.BaseContext"),
            "getSignificantDigits",
            int.class
          );

  //-- APIs -----------------------------------------------------------------

    /**
     *  Returns the query runtime context.
     *
     *  <p>
     *  If a dynamic context is in scope, that dynamic context is 
     *  returned. If a dynamic context is not in scope, then the static
     *  context (singleton) is returned.
     *  </p>
     *
     *  @return The context for this runtime thread.
     **/
    public static final QueryRuntime getContext ()
      {
        // The dynamic context takes priority and the static context is only a fallback.
        QueryRuntime dynamicContext = DynamicContext.getInstance();
        return (dynamicContext == null) ? (QueryRuntime)StaticContext.getInstance() : dynamicContext;
      }

  //-- Query-time API -------------------------------------------------------

    /**
     *  Returns the name table for this runtime context.
     *  This structure maps between runtime qualified name indexes and
     *  the names that they represent.
     *
     *  @return The name table for this runtime context.
     **/
    public final QNameTable getNameTable ()
      {
        return m_qNameTable;
      }

    /**
     *  Returns the prefix mapping.
     *
     *  @return The prefix mapping.
     **/
    public final PrefixMapping getPrefixMapping ()
      {
        return m_queryEnvironment.getInScopeNamespaces();
      }

    /**
     *  Reads an entity into an output sequence.
     *
     *  <p>
     *  If the specified URI represents a resource on a supported protocol,
     *  then the resource is loaded and parsed. Otherwise, the URI is 
     *  assumed to name a queriable and its document is read into the
     *  output sequence, if available.
     *  </p>
     *
     *  @param uri The URI of the entity.
     *  @param outputSequence An output sequence to be supplied with the
     *    input sequence's streamed contents.
     *  @exception IOException
     *  @exception TLException
     **/
    public final void read (CharArrayReference uri, OutputSequence outputSequence)
        throws IOException, TLException
      {
        assert uri != null :
          "BaseContext::read(): uri is null.";
        assert outputSequence != null :
          "BaseContext::read(): outputSequence is null.";

        // Resolution against the base URI happens before the protocol is checked, so a relative
        // URI can still gain a protocol from the base.
        URI resolvedURI = new URI(this, uri);
        CharArrayReference resolvedProtocol = resolvedURI.getProtocol();

        // When the resolved URI has no protocol, a recoverable error is raised, as in the
        // stream-returning read below.
        if (resolvedProtocol != null) {
            StreamDescriptor stream = null;
            if (resolvedProtocol.equals("file"))
              stream = new FileDescriptor(resolvedURI.getURI());
            else if (resolvedProtocol.equals("ftp"))
              stream = new FTPDescriptor(resolvedURI.getURI());
            else if (resolvedProtocol.equals("http"))
              stream = new HttpDescriptor(resolvedURI.getURI());
            else if (resolvedProtocol.equals("user"))
              stream = new UserStreamDescriptor(this, resolvedURI.getURI());

            // A protocol other than file, ftp, http or user is treated as naming a queriable.
            if (stream != null) {
                readByStream(stream, outputSequence);
            }
            else {
                readByQuery(resolvedURI.getURI(), outputSequence);
            }
        }
        else {
            error(QueryException.relativeUriReference(uri.toString()));
        }
      }

    /**
     *  Returns an input stream for a resource specified by a URI.
     *
     *  <p>
     *  If the specified URI represents a resource on a supported protocol,
     *  then that resource is opened and a stream is returned. Otherwise,
     *  the URI is assumed to name a queriable whose document is 
     *  serialized and exposed as a stream.
     *  </p>
     *
     *  <p>
     *  If the URI has no protocol, a recoverable error will be produced
     *  and a NullStream object will be returned.
     *  </p>
     *
     *  @param uri The URI of the entity.
     *  @return A stream intended for input operations.
     *  @exception IOException
     *  @exception TLException
     **/
    public final InputStream read (CharArrayReference uri)
        throws IOException, TLException
      {
        assert uri != null :
          "BaseContext::read(): uri is null.";

        URI resolvedURI = new URI(this, uri);
        CharArrayReference resolvedProtocol = resolvedURI.getProtocol();

        InputStream inputStream;

        if (resolvedProtocol != null) {
            StreamDescriptor stream = null;
            if (resolvedProtocol.equals("file"))
              stream = new FileDescriptor(resolvedURI.getURI());
            else if (resolvedProtocol.equals("http"))
              stream = new HttpDescriptor(resolvedURI.getURI());
            else if (resolvedProtocol.equals("ftp"))
              stream = new FTPDescriptor(resolvedURI.getURI());
            else if (resolvedProtocol.equals("user"))
              stream = new UserStreamDescriptor(this, resolvedURI.getURI());

            if (stream != null) {
                inputStream = readByStream(stream);
            }
            else {
                inputStream = readByQuery(resolvedURI.getURI());
            }
        }
        else {
            // The error may return normally, depending on the error handler. In that case the
            // caller gets an empty NullStream instead of an exception.
            error(QueryException.relativeUriReference(uri.toString()));
            inputStream = NullStream.getInstance();
        }
        return inputStream;
      }

    /**
     *  Traces an event.
     *
     *  @param message An explanatory message.
     *  @exception TLException
     **/
    public final void trace (CharArrayReference message)
        throws TLException
      {
        // 16 is the debug priority
        m_queryContext.log(16, message);
      }

    public void log (int priority, TLMessageEnabled message)
      throws TLException
      {
        // The message is thrown only when addMessage returns false and the message is throwable.
        // Otherwise a message that is not accepted is dropped.
        if (!addMessage(priority, message))
          if (message.isThrowable())
            throw (TLException)message;
      }

    /**
     *  Returns the base URI for this static context.
     *
     *  @return The base URI for this static context.
     *  @exception TLException
     **/
    public final CharArrayReference getBaseURI ()
        throws TLException
      {
        assert m_queryEnvironment != null :
            "BaseContext::getBaseURI(): m_queryEnvironment is null.";

        CharArrayReference baseURI = m_queryEnvironment.getBaseURI();
        if (baseURI == null) {
            baseURI = m_queryContext.getBaseURI();
        }
        // The result is wrapped as an XSString. It is null only when neither the environment nor
        // the query context has a base URI.
        return (baseURI != null) ? new XSString(baseURI) : null;
      }

    /**
     *  Returns a validation document containing the in-scope schemas
     *  of the query environment.
     *
     *  @return A validation document object.
     **/
    public final ValidationDocument getInScopeSchemas ()
      {
        assert m_queryEnvironment != null :
            "BaseContext::getInScopeSchemas(): m_queryEnvironment is null.";

        return m_queryEnvironment.getInScopeSchemas();
      }

    /**
     *  Returns the queriable at index 0 of the query environment.
     *
     *  @return A queriable object.
     **/
    public Queriable getVirtualQueriable ()
      {
        // Fails if the environment has no queriable at index 0.
        return m_queryEnvironment.getQueriable(0).getQueriable();
      }

    public QueriableReference getVirtualQueriableReference ()
      {
        return m_queryEnvironment.getQueriable(0);
      }

    /**
     *  Returns a handle to a document queriable through a URI.
     *
     *  @param uri The specified URI.
     *  @return A queriable.
     *  @exception TLException
     **/
    public Queriable getQueriable (CharArrayReference uri)
        throws TLException
      {
        return getQueriableReference(uri).getQueriable();
      }

    /**
     *  Returns a handle to a document writeable through a URI.
     *
     *  @param uri The specified URI.
     *  @return A writeable.
     *  @exception TLException
     **/
    public Writeable getWriteable (CharArrayReference uri)
        throws TLException
      {
        assert uri != null :
            "BaseContext::getWriteable(): uri is null.";

        return m_queryEnvironment.getExecutionContext().getWriteable(this, uri);
      }


    public final QueriableReference getQueriableReference (CharArrayReference uri)
        throws TLException
      {
        assert uri != null :
          "BaseContext::getQueriableReference(): uri is null.";

        // modelIndex <= 0 covers both a URI with no colon and one that starts with ':'. Either is
        // treated as relative.
        int             modelIndex = uri.indexOf(':');
        CharArrayReference value        = null;
        CharArrayReference resolvedURI = getBaseURI();

        // see if uri-reference is fully specified
        if (modelIndex <= 0) {
            // relative module reference
            if (resolvedURI == null) {
                // If the error handler lets execution continue, the unresolved relative URI is
                // used as it stands.
                error(QueryException.relativeUriReference(uri.toString()));
                value = uri;
            }
            else if (resolvedURI.length() == 0) {
                error(QueryException.relativeUriReference(uri.toString()));
                value = uri;
            }
            else {
                // This value is not read again after it is set.
                modelIndex = resolvedURI.indexOf(':');
                // The base and the URI are joined as plain text with no separator added. For
                // example, base "file:/a/" and "b.xml" give "file:/a/b.xml".
                value = new UnsyncStringBuffer(uri.getLength() + resolvedURI.getLength()).append(resolvedURI).append(uri);
            }
        }
        else {
            // absolute module reference
            value = uri;
        }

        assert m_executionContext != null :
          "BaseContext::getQueriableReference(): m_executionContext is null.";

        Queriable model = m_executionContext.getQueriable(this, value);

        // add module to environment-specific structures
        QueriableReference queriableReference = m_queryEnvironment.addQueriable(value, model, false); 
        queriableReference.verifyVersion();

        return queriableReference;
      }

    /**
     *  Returns the query environment's buffer allocator.
     **/
    public BufferAllocator getBufferAllocator ()
      {
        return m_queryEnvironment.getBufferAllocator();
      }

    /**
     *  Returns a parser factory for the specified content type.
     *
     *  @return A parser factory.
     **/
    public final ParserFactory getParserFactory (CharArrayReference contentType)
      {
        assert contentType != null :
          "BaseContext::getParserFactory(): contentType is null.";

        return m_queryEnvironment.getParserFactory(contentType);
      }

    /**
     *  Returns the current number of significant digits.
     *
     *  @exception TLException
     **/
    public final int getSignificantDigits ()
        throws TLException
    {
      // The default is 20 digits. A value that is not a number or is negative logs a warning and
      // falls back to 20.
      int result = 20;
      CharArrayReference value = getOption(XQueryOptions.SIGNIFICANT_DIGITS);

      if (value != null) {
        String significant = value.toString();
        try {
          result = Integer.parseInt(significant);
          // This jumps to the catch block below so that negative values share its warning and
          // fallback.
          if (result < 0) throw new NumberFormatException();
        }
        catch (NumberFormatException e) {
          warning(LanguageException.decimalScaleInvalid(significant));
          result = 20;
        }
      }
      return result;
    }

    /**
     *  Sets an XQuery general option.
     *
     *  @param literal A whole name-value pair.
     *  @exception TLException
     **/
    public final void setOption (CharArrayReference literal)
        throws TLException
      {
        assert literal != null :
            "BaseContext::setOption(): literal is null.";
        int length = literal.length();
        // The literal must have at least three characters and an '=' after the first character.
        // For example, "a=1" splits into option "a" and value "1". The value may be empty, as in
        // "ab=".
        if (length > 2) {
            int equalsIndex = literal.indexOf('=');
            if (equalsIndex > 0) {
                CharArrayReference option = literal.getSubSequence(0, equalsIndex);
                CharArrayReference value = literal.getSubSequence(equalsIndex + 1, length);
                setOption(resolveClarkForm(option), value);
                return;
            }
        }
        // Also reached for "=x" or for literals of two characters or fewer.
        throw QueryException.userError(new StringBuffer().append("Malformed general option ").append((Object) literal).toString());
      }

    /**
     *  Sets an XQuery general option.
     *
     *  @param option The option's name.
     *  @param value The option's value.
     **/
    public void setOption (QName option, CharArrayReference value)
      {
        m_queryContext.setOption(option, value);
      }

    /**
     *  Returns the engine's system log object.
     *
     *  @return The engine's system log object.
     **/
    public final Log getSystemLog ()
      {
        return m_queryEnvironment.getExecutionContext().getLog();
      }

    /**
     *  Returns the queriable associated with the specified index.
     *
     *  @param index An index into the query environment's queriable list.
     *  @return A queriable.
     **/
    public Queriable getQueriable (int index)
      {
        assert m_queryEnvironment != null :
            "BaseContext::getQueriable(): m_queryEnvironment is null.";

        return m_queryEnvironment.getQueriable(index).getQueriable();
      }

    /**
     *  Returns a handle to the query environment instance.
     *
     *  @return A query environment, or null.
     **/
    public QueryEnvironment getQueryEnvironment ()
      {
        return m_queryEnvironment;
      }

    /**
     *  Returns the name with the specified handle by dipping into the
     *  query's name table.
     *
     *  @param handle A handle to a qualified name.
     *  @return The corresponding name.
     **/
    public final QName getName (int handle)
      {
        return m_queryEnvironment.getQNameTable().get(handle);
      }

    /**
     *  Raise a fatal error.
     *  <p>
     *  After signalling the error, this method may either throw an exception,
     *  or return normally, as determined by the error handler registered with the
     *  query context.
     *  <p/>
     *
     *  @param exception The exception raising the fatal error.
     *  @exception com.drabenix.error.TLException
     *    Thrown if the application makes no recovery attempt from this error.
     **/
    public final void fatal (TLException exception)
        throws TLException
    {
      // Levels 1, 2, 4, 8 and 16 are fatal, error, warning, info and debug. Each level throws its
      // own exception when addMessage returns false.
      if (!addMessage(1, exception)) {
        throw exception;
      }
    }

    /**
     *  Raise a recoverable error.
     *  <p>
     *  Like a fatal error, a recoverable error can cause processing to jump out
     *  of processing. However, unlike a fatal, a recoverable error may merely
     *  signal to the error handler a problem of which the consequence is not
     *  fatal.
     *  </p><p>
     *  This method returns normally if the application's error handler 
     *  concluded that recoverable errors are to be ignored.
     *  </p>
     *
     *  @param exception The exception raising the recoverable error.
     *  @exception com.drabenix.error.TLException
     *    Thrown if the application makes no recovery attempt from this error.
     **/
    public final void error (TLException exception)
        throws TLException
    {
      if (!addMessage(2, exception)) {
        throw exception;
      }
    }

    /**
     *  Log an internal warning.
     *  Control may return normally or provoke an exception upon
     *  returning from this method.
     *
     *  @param exception
     *  @exception com.drabenix.error.TLException
     **/
    public final void warning (TLException exception)
        throws TLException
    {
      if (!addMessage(4, exception)) {
        throw exception;
      }
    }

    /**
     *  Log an internal informational message.
     *  Control may return normally or provoke an exception upon
     *  returning from this method.
     *
     *  @param exception
     *  @exception com.drabenix.error.TLException
     **/
    public final void info (TLException exception)
        throws TLException
    {
      if (!addMessage(8, exception)) {
        throw exception;
      }
    }

    /**
     *  Log a static debug message.
     *  Control may return normally or provoke an exception upon
     *  returning from this method.
     *
     *  @param exception
     *  @exception com.drabenix.error.TLException
     **/
    public final void debug (TLException exception)
        throws TLException
    {
      if (!addMessage(16, exception)) {
        throw exception;
      }
    }

  //-- Returns the execution context's Java manager
    public final JavaFunctionManager getJavaFunctionManager() throws TLException
    {
      return m_executionContext.getJavaFunctionManager();
    }

  //-- Page API expansion ---------------------------------------------------

    /**
     *  Returns an iterator over registered functions that have been
     *  collected in the function registry.
     *
     *  @return An iterator over the items in the registry.
     **/
    public final Iterator getRegisteredFunctions ()
      {
        return m_queryEnvironment.getRegisteredFunctions();
      }

    /**
     *  Returns an output sequence that loads and creates a descriptor
     *  related to the Java object referred to by the specified 
     *  identifier.
     *
     *  @param uniqueId An identifier associated with the descriptor.
     *  @return An OutputSequence object.
     **/
    public final OutputSequence getJavaDescriptorLoader (CharArrayReference uniqueId)
      {
        return m_queryEnvironment.getJavaDescriptorLoader(this, uniqueId);
      }

    /**
     *  Returns an index into the query environment's list of compiled
     *  regular expressions.
     *
     *  @param regExp A regular expression object.
     *  @return An index into the query environment's set of regular 
     *    expressions.
     **/
    public final int register (RegularExpression regExp)
      {
        return m_queryEnvironment.register(regExp);
      }

    /**
     *  Returns a regular expression mapped to the specified index.
     *
     *  @param index An index value.
     *  @return A regular expression object, or null.
     **/
    public final RegularExpression retrieve(int index)
      {
        return m_queryEnvironment.retrieve(index);
      }

    /**
     *  Accesses the engine's index registry.
     *
     *  @return A reference to the index registry.
     **/
    public final IndexRegistry getIndexRegistry ()
      {
        return getQueryEnvironment().getXQueryEngine().getIndexRegistry();
      }

  //-- Internal routines ----------------------------------------------------

    /**
     *  Reads a stream into an output sequence.
     *
     *  <p>
     *  If input parsing fails, a non-recoverable error will be produced.
     *  </p>
     *
     *  @param streamDescriptor A stream descriptor for accessing and
     *    closing the stream.
     *  @param outputSequence An output sequence to be supplied with the
     *    input sequence's streamed contents.
     *  @exception TLException
     **/
    protected void readByStream (StreamDescriptor streamDescriptor, OutputSequence outputSequence)
        throws TLException
      {
        assert streamDescriptor != null :
            "BaseContext::readByStream(): streamDescriptor is null.";
        assert outputSequence != null :
            "BaseContext::readByStream(): outputSequence is null.";

        // For a non-document stream this only reports an error. If the handler recovers, parsing
        // still goes ahead.
        if (!streamDescriptor.isDocument()) {
            error(DynamicException.transformationNotDocument(streamDescriptor.getOriginatingURI().toString()));
        }

        InputStream       inputStream = null;

        try {
            inputStream = streamDescriptor.getStream(this);
            (new XMLParser(outputSequence, inputStream, this)).parse();
        }
        catch (TLException exception) {
            // Exceptions that are already TLException are passed through unchanged. Any other
            // exception is wrapped so that callers only ever see TLException.
            throw exception;
        }
        catch (Exception exception) {
            throw new TLException(exception);
        }
        finally {
            // The stream is closed through its descriptor even when parsing fails. A stream that
            // was never opened is not closed.
            if (inputStream != null) {
                streamDescriptor.close(inputStream);
                inputStream = null;
            }
        }
      }

    /**
     *  Opens a stream from a stream descriptor.
     *
     *  <p>
     *  If input stream acquisition fails, a recoverable error will be
     *  logged and the null stream singleton returned.
     *  </p>
     *
     *  @param streamDescriptor A stream descriptor for accessing and
     *    closing the stream.
     **/
    protected InputStream readByStream (StreamDescriptor streamDescriptor)
        throws TLException
      {
        assert streamDescriptor != null :
            "BaseContext::readByStream(): streamDescriptor is null.";

        if (!streamDescriptor.isDocument()) {
            error(DynamicException.transformationNotDocument(streamDescriptor.getOriginatingURI().toString()));
        }

        InputStream inputStream = null;
        try {
            // Unlike the overload that parses, a failure here is only a recoverable error, and the
            // caller gets an empty stream.
            inputStream = streamDescriptor.getStream(this);
        }
        catch (TLException tex) {
            error(tex);
            inputStream = NullStream.getInstance();
        }
        catch (Exception ex) {
            error(new TLException(ex));
            inputStream = NullStream.getInstance();
        }
        return inputStream;
      }

    /**
     *  Reads the document of the queriable named by a URI into an
     *  output sequence.
     *
     *  <p>
     *  It is the client's responsibility to open and close the output
     *  sequence.
     *  </p>
     *
     *  @param uri A URI naming a queriable.
     *  @param outputSequence An output sequence to be supplied with the 
     *    input sequence's streamed contents.
     *  @exception TLException
     **/
    protected void readByQuery (CharArrayReference uri, OutputSequence outputSequence)
        throws TLException
      {
        assert uri != null :
            "BaseContext::readByQuery(): uri is null.";
        assert outputSequence != null :
            "BaseContext::readByQuery(): outputSequence is null.";

        InputSequence       inputSequence = null;

        Queriable model = getQueriable(uri);
        inputSequence = model.loadDocument(this);
        // A queriable with no document writes nothing, and the output sequence is left untouched.
        if (inputSequence != null)
            InputUtility.read(inputSequence, outputSequence);
      }

    /**
     *  Serializes the document of the queriable named by a URI as UTF-8
     *  and returns an input stream over the result.
     *
     *  @param uri A URI naming a queriable.
     **/
    protected InputStream readByQuery (CharArrayReference uri)
        throws TLException
      {
        assert uri != null :
            "BaseContext::readByQuery(): uri is null.";

        InputSequence inputSequence = null;
        Queriable model = getQueriable(uri);
        inputSequence = model.loadDocument(this);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        OutputSequenceSerializer outputSequenceSerializer = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch cannot run.
            outputSequenceSerializer = new OutputSequenceSerializer(byteArrayOutputStream, "UTF-8");
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            assert false :
              "DefaultSystemContext::readByQuery(): exception never thrown - UTF-8 is always supported.";
        }
        if (inputSequence != null) {
            try {
                InputUtility.read(inputSequence, outputSequenceSerializer);
            }
            finally {
                // setComplete runs even when reading fails, so that whatever was written is
                // flushed before the exception moves on.
                outputSequenceSerializer.setComplete();
                inputSequence = null;
            }
        }
        // The whole document is buffered in memory. If there is no document, the result is an
        // empty stream.
        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
      }

    /**
     *  Establishes the query context and caches the execution context
     *  and name table of the query environment.
     *
     *  @param queryContext A query context object.
     **/
    protected void establish (QueryContext queryContext)
      {
        // m_queryEnvironment must already be set, because the execution context and name table are
        // cached from it here.
        assert m_queryEnvironment != null :
          "BaseContext::establish(): m_queryEnvironment is null.";
        assert queryContext != null :
          "BaseContext::establish(): queryContext is null.";

        m_queryContext = queryContext;
        m_executionContext = m_queryEnvironment.getExecutionContext();
        m_qNameTable = m_queryEnvironment.getQNameTable();
      }

    /**
     *  Resolves a name written as {namespace}local or as a plain local name.
     **/
    protected QName resolveClarkForm(CharArrayReference literal) {
        // A '{' with no '}' falls back to treating the whole literal as a local name. An empty
        // literal fails at charAt(0).
        int rbrace = literal.indexOf('}');
        if ((literal.charAt(0) == '{') && (rbrace > 0))
            return m_qNameTable.get(literal.getSubSequence(1, rbrace), literal.getSubSequence(rbrace + 1, literal.length()));
        else
            return m_qNameTable.get(null, literal);
    }

    static Class class$(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

  }
