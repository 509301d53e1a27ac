package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.framework.shared.IndexStructure;
import com.drabenix.xquery.framework.shared.IndexStructureFactory;

/**
 * Shared hash index factory.
 */
public class ShallowHashJoinFactory implements IndexStructureFactory
{
    /**
     * The singleton for this factory.
     */
    private static final ShallowHashJoinFactory INSTANCE =
        new ShallowHashJoinFactory();

    /**
     * Private constructor: the only instance is INSTANCE, reached through getInstance.
     */
    private ShallowHashJoinFactory()
    {
        super();
    }

    /**
     * @see IndexStructureFactory#create()
     */
    public final IndexStructure create() throws TLException
    {
        return new ShallowHashJoinTable();
    }

    /**
     * @see IndexStructureFactory#estimateSizeInMemory(CollectionStatistics,
     * String)
     */
    public final long estimateSizeInMemory(
        CollectionStatistics collectionStatistics,
        String name )
    {
        try
        {
            // Allows 32 bytes per document; the long literal keeps the product from overflowing
            // int.
            return collectionStatistics.getDocumentCount( false ) * 32L;
        }
        catch( TLException e )
        {
            // If the statistics cannot be read, the estimate falls back to 0.
            return 0;
        }
    }

    /**
     * Return the singleton for this factory.
     * 
     * @return singleton for this factory.
     */
    public static final ShallowHashJoinFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * The info of the singleton class.
     */
    public static final ClassInfo CLASS =
        new ClassInfo( ShallowHashJoinFactory.class );

    /**
     * The info of the method getInstance().
     */
    public static final MethodInfo GET_INSTANCE =
        new MethodInfo( ShallowHashJoinFactory.class, "getInstance",
            ShallowHashJoinFactory.class );
}
