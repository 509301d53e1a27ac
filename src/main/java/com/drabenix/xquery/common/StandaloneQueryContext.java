package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.framework.ExternalVariableFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is provides a complete independent yet operable default query
 * context.
 **/
public class StandaloneQueryContext implements QueryContext
{
   /**
    * This field holds an optional base URI passed in from construction.
    */
   protected CharArrayReference m_baseURI;

   /**
    * This field is allocated on the first call to the {@link #bind} method
    * and holds the list of listed external variables.
    */
   protected List m_bindings;

   /**
    * This field is allocated on the first call to
    * {@link #setOption setOption}.
    */
   protected Map m_options;

   /**
    * This field is allocated on the first call to
    * {@link #setUserStream setUserStream}.
    */
   protected InputStream[] m_streams;

   /**
    * This field holds one more than the highest stream index that has
    * been set.
    */
   protected int m_streamCount;

   /**
    * This field holds the default allocation size for the
    * {@link #m_streams} data structures. 
    */
   protected static final int DEFAULT_BUFFER_SIZE = 4;

   /**
    * This method creates a query context without a default base URI.
    */
   public StandaloneQueryContext()
   {
      this(null);
   }

   /**
    * This method creates a query context with the specified base URI.
    *
    * @param baseURI The base URI to associate with this query context.
    */
   public StandaloneQueryContext(CharArrayReference baseURI)
   {
      m_baseURI = baseURI;
      m_bindings = null;
      m_options = null;
      m_streams = null;
      m_streamCount = 0;
   }

   /**
    * This method returns the base URI as specified at construction.
    */
   public CharArrayReference getBaseURI() throws TLException
   {
      return m_baseURI;
   }

   /**
    * Default implementation logs nothing. It returns false for priorities
    * 1 and 2 and true for all others.
    * @see #log(int, TLMessageEnabled)
    */
   public boolean log(int priority, String message)
   {
      // Priorities 1 and 2 give false and every other priority gives true, though nothing is
      // written in any case.
      return (priority != 2 &&
              priority != 1);
   }

   /**
    * Default implementation logs nothing. It returns false for priorities
    * 1 and 2 and true for all others.
    *
    * @see #log(int, TLMessageEnabled)
    */
   public boolean log(int priority, CharArrayReference message)
   {
      return (priority != 2 &&
              priority != 1);
   }

   /**
    * Default implementation logs nothing. It returns false for priorities
    * 1 and 2 and true for all others.
    *
    * @see #log(int, CharArrayReference)
    */
   public boolean log(int priority, TLMessageEnabled message)
   {
      return (priority != 2 &&
              priority != 1);
   }

   /**
    * This method returns an iterator over all the explicitly bound external
    * variables. Binding occurs through an explicit call to {@link #bind bind}.
    *
    * @return Returns the iterator.
    */
   public Iterator getBindings()
   {
      // An empty iterator is returned instead of null so callers can always loop over the result.
      return (m_bindings != null)
         ? m_bindings.iterator()
         : new ArrayList(0).iterator();
   }

   /**
    * This method returns the stream set at the specified index via
    * {@link #setUserStream}, or throws if there is none.
    */
   public InputStream getStream(int index) throws IOException
   {
      // A slot below the count can still be null when a higher index was set first, for example
      // setting index 5 alone leaves 0 to 4 empty.
      if (index < 0 || index >= m_streamCount || m_streams[index] == null)
         throw new IOException("No stream defined at index "+index);

      return m_streams[index];
   }

   /**
    * This default provides one more than the highest stream index that
    * has been set.
    */
   public int getStreamCount()
   {
      return m_streamCount;
   }

   /**
    * This default provides no implicit context and always returns null.
    */
   public Queriable getImplicitContext()
   {
      // Not implemented by default.
      return null;
   }

   /**
    * This method performs a simple search of the options map for a value
    * with the specified key.
    *
    * @return Returns a reference to the option value or null if the
    *         option is not assigned.
    */
   public CharArrayReference getOption(QName option)
   {
      CharArrayReference value = null;

      if (m_options != null)
         value = (CharArrayReference)m_options.get(option);

      return value;
   }

   /**
    * This method sets the option to a copy of the specified value. The
    * options map is created on first use.
    *
    * @param option The option to set.
    * @param value The value of the option.
    */
   public void setOption(QName option, CharArrayReference value)
   {
      // value must not be null, because a copy is taken of it before storing.
      if (m_options == null)
         m_options = new HashMap();

      // Be sure to register a mutable copy.
      m_options.put(option, value.copy(true));
   }

   /**
    * This method binds an external variable to the string form of the
    * specified value, or to null if the value is null.
    */
   public void bind(String varName, String type, Object value)
   {
      if (m_bindings == null)
         m_bindings = new ArrayList();

      m_bindings.add(ExternalVariableFactory.create(varName, type,
                        (value != null) ? value.toString() : null));
   }

   /**
    * This method performs no validation. Arrays should not contain nulls.
    * The values are bound as a single string separated by '\0' characters.
    */
   public void bind(String varName, String type, Object[] values)
   {
      if (m_bindings == null)
         m_bindings = new ArrayList();

      UnsyncStringBuffer list = new UnsyncStringBuffer();

      // A null array gives a null binding, while an empty array gives an empty string.
      if (values != null)
      {
         for (int i = 0 ; i < values.length ; i++)
         {
            list.append(values[i].toString());
            list.append('\0');
         }
      }
      // This drops the trailing separator, so values "a","b" become "a\0b".
      list.deleteLastChar();

      m_bindings.add(ExternalVariableFactory.create(varName, type, 
                        (values != null) ? list.toString() : null));
   }

   /**
    * This method sets the stream at the specified index, growing the
    * stream array as needed.
    */
   public void setUserStream(int index, InputStream stream)
   {
      assert index >= 0 : "StandaloneQueryContext::setUserStream(): index is negative.";

      if (m_streams == null)
      {
         // The first array holds at least DEFAULT_BUFFER_SIZE slots, or index+1 when index is
         // larger; index 9 gives 10 slots.
         m_streams = new InputStream[Math.max(DEFAULT_BUFFER_SIZE, index+1)];
      }
      else if (m_streams.length <= index)
      {
         // Need to resize to set new contents.
         InputStream[] cloned = new InputStream[Math.max(m_streams.length + DEFAULT_BUFFER_SIZE, index+1)];
         // Only slots below m_streamCount can have been set, so copying that prefix keeps every
         // stored stream.
         System.arraycopy(m_streams, 0, cloned, 0, m_streamCount);
         m_streams = cloned;
      }

      m_streams[index] = stream;

      // Only increase the count.
      m_streamCount = Math.max(m_streamCount, index+1);
   }
}
