package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.Context;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSDuration;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.binding.DynamicQueriable;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.dynamic.output.OutputAnnotator;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.framework.stored.ProcedureDescriptor;
import com.drabenix.xquery.framework.stored.StoredProcedure;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.internal.LocalBufferAllocator;
import com.drabenix.xquery.internal.XQueryBufferAllocator;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.streaming.ParserProvider;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.UserStreamDescriptor;
import com.drabenix.xquery.streaming.XMLInputSequence;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the thread-local dynamic context in which executable query
 * operators run.
 */
public final class DynamicContext extends BaseContext
{

   protected LocalBufferAllocator m_localBufferAllocator;
   private char[] m_timestamp;
   private char[] m_datestamp;
   private char[] m_timezone;
   private Map m_dynamicVariables;
   private boolean m_forceExceptions;
   private OutputAnnotator m_outputAnnotator;
   private boolean m_isInCleanup;
   private boolean m_dynamicError = false;
   private OptimizationRecord m_optimizationRecord;

   // each thread holds its own stack of dynamic contexts; child threads
   // start from their parent's stack
   private static InheritableThreadLocal threadLocal = new InheritableThreadLocal() {
      protected synchronized Object initialValue()
      {
         return new DynamicContextStack();
      }

      protected Object childValue(Object parentValue)
      {
         return new DynamicContextStack((DynamicContextStack)parentValue);
      }
   };

   // instances are made through create()
   private DynamicContext()
   {
   }

    public BufferAllocator getBufferAllocator()
    {
        return m_localBufferAllocator;
    }
                                                                                
    public final boolean trackLineNumbers()
    {
        return false;
   }

   public final Queriable getQueriable(CharArrayReference uri) throws TLException
   {
      // first we determine whether or not the given URI is relative, and if
      // it is, we resolve it against the base URI
      assert uri != null : "DynamicContext::getQueriable(): uri is null.";

      // if the URI contains a protocol element, then it is already an
      // absolute reference
      boolean isAbsolute = (uri.indexOf(':') > 0);
      CharArrayReference baseURI = getBaseURI();

      if (!isAbsolute)
      {
         if (baseURI == null)
         {
            error(QueryException.relativeUriReference(uri.toString()));
         }
         // a relative URI cannot be resolved against an empty baseURI
         else if (baseURI.length() == 0)
         {
            error(QueryException.relativeUriReference(uri.toString()));
         }
         else
         {
            // Build a compound URI by appending the relative URI to the
            // base URI.
            uri = new UnsyncStringBuffer(uri.getLength() + baseURI.getLength()).append(baseURI).append(uri);
         }
      }

      assert m_executionContext != null : "DynamicContext::getQueriable(): m_executionContext is null.";

      return m_executionContext.getQueriable(this, uri);
   }

   public final QueriableReference getQueriableReference(int uniqueId)
   {
      return m_queryEnvironment.getQueriable(uniqueId);
   }

   public final QueryContext getQueryContext()
   {
      return m_queryContext;
   }

   public final OptimizationRecord getOptimizationRecord()
   {
      return m_optimizationRecord;
   }
   

   public final void enableCleanupMode(boolean isEnabled)
   {
      m_isInCleanup = isEnabled;
   }

   /**
    * Returns the OutputAnnotator for reporting processing on this
    * query output.
    */
   public final OutputAnnotator getOutputAnnotator()
   {
      if (m_outputAnnotator == null)
         m_outputAnnotator = new OutputAnnotator(this);
      return m_outputAnnotator;
   }

   public final FunctionDescriptor getFunctionDescriptor(QName name,
      boolean isGlobalFN) throws TLException
   {
      FunctionDescriptor functionDefinition = null;
      // Names in the stored-procedure namespace are first looked up as procedures; any name not
      // found there falls back to the ordinary function lookup.
      if (name.getNamespaceURI().equals(Namespaces.TLSP_URI))
      {
         functionDefinition = m_queryEnvironment.getProcedureDescriptor(name);
      }

      return (functionDefinition == null
         ? m_queryEnvironment.getFunctionDescriptor(this, name, isGlobalFN)
         : functionDefinition);
   }

   /**
    * Set the indicator for whether this dynamic context regards as fatal
    * errors that normally are simply warnings.
    * 
    * @return The previous setting for this attribute.
    */
   public final boolean forceExceptions(boolean isSet)
   {
      boolean isWas = m_forceExceptions;
      m_forceExceptions = isSet;
      return isWas;
   }

   
   /**
    * Indicates whether a DynamicContext has been established.
    *
    * @return Whether a dynamic context has been previously
    * established.
    */
   public static boolean isInitialized()
   {
      return ((DynamicContextStack)threadLocal.get()).getSize() != 0;
   }

   /**
    * Demands the formal establishment of a new dynamic context, a snapshot of
    * the run-time state of a query, and pushes it onto the current thread's
    * stack of dynamic contexts.
    *@param queryContext
    *           the top-level query context (external environment)
    *@param queryEnvironment
    *           the compile-specific environment
    *@param optimizationRecord
    *           the optimization record (not always available)
    */
   public static void create(QueryContext queryContext,
      QueryEnvironment queryEnvironment, OptimizationRecord optimizationRecord)
       throws TLException
   {
      assert queryEnvironment != null : "DynamicContext::create(): queryEnvironment is null.";
      DynamicContextStack stack = (DynamicContextStack)threadLocal.get();
      DynamicContext dynamicContext = new DynamicContext();
      // This overload publishes the context through Context.setContext() before establish() and
      // the binding load run. The other overload publishes it only after the bindings are loaded.
      Context.setContext(dynamicContext);
      dynamicContext.m_queryEnvironment = queryEnvironment;
      dynamicContext.establish(queryContext);
      // clear the current date/time stamps; they are computed on first use
      dynamicContext.m_timestamp = null;
      dynamicContext.m_timezone = null;
      dynamicContext.m_datestamp = null;
      dynamicContext.m_optimizationRecord = optimizationRecord;
      // load the dynamic variable bindings from the query context
      dynamicContext.loadDynamicBindings();
      // nested contexts share the allocator of the outermost one
      dynamicContext.m_localBufferAllocator = (stack.isEmpty())
        ? new LocalBufferAllocator(queryEnvironment.getBufferAllocator())
        : stack.peek().m_localBufferAllocator;
      stack.push(dynamicContext);
   }

   
	public static void create(QueryContext queryContext, QueryEnvironment queryEnvironment,
	      XQueryBufferAllocator bufferAllocator) throws TLException
   {
      assert queryEnvironment != null
         : "DynamicContext::create(): queryEnvironment is null.";
      DynamicContextStack stack = (DynamicContextStack)threadLocal.get();
      DynamicContext dynamicContext = new DynamicContext();
      dynamicContext.m_queryEnvironment = queryEnvironment;
      dynamicContext.establish(queryContext);
      // clear the current date/time stamps; they are computed on first use
      dynamicContext.m_timestamp = null;
      dynamicContext.m_timezone = null;
      dynamicContext.m_datestamp = null;
      // load the dynamic variable bindings from the query context
      dynamicContext.loadDynamicBindings();
      Context.setContext(dynamicContext);
      dynamicContext.m_localBufferAllocator = (stack.isEmpty())
         ? new LocalBufferAllocator(bufferAllocator)
         : stack.peek().m_localBufferAllocator;
      stack.push(dynamicContext);
   }

   /**
    * Destroys the currently active dynamic context, and resets the currently
    * active dynamic context to the previous context, or nil if none exists.
    */
   public static void tearDown()
   {
      if (isInitialized())
      {
         DynamicContextStack dynamicContextStack = (DynamicContextStack)threadLocal.get();
         DynamicContext dynamicContext = dynamicContextStack.pop();
         if (dynamicContextStack.isEmpty())
         {
         	// The allocator is cleaned only by the outermost context, and the error flag passed is
         	// taken from that context alone.
         	dynamicContext.m_localBufferAllocator.cleanUp(dynamicContext.isError());
         	dynamicContext = null;
         }
         else
         {
            dynamicContext = dynamicContextStack.peek();
         }
         // After a pop, Context points at the new top of the stack, or at null once the thread has
         // no contexts left.
         Context.setContext(dynamicContext);
         
      }
   }
   
   
   public boolean addMessage(int status, TLMessageEnabled message)
   {
      if (m_isInCleanup)
      {
         // Dynamic exceptions/warnings raised during the cleanup state
         // aren't considered serious, so this routine logs them but always
         // returns false, regardless of what the query context returns or
         // what's been set via forceExceptions().
         m_queryContext.log(status, message);
         return false;
      }
      // With forceExceptions set, statuses 1 and 2 return true whatever the query context's log
      // reports. Any other status is decided by log(), which runs in every case that reaches it.
      return ((m_forceExceptions
         && (status == 2 || status == 1))
         || m_queryContext.log(status, message));
   }

   /**
    * Returns the dynamic context on top of the current thread's stack.
    */
   public static final DynamicContext getInstance()
   {
      return ((DynamicContextStack)threadLocal.get()).peek();
   }

   /**
    * Writes a message to the logger for message display to the client. Such
    * entries may include for example information on default collations,
    * implementation defined or implementation dependent behavior, etc.
    *@param status
    *           indicator of the severity of the message
    *@param message
    *           message to be added to the client query's dynamic context
    *@exception com.drabenix.error.TLException
    *               when the query context does not accept the message
    */
   public final void log(int status, String message) throws TLException
   {
      if (!m_queryContext.log(status, message))
      {
         throw StaticException.genericError(message.toString());
      }
   }

   public final void log(int status, CharArrayReference message)
         throws TLException
   {
      if (!m_queryContext.log(status, message))
      {
         throw StaticException.genericError(message.toString());
      }
   }


    /**
     * Returns a QName given a qname id.
     */
    public final QName getQName(int id)
    {
	    assert m_queryEnvironment != null
	       : "DynamicContext::getQName(): m_queryEnvironment is null.";
        assert m_queryEnvironment.getQNameTable() != null
           : "DynamicContext::getQName(): m_queryEnvironment.getQNameTable() is null.";
        return m_queryEnvironment.getQNameTable().get(id);
    }

    public final QName getQName(String uri, String localName)
    {
	    assert m_queryEnvironment != null
	       : "DynamicContext::getQName(): m_queryEnvironment is null.";
        assert m_queryEnvironment.getQNameTable() != null
           : "DynamicContext::getQName(): m_queryEnvironment.getQNameTable() is null.";
        return m_queryEnvironment.getQNameTable().get(uri, localName);
    }

   /**
    * Returns the system's current date, deposited into the given value.
    * 
    * @param date
    *           value in which the current date is to be deposited.
    */
   public final XSDate getCurrentDate(XSDate date)
   {
      // All three stamps are cleared together in create() and computed together, so a null
      // timestamp means every stamp still needs computing.
      if (m_timestamp == null)
      {
         calculateCurrentDateTime();
      }
      date.attach(new CharString(m_datestamp));
      return date;
   }

   
   /**
    * Returns the system's current time, deposited into the given value.
    * 
    * @param time
    *           value in which the current time is to be deposited.
    */
   public final XSTime getCurrentTime(XSTime time)
   {
      if (m_timestamp == null)
      {
         calculateCurrentDateTime();
      }
      // the time part starts after the 'T' at offset 10 and runs to the
      // end of the timestamp.
      time.attach(new CharString(m_timestamp, 11, m_timestamp.length - 10
            - 1));
      return time;
   }

   
   /**
    * Returns the system's current date and time value, deposited into the
    * given value.
    * 
    * @param dateTime
    *           value in which the current date and time is to be
    *           deposited.
    */
   public final XSDateTime getCurrentDateTime(XSDateTime dateTime)
   {
      if (m_timestamp == null)
      {
         calculateCurrentDateTime();
      }
      dateTime.attach(new CharString(m_timestamp));
      return dateTime;
   }

   
   /**
    * Returns the system's current time zone, deposited into the given value.
    * 
    * @param duration
    *           value into which the current time zone is deposited.
    */
   public final XSDayTimeDuration getCurrentTimezone(XSDayTimeDuration duration)
   {
      if (m_timezone == null)
      {
         calculateCurrentDateTime();
      }
      duration.attach(new CharString(m_timezone));
      return duration;
   }

   /**
    * Returns the count of user-supplied input streams (xml docs).
    * 
    * @return The count of user-supplied input streams.
    */
   public final int getUserStreamCount() throws TLException
   {
      assert m_queryEnvironment != null
         : "DynamicContext:;getUserStreamCount(): m_queryEnvironment is null.";
	   assert m_queryContext != null
         : "DynamicContext::getUserStreamCount(): m_queryEnvironment.getQueryContext() is null.";
      try
      {
         return m_queryContext.getStreamCount();
      }
      catch (IOException toReport)
      {
         // fatal() may return, so a count of zero streams is given as the fallback.
         fatal(QueryException.queryContextError(toReport));
         // no streams if fatal() returns
         return 0;
      }
   }
   
   /**
    * Return the nth (1-based) stream supplied by the client.
    */
   public final InputStream getUserStream(int id) throws IOException
   {
      assert m_queryEnvironment != null
         : "DynamicContext::getUserStream(): m_queryEnvironment is null.";
	  assert m_queryContext != null
         : "DynamicContext::getUserStream(): m_queryEnvironment.getQueryContext() is null.";
      // The id is 1-based here, while the query context indexes its streams from 0.
      return m_queryContext.getStream(id - 1);
   }

   /**
    * Returns a sequence for document access, given an index.
    * If a content type is supplied, the stream is read through a parser
    * for that content type.
    * 
    * @param id Unique numeric identifier of the stream.
    * @param contentType Media type for this stream
    * @return An InputSequence object over the stream.
    */
   public final InputSequence getUserStream(XSInteger id, XSString contentType) throws IOException
   {
      assert m_queryEnvironment != null
         : "DynamicContext::getUserStream(): m_queryEnvironment is null.";
	  assert m_queryContext != null
         : "DynamicContext::getUserStream(): m_queryEnvironment.getQueryContext() is null.";
	  assert id != null
         : "DynamicContext::getUserStream(): index is null.";
      InputSequence toReturn;
      StreamDescriptor streamDescriptor;
      streamDescriptor = 
         new UserStreamDescriptor(this, id.getIntegerValue());
      GenericSchemaDefinition def = 
          (GenericSchemaDefinition)getVirtualQueriable().getSchemaDefinition();
      if (contentType == null || contentType.isEmpty())
      {
         toReturn = new XMLInputSequence(this, def, streamDescriptor);
      }
      else
      {
         toReturn = new XMLInputSequence(this, def,
            new ParserProvider(contentType, streamDescriptor,
               getParserFactory(contentType)));
      } 
      return toReturn;
   }
   
   public final ExternalVariableFactory.ExternalVariableImpl getDynamicBinding(int uniqueId)
      throws TLException
   {
	  assert m_queryEnvironment != null
         : "DynamicContext::getDynamicBinding(): m_queryEnvironment is null.";
      assert m_queryEnvironment.getQNameTable() != null
         : "DynamicContext::getDynamicBinding(): QNameTable is null.";
      QNameTable table = m_queryEnvironment.getQNameTable();
      QName name = table.get(uniqueId);
      if (m_dynamicVariables != null)
      {
         ExternalVariableFactory.ExternalVariableImpl toReturn = (ExternalVariableFactory.ExternalVariableImpl)
            m_dynamicVariables.get(name);
         if (null != toReturn)
         {
            return toReturn;
         }
      }
      // Reached both when no binding map exists and when the name is not bound in it. null is
      // returned only if fatal() returns.
      fatal(DynamicException.dynamicVariableNotBound(name.toString()));
      return null;
   }
   
   public final CharArrayReference getOption(QName name)
   {
      CharArrayReference option = m_queryContext.getOption(name);
      // An option set on the query context takes precedence over the execution context's value.
      return option != null ? option
         : m_queryEnvironment.getExecutionContext().getOption(name);
   }
   
   public boolean isError()
   {
   	  return m_dynamicError;
   }
   
   public void setError(boolean b)
   {
   	  m_dynamicError= b;
   }
   
   
   public final Administrative getAdministrative() throws TLException
   {
      return m_queryEnvironment.getExecutionContext().getAdministrative();
   }
   
   public final DynamicQueriable getDynamicQueriable(int uniqueQname)
   {
      return ((DynamicQueriable)m_queryEnvironment.getQueriable(uniqueQname).getQueriable()).
         newInstance();
   }

   public ProcedureDescriptor getProcedureDescriptor(int qId)
      throws TLException
   {
      return m_queryEnvironment.getProcedureDescriptor(qId);
   }
   
   public ProcedureManager getProcedureManager() throws TLException
   {
      return m_executionContext.getProcedureManager();
   }
   
   public StoredProcedure getStoredProcedure(CharArrayReference name)
      throws TLException
   {
      return m_queryEnvironment.getStoredProcedure(name);
   }

	public final Queriable lookupQueriable(TypedValue uri)
		throws TLException
	{
		assert uri != null : "DynamicContext::lookupQueriable(): uri is null.";
		// An empty URI yields no queriable instead of raising an error.
		if (uri.isEmpty())
		{
		  	return null;
		}
		return m_executionContext.getQueriable(this,
	      new URI(this, getBaseURI(), uri).getURI());
	}

	public final GenericSchemaDefinition getVirtualDefinition()
	{
	   return (GenericSchemaDefinition)getVirtualQueriable().getSchemaDefinition();
	}
   
   // private methods

   // Rebuild the list of dynamic variables associated with the query context
   // into a single local hash.

   private void loadDynamicBindings() throws TLException
   {
      // lazily alloc bindings map
      if (null == m_dynamicVariables)
      {
         m_dynamicVariables = new HashMap();
      }
      else
      {
         m_dynamicVariables.clear();
      }
      // add new (and overriding old) bindings to the map
      Iterator bindings = m_queryContext.getBindings();
      // A later binding with the same name replaces an earlier one.
      while (bindings.hasNext())
      {
         ExternalVariable ev = (ExternalVariable)bindings.next();
         ExternalVariableFactory.init(ev, this);
         m_dynamicVariables.put(ev.getName(), ev);
      }
   }

   
   /**
    * Use the in-scope namespace declarations to return the namespace value for
    * the prefix or identifier passed in.
    * 
    * @param prefix
    *           prefix or namespace identifier
    * @return The namespace value for the prefix or identifier passed in
    */
   public CharArrayReference resolve(CharArrayReference prefix)
      throws TLException
   {
      if (prefix == null)
      {
         return null;
      }
      CharArrayReference namespaceValue = m_queryEnvironment
            .getInScopeNamespaces().get(prefix, Integer.MAX_VALUE);
      if (namespaceValue == null)
      {
         error(DynamicException.noNamespaceFoundForPrefix(prefix.toString()));
      }
      return namespaceValue;
   }

   /**
    * Fills the timestamp, datestamp and timezone buffers together from a single clock reading, so
    * that the date, time and zone values returned within one dynamic context always agree. For
    * example, a formatted stamp of 2024-05-06T14:03:07.123+0530 becomes the timestamp
    * 2024-05-06T14:03:07.123+05:30, the datestamp 2024-05-06+05:30 and the timezone PT5H30M.
    */
   private void calculateCurrentDateTime()
   {
      long timeMillis = System.currentTimeMillis();
      String stamp = ((DateFormat)DATE_FORMAT.clone()).format(new Date(timeMillis));
      m_timestamp = new char[TIMESTAMP_LENGTH];
      m_datestamp = new char[DATESTAMP_LENGTH];
      // Copies one character fewer than TIMESTAMP_LENGTH, because the formatted zone has the form
      // +hhmm with no colon; the last slot of the buffer is filled by the shift that follows.
      stamp.getChars(0, TIMESTAMP_LENGTH - 1, m_timestamp, 0);
      // shift the time zone minutes right by one to insert a ':' between
      // the time zone hours and minutes
      m_timestamp[TIMESTAMP_LENGTH - 1] = m_timestamp[TIMESTAMP_LENGTH - 2];
      m_timestamp[TIMESTAMP_LENGTH - 2] = m_timestamp[TIMESTAMP_LENGTH - 3];
      m_timestamp[TIMESTAMP_LENGTH - 3] = ':';
      // The date part is everything before the 'T' marker, which sits at TIMEMARKER_OFFSET, offset
      // 10.
      System.arraycopy(m_timestamp, 0, m_datestamp, 0, TIMEMARKER_OFFSET);
      // copy the timezone fields, including the inserted ':', after the date
      System.arraycopy(m_timestamp, TIMEZONE_OFFSET, m_datestamp,
            TIMEMARKER_OFFSET, DATESTAMP_LENGTH - TIMEMARKER_OFFSET);
      // a zero offset is reported as the zulu duration
      if (Strings.equalsSubsequence(stamp.toCharArray(),
         TIMEZONE_OFFSET + 1, 4, ZERO_HOUR))
      {
         m_timezone = XSDuration.ZULU_DAY_TIME_DURATION;
      }
      else
      {
         // compute the length requirements for a day time duration
         // filled in with the time zone parameters
         int durationLength = "PT".length();
         int timezoneOffset = TIMEZONE_OFFSET;
         boolean isNegative = false;
         if (m_timestamp[timezoneOffset++] == '-')
         {
            isNegative = true;
            durationLength++;
         }
         boolean isHoursExistent = true;
         // A leading zero in a field is dropped, so an offset of 05 takes one digit and an offset
         // of 00 removes the field entirely. A non-zero first digit takes two digits and skips
         // past the second digit.
         if (m_timestamp[timezoneOffset++] == '0')
         {
            if (m_timestamp[timezoneOffset++] == '0')
            {
               isHoursExistent = false;
            }
            else
            {
               durationLength++;
            }
         }
         else
         {
            durationLength++;
            durationLength++;
            timezoneOffset++;
         }
         if (isHoursExistent)
         {
            durationLength++;
         }
         boolean isMinutesExistent = false;
         // Skips the ':' that was inserted between the zone hours and the zone minutes.
         timezoneOffset++;
         if (m_timestamp[timezoneOffset++] == '0')
         {
            if (m_timestamp[timezoneOffset++] != '0')
            {
               isMinutesExistent = true;
               durationLength++;
            }
         }
         else
         {
            isMinutesExistent = true;
            durationLength++;
            durationLength++;
         }
         if (isMinutesExistent)
         {
            durationLength++;
         }
         // Both fields cannot be zero here, because an all-zero offset was already handled by the
         // zulu branch above.
         assert isHoursExistent || isMinutesExistent
            : "DynamicContext::calculateCurrentDateTime: No hours or minutes, but not GMT.";
         m_timezone = new char[durationLength];
         // Second pass: writes the characters counted above, starting again just after the sign
         // character.
         timezoneOffset = TIMEZONE_OFFSET + 1;
         durationLength = 0;
         if (isNegative)
         {
            m_timezone[durationLength++] = '-';
         }
         m_timezone[durationLength++] = 'P';
         m_timezone[durationLength++] = 'T';
         if (isHoursExistent)
         {
            // do not copy leading zeros for this hour field
            if (m_timestamp[timezoneOffset] != '0')
            {
               m_timezone[durationLength++] = m_timestamp[timezoneOffset];
            }
            timezoneOffset++;
            m_timezone[durationLength++] = m_timestamp[timezoneOffset++];
            m_timezone[durationLength++] = 'H';
         }
         timezoneOffset++;
         if (isMinutesExistent)
         {
            // do not copy leading zeros
            if (m_timestamp[timezoneOffset] != '0')
            {
               m_timezone[durationLength++] = m_timestamp[timezoneOffset];
            }
            timezoneOffset++;
            m_timezone[durationLength++] = m_timestamp[timezoneOffset++];
            m_timezone[durationLength++] = 'M';
         }
         // trim unused space
         if (durationLength < m_timezone.length)
         {
            char[] newDuration = new char[durationLength];
            System.arraycopy(m_timezone, 0, newDuration, 0, durationLength);
            m_timezone = newDuration;
         }
      }
   }

   static Class classForName( String className )
   {
      try
      {
         return Class.forName( className );
      }
      catch(ClassNotFoundException toReport)
      {
         // A missing class is converted to an Error, so the static method descriptors below fail
         // when the class loads instead of being left null.
         throw new NoClassDefFoundError( toReport.getMessage() );
      }
   }
   /**
    * These pattern strings are used only for their lengths, and the offsets below index into
    * m_timestamp after the colon has been inserted. TIMESTAMP_LENGTH is 29, DATESTAMP_LENGTH is
    * 16, TIMEMARKER_OFFSET is 10 and TIMEZONE_OFFSET is 23, the position of the zone sign.
    */
   private static final int TIMESTAMP_LENGTH = "yyyy-mm-ddThh:mm:ss.sss+hh:mm".length();
   private static final int DATESTAMP_LENGTH = "yyyy-mm-ddXhhXmm".length();
   private static final int TIMEMARKER_OFFSET = "yyyy-mm-dd".length();
   private static final int TIMEZONE_OFFSET = "yyyy-mm-ddThh:mm:ssXhhX".length();
   /**
    * HH formats the hour as 0 to 23, and Z gives the zone as +hhmm. SimpleDateFormat is not
    * thread-safe, so each use formats through its own copy of this shared instance.
    */
   private static final DateFormat DATE_FORMAT =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
   private static final char[] ZERO_HOUR = "0000".toCharArray();

   static Class dynamicContextClass;
   static Class xsIntegerClass;
   static Class xsStringClass;
   static Class inputSequenceClass;

   // Java method descriptors

   public static final ClassInfo CLASS = new ClassInfo(
      (dynamicContextClass == null)
      ? (dynamicContextClass =
         classForName("com.drabenix.xquery.dynamic.DynamicContext"))
      : dynamicContextClass);

   public static final MethodInfo GET_USER_STREAM = new MethodInfo(
      (dynamicContextClass == null)
      ? (dynamicContextClass =
         classForName("com.drabenix.xquery.dynamic.DynamicContext"))
      : dynamicContextClass,
      "getUserStream",
      new Class[] {
         (xsIntegerClass == null)
         ? (xsIntegerClass =
            classForName("com.drabenix.xml.types.XSInteger"))
         : xsIntegerClass,
         (xsStringClass == null)
         ? (xsStringClass =
            classForName("com.drabenix.xml.types.XSString"))
         : xsStringClass },
      (inputSequenceClass == null)
      ? (inputSequenceClass =
         classForName("com.drabenix.xquery.io.InputSequence"))
      : inputSequenceClass);

}
