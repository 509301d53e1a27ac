package com.drabenix.xquery.codegen;

import com.drabenix.xquery.plan.physical.Debug;
import com.vladium.utils.timing.ITimer;
import com.vladium.utils.timing.TimerFactory;

/**
 *
 * Prints out timings of iterators and expanders.
 * This object is to be used in conjunction with generated
 * plan tracing.
 **/

public class TimingDebug extends Debug {
    
    /** 
	 * <code>int</code> representing the offsets from which
	 * each timed path started.
     */

    private int[] m_starts;

    /**
     * <code>int</code> representing the offets of the
     * iterators and expanders which are to be timed.
     */

    private int[] m_offsets;

	/**
	 * The counts for the number of times this pair
	 * of iterators were called.
	 */

	private int[] m_counts;

	/**
	 * The total time spent in the pair of iterators.
	 */

	private double[] m_totals;

	/**
	 * The total capacity of the arrays.
	 */

	private int m_capacity;

	/**
	 * The last used index of the arrays.
	 */

	private int m_lastIndex;

	private static final int INITIAL_CAPACITY = 64;
	/**
	 * One static timer serves every instance; registerImpl stops it, reads it, resets it and
	 * restarts it, so each duration covers the time since the last register.
	 */
	private static final ITimer m_timer = TimerFactory.newTimer();


	private TimingDebug( ConstantPool constantPool ) {

		super( constantPool );

	}

	/**
	 * Reuses a single shared Debug object across plans by resetting it; only TimingDebug may
	 * occupy the slot.
	 */
	public static Debug getInstance( ConstantPool constantPool ) {

		if ( Debug.m_lastDebug != null ) {

			assert	Debug.m_lastDebug instanceof TimingDebug
					: "TimingDebug::getInstance - "
					+ "The Debug object was not designed to switch like this.";

			Debug.m_lastDebug.reset( constantPool );

		} else {

			Debug.m_lastDebug = new TimingDebug( constantPool );

		}

		return Debug.m_lastDebug;

	}

	/**
	 * The arrays are reallocated before super.reset runs, and the timer restarts so the first
	 * interval begins here.
	 */
	public void reset( ConstantPool constantPool ) {

		m_capacity = INITIAL_CAPACITY;
		m_offsets = new int[ m_capacity ];
		m_counts = new int[ m_capacity ];
		m_starts = new int[ m_capacity ];
		m_totals = new double[ m_capacity ];
		m_lastIndex = -1;
		m_timer.start();

		super.reset( constantPool );

	}

	/**
	 * Entries are keyed by the pair (previous offset, this offset); a linear search finds a match
	 * or appends a new entry after m_lastIndex.
	 */
	protected void registerImpl( int data, int offset ) {

		m_timer.stop();

		double total = m_timer.getDuration();
		int index = -1;

		do {

			++index;

			// Past the last used entry, so no match exists and a new entry is created here,
			// growing the arrays first when they are full.
			if( index > m_lastIndex ) {

				if ( index == m_capacity ) {

					expand();

				}

				m_offsets[ index ] = offset;
				m_lastIndex = index;
				break;

			}

		} while ( m_offsets[ index ] != offset
				  || m_starts[ index ] != m_lastOffset );

		m_counts[ index ] += 1;
		m_totals[ index ] += total;
		// Records the start of this path and moves m_lastOffset on, so the next call measures the
		// following hop.
		m_starts[ index ] = m_lastOffset;
		m_lastOffset = offset;

		m_timer.reset();
		m_timer.start();

	}

	public void reportImpl() {

		System.out.println();

		// Averages are in the timer's units; each entry has a count of at least 1, so the division
		// cannot be by zero.
		for ( int index = 0; index <= m_lastIndex; ++index ) {

			System.out.println( "<timing path=\""

								+ m_starts[ index ]
								+ "-"
								+ m_offsets[ index ]
								+ "\" "

								+ "count=\"" + m_counts[ index ] + "\" "
								+ "average=\"" + m_totals[ index ]
												 / m_counts[ index ] + "\""
								+ " />" );

		}

	}

	public static void report() {

		( (TimingDebug) Debug.m_lastDebug ).reportImpl();

	}


	private final void expand() {
	
		// Doubling the capacity keeps appends amortized: 64 grows to 128 and then 256, with all
		// four parallel arrays kept the same length.
		int newCap = m_capacity * 2;
		int[] temp = new int[ newCap ];
		System.arraycopy( m_offsets, 0, temp, 0, m_capacity );
		m_offsets = temp;
		temp = new int[ newCap ];
		System.arraycopy( m_counts, 0, temp, 0, m_capacity );
		m_counts = temp;
		temp = new int[ newCap ];
		System.arraycopy( m_starts, 0, temp, 0, m_capacity );
		m_starts = temp;
		double[] temp2 = new double[ newCap ];
		System.arraycopy( m_totals, 0, temp2, 0, m_capacity );
		m_totals = temp2;
		m_capacity = newCap;
	
	}

}
