/*
 * Wraps another hash join and forwards every call to it, while counting keys and match attempts
 * and timing map and match calls in wall-clock milliseconds. beginMapping and endMapping bracket
 * the whole mapping phase, while map and match each time only the delegated call. close prints the
 * gathered figures to standard error before closing the wrapped join. When tracing is on, map,
 * match, mark and close also echo each call with the join identity and the hashed or matched
 * expression identity. The counters are plain unsynchronized fields that are never reset, so one
 * instance covers one build-and-probe run.
 */
package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * A hash join profiler.
 */
class ProfiledHashJoin implements HashJoin
{
    /**
     * The hash join we profile.
     */
    private final HashJoin m_hashJoin;

    /**
     * The time taken to build the hash index.
     */
    private long m_mappingTime;

    /**
     * The time taken inserting into the hash index.
     */
    private long m_actualMapTime;
    
    /**
     * The longest time taken by a map operation.
     */
    private long m_longestMapTime;

    /**
     * The total number of elements in the hash.
     */
    private int m_keyCount;
    
    /**
     * The numbers of empty keys in the hash.
     */
    private int m_emptyKeyCount;

    /**
     * The number of match attempts.
     */
    private int m_matchAttempts;

    /**
     * The total time taken doing matches.
     */
    private long m_totalMatchTime;

    /**
     * The longest time taken by a match operation.
     */
    private long m_longestMatchTime;

    /**
     * The number of attempts to match an empty string to the hash.
     */
    private int m_emptyMatchAttempts;

    /**
     * The number of match attempts that failed.
     */
    private int m_failedMatchAttempts;

    /**
     * Properties passed to each match of the profiled hash join.
     */
    private HashProperties m_hashProperties;
    
    /**
     * Enable tracing.
     */
    private final boolean m_isTracingEnabled;
    
    /**
     * To be hashed expression identity.
     */
    private String m_toBeHashed;
    
    /**
     * To be matched expression identity.
     */
    private String m_toBeMatched;

    ProfiledHashJoin( HashJoin hashJoin, boolean isTracingEnabled )
    {
        assert hashJoin != null :
            "ProfiledHashJoin(): hashJoin is null.";
        m_hashJoin = hashJoin;
        // One properties object is reused by every match and cleared before each delegated call.
        m_hashProperties = new HashProperties();
        m_isTracingEnabled = isTracingEnabled;
    }

    public final long estimateSizeInMemory()
    {
        return m_hashJoin.estimateSizeInMemory();
    }

    public final void initialize(
        boolean isShared,
        String identity,
        String toBeHashed,
        String toBeMatched,
        QueryRuntime queryRuntime )
    {
        m_hashJoin.initialize(
            isShared,
            identity,
            toBeHashed,
            toBeMatched,
            queryRuntime );
        // Kept only to label trace lines: toBeHashed appears in MAP lines and toBeMatched in MATCH
        // lines.
        m_toBeHashed = toBeHashed;
        m_toBeMatched = toBeMatched;
    }

    public final HashCursor openCursor(
        boolean sameDoc,
        String doc,
        InputSequence input )
        throws TLException
    {
        return m_hashJoin.openCursor( sameDoc, doc, input );
    }

    public final void map( InputSequence input, TypedValue key )
        throws TLException
    {
        if( m_isTracingEnabled )
        {
            System.err.println(
                "["
                + getIdentity()
                + "]: MAP{" + m_toBeHashed + "} "
                + key + " to " + input.getUniqueId() );
        }

        // Counted before delegating, so empty keys are tallied even when the wrapped join does not
        // index them, as the shallow table does not.
        ++m_keyCount;
        if( key.isEmpty() )
            ++m_emptyKeyCount;
        
        // Only the delegated insert is timed, not tracing or counting; at millisecond resolution a
        // fast insert adds 0 here.
        long now = System.currentTimeMillis();
        m_hashJoin.map( input, key );
        long elapsed = System.currentTimeMillis() - now;
        m_actualMapTime += elapsed;
        m_longestMapTime = Math.max( m_longestMapTime, elapsed );
    }
    
    public final int match( HashCursor cursor, TypedValue key )
        throws TLException
    {
        if( m_isTracingEnabled )
        {
            System.err.println(
                "["
                + getIdentity()
                + "]: MATCH{" + m_toBeMatched + "} "
                + key + " to " + cursor );
        }

        // Cleared so properties left by the previous match do not carry into this one.
        m_hashProperties.clear();
        long then = System.currentTimeMillis();
        int index = m_hashJoin.match( m_hashProperties, cursor, key );
        long elapsed = System.currentTimeMillis() - then;
        
        if( key.isEmpty() )
            ++m_emptyMatchAttempts;
        // A zero result from the wrapped join is taken as no match; the shallow table returns 0
        // when no entry equals the key and 1 otherwise.
        if( index == 0 )
            ++m_failedMatchAttempts;
        
        m_longestMatchTime = Math.max( elapsed, m_longestMatchTime );
        m_totalMatchTime += elapsed;
        ++m_matchAttempts;
            
        return index;
    }

    public final void mark( HashCursor cursor )
        throws TLException
    {
        if( m_isTracingEnabled )
        {
            System.err.println( "["
                + getIdentity() + "]: " + "MARK " + cursor );
        }
        m_hashJoin.mark( cursor );
    }

    public final void close()
    {
        if( m_isTracingEnabled )
        {
            System.err.println(
                "["
                + getIdentity()
                + "]: CLOSE" );
        }
        // The report is printed before the wrapped join closes, so identity, sharing and the
        // actual join are still read from the delegate before it is closed.
        report();
        m_hashJoin.close();
    }

    public final String getIdentity()
    {
        return m_hashJoin.getIdentity();
    }

    public final HashJoin profile( QueryRuntime queryRuntime )
    {
        // Wraps this profiler again with tracing off, so the outer layer reports its own timings,
        // which include this layer's work.
        return new ProfiledHashJoin( this, false );
    }

    public final void beginMapping()
    {
        // m_mappingTime holds the start timestamp until endMapping turns it into a duration; a
        // non-zero value here means mapping already began, which the assertion rejects.
        assert m_mappingTime == 0 :
            "ProfiledHashJoin::beginMapping(): re-mapping!.";
        m_mappingTime = System.currentTimeMillis();
        m_hashJoin.beginMapping();
    }

    public final void endMapping()
    {
        // Replaces the start timestamp with the elapsed time, e.g. start 10000 and end 10250 give
        // 250, printed as 0.250sec (250).
        m_mappingTime = System.currentTimeMillis() - m_mappingTime;
        m_hashJoin.endMapping();
    }

    public final int match(
        HashProperties hashProperties,
        HashCursor cursor,
        TypedValue key )
        throws TLException
    {
        // The caller's properties are not passed on; the single-key match uses this profiler's own
        // reused properties and records the statistics.
        return match( cursor, key );
    }

    public final boolean isShared()
    {
        return m_hashJoin.isShared();
    }

    public final HashJoin getActual()
    {
        return m_hashJoin.getActual();
    }
    
    /**
     * Render the report for this profile.
     */
    private void report()
    {
        System.err.println(
        "--------------------------------------------------------------------------------"
        );
        System.err.println(
            "Hash profile for:      " + getIdentity()
            + (isShared() ? " [shared]" : ""));
        System.err.println(
            "Actual identifier:     " + getActual() );
        System.err.println(
            "Object identifier:     " + this );
        System.err.println(
        "--------------------------------------------------------------------------------"
        );
        System.err.println(
            "Time to map:           " + format( m_mappingTime ) );
        System.err.println(
            "Actual time to map:    " + format( m_actualMapTime ) );
        System.err.println(
            "Longest map time:      " + format( m_longestMapTime ) );
        // Integer average, with max(...,1) avoiding division by zero when nothing was mapped; e.g.
        // 250 ms over 1000 keys gives 0 and prints 0.000sec (0).
        System.err.println(
            "Average map time:      "
            + format( m_actualMapTime / Math.max( m_keyCount, 1 ) ) );
        System.err.println( "Total keys:            " + m_keyCount );
        System.err.println( "Empty keys:            " + m_emptyKeyCount );
        System.err.println( "Match attempts:        " + m_matchAttempts );
        System.err.println( "Empty match attempts:  " + m_emptyMatchAttempts );
        System.err.println( "Failed match attempts: " + m_failedMatchAttempts );
        System.err.println( "Total match time:      " + format( m_totalMatchTime ) );
        System.err.println( "Longest match time:    " + format( m_longestMatchTime ) );
        System.err.println( "Average match time:    " + 
            format( m_totalMatchTime / Math.max( m_matchAttempts, 1 ) ) );
        System.err.println(
        "--------------------------------------------------------------------------------"
        );
    }
    
    /**
     * Render a duration in milliseconds in a user-friendly format.
     * 
     * @return user-friendly duration.
     */
    private String format( long timestamp )
    {
        // Splits milliseconds into whole seconds and a three-digit fraction, then appends the raw
        // count, e.g. 1234 gives 1.234sec (1234) and 5 gives 0.005sec (5).
        StringBuffer b = new StringBuffer();
        b.append( timestamp / 1000 );
        b.append( '.' );
        long millis = timestamp % 1000;
        // pad the fraction to three digits
        if( millis >= 0 && millis < 100 )
            b.append( '0' );
        // Together with the check above, 5 gets two zeros and 42 gets one, so a non-negative
        // fraction always shows three digits.
        if( millis >= 0 && millis < 10 )
            b.append( '0' );
        b.append( millis );
        b.append( "sec (" );
        b.append( timestamp );
        b.append( ")" );
        return b.toString();
    }
}
