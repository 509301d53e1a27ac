/*
 * Maps content-type strings to ParserFactory instances loaded from a parsers.xml resource.
 * initialize runs a ParserLoader over that resource, which calls register back for each
 * content-type, and any failure is logged, keeping whatever was registered before it. acquire then
 * looks a factory up by name and returns null when none matches.
 */
package com.drabenix.xquery.framework.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ParserRegistry
{
    //
    // ParserRegistry methods
    //

    public final void initialize(ExecutionContext context) {
        try {
            // A relative name, so the resource is looked up in this class's package.
            InputStream stream = getClass().getResourceAsStream(PARSERS_XML);
            ParserLoader parserLoader = new ParserLoader(stream);
            parserLoader.initialize(context, this);
            parserLoader.parse();
        }
        catch (Throwable t) {
            context.getLog().error("Failed initializing parser registry.", t);
        }
    }

    final void register(CharArrayReference name, Entry entry) {
        // The key is copied so that later changes to the caller's buffer, such as ParserLoader's
        // reused one, don't alter it.
        m_factories.put(name.copy(true), entry);
    }

    public final ParserFactory acquire(CharArrayReference name) {
        // Matching relies on CharArrayReference equality and hashing against the stored copy.
        Entry entry = (Entry)m_factories.get(name);
        return entry != null ? entry.m_parserFactory : null;
    }

    //
    // Entry class
    //

    static final class Entry {

        //
        // Data
        //

        CharArrayReference m_name;
        CharArrayReference m_description;
        ParserFactory m_parserFactory;

    } // class Entry

    //
    // Data
    //

    private final Map m_factories = new HashMap();

    //
    // Constants
    //

    private static final String PARSERS_XML = "parsers.xml";

} // class ParserRegistry
