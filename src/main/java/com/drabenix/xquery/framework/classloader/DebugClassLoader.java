/*
 * Wraps a LocalClassLoader and forwards loadClass and findClass to it. Before forwarding, it
 * prints each call to standard error with the class name and, where given, the resolve flag.
 * getClassLoader hands back the wrapped loader so callers can bypass the logging.
 */
package com.drabenix.xquery.framework.classloader;

class DebugClassLoader extends ClassLoader {
    private final LocalClassLoader m_localClassLoader;

    DebugClassLoader(LocalClassLoader localClassLoader) {
        super();

        m_localClassLoader = localClassLoader;
    }

    public final Class loadClass(String name) throws ClassNotFoundException {
        System.err.println("[CLASS-LOADER] - loadClass: " + name);

        return m_localClassLoader.loadClass(name);
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        System.err.println("[CLASS-LOADER] - loadClass: " + name + " (" + resolve + ")");

        return m_localClassLoader.loadClass(name, resolve);
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        System.err.println("[CLASS-LOADER] - findClass: " + name);

        return m_localClassLoader.findClass(name);
    }

    public final LocalClassLoader getClassLoader() {
        return m_localClassLoader;
    }
}
