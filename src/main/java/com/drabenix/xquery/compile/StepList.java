package com.drabenix.xquery.compile;

import java.util.ArrayList;

/**
 * A collection for storing the steps of a path expression.
 * The steps are stored in a circular array: m_start is the index of the
 * first step, m_end the index following the last step, so that steps can
 * be added at either end without shifting the array.
 */
public class StepList {

    /**
     * Growth is rounded up to a multiple of RESIZE: with 5 slots, 4 used and 3 needed, the
     * shortfall is 2, so (2/5+1)*5 = 5 slots are added.
     */
    private static final int RESIZE    = 5;
    private static final byte INCREMENT = 1;
    private static final byte DECREMENT = -1;
    private Step[] m_array;
    private int m_start;
    private int m_end;
    private int m_count;
    
    public StepList() {
        m_array = new Step[5];
        m_start = 0;
        m_end = 0;
        m_count = 0;
    }
    
    /**
     * Steps are copied one by one, so the copy can be changed without touching the source list;
     * the start, end and count stay the same, so indexes still line up.
     */
    private StepList(StepList source) {
        m_array =  new Step[source.m_array.length];
        for (int index = 0; index < m_array.length; index ++) {
            if (source.m_array[index] != null) 
                m_array[index] = source.m_array[index].copy(); 
        }
        m_start = source.m_start;
        m_end   = source.m_end;
        m_count = source.m_count;
    }

    /**
     * Check for existence of predicates in list of steps.
     * @return true if any step of the path has predicates, false otherwise.
     */
    public final boolean hasPredicates() {
        boolean hasState = false;
        // Stops at the first step whose predicate list is not null; an empty list still counts as
        // having predicates.
        for (int index = 0; !hasState && index < m_count; index ++) {
            hasState = getStepAt(index).getPredicates() != null;
        }
        return hasState;
    }

    /**
     * Check whether a Step is the last, or the step before the
     * one that takes us into the primary expression of the path.
     * @param lastStep the Step to check.
     * @return true when this step is the last, or the last before 
     *         the first primary step, false otherwise.
     */
    public final boolean isLastOrPrePrimary(final Step lastStep) {
        Step step;
        int index = this.getSize();
        boolean isLast = false;
        
        assert index > 0 : "StepList::isLast() - The step can't be in an empty list.";
        // Walks back from the last step; isLast ends true only if lastStep is the last step or
        // directly follows a PrimaryStep.
        for (index--, step = this.getStepAt(index), isLast = true; step != lastStep; step = this.getStepAt(index) ) {
            // If lastStep is not in the list, this runs out of steps before it is found, so
            // callers must pass a step that is in the list.
            assert index > 0 : "StepList::isLast() - The step is not in this list.";
            isLast = step.getStepKind() == PrimaryStep.STEP_ID;
            index--;
        }
        return isLast;
    }

    public final void addStep(final Step step) {
        if (m_count > 0) {
            // The first step is always stored, even on the context item, since there is no earlier
            // step to take its predicates.
            Sequence contextExpr = step.extractBase();
            // a step on the context item only contributes its predicates to the last step
            if(contextExpr != null && contextExpr.getClass() == ContextItemExpression.class) {
                ArrayList additionalPredicates = step.getPredicates();
                if (additionalPredicates != null) {
                    Step lastStep = getLast();
                    ArrayList existingPredicates = lastStep.getPredicates();
                    if (existingPredicates != null) {
                        // The added step's predicates are put after those already on the last
                        // step, and the added step itself is dropped.
                        existingPredicates.addAll(additionalPredicates);
                    } else {
                        lastStep.setPredicates(additionalPredicates);
                    }
                }
                return;
            }
        }
        ensureCapacity();
        // ensureCapacity has just made room for one more step, so m_end names a free slot.
        m_array[m_end] = step;
        moveEnd(INCREMENT);
        m_count ++;
    }

    public final Step removeFirst() {
        if (m_count > 0) {
            Step val = m_array[m_start];
            // The slot is cleared so that getList and the copy constructor do not see the removed
            // step.
            m_array[m_start] = null;
            moveStart(INCREMENT);
            m_count--;
            return val;
        } else 
            return null;
    }
        
    public final Step getFirst() {
        return m_count > 0 ? m_array[m_start] : null;
    }
    /**
     * To be used by predicates on steps following the first step
     * to replace the initial context node with the appropriate step. 
     */
    public final void prepend(final Step step) {
        final Step firstStep = getFirst();

        if (firstStep != null) {
            Sequence contextExpr = firstStep.extractBase();
            // A leading context item step is replaced, not kept: its predicates go after the new
            // step's own, or become the new step's list if it has none.
            if(contextExpr != null && contextExpr.getClass() == ContextItemExpression.class) {
                ArrayList firstPredicates = firstStep.getPredicates();
                ArrayList localPredicates = step.getPredicates();
                if (localPredicates != null) {
                    if (firstPredicates != null) {
                        localPredicates.addAll(firstPredicates);
                    }
                } else { 
                    step.setPredicates(firstPredicates);
                }
            	// The count does not change, because the new step takes the slot of the context
            	// item step.
            	m_array[m_start] = step;
                return;
            }
        } 
            
        ensureCapacity();
        if (m_count > 0) {
            // The start moves back one slot, wrapping from 0 to the last slot, so nothing already
            // stored is shifted.
            moveStart(DECREMENT);
            m_array[m_start] = step;
        } else {
            // In an empty list start and end are the same slot, so the step is stored as if
            // appended.
            m_array[m_end] = step;
            moveEnd(INCREMENT);
        }
        m_count ++;
    }
    
    public final void prependList(StepList list) {
        int size = list.getSize();
        // Room is made for the whole list at once, so the prepend calls below do not grow the
        // array one step at a time.
        ensureCapacity(size);
        // Going from the last step to the first leaves the steps in their original order in front
        // of this list.
        for (int index = size - 1; index >= 0; index -- ) {
            prepend( list.getStepAt(index) );
        }
    }

    public final Step[] getList() {
        // When start is 0 the backing array is returned as it is, so callers see the trailing null
        // slots and share the same array.
        if (m_start == 0 || m_count == 0) {
            return m_array;
        } else {
            Step[] list = new Step[ m_array.length ];
            // When the steps wrap, the part from start to the array end comes first, then the part
            // before end.
            if (m_start >= m_end) {
                System.arraycopy( m_array, m_start, list, 0, m_array.length - m_start);
                System.arraycopy( m_array, 0, list, m_array.length - m_start, m_end );
            } else {
                System.arraycopy( m_array, m_start, list, 0, m_end - m_start );
            }
            return list;
        }
    }
    
    public final Step getLast() {
        return m_count > 0 ? getStepAt(m_count - 1) : null;
    }
    
    public final Step getStepAt(final int index) {
        // -1 is the value translateIndex returns for out of range, so this returns null for it and
        // does not index the array.
        return index == -1 ? null : m_array[translateIndex(index)];
    }
    
    public final int getSize() {
        return m_count;
    }

    public final void appendList(final StepList newArray) {
        int newCount = newArray.getSize();
        ensureCapacity(newCount);
        for (int index = 0; index < newCount; index++) {
            addStep(newArray.getStepAt(index));
        }
    }
    
    public final StepList copy() {
        return new StepList(this);
    }
    
    private final void ensureCapacity() {
        ensureCapacity(1);
    }
    
    private final void ensureCapacity(final int extra) {
        int totalLen = m_array.length;
        
        if (m_count + extra > totalLen) {
            Step[] newList = null;
               // Only the shortfall beyond the free slots is rounded up, and at least RESIZE slots
               // are always added.
               int lenIncrease = ((extra - (m_array.length - m_count)) / RESIZE + 1) * RESIZE;
               newList = new Step[ totalLen + lenIncrease ]; // add more space
               // The wrapped steps are moved so they start at slot 0 of the new array.
               if (m_count > 0 && m_start >= m_end) {
                   int frontLen = totalLen - m_start;
                   int backLen = m_end;
                   System.arraycopy(m_array, m_start, newList, 0, frontLen);
                   System.arraycopy(m_array, 0, newList, frontLen, backLen);
                   m_start = 0;
                   m_end = frontLen + backLen;
               } else {
                   // One slot past end is copied as well, so end is set back by one to stay just
                   // after the last step.
                   int effectiveLen = (m_end - m_start) + 1;
                   System.arraycopy(m_array, m_start, newList, 0, effectiveLen);
                   m_start = 0;
                   m_end = effectiveLen - 1;
               }
            m_array = newList;
        }
    }

    /** 
     * Move the start position one slot in the direction
     * indicated by the sign of sMag. The method
     * will wrap around the list, if needed.
     * 
     * @param sMag the direction of the move, INCREMENT or DECREMENT.
     */
    private final void moveStart(final int sMag) {
        assert  sMag == INCREMENT || sMag == DECREMENT : "StepList::moveStart: step magnitude not equal INCREMENT or DECREMENT."; 
        if (sMag < 0) {
            // Going back from slot 0 wraps to the last slot: length plus -1.
            m_start = m_start == 0 ? m_array.length + sMag : m_start + sMag;
        } else {
            // Going forward from the last slot wraps to slot 0: 1 minus 1.
            m_start = m_start == m_array.length - 1 ? sMag - 1 : m_start + sMag;
        }
    }

    private final int translateIndex(final int index) {
        if (m_count == 0) return -1;
        
        // The index runs past the end of the array, so it is only valid if the steps wrap and the
        // index falls before m_end.
        if (m_start + index >= m_array.length) {
            if (m_start >= m_end) {  // the wrapping is in effect
                if(index - (m_array.length - m_start) < m_end) return index - (m_array.length - m_start);
                else return  -1;     // still out of bounds
            } else { 
                return -1; // out of bounds
            }
        } else { // the start + index is within bounds
            // Without wrapping the index must stay inside the run from m_start to m_end.
            if (m_start < m_end && m_start + index > m_end) {
                return -1;  // out of bounds
            } else {
                return m_start + index;  // the translated index.
            }
        }
    } 

    private final void moveEnd(final int sMag) {
        if (sMag < 0) {
            // Moves the end in the same wrapping way as moveStart; an sMag of 0 leaves it as it
            // is.
            m_end = m_end == 0 ? m_array.length + sMag : m_end + sMag;
        } else if (sMag > 0) {
            m_end = m_end == m_array.length - 1 ? sMag - 1 : m_end + sMag;
        }
    }
}
