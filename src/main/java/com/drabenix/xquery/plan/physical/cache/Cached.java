/*
 * Declares what a node in a cache reference tree offers: resolving its slot and originating cache,
 * undoing the cache through getCached, unlinking and looking up child references, emitting the
 * load of a child's sequence, and accepting restrictions over the cached data.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

public interface Cached extends Refinable
{
    CacheProvider getOriginator();

    /**
     * With undoCache set, the CacheReference implementation stops caching and returns the provider
     * to use in its place.
     */
    Provider getCached( boolean undoCache, Provider delegate );
    int getIndex( boolean fullyResolve );
    void resetChildren( ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache );
    boolean isTransient();
    void virtualSequence( CacheReference cacheReference, ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache );
    boolean layerOver( Proposition restriction );
    void unreference( CacheReference reference );
    boolean isLet();
    Cached checkExisting( boolean isExactlyOne, MetaReferenceSet included, int inputMode );
    boolean isRemoved();
}
