package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.framework.classloader.ExtendedClassLoader;

/**
 * Class loader for generated query programs.  It is replaced by a new
 * instance once the loaded code exceeds MAX_CODE_SIZE bytes.
 *
 *@keywords	classloader,query program
 */
public class XQueryClassLoader extends ClassLoader
	{
	private int m_size;
	/**
	 * Not final: create swaps in a fresh loader once the size limit is passed, and later
	 * instantiate calls use the new one.
	 */
	private static XQueryClassLoader XQUERY_CLASS_LOADER = new XQueryClassLoader();
	/**
	 * Code size limit in bytes before the current loader is replaced.
	 */
	private static final int MAX_CODE_SIZE = 2000000;
	/**
	 * Shared by every loader instance, so lookups through findClass and added resources survive a
	 * loader replacement.
	 */
	private static final ExtendedClassLoader EXTENDED_CLASS_LOADER =  new ExtendedClassLoader();


	/**
	 * Sole constructor.
	 */
	private XQueryClassLoader()
		{
		super(XQueryClassLoader.class.getClassLoader());
		}


	/**
	 * Attempts to find class referenced by <code>name</code>.
	 *
	 * @param name class name.
	 *
	 * @return class hit.
	 */
	protected Class findClass(String name)
		throws ClassNotFoundException
		{
		return EXTENDED_CLASS_LOADER.findClass(name);
		}


	/**
	 * Returns the current XQuery class loader.
	 * 
	 * @return class loader.
	 */
	public static final synchronized XQueryClassLoader getInstance()
		{
		return XQUERY_CLASS_LOADER;
		}


	/**
	 * Returns new QueryProgram instance for the provided class <code>name</code>
	 * and <code>bytes</code>.
	 *
	 * @param name class name.
	 * 
	 * @param bytes class bytes.
	 *
	 * @return instance.
	 */
	public static final QueryProgram instantiate(CharArrayReference name, byte[] bytes)
		throws TLException
		{
		// Always goes to the loader current at call time; programs defined earlier stay tied to
		// the loader that defined them.
		return XQUERY_CLASS_LOADER.create(name, bytes, 0, bytes.length);
		}

	public static final QueryProgram instantiate(CharArrayReference name, byte[] bytes, int offset, int length)
		throws TLException
		{
		return XQUERY_CLASS_LOADER.create(name, bytes, offset, length);
		}

	public static final ClassLoader addResource(CharArrayReference name, CharArrayReference location)
	throws TLException
		{
		return EXTENDED_CLASS_LOADER.addResource(name, location);
		}

	public static final synchronized void removeResources(CharArrayReference id)
		{
		EXTENDED_CLASS_LOADER.removeResources(id);
		}

	public final ClassLoader getClassLoader(CharArrayReference uri)
		{
		return EXTENDED_CLASS_LOADER.getClassLoader(uri);
		}
	

	/**
	 * Returns new QueryProgram instance for the provided class <code>name</code>
	 * and <code>bytes</code>.
	 *
	 * @param name class name.
	 *
	 * @param bytes class bytes.
	 *
	 * @param offset offset into byte array where this classes code bytes begin.
	 *
	 * @param length length of this classes code bytes.
	 *
	 * @return query program.
	 */
	protected QueryProgram create(CharArrayReference name, byte[] bytes, int offset, int length)
		throws TLException
		{
		assert name != null : "XQueryClassLoader::create(): name is null.";

		assert bytes != null : "XQueryClassLoader::create(): bytes is null.";

		assert offset >= 0 && offset < bytes.length : "XQueryClassLoader::create(): offset is invalid.";

		assert length >= 0 && length <= bytes.length : "XQueryClassLoader::create(): length is invalid.";

		assert offset + length <= bytes.length : "XQueryClassLoader::create(): offset and length inconsistent.";

		Class clazz = null;
		QueryProgram instance = null;
		try 
			{
			// A name already defined in this loader (a stored procedure read back in the run that
			// compiled it) gives the class defined before.
			clazz = findLoadedClass(name.toString());
			if (clazz == null)
				clazz = defineClass(name.toString(), bytes, offset, length);
			instance = (QueryProgram)clazz.newInstance();
			}
		catch (Throwable t)
			{
			throw QueryException.classLoaderFailure(t);
			}

		boolean replaced = false;
		synchronized(this)
			{
			// Counts the whole array length, not just the length being defined. Once the limit is
			// passed, the size is set to Integer.MIN_VALUE so this retired instance never triggers
			// another replacement.
			if ((replaced = (m_size += bytes.length) > MAX_CODE_SIZE))
				{
				XQUERY_CLASS_LOADER = new XQueryClassLoader();
				m_size = Integer.MIN_VALUE;
				}
			}
		if (replaced)
			{
			// The log call is made outside the lock so that logging never runs while the loader
			// monitor is held.
			StaticContext.getInstance().getSystemLog().info("New XQueryClassLoader instantiated.");
			}
		return instance;
		}
	}
