package com.drabenix.validation;

import com.drabenix.util.CharArrayReference;

/**
 *      A namespace constraint with a processing model, as used by element and
 *      attribute wildcards.
 */
public class Wildcard
{
    /** Any namespace. */
    public static final int ANY = 0;
    /** Any namespace except those listed (and no namespace). */
    public static final int NOT = 1;
    /** Only the namespaces listed. */
    public static final int LIST = 2;

    /**
     *      Constructs a wildcard.
     *
     *      @param constraint ANY, NOT or LIST
     *      @param namespaces the namespaces; a null entry stands for no
     *             namespace
     *      @param processingModel 0 strict, 1 skip, 2 lax
     */
    public Wildcard(int constraint, String[] namespaces, int processingModel)
    {
        m_constraint = constraint;
        // A null list is read as empty, so LIST then allows nothing and NOT allows every name that
        // has a namespace.
        m_namespaces = namespaces != null ? namespaces : new String[0];
        m_processingModel = processingModel;
    }

    /**
     *      Returns whether a namespace is allowed.
     *
     *      @param namespace the namespace, null for none
     *      @return whether it is allowed
     */
    public boolean allows(CharArrayReference namespace)
    {
        // An empty namespace counts as no namespace, so a null and a zero-length reference are
        // treated alike.
        String uri = (namespace == null || namespace.length() == 0) ? null : namespace.toString();
        boolean isListed = false;
        for (int i = 0; i < m_namespaces.length && !isListed; i++)
        {
            // A null or empty entry in the list stands for no namespace. Any other entry must
            // match the URI exactly.
            isListed = (uri == null) ? m_namespaces[i] == null || m_namespaces[i].length() == 0 :
                uri.equals(m_namespaces[i]);
        }
        switch (m_constraint)
        {
            case ANY:
                return true;
            case NOT:
                // NOT never allows names without a namespace, whether or not a null entry is
                // listed.
                return !isListed && uri != null;
            default:
                return isListed;
        }
    }

    /**
     *      Returns the processing model.
     *
     *      @return 0 strict, 1 skip, 2 lax
     */
    public int getProcessingModel()
    {
        return m_processingModel;
    }

    private final int m_constraint;
    private final String[] m_namespaces;
    private final int m_processingModel;
}
