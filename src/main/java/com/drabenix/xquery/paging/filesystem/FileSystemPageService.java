package com.drabenix.xquery.paging.filesystem;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.framework.UniqueIdGenerator;
import com.drabenix.xquery.paging.PageKey;
import com.drabenix.xquery.paging.PageReader;
import com.drabenix.xquery.paging.PageService;
import com.drabenix.xquery.paging.PageSession;
import com.drabenix.xquery.paging.PageWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of the page service leveraging a file system for data storage.
 * <p>
 * Instances of this class simulate the presence of a virtual paging system
 * through temporary files placed in a designated directory within a file 
 * system.
 */
public class FileSystemPageService implements PageService
{

	/**
	 * Constructor.
	 */
	public FileSystemPageService()
	{
		// Empty.
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageService#begin()
	 */
	public final PageSession begin() throws IOException, TLException
	{
		// Each plain session gets its own new file, named by a unique id, in the transient
		// directory.
		FileSystemPageSession result =
			new FileSystemPageSession(
				this.createNewFile(
					m_transientDirectory,
					m_uniqueIdGenerator.generate()),
				true);
		result.initialize(true);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageService#begin(com.drabenix.util.CharArrayReference,
	 *      long)
	 */
	public final PageSession begin(CharArrayReference identifier, long expires)
		throws IOException, TLException
	{
		SharedFileSystemPageSession result = null;
		if (identifier != null)
		{
			// Lookup and creation happen under the map lock, so concurrent callers with the same
			// id share one instance. A session created here is put into m_shared.
			synchronized (m_shared)
			{
				result =
					(SharedFileSystemPageSession) m_shared.get(identifier);
				if (result == null)
				{
					result =
						new SharedFileSystemPageSession(
							this.lookupFile(m_sharedDirectory, identifier),
							expires,
							identifier);
					// Passes false because the file may already hold data from an earlier use.
					result.initialize(false);
					m_shared.put(result.getUniqueId(), result);
				}
			}
		}
		else
		{
			CharArrayReference id = m_uniqueIdGenerator.generate();
			result =
				new SharedFileSystemPageSession(
					this.createNewFile(m_sharedDirectory, id),
					expires,
					id);
			synchronized (m_shared)
			{
				// Registered before initialize, so the id can be resolved as soon as it is
				// returned.
				m_shared.put(result.getUniqueId(), result);
			}
			result.initialize(true);
		}
		// Every begin path adds a reference, including when an existing shared session is found.
		result.reference();
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageService#page(
	 *      com.drabenix.xquery.paging.PageSession,com.drabenix.util.buffer.Buffer)
	 */
	public final PageKey page(PageSession session, Buffer buffer)
		throws IOException, TLException
	{
		FileSystemPageSession fileSystemPageSession =
			(FileSystemPageSession) session;
		return fileSystemPageSession.page(buffer);
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageService#retrieve(
	 *                         com.drabenix.xquery.paging.PageSession,
	 *                         com.drabenix.xquery.paging.PageKey,
	 *                         com.drabenix.util.buffer.BufferAllocator)
	 */
	public final Buffer retrieve(
		PageSession session,
		PageKey identifier,
		BufferAllocator buffers)
		throws IOException, TLException
	{
		// PAGE_BLOCK_CHAR_SIZE is twice the byte block size, 16384, which matches the doubled
		// length check in FileSystemPageKey.retrieve.
		return this.retrieve(session, identifier, buffers.acquire(PAGE_BLOCK_CHAR_SIZE));
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageService#retrieve(com.drabenix.xquery.paging.PageSession,
	 *      com.drabenix.xquery.paging.PageKey, com.drabenix.util.buffer.Buffer)
	 */
	public final Buffer retrieve(
		PageSession session,
		PageKey identifier,
		Buffer buffer)
		throws IOException, TLException
	{
		return ((FileSystemPageSession) session).retrieve(identifier, buffer);
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageService#retrieve(
	 *      com.drabenix.xquery.paging.PageSession, java.util.List)
	 */
	public final PageReader retrieve(PageSession session, List pages)
		throws IOException, TLException
	{
		return ((FileSystemPageSession) session).retrieve(pages);
	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageService#end(
	 *      com.drabenix.xquery.paging.PageSession)
	 */
	public final void end(PageSession session)
		throws IOException, TLException
	{
		FileSystemPageSession fileSystemPageSession =
			(FileSystemPageSession) session;
		if (fileSystemPageSession.isShared())
		{
		}
		((FileSystemPageSession) session).end();

	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageService#end(
	 *      com.drabenix.util.CharArrayReference)
	 */
	public final void end(CharArrayReference identifier)
		throws IOException, TLException
	{
		assert identifier != null : "FileSystemPageService::end(): identifier is null.";
		SharedFileSystemPageSession result = null;
		synchronized (m_shared)
		{
			result =
				(SharedFileSystemPageSession) m_shared.get(identifier);
			if (result != null)
			{
				// Removed under the map lock, so a later begin with the same id builds a new
				// session.
				m_shared.remove(identifier);
			}
		}
		if (result != null)
		{
			// The file is deleted while holding the session's lock.
			synchronized (result)
			{
				result.getFile().delete();
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * @see com.drabenix.xquery.paging.PageService#page(
	 *      com.drabenix.xquery.paging.PageSession, java.util.List)
	 */
	public final PageWriter page(PageSession session, List pageSet)
		throws IOException
	{
		return ((FileSystemPageSession) session).page(pageSet);
	}

	/**
	 * Prepares the directories used by this service, taking the base
	 * directory from the options of the given execution context.
	 * @param context the execution context
	 * @throws IOException
	 */
	public final void initialize(ExecutionContext context) throws IOException
	{
		CharSequence tempDirectoryName;
		tempDirectoryName = context.getOption(XQueryOptions.TEMP_DIR);
		if (tempDirectoryName == null)
		{
			// If no option is set, falls back to java.io.tmpdir, and then to "temp" under the
			// working directory.
			tempDirectoryName = SYSTEM_TEMP_DIR;
			if (tempDirectoryName == null)
			{
				tempDirectoryName =
					new StringBuffer(CURRENT_DIRECTORY).append(PATH_SEPARATOR).append(TEMP_DIRECTORY);
			}
		}

		m_baseDirectory = new File(tempDirectoryName.toString());
		m_sharedDirectory = new File(m_baseDirectory, SHARED_DIRECTORY);
		m_transientDirectory = new File(m_baseDirectory, TRANSIENT_DIRECTORY);
		// The results of mkdirs and mkdir are not checked. A directory that cannot be created
		// shows up later as an IOException when files are created.
		if (m_baseDirectory.exists() == false)
		{
			m_baseDirectory.mkdirs();
		}
		if (m_sharedDirectory.exists() == false)
		{
			m_sharedDirectory.mkdir();
		}
		if (m_transientDirectory.exists() == false)
		{
			m_transientDirectory.mkdir();
		}

	}

	/**
	 * Creates a file having the provided name in the given directory.
	 * @param directory the directory in which to create the file
	 * @param name the name of the file to create
	 * @return a new file
	 * @throws IOException
	 */
	private final File createNewFile(File directory, CharArrayReference name)
		throws IOException
	{
		assert name != null : "FileSystemPageService::createNewFile(): useFileName is null.";
		File result =
			new File(
				directory,
				((CharSequence) name).toString());
		// The return value is ignored, so an existing file with the same name is reused as is.
		result.createNewFile();
		return result;
	}

	/**
	 * Looks up a file having the provided name in the given directory.
	 * @param directory the directory in which to look up the file
	 * @param name the name of the file to look up
	 * @return an existing file or a new file if a such a file was not found
	 * @throws IOException
	 */
	private final File lookupFile(File directory, CharArrayReference name)
		throws IOException
	{
		File result =
			new File(
				directory,
				((CharSequence) name).toString());
		// A shared id with no file on disk gets a new empty file.
		if (result.exists() == false)
		{
			result.createNewFile();
		}

		return result;
	}

	/**
	 * The base directory for all paging resources
	 */
	private File m_baseDirectory;

	/**
	 * The directory containing transient content
	 */
	private File m_transientDirectory;

	/**
	 * The directory containing shared content
	 */
	private File m_sharedDirectory;

	/**
	 * A facility for generating unique identifiers
	 */
	private final UniqueIdGenerator m_uniqueIdGenerator =
		new UniqueIdGenerator(PAGE_PREFIX);

	/**
	 * A map of shared transaction identifiers to existing 
	 * shared transactions
	 */
	private final Map m_shared = new HashMap();

	/**
	 * The name of directory containing the file system's 
	 * temporary resources
	 */
	private static final String SYSTEM_TEMP_DIR =
		System.getProperty("java.io.tmpdir");

	/**
	 * The name of the current directory
	 */
	private static final String CURRENT_DIRECTORY =
		System.getProperty("user.dir");

	/**
	 * The path separator used in composing file names
	 */
	private static final String PATH_SEPARATOR =
		System.getProperty("file.separator");

	/**
	 * The name of the directory from which to hang files
	 * if a system temporary directory is unspecified.
	 */
	private static final String TEMP_DIRECTORY = "temp";

	/**
	 * The name of the directory in which to store shared
	 * temporary files.
	 */
	private static final String SHARED_DIRECTORY =
		"xquery-shared-pages";

	/**
	 * The name of the directory in which to store transient
	 * temporary files.
	 */
	private static final String TRANSIENT_DIRECTORY =
		"xquery-transient-pages";

	/**
	 * The prefix given to all paging resources
	 */
	private static final CharArrayReference PAGE_PREFIX =
		new CharString("xquery-page");

	/**
	 * The preferred size of a byte buffer for performing I/O operations
	 * on pages.
	 */
	private static final int PAGE_BLOCK_BYTE_SIZE = 8192;

	/**
	 * The preferred size of a char buffer for performing I/O operations
	 * on pages.
	 */
	private static final int PAGE_BLOCK_CHAR_SIZE = PAGE_BLOCK_BYTE_SIZE << 1;

}
