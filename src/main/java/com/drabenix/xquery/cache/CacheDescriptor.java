package com.drabenix.xquery.cache;

/**
 * Growable array of cache entries. The first m_count slots are in use, and the slots after them
 * may be null.
 */
public class CacheDescriptor
{
	/**
	 * Cache entries
	 */
	protected CacheEntry[] m_cacheEntries;
	
	/**
	 * Number of cache entries
	 */
	protected int m_count;
	
	private boolean m_leaveEntriesIntact;
	
	public CacheDescriptor()
	{
		m_cacheEntries = new CacheEntry[INITIAL_SIZE];
		m_count = 0;
		m_leaveEntriesIntact = false;
	}
	
	public void leaveCacheEntries()
	{
		m_leaveEntriesIntact = true;
	}
	
	/**
	 * This returns the internal array itself, not a copy. Its length can exceed getCount().
	 */
	public final CacheEntry[] getEntries()
	{
		return m_cacheEntries;
	}
	
	public final int getCount()
	{
		return m_count;
	}
	
	public void add( CacheEntry cacheEntry )
	{
		// The array grows by INITIAL_SIZE slots at a time. For example, the 33rd add grows it from
		// 32 to 64 slots.
		if ( m_count + 1 > m_cacheEntries.length )
		{
			CacheEntry[] tmp = new CacheEntry[m_cacheEntries.length + INITIAL_SIZE];
			System.arraycopy( m_cacheEntries, 0, tmp, 0, m_cacheEntries.length );
			
			m_cacheEntries = tmp;
		}
		
		m_cacheEntries[m_count] = cacheEntry;
		m_count++;
	}
	
	/**
	 * Merges srcCount entries into the existing ones by ascending id, and drops a source entry
	 * whose id already exists. When the descriptor is empty, the entries are simply copied in.
	 */
	public void set( CacheEntry[] srcCacheEntries, int srcCount )
	{
		assert ((srcCacheEntries != null) ) : "CacheDescriptor::set(): cacheEntries is null.";
		assert ((srcCount > 0 && srcCount <= srcCacheEntries.length) ) : "CacheDescriptor::set(): count is invalid.";
		
		if ( m_count + srcCount > m_cacheEntries.length )
		{
			// This grows by at least srcCount, so the capacity is enough even if every source
			// entry is new.
			CacheEntry[] tmp = new CacheEntry[m_cacheEntries.length + Math.max( INITIAL_SIZE, srcCount )];
			System.arraycopy( m_cacheEntries, 0, tmp, 0, m_count );
			
			m_cacheEntries = tmp;
		}
		
		if ( m_count == 0 )
		{
			System.arraycopy( srcCacheEntries, m_count, m_cacheEntries, 0, srcCount );
			m_count = srcCount;
		}
		else
		{
			int keyIndex = 0;
			int valIndex = 0;
			
			// A source entry whose id is below the current key is inserted before it, and the
			// following entries are shifted forward. Source entries left after the last key are
			// appended. m_count grows by one for each entry inserted or appended.
			while ( keyIndex < m_count && valIndex < srcCount )
			{
				CacheEntry keyCacheEntry = m_cacheEntries[keyIndex];
				CacheEntry valCacheEntry = srcCacheEntries[valIndex];
				
				int keyId = keyCacheEntry.getId();
				int valId = valCacheEntry.getId();
				
				if ( keyId < valId )
				{
					keyIndex++;
				}
				else if ( keyId > valId )
				{
					System.arraycopy( m_cacheEntries, keyIndex, m_cacheEntries, keyIndex + 1, m_count - keyIndex );
					m_cacheEntries[keyIndex] = valCacheEntry;
					m_count++;
					keyIndex++;
					valIndex++;
				}
				else
				{
					valIndex++;
				}
			}
			
			while ( valIndex < srcCount )
			{
				m_cacheEntries[m_count] = srcCacheEntries[valIndex];
				m_count++;
				valIndex++;
			}
		}
	}
	
	/**
	 * Returns cache entry at specified index or <code>null</code> if the
	 * index is not below the current count.
	 * 
	 * @param index
	 *               cacheEntry index (0-based)
	 * 
	 * @return cache entry
	 */
	public final CacheEntry getEntry( int index )
	{
		if ( index < m_count )
		{
			return m_cacheEntries[index];
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Clears every slot and resets the count to zero. If leaveCacheEntries was called, the entries
	 * themselves are left unflushed.
	 */
	public void flush()
	{
		for ( int i = 0 ; i < m_count ; i++ )
		{
			if ( !m_leaveEntriesIntact )
			{
				m_cacheEntries[i].flush();
			}
			m_cacheEntries[i] = null;
		}
		
		m_count = 0;
	}
	
	private static final int INITIAL_SIZE = 32;
	
	static Class cacheDescriptorClass;
	
	static Class loadClass( String name )
	{
		try
		{
			return Class.forName( name );
		}
		catch ( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
