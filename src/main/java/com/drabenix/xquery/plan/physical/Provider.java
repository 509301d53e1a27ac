package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 *  Provider represents a data source in an evaluation plan. A Provider takes a
 *  context and produces data. A Provider also gets reset and cleanup methods.
 *  <p>
 *  NOTE: The stack usage of data/cleanup/reset has already accounted for
 *  providing a context on the stack.
 *
 *  @invariant getControlUsage() does not change
 *  @invariant getStackUsage() does not change
 *  @invariant getStackNetUsage() does not change
 *
 */
public interface Provider extends PhysicalStep, Counter, Source
{
    /**
     *  Whether path expression is ended with this step
     *  @return <code>true</code> if it is, <code>false</code> otherwise.
     */
    boolean isPathEnded();
    /**
     *  Whether this provider is mutator.
     *  @return <code>true</code> if it does, <code>false</code> otherwise.
     */
    boolean isMutator();
    /**
     *  Generates a sequence of operations that have the affect of
     *  restarting the provider's data. This call should be
     *  idempotent or throw an exception that the plan needs to be rebuilt.
     *
     *  @param compilerCache the generation context
     *  @param byteCodeOutputStream where instructions are appended
     *
     *  @require compilerCache != null
     *  @require byteCodeOutputStream != null
     */
    void restart( CompilerCache compilerCache,
                    ByteCodeOutputStream byteCodeOutputStream );

    /**
     *  @return true if this will return exactly one value
     */
    boolean isSingleton();

    /**
     *  Reports if this step's data be ordered, positioned, etc. differently
     *  from the underlying sequence.
     *
     *  @return true if data may be ordered, etc. differently from
     *  the underlying sequence.
     */
    boolean isRefinable();

    /**
     *  Generates instructions to use this as a value (implicit data).
     *
     *  @param compilerCache the generation context
     *  @param byteCodeOutputStream where instructions are appended
     *  @require compilerCache != null
     *  @require byteCodeOutputStream != null
     */
    void push( CompilerCache compilerCache,
               ByteCodeOutputStream byteCodeOutputStream );

    /**
     *  Find out what dataType this provides
     *  @return the type of data produced by the source assuming a match
     *  <code>XDM.NO_TYPE</code> if unknown
     */
    int getType();

    /**
     *  Indirect this (store in a local)
     *  @param inputMode the input mode for the resulting step
     *  @param type what type of values the resulting step generates
     *  @param isExactlyOne true if the resulting step produces exactly one value
     *  @result the indirection step or null if not supported
     */
    Provider indirect( int inputMode,
                       int type,
                       boolean isExactlyOne );

    /**
     *  Lets the base input provider know about the counter
     *
     *  @param counter the counter from the filter
     */
    void setCounter( ConcreteCounter counter );

    /**
     *  Require resources designated by  requirement.
     *
     *  @param requirement constant defined in this class
     *
     *  @see #ITERATION
     */
    void require(int requirement);

    /**
     *  Does this provider need caching?
     *
     *  @return yes if the step needs to be indirected.
     */
    boolean isCached();

    /**
     *  Whether this provider depends on some other providers
          *  @return <code>true</code> if it does, <code>false</code> otherwise
     */
    boolean isDependent();

    /**
     *  Whether this provider needs reset before it is used on a
          *  new path expression
     *  @return whether the provider needs a reset
     */
    boolean isResetRequired();

    /**
     *  Append FN_LAST to the byteCodeOutputStream
     *
     */
    void doFnLast( CompilerCache compilerCache,
                   ByteCodeOutputStream byteCodeOutputStream );

    /**
     *  Base (non-filter) provider
     */
    Provider getBase();

    /**
     *  Actual provider after the cache is disabled
     */
    Provider getActual();

    /**
     *  Signifies that this provider is one of a variable
     *  binding providers.  Binding providers that are not used do
     *  not participate in reset analysis.
     */
    void setIsBound();

    /**
     *  @return <code>true</code> if this provider is one of a variable
     *  binding providers.  Binding providers that are not used do
     *  not participate in reset analysis.
     */
    boolean isBound();

    /**
     *  Let provider know that it is the last one in the path predication
     */
    void endPathPredication();


    /**
     *  Take all use of the counter from another provider
     *
     *  @param provider to take counters from.
     *
     *  @require provider != null
     */
    void takeFirstCounter( Provider provider );

    /**
     *  Whether we are after a fixed point in the evaluation
     *  @return <code>true</code> if even if it is not an abssolute position
     */
    boolean isPositionRelative();
    /**
     *  @return Counter associated with the filter.
     */
    Counter getPathCounter();

    /**
     *  @return Whether exactly one instance will be consumed
     */
    boolean isExactlyOne();

    /**
     *  @return Whether non-empty sequence will be consumed.
     */
    boolean isNonEmpty();

    /**
     *  @return input mode
     */
    int getInputMode();

    /** Store all of the value until indirected */
    int STORE_ALL = 0;

    /** Get type value rather than processing values one at a time
     */
    int GET_TYPED_VALUE = STORE_ALL + 1;

    /** Reset all resources (even those in the middle of a value) */
    int RESET = GET_TYPED_VALUE + 1;

    /** Store entire value for tracing purposes */
    int TRACE = RESET + 1;

    /** Needs to iterate over all values */
    int ITERATION = TRACE + 1;

    /** Generates code to set unique identifier */
    int UNIQUE_ID = ITERATION + 1;
}
