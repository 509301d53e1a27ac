package com.drabenix.xml.types;

/**
 * Holds the type context of the current thread, from which typed values resolve prefixes and
 * the implicit timezone.
 */
public final class Context
{
    /**
     * This field contains the context of each thread.
     */
    private static final ThreadLocal CONTEXT = new ThreadLocal();

    /**
     * This constructor is private; the class is static only.
     */
    private Context()
    {
    }

    /**
     * Sets the type context of the current thread.
     * @param context the context, or null to clear it
     */
    public static void setContext(TypeContext context)
    {
        // The value is held per thread, so a pooled thread keeps its context until this is called
        // with null.
        CONTEXT.set(context);
    }

    /**
     * Returns the type context of the current thread, or null.
     * @return TypeContext
     */
    public static TypeContext getContext()
    {
        // Null when this thread never set a context.
        return (TypeContext) CONTEXT.get();
    }
}
