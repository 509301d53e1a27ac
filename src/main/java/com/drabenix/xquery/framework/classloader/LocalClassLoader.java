package com.drabenix.xquery.framework.classloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * Loads the classes of the class resources (jar files or class directories) registered under
 * one identifier. Its parent is the parent of the owning <code>ExtendedClassLoader</code>, so a
 * class it cannot find does not come back through the other local loaders.
 */
public class LocalClassLoader extends ClassLoader {

	/**
	 * The URLs of the resources, in the order they were added.
	 */
	private final ArrayList m_urls = new ArrayList();

	/**
	 * Locates class files in the resources; rebuilt when a resource is added.
	 */
	private URLClassLoader m_finder;

	/**
	 * Creates a <code>LocalClassLoader</code>.
	 *
	 * @param owner The loader that keeps this one.
	 */
	public LocalClassLoader(final ExtendedClassLoader owner) {
		// With the owner's parent as parent, delegation skips the owner and the other local
		// loaders, so classes registered under other identifiers are not visible here.
		super(owner.getParent());
	}

	/**
	 * Adds a class resource.
	 *
	 * @param classResource A jar file or class directory, as a URL or a file path.
	 */
	final synchronized void add(final ClassResource classResource) {
		assert classResource != null : "LocalClassLoader::add(): classResource is null.";
		final String location = classResource.getURL().toString();
		URL url;
		try {
			url = new URL(location);
		} catch (MalformedURLException malformedURLException) {
			try {
				// A location that does not parse as a URL, such as a plain path, is read as a file
				// path; a relative path resolves against the working directory.
				url = new File(location).toURI().toURL();
			} catch (MalformedURLException fileException) {
				throw new IllegalArgumentException(location);
			}
		}
		m_urls.add(url);
		// The finder's parent is null, so it searches only the added resources, in the order they
		// were added.
		m_finder = new URLClassLoader((URL[]) m_urls.toArray(new URL[m_urls.size()]), null);
	}

	/**
	 * Loads a class: from the parent first, then from the resources.
	 */
	protected synchronized Class loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
		return super.loadClass(name, resolve);
	}

	/**
	 * Defines a class from the class file found in the resources.
	 */
	protected synchronized Class findClass(final String name) throws ClassNotFoundException {
		if (m_finder == null) {
			throw new ClassNotFoundException(name);
		}
		final URL url = m_finder.findResource(name.replace('.', '/') + ".class");
		if (url == null) {
			throw new ClassNotFoundException(name);
		}
		try {
			final InputStream in = url.openStream();
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				final byte[] bytes = out.toByteArray();
				// Defining the class here makes this loader resolve the class's own references,
				// parent first.
				return defineClass(name, bytes, 0, bytes.length);
			} finally {
				in.close();
			}
		} catch (IOException ioException) {
			// A read failure is reported as not found, with the cause kept.
			throw new ClassNotFoundException(name, ioException);
		}
	}

}
