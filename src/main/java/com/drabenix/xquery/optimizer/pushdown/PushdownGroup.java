/*
 * Keeps, for each integer source id, an ordered list of plan group indices and answers where a
 * given group sits in that list. map appends group indices and grows storage in blocks of eight,
 * and getLocalGroup later turns a group into an offset within its source's list.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.xquery.plan.logical.RestrictionGroup;

public class PushdownGroup {
    
    //=================================================================
    //
    // Methods
    //
    //=================================================================
    
    public final void map(int sourceId, RestrictionGroup group) {
        map(sourceId, group.getPlanIndex());
    }
    
    public final void map(int sourceId, int groupIndex) {
        
        // The outer array grows to the next multiple of eight above sourceId: sourceId 10 gives
        // (10 + 8) & ~7 = 16, so index 10 fits.
        if(sourceId >= m_sourceGroups.length) {
            int newSize = (sourceId + ALLOCATION_BLOCK_SIZE)
                                                & ~(ALLOCATION_BLOCK_SIZE - 1);
            int[][] swap = new int[newSize][];
            System.arraycopy(m_sourceGroups, 0, swap, 0, m_sourceGroups.length);
            m_sourceGroups = swap;
        }
        
        // Element 0 holds the number of groups stored for the source.
        int[] localGroups = m_sourceGroups[sourceId];
        
        if(localGroups == null) {
            localGroups = new int[ALLOCATION_BLOCK_SIZE];
            m_sourceGroups[sourceId] = localGroups;
        } else if(localGroups[0] == localGroups.length - 1) {
            m_sourceGroups[sourceId] = new int[localGroups.length +
                                                ALLOCATION_BLOCK_SIZE];
            System.arraycopy(localGroups, 0, m_sourceGroups[sourceId],
                0, localGroups.length);
            localGroups = m_sourceGroups[sourceId];
        }
        
        // Appends only when the row is empty or the last stored group differs, so mapping the same
        // group twice in a row stores it once; a repeat after some other group is stored again.
        if(localGroups[0] == 0 ||    
        localGroups[localGroups[0]] != groupIndex) {
            localGroups[++localGroups[0]] = groupIndex;
        }
    }
    
    
    public final int getLocalGroup(int sourceId, int group) {
        int offset = 0;
        int counter = 0;
        
        if(m_sourceGroups != null && sourceId < m_sourceGroups.length) {
            // A sourceId beyond the array length was never passed to map, so 0 is returned
            // for it.
            int[] localGroups = m_sourceGroups[sourceId];
            if(localGroups != null) {
                int length = localGroups[0];
                // Entries equal to 0 seen before the match are left out of the offset: a row
                // holding 5, 0, 7 gives 3 - 1 - 1 = 1 for group 7. A group that is not found also
                // yields 0.
                for(int x = 1; x <= length; x++) {
                    int g = localGroups[x];
                    if(g == group) {
                        offset = x - 1 - counter;
                        break;
                    } else if(g == 0) {
                        counter++;
                    }
                }
            }
        }
        
        return offset;
    }
    
    //=================================================================
    //
    // Members
    //
    //=================================================================
    
    private int[][]  m_sourceGroups                 =
        new int[ALLOCATION_BLOCK_SIZE][];
    private static final int    
                     ALLOCATION_BLOCK_SIZE          = 8;
}
