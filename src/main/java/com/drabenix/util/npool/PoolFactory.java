package com.drabenix.util.npool;

import com.drabenix.error.PoolException;

/**
 * Creates object pools by class name.
 */
public final class PoolFactory
{
    /**
     * The single factory.
     */
    private static final PoolFactory INSTANCE = new PoolFactory();

    /**
     * Disallow construction outside this class.
     */
    private PoolFactory()
    {
    }

    /**
     * Returns the factory.
     * @return PoolFactory
     */
    public static PoolFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Creates a new pool, an instance of the named class made by its no-argument constructor.
     * Each call creates its own pool, so closing one pool never affects another.
     * @param uniqueKey the name of the pool
     * @param className the name of the pool class
     * @return Object the pool
     * @exception PoolException if the class cannot be loaded or instantiated
     */
    public Object createPool(String uniqueKey, String className) throws PoolException
    {
        assert uniqueKey != null : "PoolFactory::createPool(): uniqueKey is null.";
        assert className != null : "PoolFactory::createPool(): className is null.";
        try {
            // Any class with a no-argument constructor is accepted; the result is not checked to
            // be a pool.
            return Class.forName(className).getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (Exception e) {
            // Every failure, including one thrown by the constructor, becomes a PoolException
            // whose message holds the exception's text; uniqueKey is used only in this message.
            throw new PoolException("The pool " + uniqueKey + " of class " + className + " cannot be created: " + e);
        }
    }
}
