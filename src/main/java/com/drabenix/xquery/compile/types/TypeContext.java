package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.compile.StaticContext;

/**
 * TypeContext.java This is the type structure used during static analysis
 * to denote schema types (simple or complex).&nbsp; It resolves
 * an unresolved type name against the in-scope schemas, starting
 * from a global schema context.
 */
public class TypeContext extends SchemaContext
{
    private final XSQName m_typeName;
    private QName m_resolvedName;

    /**
     * Creates an unresolved type. It is a type destined to be
     * resolved against a data model schema.
     * @param typeName The actual type name.
     */
    public TypeContext (XSQName typeName)
    {
        m_typeName = typeName;
    }

    /**
     * Resolves the type name and looks the type up in the in scope schemas.
     * @param staticContext The static context.
     * @param inScopeSchemas The in scope schemas.
     * @param context The context schema component or null when globally scoped.
     * @return The resolved schema component.
     * @throws TLException Unknown type error.
     */
    public final SchemaComponent resolve( StaticContext staticContext,
                                          ValidationDocument inScopeSchemas,
                                          SchemaComponent context ) throws TLException
    {
        // Only global resolution is supported; the context parameter exists to match the
        // SchemaContext signature.
        assert context == null : "TypeContext::resolve(): types can only be resolved in a global context.";
        // The resolved name is cached, so the static context is consulted only once per instance,
        // unless it returned null.
        if( m_resolvedName == null )
            m_resolvedName = staticContext.resolve( m_typeName, true );
        // An unresolvable name yields null rather than an error; callers must handle null.
        return m_resolvedName != null ? inScopeSchemas.getType( m_resolvedName ) : null;
    }
}
