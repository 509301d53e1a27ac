/*
 * Represents one read of a cached sequence in a physical plan. While cached, it emits bytecode
 * that loads a slot of its CacheProvider. Once getCached(true, ...) uncaches it, it forwards code
 * generation to a delegate provider. References form a tree: m_cacheParent points to the enclosing
 * Cached node, or is null at top level where the cache itself is used, and new children come from
 * indirect, cacheDirect and directImpl. A non-prime reference reads the slot of its prime
 * reference instead of its own. Most code-generation methods branch on m_isUncached, so their
 * output depends on whether getCached(true, ...) has already run.
 */
package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Counter;
import com.drabenix.xquery.plan.physical.Hideable;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.ProviderMutator;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CacheReference extends AbstractReference implements Cached, Hideable
{
    /**
     * Slot number within the cache. 0 marks a top-level reference (see setTopLevel and isLet), and
     * setReferences renumbers children consecutively.
     */
    protected int m_index;
    protected CacheProvider m_cache;
    /**
     * Enclosing cached node, used for loading, unreferencing and transience. It is kept beside
     * m_parent because setTopLevel may re-point one without the other.
     */
    protected Cached m_cacheParent;
    /**
     * Provider whose output this reference caches; lifecycle notifications and stored-value
     * features are passed on to it.
     */
    protected Provider m_cached;
    /**
     * Prime references added under a non-prime reference that shares this prime's slot;
     * checkExisting searches them after the direct children.
     */
    private List m_inheritedReferences;
    /**
     * Restrictions collected by layerOver while this reference is referenced; null until the first
     * one arrives.
     */
    private List m_restrictions;
    /**
     * Set by getCached(true, ...); from then on the code-generation methods forward to m_delegate.
     */
    private boolean m_isUncached;
    /**
     * Position provider last given to getLastCounter; getCached points it at m_cached when
     * position tracking is on.
     */
    private Provider m_position;
    /**
     * Provider that receives forwarded calls once uncached; getCached sets it to m_cached when no
     * delegate is given.
     */
    private Provider m_delegate;
    /**
     * Null for a prime reference; otherwise the reference whose slot this one reads.
     */
    private Cached m_primeReference;
    /**
     * Set on a prime by the constructor of any reference created with it as prime.
     */
    private boolean m_isShared;

    private static final CharArrayReference LOCAL_NAME =
	new CharString("cache-reference");

    public CacheReference( CacheProvider cache, Cached parent, int index, Provider cached,
			   int inputMode, int type, boolean isDirect, boolean isExactlyOne,
			   Cached primeReference)
    {
	// The child axis is passed up; the included set comes from the cached provider only when it is
	// Refinable, otherwise everything is included.
	super( cached.getLexicalForm(), AxisTypes.CHILD, ! isDirect,
               cached.isRefinable()?((Refinable)cached).getIncluded():INCLUDE_ALL, isExactlyOne );

	assert( cache != null ): "CacheReference(): cache is null.";
	assert( cached != null ): "CacheReference(): cached is null.";

	m_cache = cache;
	m_parent = parent;
	m_cacheParent = parent;
	m_index = index;
	m_cached = cached;
	m_inputMode = inputMode;
	m_type = type;
	m_primeReference = primeReference;

	// A prime reference tells that another reference reads its cache slot.
	if ( primeReference instanceof CacheReference )
	{
	    ((CacheReference)primeReference).m_isShared = true;
	}
    }

    public void notifyRemoved()
    {
	super.notifyRemoved();
	m_cached.notifyRemoved();
    }

    public void notifyAdded()
    {
	super.notifyAdded();
	m_cached.notifyAdded();
    }

    /**
     * A removed reference answers with whatever its cached provider resolves to, rather than with
     * this node.
     */
    public Provider getActual()
    {
	if ( isRemoved() )
	{
	    return m_cached.getActual();
	}
	else
	{
	    return super.getActual();
	}
    }

    public void render( QNameTable nameTable, OutputSequence outputSequence, int depth )
        throws TLException
    {
	assert( nameTable != null ) : "PhysicalReference::render(): nameTable is null.";
	assert( outputSequence != null ) : "PhysicalReference::render(): outputSequence is null.";

	// An uncached reference renders only the cached provider at the same depth. Otherwise the
	// reference element is rendered and the cached provider is nested one level deeper.
	if ( m_isUncached )
	{
	    m_cached.render( nameTable, outputSequence, depth );
	}
	else
	{
	    super.render(nameTable, outputSequence, depth);
        m_cached.render( nameTable, outputSequence, depth + 1 );
	}
    }

    protected CharArrayReference getLocalName()
    {
	return LOCAL_NAME;
    }

    public ByteCodeOutputStream preamble( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
	if ( m_isUncached )
	{
	    return m_delegate.preamble( compilerCache, byteCodeOutputStream );
	}
	else
	{
        // The parent's virtualSequence, or the cache's at top level, emits the load of this
        // reference's slot from the parent's value.
        if ( m_cacheParent != null )
        {
            m_cacheParent.virtualSequence( this, byteCodeOutputStream, compilerCache );
        }
        else
        {
            m_cache.virtualSequence( this, byteCodeOutputStream, compilerCache );
        }
        checkTracing(compilerCache, byteCodeOutputStream);
		// Stores the loaded sequence in this reference's own value local, which cleanUp and child
		// loads read back.
		CodeGenerator.aStore( byteCodeOutputStream, getValueIndex( compilerCache ) );
		return super.preamble( compilerCache, byteCodeOutputStream );
	}
    }

    public ByteCodeOutputStream install( CompilerCache cache, ByteCodeOutputStream code )
    {
        // Once a delegate is set (getCached(true, ...) always sets one), nothing is installed
        // here; otherwise installation goes through the superclass.
        if ( m_delegate == null )
        {
            return m_isUncached ? m_cached.install( cache, code ) : super.install( cache, code );
        }
        else
        {
            return code;
        }
    }

    public void cleanUp( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
	super.cleanUp( compilerCache, byteCodeOutputStream );

	// Loads the value stored in preamble and emits INPUT_END on it, pairing with the INPUT_LOAD
	// emitted by loadImpl.
	CodeGenerator.aLoad( byteCodeOutputStream, getValueIndex( compilerCache ) );
	byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_END, compilerCache ) );
    }

    public Source getOrigin() 
    {
	// Walks up the parents to the top-level reference, whose origin is the cache itself.
	return m_parent == null ? m_cache : m_parent.getOrigin();
    }

    public void addOrigins( ArrayList origins )
    {
	// Same walk as getOrigin: only the top-level reference adds the cache's origins.
	if ( m_parent == null )
	{
	    m_cache.addOrigins( origins );
	}
	else
	{
	    m_parent.addOrigins( origins );
	}
    }

    public int getQueriableIndex()
    {
	return m_cache.getQueriableIndex();
    }

    /*
     * Position Counter implementation.
     */

    public ByteCodeOutputStream pushPosition( ByteCodeOutputStream byteCodeOutputStream )
    {
	// Like the other code-generation methods below, this forwards to the delegate once the
	// reference is uncached.
	return m_isUncached
	    ? m_delegate.pushPosition( byteCodeOutputStream )
	    : super.pushPosition( byteCodeOutputStream );
    }

    public final void trackPosition()
    {
	if ( m_isUncached )
	{
	    m_delegate.trackPosition();
	}
	else
	{
	    super.trackPosition();
	}
    }

    /*
     * Value request implementation.
     */

    public final void takeControl( ByteCodeOutputStream code )
    {
	if ( m_isUncached )
	{
	    m_delegate.takeControl( code );
	}
	else
	{
	    super.takeControl( code );
	}
    }

    public void restart( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
	if ( m_isUncached )
	{
	    m_delegate.restart( compilerCache, byteCodeOutputStream );    
	}
	else if ( isInPlan() )
	{
	    super.restart( compilerCache, byteCodeOutputStream );
	}
    }

    public final void resetProvider( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
        if ( m_isUncached )
        {
            ((AbstractProvider)m_delegate).resetProvider( compilerCache, byteCodeOutputStream );
        }
	else
	{
            // A direct reference (m_isIndirect false) resets its parent first, so the parent is
            // rewound before this reference restarts.
            if ( ! m_isIndirect )
            {
                m_parent.reset( compilerCache, byteCodeOutputStream );
            }

	    // A required reset emits, in this order, the restart, the position reset and a recursive
	    // restart of the child references.
	    if ( isResetRequired() )
	    {
		restart( compilerCache, byteCodeOutputStream );
		resetPosition( compilerCache, byteCodeOutputStream );
		resetChildren( byteCodeOutputStream, compilerCache );
	    }
	}
    }

    public void push( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
	if ( m_isUncached )
	{
	    m_delegate.push( compilerCache, byteCodeOutputStream );
	}
	else
	{
	    super.push( compilerCache, byteCodeOutputStream );
	}
    }

    public void reset( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
    {
	if ( m_isUncached )
	{
	    m_delegate.reset( compilerCache, byteCodeOutputStream );
	}
	else
	{
	    super.reset( compilerCache, byteCodeOutputStream );
	}
    }

    public Counter getLastCounter( Provider position )
    {
	// Once the path has ended, the last counter comes from the base. Otherwise a non-null position
	// is remembered for getCached, and a null one keeps the earlier value.
	if ( m_pathEnded )
	{
	    return getBase().getLastCounter( position );
	}
	else
	{
	    if ( position != null )
	    {
		m_position = position;
	    }
	    return super.getLastCounter( position );
	}
    }

    public final void require( int feature )
    {
	switch( feature )
	{
	// Stored-value features go to the prime reference when this one shares its slot, and to the
	// cached provider otherwise.
	case Provider.STORE_ALL:
        case Provider.GET_TYPED_VALUE:
	    if ( m_primeReference != null )
	    {
		m_primeReference.require( feature );
	    }
	    else
	    {
		m_cached.require( feature );
	    }
	    break;
	// UNIQUE_ID also reaches the originating cache, then is handled by the superclass like RESET,
	// TRACE and ITERATION; any other feature is ignored.
	case Provider.UNIQUE_ID:
	    getOriginator().require( feature );
	    // falls through
	case Provider.RESET:
	case Provider.TRACE:
	case Provider.ITERATION:
            super.require( feature );
	    break;
	}
    }

    public final Provider indirect( int inputMode, int type, boolean isExactlyOne )
    {
	// Decides whether this reference can serve the requested mode. The same mode, or a
	// NAVIGATE_CONTEXT request, is served as is. A NAVIGATE_CONTEXT reference asked for
	// NAVIGATE_ALL makes the cached provider store everything and switches its own mode. A
	// NAVIGATE_CHILDREN reference also serves ALL requests. Any other combination goes to
	// cacheDirect.
	if ( m_inputMode == inputMode || inputMode == InputMode.NAVIGATE_CONTEXT )
	{
	    // Do nothing
	}
	else if ( m_inputMode == InputMode.NAVIGATE_CONTEXT && inputMode == InputMode.NAVIGATE_ALL )
	{
	    m_cached.require( Provider.STORE_ALL );
	    m_inputMode = InputMode.NAVIGATE_ALL;
	}
	else if ( m_inputMode == InputMode.NAVIGATE_CHILDREN
		  && ( inputMode == InputMode.NAVIGATE_CONTEXT ||
		       inputMode == InputMode.NAVIGATE_ALL ) )
	{
	    // Do nothing
	}
	else
	{
	    return cacheDirect( inputMode, type, isExactlyOne );
	}

	// When served, a single item is wrapped in an Indirect. Otherwise a non-prime reference is
	// built on the same slot with this as prime. For example, a NAVIGATE_CONTEXT reference asked
	// for NAVIGATE_ALL with isExactlyOne false requires STORE_ALL, switches to ALL, and returns a
	// sharing ALL reference.
	if ( isExactlyOne )
	{
	    return new Indirect( this, isExactlyOne );
	}
	else
	{
	    return new CacheReference( m_cache, (Cached)m_parent, getIndex( true ),
				       m_cached, inputMode, type, false, isExactlyOne, this );
	}
    }

    public final boolean isCached()
    {
	return true;
    }

    public final int getIndex( boolean fullyResolve )
    {
        if ( fullyResolve && ! isPrime() )
        {
            // A reference that shares its prime's slot reads that slot; its own cached provider
            // was removed and may resolve to a slot that nothing fills.
            return m_primeReference.getIndex( fullyResolve );
        }
        else if ( fullyResolve )
        {
            // The resolved index follows a cached provider down to its slot. The exception is an
            // index-0 indirect reference whose cached reference was uncached, or a provider that
            // is not cached; in those cases this reference's own index stands.
            return m_cached.isCached() &&
		( m_index != 0 || isDirect() || !( (CacheReference)m_cached ).m_isUncached )
                ? ((Cached)m_cached).getIndex( fullyResolve )
                : m_index;
        }
        else
        {
            // Without full resolution the local slot number is returned, even for a sharing
            // reference.
            return m_index;
        }
    }

    public void resetChildren( ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache )
    {
	// Restarts every child still in the plan, depth first; each child is cast to CacheReference.
	for ( Iterator i = references(); i.hasNext(); )
	{
	    CacheReference reference = (CacheReference)i.next();

	    if ( ! reference.isRemoved() )
	    {
		reference.restart( compilerCache, byteCodeOutputStream );
		reference.resetChildren( byteCodeOutputStream, compilerCache );
	    }
	}
    }
    public boolean isTransient()
    {
	// Top-level references are never transient; the others take the answer from their cache
	// parent.
	return m_cacheParent == null ? false : m_cacheParent.isTransient();
    }

    public void virtualSequence( CacheReference cacheReference, ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache )
    {
	// Called from a child's preamble: loads this reference's value local and reads the child's
	// slot out of it.
	loadImpl( cacheReference, byteCodeOutputStream, compilerCache, getValueIndex( compilerCache ) );
    }

    public boolean layerOver( Proposition restriction )
    {
	// A referenced node keeps the restriction for getRestrictions and accepts it. A live
	// unreferenced node passes it down to the cached provider, and a removed node hands it up to
	// its cache parent.
	if ( m_isReferenced )
	{
	    if ( m_restrictions == null )
	    {
		m_restrictions = new ArrayList();
	    }

	    m_restrictions.add( restriction );

	    return true;
	}
	else if ( ! isRemoved() )
	{
	    return ((Cached)m_cached).layerOver( restriction );
	}
	else
	{
	    return m_cacheParent.layerOver( restriction );
	}
    }

    public final CacheProvider getOriginator()
    {
	return m_cache.getOriginator();
    }

    public final Provider getCached( boolean undoCache, Provider delegate )
    {
	// Undoing the cache detaches this reference from its cache parent or cache and marks it
	// uncached. It then copies the counter, position-tracking, last-value and reset settings
	// collected here onto the cached provider.
	if ( undoCache )
	{
	    if ( m_cacheParent != null )
	    {
		m_cacheParent.unreference( this );
	    }
	    else
	    {
		m_cache.unreference( this );
	    }

	    m_isUncached = true;
	    m_delegate = delegate == null ? m_cached : delegate;
	    
            // A direct reference whose parent is not the originating cache re-parents the cached
            // child onto the parent's provider, which uncaches the parent recursively.
            if ( ! m_isIndirect && getOriginator() != m_parent )
            {
                ((ChildReference)m_cached).setParent( (Refinable)((Cached)m_parent).getCached( true, null ) );
            }
	    if ( m_positionGenerator != null )
	    {
		m_cached.setCounter( m_positionGenerator );
	    }
	    // The position provider remembered by getLastCounter is pointed at the cached provider,
	    // which must then track position itself.
	    if ( m_trackPosition )
	    {
		((ProviderMutator)m_position).setProvider( m_cached );
		m_cached.trackPosition();
	    }
	    if ( m_saveLast )
	    {
		m_cached.saveLast();
	    }
	    if ( isResetRequired() )
	    {
		m_cached.require( Provider.RESET );
	    }
	}
        else if ( m_cached.isCached() && ((CacheReference)m_cached).m_isUncached )
        {
	    return ((Cached)m_cached).getCached( undoCache, delegate );
        }

	return m_cached;
    }

    public final MetaReferenceSet getIncluded()
    {
        return ((Refinable)m_cached).getIncluded();
    }

    public final void reference( ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache ) 
    {
	assert( m_cached instanceof Refinable ): "Temporary::reference(): m_cached is not Refinable.";

	if ( m_isUncached )
	{
	    ((Refinable)m_delegate).reference( byteCodeOutputStream, compilerCache );
	}
	else
	{
	    super.reference( byteCodeOutputStream, compilerCache );
	}
    }

    public char getDisposition()
    {
	return isSingleBinding() && m_isIndirect ? 'C' : 's';
    }

    public void setActual( Refinable actual )
    {
	assert( false ): "CacheReference::setActual(): CacheReferences should be uncached.";
    }

    public final int getInputMode()
    {
        return m_inputMode;
    }

    /**
     * Numbers the given references consecutively after i and returns the last number used. For
     * example, i = 3 with three references gives slots 4, 5 and 6 and returns 6.
     */
    public int setReferences( ArrayList references, int i )
    {
        for ( Iterator j = references.iterator(); j.hasNext(); )
        {
            CacheReference reference = (CacheReference)j.next();
            
            reference.m_index = ++i;
        }

        reassume( references );

        return i;
    }

    public final void unreference( CacheReference reference )
    {
	// With m_isReferenced cleared, later layerOver calls on that reference pass restrictions on
	// instead of keeping them.
	removeReference( reference );
	reference.m_isReferenced = false;
    }

    public boolean isLet()
    {
	// Only a top-level reference, of index 0 or a view of the whole let in another mode, can
	// report itself as a let.
	if ( m_index == 0 || m_cacheParent == null )
	{
	    return m_cache.isLet();
	}
	else
	{
	    return false;
	}
    }

    public boolean passEmpty( boolean passEmpty )
    {
        if ( m_isUncached )
        {
            return ((ChildReference)m_cached).passEmpty( passEmpty );            
        }
        else
        {
            return super.passEmpty( passEmpty );
        }
    }

    /*
     * Direct implementation.
     */
    protected final AbstractReference directImpl( CharArrayReference lexical, int axis, int inputMode, MetaReferenceSet included, int type )
    {
	// The cached provider builds the direct step, and the cache wraps it in a new reference under
	// this one.
	return m_cache.reference( this,
				  ((Refinable)m_cached).direct( lexical, axis,
								inputMode,
								included,
								type ),
				  inputMode, type, true, false );
    }

    protected void renderAttributes( QNameTable nameTable, OutputSequence outputSequence, int depth )
	throws TLException
    {
	outputSequence.storeAttribute( null, nameTable.get( null, "cache-index" ), new XSInteger( m_index ), depth, null, null, true );
	// is-prime shows only whether a prime was given, not whether it has since been removed as
	// isPrime checks.
	outputSequence.storeAttribute( null, nameTable.get( null, "is-prime" ), XSBoolean.getBoolean( m_primeReference == null ), depth, null, null, true );
	outputSequence.storeAttribute( null, nameTable.get( null, "is-transient" ), XSBoolean.getBoolean( isTransient() ), depth, null, null, true );
	outputSequence.storeAttribute( null, nameTable.get( null, "is-shadowed" ), XSBoolean.getBoolean( m_cache.willShadow() ), depth, null, null, true );
    }

    protected boolean isRendered()
    {
	// References without a positive start index are left out of the rendered plan.
	return super.isRendered() && m_startIndex > 0;
    }

    /* Equality of two instances is identity (==).
    */
    public boolean equals( Object object )
    {
	return ( this == object );
    }
    
    public final boolean isPrime()
    {
	// A reference whose prime was removed counts as prime again, so getIndex(true) stops deferring
	// to it.
	return m_primeReference == null || m_primeReference.isRemoved();
    }

    public final Cached getPrime()
    {
	// Follows the prime chain through child references. The result is the last reference in the
	// chain, or the first prime that is not a child reference; unlike isPrime, removed primes are
	// not skipped.
	Cached result = this;

	if ( m_primeReference != null )
	{
	    if ( m_primeReference.isChildReference() )
	    {
		result = ((CacheReference)m_primeReference).getPrime();
	    }
	    else
	    {
		result = m_primeReference;
	    }
	}

	return result;
    }

    /**
     * Tells whether another reference reads this reference's cache slot, so that a restriction
     * layered over either one would filter both reads.
     */
    public final boolean isShared()
    {
	return m_isShared || ! isPrime();
    }

    public final List getRestrictions()
    {
	return m_restrictions;
    }

    protected ChildReference addReference( AbstractReference reference )
    {
        super.addReference( reference );

	// When this reference shares another's slot and the new child is prime, the child is also
	// recorded on the prime, so that the prime's checkExisting finds children created under its
	// sharers.
	if ( ! isPrime() && ((CacheReference)reference).isPrime() && getPrime().isChildReference() )
	{
	    ((CacheReference)getPrime()).addInherited( (CacheReference)reference );
	}

	return (ChildReference)reference;
    }

    public final Cached checkExisting( boolean isExactlyOne, MetaReferenceSet included, int inputMode )
    {
	// Direct children are checked before inherited ones; the first prime with the same
	// cardinality, included set and input mode wins, and null is returned when none matches.
	for ( Iterator iterator = references(); iterator.hasNext(); )
	{
	    CacheReference reference = (CacheReference)(iterator.next());
	    
	    if ( reference.isPrime() && reference.matches( isExactlyOne, included, inputMode ) )
	    {
		return reference;
	    }
	}

	for ( Iterator iterator = inheritedReferences(); iterator.hasNext(); )
	{
	    CacheReference reference = (CacheReference)(iterator.next());
	    
	    if ( reference.isPrime() && reference.matches( isExactlyOne, included, inputMode ) )
	    {
		return reference;
	    }
	}

	return null;
    }

    public void setTopLevel()
    {
	// Becoming top-level sets the slot to 0 and lifts each child one level: children whose parent
	// was this now point at this reference's cache parent.
	m_index = 0;

	for ( Iterator i = references(); i.hasNext(); )
	{
	    CacheReference child = (CacheReference)i.next();

	    if ( child.m_parent == this )
	    {
		child.m_parent = m_cacheParent;
	    }

	    child.m_cacheParent = m_cacheParent;
	}
    }

    public final void subsume( AbstractCache cache )
    {
	m_isSubsumed = true;

	// Position tracking requested here is handed on to the subsuming cache.
	if ( m_trackPosition )
	{
	    cache.trackPosition();
	}
    }

    public static void loadImpl( CacheReference cacheReference, ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache, short valueIndex )
    {
	assert( compilerCache != null ): "CacheReference::virtualSequence(): compilerCache is null.";
	assert( byteCodeOutputStream != null ): "CacheReference::virtualSequence(): byteCodeOutputStream is null.";

	ConstantPool constantPool = compilerCache.getConstantPool();

	assert( constantPool != null ): "CacheReference::render(): constantPool is null.";

	// Emits, in order: load the local at valueIndex, push the resolved slot of cacheReference, its
	// input mode and 0, then call INPUT_LOAD. For example, slot 2 pushes 2, then the mode
	// constant, then 0.
	CodeGenerator.aLoad( byteCodeOutputStream, valueIndex );
	CodeGenerator.pushInteger( cacheReference.getIndex( true ), byteCodeOutputStream, constantPool );
        CodeGenerator.pushInteger( cacheReference.getInputMode(), byteCodeOutputStream, constantPool );
        CodeGenerator.pushInteger( 0, byteCodeOutputStream, constantPool );
	byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_LOAD, compilerCache ) );	    
    }

    public Refinable getIndirect( int inputMode, int type, boolean isExactlyOne )
    {
        // Always builds a new reference through cacheDirect, without the reuse cases of indirect.
        return (Refinable)cacheDirect( inputMode, type, isExactlyOne );
    }


    /*
     * Adds the given reference to the list of inherited references.
     */
    protected final void addInherited( CacheReference child )
    {
	assert( child != null ): "CacheReference::addInherited(): cacheReference is null.";
	assert( isPrime() ): "CacheReference::addInherited(): this is not the prime sequence.";
	assert( child.isPrime() ): "CacheReference::addInherited(): cacheReference is not prime.";

	if ( m_inheritedReferences == null )
	{
	    m_inheritedReferences = new ArrayList();
	}

	m_inheritedReferences.add( child );
    }

    protected final Iterator inheritedReferences()
    {
	// An empty iterator is returned when nothing was inherited, so callers need no null check.
	return m_inheritedReferences != null
	    ? m_inheritedReferences.iterator()
	    : NullIterator.getInstance();
    }

    protected Provider cacheDirect( int inputMode, int type, boolean isExactlyOne )
    {
        // The new reference hangs under this one for a single item or when there is no parent, and
        // under the parent's actual provider otherwise. Its cached provider is the cached
        // provider's own indirect step, and it is added as a child of this reference either way.
        CacheReference newReference = m_cache.reference
            ( isExactlyOne || getParent() == null ? this : (Cached)getParent().getActual(),
              m_cached.indirect( inputMode, type, isExactlyOne ),
              inputMode, type, false, isExactlyOne );
        
        return addReference( newReference );
    }

    boolean matches( boolean isExactlyOne, MetaReferenceSet included, int inputMode )
    {
	// All three must match; getIncluded casts m_cached to Refinable.
	return isExactlyOne() == isExactlyOne
	    && getIncluded().equals( included )
	    && getInputMode() == inputMode;
    }
}
