/*
 * Groups class resources by identifier, gives each identifier its own LocalClassLoader, and
 * resolves classes the parent cannot find by asking those loaders in turn. addResource creates or
 * reuses an identifier's loader, records the resource in a growable array and hands it to that
 * loader. removeResources drops the loader and clears its array slots. When the
 * xquery.loader.verbose system property is set, the map holds DebugClassLoader wrappers instead,
 * and lookups unwrap them so callers receive the LocalClassLoader.
 */
package com.drabenix.xquery.framework.classloader;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExtendedClassLoader extends ClassLoader {
    /**
     * Slots may be null after removeResources; m_count is the highest slot count ever filled, not
     * the number of live resources.
     */
    private ClassResource[] m_resources;
    private int m_count;
    private final Map m_localLoaders;

    private static final int ALLOCATION_BLOCK_SIZE = 4;
    /**
     * Read once when the class is loaded, so setting the property afterwards has no effect.
     */
    private static final boolean IS_VERBOSE_MODE = System.getProperty("xquery.loader.verbose") != null;

    public ExtendedClassLoader() {
        // The parent is the loader of this class, so the inherited loadClass tries it before
        // falling back to findClass.
        super(ExtendedClassLoader.class.getClassLoader());

        m_resources = new ClassResource[ALLOCATION_BLOCK_SIZE];
        m_localLoaders = new HashMap();
    }

    public Class findClass(String name) throws ClassNotFoundException {
        Iterator iterator = m_localLoaders.values().iterator();

        // HashMap order is unspecified, so if two identifiers both supply a class, which one is
        // returned is not fixed; a miss in every loader ends in ClassNotFoundException.
        while (iterator.hasNext()) {
            ClassLoader classLoader = (ClassLoader) iterator.next();
            LocalClassLoader localClassLoader = (LocalClassLoader)((IS_VERBOSE_MODE && (classLoader != null)) ? ((DebugClassLoader) classLoader).getClassLoader() : classLoader);
            try {
                return localClassLoader.loadClass(name);
            } catch (ClassNotFoundException classNotFoundException) {
                // continue
            }
        }
        
        throw new ClassNotFoundException(name);
    }

    public final synchronized ClassLoader addResource(CharArrayReference identifier, CharArrayReference resourceURI) throws TLException {
        assert (identifier != null) :
            "ExtendedClassLoader::addResource(): identifier is null.";
        assert (resourceURI != null) :
            "ExtendedClassLoader::addResource(): resourceURI is null.";

        LocalClassLoader classLoader = getClassLoader(identifier, true);

        ClassResource classResource = new ClassResource(m_count, identifier, resourceURI);

        boolean isInserted = false;

        // Null slots left by removeResources are reused before the array is appended to.
        for (int i = 0; i < m_count; i++) {
            if (m_resources[i] == null) {
                m_resources[i] = classResource;

                isInserted = true;
            }
        }

        if (!isInserted) {
            // Grows by ALLOCATION_BLOCK_SIZE: with four slots full, an array of eight is made and
            // the four entries are copied.
            if (m_resources.length == m_count) {
                ClassResource[] resources =
                    new ClassResource[m_count + ALLOCATION_BLOCK_SIZE];

                System.arraycopy(m_resources, 0, resources, 0, m_count);

                m_resources = resources;
            }

            m_resources[m_count] = classResource;

            m_count++;
        }

        classLoader.add(classResource);

        return classLoader;
    }

    public final synchronized void removeResources(CharArrayReference identifier) {
        assert (identifier != null) :
            "ExtendedClassLoader::addResource(): identifier is null.";

        // With the map entry gone, a later addResource for this identifier creates a fresh loader.
        m_localLoaders.remove(identifier);

        for (int i = 0; i < m_count; i++) {
            if (m_resources[i] != null) {
                if (m_resources[i].getIdentifier().equals(identifier)) {
                    m_resources[i] = null;
                }
            }
        }
    }

    public final LocalClassLoader getClassLoader(CharArrayReference identifier) {
        return getClassLoader(identifier, false);
    }

    private final LocalClassLoader toLocalClassLoader(ClassLoader classLoader) {
        return (LocalClassLoader)((IS_VERBOSE_MODE && (classLoader != null)) ? ((DebugClassLoader) classLoader).getClassLoader() : classLoader);
    }

    private final LocalClassLoader getClassLoader(CharArrayReference identifier, boolean addIfNotFound) {
        assert (identifier != null) :
            "ExtendedClassLoader::getClassLoader(): identifier is null.";

        ClassLoader localClassLoader = (ClassLoader) m_localLoaders.get(identifier);

        if ((localClassLoader == null) && addIfNotFound) {
            localClassLoader = new LocalClassLoader(this);

            if (IS_VERBOSE_MODE) {
                localClassLoader = new DebugClassLoader((LocalClassLoader) localClassLoader);
            }

            // The key stored is identifier.copy(true), not the caller's reference, and lookups
            // depend on CharArrayReference equality.
            m_localLoaders.put(identifier.copy(true), localClassLoader);
        }

        // Returns null when the identifier is unknown and addIfNotFound is false, which is the
        // case for the public getClassLoader.
        return toLocalClassLoader(localClassLoader);
    }
}
