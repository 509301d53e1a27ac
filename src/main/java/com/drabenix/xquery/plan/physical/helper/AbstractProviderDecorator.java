/*
 * Wraps one Provider and forwards nearly every call of the Provider, Refinable, ChildReference and
 * Cached interfaces to it, so a subclass overrides only the calls it changes and reaches the
 * wrapped object through getProvider. Calls of the three optional interfaces cast the wrapped
 * provider to that interface. Most of them first assert that it really has the capability, by
 * asking isRefinable, isChildReference or isCached. When assertions are disabled, only the cast
 * remains. The wrapped provider is fixed at construction and shared by every forwarded call.
 */
package com.drabenix.xquery.plan.physical.helper;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.Counter;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;

/**
 * A delegate class for all Providers that are decorations of some other ones.<br>
 * This class implements the entire Provider API using delegation to the underlying Provider that is passed
 * at construction time. It checks whether called methods are valid at run time, given the meta data of the setup.
 *
 */
public abstract class AbstractProviderDecorator extends AbstractProvider implements Refinable, ChildReference, Cached {
  /**
   * The decorated provider; it is set once in the constructor and is the target of every forwarded
   * call.
   */
  private final Provider m_provider;

  /**
   * Constructs a AbstractProviderDecorator with the lexical form of the decorated Provider
   *
   * @param provider       the Provider to decorate
   */
  protected AbstractProviderDecorator(final Provider provider) {
    // Reads the lexical form from the wrapped provider before delegating, so a null provider fails
    // here with a NullPointerException.
    this(provider.getLexicalForm(), provider);
  }

  /**
   * Constructs a AbstractProviderDecorator with the given lexical form
   *
   * @param lexicalForm    the lexical form to use for this Provider
   * @param provider       the Provider to decorate
   */
  protected AbstractProviderDecorator(final CharArrayReference lexicalForm, final Provider provider) {
    super(lexicalForm);
    // Stored as given; this constructor never calls the provider, so nothing about it is checked
    // until the first forwarded call.
    m_provider= provider;
  }

  /**
   * {@inheritDoc}
   */
  public void reset(final CompilerCache cache, final ByteCodeOutputStream output) {
    // which order??
    m_provider.reset(cache, output);
    // The wrapped provider is reset before the state held in AbstractProvider, so anything the
    // wrapped reset emits into output comes first.
    super.reset(cache, output);
  }

  /**
   * {@inheritDoc}
   */
  public void saveLast() {
    m_provider.saveLast();
  }

  /**
   * {@inheritDoc}
   */
  public short pushLast(final CompilerCache cache, final ByteCodeOutputStream output) {
    return m_provider.pushLast(cache, output);
  }

  /**
   * {@inheritDoc}
   */
  public Counter getLastCounter(final Provider position) {
    // The position is passed on unchanged, so the counter comes from the wrapped provider's
    // bookkeeping, not from this decorator.
    return m_provider.getLastCounter(position);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isLastSaved() {
    return m_provider.isLastSaved();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isPathEnded() {
    return m_provider.isPathEnded();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isMutator() {
    return m_provider.isMutator();
  }

  /**
   * {@inheritDoc}
   */
  public void restart(final CompilerCache cache, final ByteCodeOutputStream output) {
    m_provider.restart(cache, output);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isSingleton() {
    return m_provider.isSingleton();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isRefinable() {
    // Forwarded, so by default this decorator claims to be refinable exactly when the wrapped
    // provider is; the assertions in the Refinable methods below rely on this answer.
    return m_provider.isRefinable();
  }

  /**
   * {@inheritDoc}
   */
  public void push(final CompilerCache cache, final ByteCodeOutputStream output) {
    m_provider.push(cache, output);
  }

  /**
   * {@inheritDoc}
   */
  public int getType() {
    return m_provider.getType();
  }

  /**
   * {@inheritDoc}
   */
  public Provider indirect(final int inputMode, final int type, final boolean isExactlyOne) {
    // The wrapped provider's result is returned as is; it is not wrapped in this decorator.
    return m_provider.indirect(inputMode, type, isExactlyOne);
  }

  /**
   * {@inheritDoc}
   */
  public void setCounter(final ConcreteCounter generator) {
    m_provider.setCounter(generator);
  }

  /**
   * This forwards the feature unchanged. The decorator adds no feature of its own.
   */
  public void require(int feature) {
    m_provider.require(feature);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isCached() {
    // Forwarded answer that the assertions in the Cached methods below rely on; a subclass
    // overriding it also changes what those assertions accept.
    return m_provider.isCached();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isDependent() {
    return m_provider.isDependent();
  }

  /**
   * {@inheritDoc}
   */
  public void doFnLast(final CompilerCache cache, final ByteCodeOutputStream output) {
    m_provider.doFnLast(cache, output);
  }

  /**
   * {@inheritDoc}
   */
  public Provider getBase() {
    // Both base and actual come from the wrapped provider, so callers resolving through them reach
    // past this decorator.
    return m_provider.getBase();
  }

  /**
   * {@inheritDoc}
   */
  public Provider getActual() {
    return m_provider.getActual();
  }

  /**
   * {@inheritDoc}
   */
  public void setIsBound() {
    m_provider.setIsBound();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isBound() {
    return m_provider.isBound();
  }

  /**
   * {@inheritDoc}
   */
  public void endPathPredication() {
    m_provider.endPathPredication();
  }

  /**
   * {@inheritDoc}
   */
  public void takeFirstCounter(final Provider from) {
    m_provider.takeFirstCounter(from);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isPositionRelative() {
    return m_provider.isPositionRelative();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isExactlyOne() {
    return m_provider.isExactlyOne();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isNonEmpty() {
    return m_provider.isNonEmpty();
  }

  /**
   * {@inheritDoc}
   */
  public int getInputMode() {
    return m_provider.getInputMode();
  }

  /**
   * {@inheritDoc}
   */
  public ChildReference direct(final CharArrayReference name, final int axis, final int inputMode, final MetaReferenceSet included, final int expectedType) {
    // The check goes through this object's own isRefinable, which forwards unless a subclass
    // overrides it; the cast below still requires the wrapped provider to implement Refinable.
    assert isRefinable() : "AbstractProviderDecorator::direct(): not refinable!";
    return ((Refinable)m_provider).direct(name, axis, inputMode, included, expectedType);
  }

  /**
   * {@inheritDoc}
   */
  public void reference(final ByteCodeOutputStream output, final CompilerCache cache) {
    assert isRefinable() : "AbstractProviderDecorator::reference(): not refinable!";
    ((Refinable)m_provider).reference(output, cache);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isSingleBinding() {
    assert isRefinable() : "AbstractProviderDecorator::isSingleBinding(): not refinable!";
    return ((Refinable)m_provider).isSingleBinding();
  }

  /**
   * {@inheritDoc}
   */
  public int getAxis() {
    assert isRefinable() : "AbstractProviderDecorator::getAxis(): not refinable!";
    return ((Refinable)m_provider).getAxis();
  }

  /**
   * {@inheritDoc}
   */
  public MetaReferenceSet getIncluded() {
    assert isRefinable() : "AbstractProviderDecorator::getIncluded(): not refinable!";
    return ((Refinable)m_provider).getIncluded();
  }

  /**
   * {@inheritDoc}
   */
  public Refinable getParent() {
    assert isRefinable() : "AbstractProviderDecorator::getParent(): not refinable!";
    return ((Refinable)m_provider).getParent();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isChildReference() {
    assert isRefinable() : "AbstractProviderDecorator::isChildReference(): not refinable!";
    return ((Refinable)m_provider).isChildReference();
  }

  /**
   * {@inheritDoc}
   */
  public void setParent(final Refinable parent) {
    // Unlike the Refinable methods, this asks the wrapped provider directly; the && evaluates
    // isChildReference, and the cast it needs, only after isRefinable returned true.
    assert m_provider.isRefinable() && ((Refinable)m_provider).isChildReference() : "AbstractProviderDecorator::setParent(): not a child reference!";
    ((ChildReference)m_provider).setParent(parent);
  }

  /**
   * {@inheritDoc}
   */
  public boolean passEmpty(final boolean includeEmpty) {
    // passEmpty forwards includeEmpty unchanged and returns the wrapped provider's decision.
    assert m_provider.isRefinable() && ((Refinable)m_provider).isChildReference() : "AbstractProviderDecorator::passEmpty(): not a child reference!";
    return ((ChildReference)m_provider).passEmpty(includeEmpty);
  }

  /**
   * {@inheritDoc}
   */
  public boolean needsParent() {
    assert m_provider.isRefinable() && ((Refinable)m_provider).isChildReference() : "AbstractProviderDecorator::needsParent(): not a child reference!";
    return ((ChildReference)m_provider).needsParent();
  }

  /**
   * {@inheritDoc}
   */
  public final Cached checkExisting(final boolean isExactlyOne, final MetaReferenceSet included, final int inputMode) {
    // Final and without an assertion: the cast to Cached is made on every call, so callers must
    // only use this when the wrapped provider implements Cached, and subclasses cannot intercept
    // the lookup.
    return ((Cached)m_provider).checkExisting(isExactlyOne, included, inputMode);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean isRemoved() {
    // Same unconditional cast as checkExisting; the removed state always belongs to the wrapped
    // provider.
    return ((Cached)m_provider).isRemoved();
  }

  /**
   * {@inheritDoc}
   */
  public CacheProvider getOriginator() {
    // From here on, each Cached method asserts isCached before casting, so with assertions enabled
    // a non-cached wrapped provider fails with the method's name in the message.
    assert isCached() : "AbstractProviderDecorator::getOriginator(): not cached!";
    return ((Cached)m_provider).getOriginator();
  }

  /**
   * {@inheritDoc}
   */
  public Provider getCached(final boolean undoCache, final Provider delegate) {
    assert isCached() : "AbstractProviderDecorator::getCached(): not cached!";
    // Both arguments are passed on unchanged; the provider returned is the wrapped provider's
    // result.
    return ((Cached)m_provider).getCached(undoCache, delegate);
  }

  /**
   * {@inheritDoc}
   */
  public int getIndex(final boolean fullyResolve) {
    assert isCached() : "AbstractProviderDecorator::getIndex(): not cached!";
    // The fullyResolve flag is passed through; the index is the wrapped provider's own.
    return ((Cached)m_provider).getIndex(fullyResolve);
  }

  /**
   * {@inheritDoc}
   */
  public void resetChildren(final ByteCodeOutputStream output, final CompilerCache cache) {
    assert isCached() : "AbstractProviderDecorator::resetChildren(): not cached!";
    ((Cached)m_provider).resetChildren(output, cache);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isTransient() {
    assert isCached() : "AbstractProviderDecorator::isTransient(): not cached!";
    return ((Cached)m_provider).isTransient();
  }

  /**
   * {@inheritDoc}
   */
  public void virtualSequence(final CacheReference reference, final ByteCodeOutputStream output, final CompilerCache cache) {
    assert isCached() : "AbstractProviderDecorator::virtualSequence(): not cached!";
    ((Cached)m_provider).virtualSequence(reference, output, cache);
  }

  /**
   * {@inheritDoc}
   */
  public boolean layerOver(final Proposition logical) {
    assert isCached() : "AbstractProviderDecorator::layerOver(): not cached!";
    // The proposition is handed to the wrapped provider, and its boolean result is returned
    // unchanged.
    return ((Cached)m_provider).layerOver(logical);
  }

  /**
   * {@inheritDoc}
   */
  public void unreference(final CacheReference child) {
    assert isCached() : "AbstractProviderDecorator::unreference(): not cached!";
    ((Cached)m_provider).unreference(child);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isLet() {
    assert isCached() : "AbstractProviderDecorator::isLet(): not cached!";
    return ((Cached)m_provider).isLet();
  }

  /**
   * Returns the Provider that is decorated by this AbstractProviderDecorator
   *
   * @return  the decorated Provider
   */
  protected final Provider getProvider() {
    // Final, so subclasses can reach the wrapped provider to delegate from their overrides but
    // cannot replace it.
    return m_provider;
  }
}
