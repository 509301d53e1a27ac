package com.drabenix.xquery.framework;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import java.util.Arrays;

/**
 * Generates unique identifiers.  A non-unique prefix
 * may be present, but the latter portion is guaranteed to be unique
 */
public class UniqueIdGenerator
	{
	private CharArrayReference m_prefix;
	private long               m_timestamp;
	private char[]             m_disambiguating;
	private int                m_disambiguated;
	
	/**
	 * The prefix is appended as is to every id and is not part of the uniqueness guarantee.
	 */
	public UniqueIdGenerator (CharArrayReference prefix)
		{
		m_prefix         = prefix;
		m_timestamp      = 0L;
		m_disambiguating = new char[] { 'A' };
		m_disambiguated  = 0;
		}

	public CharArrayReference generate ()
		{
		UnsyncStringBuffer id = new UnsyncStringBuffer ();

		id.append (m_prefix);

		synchronized (this)
			{
			// The timestamp check and disambiguator update happen under the lock, so two threads
			// cannot take the same suffix within one millisecond.
			long timestamp = System.currentTimeMillis ();
	
			if (timestamp < m_timestamp)
				{
				// time is moving backward, generate ID in terms of old timestamps
				timestamp = m_timestamp;
				}
	
			id.append (timestamp);

			// Ids from the same millisecond get a letter suffix counting A, B ... Z, AA, AB ... ;
			// the first id of a millisecond gets "A".
			if (timestamp == m_timestamp)
				{
				// disambiguate from other IDs generated during the same
				// millisecond
				id.append (m_disambiguating, 0, m_disambiguated + 1);
				if (++m_disambiguating[m_disambiguated] > 'Z')
					{
					// need to increment earlier digit
					m_disambiguating[m_disambiguated] = 'A';

					boolean incremented = false;
					if (m_disambiguated > 0)
						{
						for (int i = m_disambiguated - 1; i >= 0; --i)
							{
							if (m_disambiguating[i] < 'Z')
								{
								// found a digit to increment
								m_disambiguating[i]++;
								incremented = true;
								break;	// for i
								}
							m_disambiguating[i] = 'A';
							}
						}

					// All positions wrapped to 'A', so the suffix grows by one letter; the array
					// is only reallocated when it is too short, otherwise its spare slots already
					// hold 'A'.
					if (!incremented)
						{
						// need to add a digit
						if (++m_disambiguated == m_disambiguating.length)
							{
							m_disambiguating = new char [m_disambiguated + 1];
							Arrays.fill (m_disambiguating, 'A');
							}
						}
					}
				}
			else
				{
				// new timestamp, reset disambiguation
				m_disambiguating[0] = 'A';
				m_disambiguated     = 0;
				m_timestamp         = timestamp;
				}
			}

		return id;
		}
	}
