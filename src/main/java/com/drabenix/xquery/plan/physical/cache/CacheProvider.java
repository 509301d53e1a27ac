package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

import java.util.Iterator;

/**
 *
 * Reference management for a cached common subexpression. Creates and
 * tracks the <code>CacheReference</code>s to the cache.
 * 
 */

public interface CacheProvider
  extends
  Cached,
  Refinable
{
 /**
  * Returns the number of sequences of this cache.
  */
 
 public abstract int getSequenceCount();
 
 /**
  * Access to the references created from this
  * <code>CacheProvider</code>.
  */
 
 public abstract Iterator references();

 /**
  * Provides access to the input mode of this
  * <code>CacheProvider</code>.
  */
 
 public abstract int getInputMode();
 
 /**
  * Generates a <code>CacheReference</code> instance owned by this
  * <code>CacheProvider</code>.
  * 
  * @param shared
  * The shared <code>Cached</code> instance.
  * 
  * @param source
  * The <code>Provider</code> that owns the <code>CacheReference</code>.
  * 
  * @param inputMode
  * The input mode of the reference.
  * 
  * @param dataType
  * The data type of the reference.
  * 
  * @param unitProtection
  * Whether unit protection is required.
  * 
  * @param documentProtection
  * Whether document protection is required.
  * 
  * @return
  * The new <code>CacheReference</code>.
  */
 
 public abstract CacheReference reference(Cached shared,
                                          Provider source,
                                          int inputMode,
                                          int dataType,
                                          boolean unitProtection,
                                          boolean documentProtection);
 
 /**
  * Removes a <code>CacheReference</code> instance from
  * the owning <code>CacheProvider</code>.
  */
 
 public abstract void unreference(CacheReference reference);
 
 /**
  * Returns <code>true</code> if this cache shadows other references
  * to it.
  */
 
 public abstract boolean willShadow();
 
 /**
  * Returns the underlying <code>Provider</code>.
  */
  
 public abstract Provider getProvider();
 
 /**
  * Caches the given join within the plan.
  */
  
 public abstract void cache(CacheJoin join,
                            ExecutionPlan plan);

 /**
  * Returns <code>true</code> if this <code>Cache</code> was removed.
  */

 public abstract boolean wasRemoved();
 
 /**
  * Returns <code>true</code> if this cache is shallow.
  */

 public abstract boolean isShallow();
 
 /**
  * <p>Creates the next implementation-owned <code>CacheReference</code>.</p>
  */

 public CacheReference createCacheReference(Provider source,
                                            int inputMode,
                                            int type,
                                            boolean isDirect,
                                            boolean newPath);
}
