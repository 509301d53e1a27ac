package com.drabenix.xquery.plan.physical.join;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.framework.shared.IndexLock;
import com.drabenix.xquery.framework.shared.IndexStructureFactory;
import com.drabenix.xquery.join.hash.DeepHashJoinTable;
import com.drabenix.xquery.join.hash.HashCursor;
import com.drabenix.xquery.join.hash.HashJoin;
import com.drabenix.xquery.join.hash.HashTableStats;
import com.drabenix.xquery.join.hash.ShallowHashJoinFactory;
import com.drabenix.xquery.join.hash.ShallowHashJoinTable;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;

public abstract class AbstractHash implements JoinAlgorithm {

     // The local variable index holding the hash join.
    private short m_hashJoinIndex;

    private short m_hashCursorIndex;

    // The comparison driving the join.
    protected Compare m_comparison;

    // The step being hashed into the table.
    private final Provider m_toBeHashed;
    // The step to be matched against the constructed hash table.
    protected Provider m_toBeMatched;

    // The first step of the subplan to be installed.
    private PhysicalStep m_firstStep;

    // If true, the shallow hash table is used for the hash join instead of the deep one.
    protected boolean m_isShallow;

    // The lexical representation of the join algorithm.
    private final CharSequence m_lexical;

    private short m_globalHashLockIndex;

    // Cached class objects resolved by classForName.
    static Class abstractHashClass;
    static Class dynamicContextClass;
    static Class stringClass;
    static Class indexLockClass;

    /**
     * The cached Class fields are declared above these constants and are still null during static
     * initialization. Each ternary therefore resolves its class by name once and reuses the cached
     * value in the later expressions.
     */
    private static final ClassInfo  CLASS = new ClassInfo( abstractHashClass == null ? ( abstractHashClass = classForName( "com.drabenix.xquery.plan.physical.join.AbstractHash" ) ) : abstractHashClass );

    /**
     * The descriptor must match lookupGlobalHash(DynamicContext, int, String) returning IndexLock.
     * Changing that signature without changing these classes makes the generated invokestatic fail
     * to link.
     */
    private static final MethodInfo LOOKUP_GLOBAL_HASH = new MethodInfo( abstractHashClass == null ? ( abstractHashClass = classForName( "com.drabenix.xquery.plan.physical.join.AbstractHash" ) ) : abstractHashClass, "lookupGlobalHash", new Class[] { dynamicContextClass == null ? ( dynamicContextClass = classForName( "com.drabenix.xquery.dynamic.DynamicContext" ) ) : dynamicContextClass, int.class, stringClass == null ? ( stringClass = classForName( "java.lang.String" ) ) : stringClass }, indexLockClass == null ? ( indexLockClass = classForName( "com.drabenix.xquery.framework.shared.IndexLock" ) ) : indexLockClass );

    /*
     * Implemented by sub-classes to specify the sequence of physical steps to
     * scan.
     */
    protected abstract void pushScanSequence( CompilerCache      compilerCache,
                                              ByteCodeOutputStream byteCodeOutputStream );

    /**
     * Constructor specifying the provider to be hashed, the provider to be
     * matched, the first step of the subplan, the comparison, the lexical
     * form of the join and the flag indicating if shallow hashing will be
     * used.
     */
    protected AbstractHash( Provider  toBeHashed,
                            Provider  toBeMatched,
                            PhysicalStep firstStep,
                            Compare   comparison,
                            CharSequence lexical,
                            boolean   isShallow )
    {
        m_toBeHashed = toBeHashed;
        m_toBeMatched = toBeMatched;
        m_firstStep = firstStep;
        m_comparison = comparison;
        m_lexical = lexical;
        m_isShallow = isShallow;
        // The index stays -1 until allocateLocals runs. Every emitter that loads or stores the
        // join local must run after it.
        m_hashJoinIndex = -1;
    }

    /**
     * Returns the global hash table for a queriable identified by
     * queriableIndex with the current identity string.
     *
     *  @param dynamicContext the current dynamic context instance.
     *  @param queriableIndex the queriable to retrieve the global hash.
     *  @param identifier the current identity string.
     *  @return the index lock for the retrieved global hash.
     */
    public static final IndexLock lookupGlobalHash( DynamicContext dynamicContext,
                                                    int queriableIndex,
                                                    String identifier )
           throws TLException
    {
    	   // Get the target queriable object to get hash information.
        Queriable queriable = dynamicContext.getQueriable( queriableIndex );

        // Get an index lock for the global hash table.
        IndexStructureFactory indexStructureFactory = ShallowHashJoinFactory.getInstance();
        // The queriable must support the collection-statistics feature, because the registry
        // lookup is keyed on those statistics.
        CollectionStatistics collectionStatistics = (CollectionStatistics)queriable.discover( XQueryFeatures.COLLECTION_STATISTICS );
        return dynamicContext.getIndexRegistry().lookup(
                                collectionStatistics,
                                identifier,
                                indexStructureFactory );
    }

    /**
     * Pushes the code necessary to map (i.e. insert into the hashtable) a set
     * of nodes from the to-be-hashed side of the query.
     *
     * @param byteCodeOutputStream the emitter being used for code generation.
     * @param compilerCache the compiler cache being used for code generation.
     */
    protected void map( ByteCodeOutputStream byteCodeOutputStream,
                        CompilerCache      compilerCache )
    {
        // Assert that compilerCache and byteCodeOutputStream are non-null. If
        // not, signal AssertionError appropriately.
        assert compilerCache != null : "AbstractHash::map(): compilerCache is null.";
        assert byteCodeOutputStream != null : "AbstractHash::map(): byteCodeOutputStream is null.";

        // Get constant pool from cache.
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Create constants for the HashJoin interface and its MAP method.
        short classIndex = constantPool.addClass( HashJoin.CLASS );
        short method = constantPool.addInterfaceMethodRef( classIndex, HashJoin.MAP );

        // Setup scanner of the physical step.
        pushScanSequence( compilerCache, byteCodeOutputStream );

        // Next install the steps in the subplan whose provider is scanned.
        installSteps( m_toBeHashed, compilerCache, byteCodeOutputStream );

        // Branch position of the conditional branch, if one is used.
        int next = -1;

        // A singleton provider yields its value directly, so the ifeq guard and the atomizing
        // GET_VALUE are emitted only for providers that can produce several items.
        if ( !m_toBeHashed.isSingleton() )
        {
            // If atomization of input is involved, add a conditional branch
            // (ifeq) to avoid atomizing more than first item.
            byteCodeOutputStream.write( -103 );

            // Save index of the branch.
            next = byteCodeOutputStream.leap();

            // Add a GET_VALUE to atomize the scanned input.
            byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache ) );
        }

        // Emit instruction type checking keyValue.
        m_comparison.typeCheck( compilerCache, byteCodeOutputStream, m_toBeHashed );

        // Push the hash index for the instance.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashJoinIndex );

        // Add dup_x2 and pop instructions to reorder the operand stack.
        byteCodeOutputStream.write( 91 );
        // The dup_x2 copies the hash join beneath the two stack slots under it, and the pop drops
        // the top copy. That leaves the hash join below the key value, the receiver-first order
        // that the MAP interface call expects. Moving this pair after the typeCheck or before the
        // aLoad breaks that order.
        byteCodeOutputStream.write( 87 );

        // Emit the code to map keyValue into the hash table.
        byteCodeOutputStream.invokeInterface( method, 2 );

        // Close the branch if it was used for conditional get value.
        if ( !m_toBeHashed.isSingleton() )
        {
            // Mark the scan position and jump (goto) back into the hashed steps, so every item is
            // mapped, for value comparisons too: stopping after the first item would leave the
            // pop2 below nothing to pop and the scan open, losing the next row's item.
            pushScanSequence( compilerCache, byteCodeOutputStream );
            byteCodeOutputStream.write( -89 );

            // Mark the steps exit position.
            m_toBeHashed.takeControl( byteCodeOutputStream );

            // Resolve the branch leaped over.
            byteCodeOutputStream.land( next );

            // Remove the remaining value from the operand stack (pop2).
            byteCodeOutputStream.write( 88 );
        }
    }

    /**
     * Pushes the code necessary to match a single item from the to-be-matched
     * side of the query against stored nodes from the to-be-hashed side of the
     * query.
     *
     * @param byteCodeOutputStream the emitter being used for code generation.
     * @param compilerCache the compiler cache being used for code generation.
     */
    protected void match( ByteCodeOutputStream byteCodeOutputStream,
                          CompilerCache      compilerCache )
    {
        // Assert that compilerCache and byteCodeOutputStream are non-null. If
        // not, signal AssertionError appropriately.
        assert compilerCache != null : "AbstractHash::match(): compilerCache is null.";
        assert byteCodeOutputStream != null : "AbstractHash::match(): byteCodeOutputStream is null.";

        // Get constant pool from cache.
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Get constants for HashJoin and HashCursor interfaces.
        short classIndex1 = constantPool.addClass( HashJoin.CLASS );
        short classIndex2 = constantPool.addClass( HashCursor.CLASS );

        // Get constants for HashJoin.MATCH and HashCursor.RESET methods.
        short methodIndex1 = constantPool.addInterfaceMethodRef( classIndex1,
                                                                 HashJoin.MATCH );
        short methodIndex2 = constantPool.addInterfaceMethodRef( classIndex2,
                                                                 HashCursor.RESET );

        // Emit instructions to reset HashCursor.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashCursorIndex );
        // The cursor is reset before each probe, so state left over from the previous match is not
        // carried into this one.
        byteCodeOutputStream.invokeInterface( methodIndex2, 0 );

        // Next install the steps in the subplan whose provider is scanned.
        installSteps( m_toBeMatched, compilerCache, byteCodeOutputStream );

        // Branch position of the conditional branch, if one is used.
        int next = -1;

        // Set when the comparison is a value comparison.
        boolean isGeneral = !m_comparison.isGeneral();
        if ( !m_toBeMatched.isSingleton() )
        {
            // If atomization of input is involved, add a conditional branch
            // (ifeq) to avoid atomizing more than first item.
            byteCodeOutputStream.write( -103 );

            // Save index of the branch.
            next = byteCodeOutputStream.leap();

            // Add a GET_VALUE to atomize the scanned input.
            byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache ) );
        }

        // Emit instruction type checking keyValue.
        m_comparison.typeCheck( compilerCache, byteCodeOutputStream, m_toBeMatched );

        // Push the hash index for the instance.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashJoinIndex );

        // Emit instruction to add the HashJoin object and keyvalue.
        // Followed by a swap to produce keyvalue--hashJoin.
        byteCodeOutputStream.write( 95 );

        // Push the hashCursor onto the stack.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashCursorIndex );

        // Swap the hashCursor with the value below it.
        byteCodeOutputStream.write( 95 );

        // Generate code to probe the hashed sequence with the keyValue.
        byteCodeOutputStream.invokeInterface( methodIndex1, 2 );

        // Pop the result of the match method from the stack.
        byteCodeOutputStream.write( 87 );

        // Close the branch if it was used for conditional get value.
        if ( !m_toBeMatched.isSingleton() )
        {
            // Emit the jump (goto) past the branch target.
            byteCodeOutputStream.write( -89 );
            // nextEnd stays -1 unless the branch is leaped. It is landed only after the pop below,
            // so the goto skips that pop.
            int nextEnd = -1;

            // Find if early termination is possible.
            if ( isGeneral || m_toBeMatched.isExactlyOne() )
            {
                // If termination isn't possible we'll leave the scan hung
                // open, but reset the scan to where we're restarted.
                nextEnd = byteCodeOutputStream.leap();
            }
            else
            {
                // Here the goto's target is supplied by the provider's exit position instead of a
                // local landing.
                m_toBeMatched.takeControl( byteCodeOutputStream );
            }

            // Resolve the branch leaped over.
            byteCodeOutputStream.land( next );

            // Remove the remaining value from the operand stack.
            byteCodeOutputStream.write( 87 );

            // Install the branch if early termination was possible.
            if ( nextEnd != -1 )
            {
                byteCodeOutputStream.land( nextEnd );
            }
        }

        // Reset the to-be-matched side of the explicit provider.
        m_toBeMatched.reset( compilerCache, byteCodeOutputStream );
    }

    /**
     * Pushes the code necessary to initialize the hash index used for the
     * join without a basis join.
     */
    protected void initialize( ByteCodeOutputStream byteCodeOutputStream,
                               CompilerCache      compilerCache,
                               boolean            isStateless )
    {
        // Just call the method for the (otherwise) necessary null basisJoin.
        initialize( byteCodeOutputStream, compilerCache, null, isStateless );
    }

    /**
     * Pushes the code necessary to initialize the hash index used for the join.
     * If (potentially) shared index-lock access is required, the necessary
     * index-lock locals will also be initialized by the code.
     *
     * @param byteCodeOutputStream the emitter being used for code generation.
     * @param compilerCache the compiler cache being used for code generation.
     * @param basisJoin the join algorithm to parameterize the join (optional).
     * @param isStateless iff the join index should be global and access to the index must be through a lock.
     */
    protected void initialize( ByteCodeOutputStream byteCodeOutputStream,
                               CompilerCache      compilerCache,
                               JoinAlgorithm      basisJoin,
                               boolean            isStateless )
    {
        // Get constant pool from cache.
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Create constants for the HashJoin interface.
        short classIndex = constantPool.addClass( HashJoin.CLASS );

        // Check if the basis join's hash table should be reused.
        if ( basisJoin != null )
        {
            // Paramaterize the fact that we should use basisJoin's hash table.
            basisJoin.pushHashJoin( byteCodeOutputStream );
        }
        else
        {
            // Get the handle to the static context.
            StaticContext staticContext = StaticContext.getInstance();

            // Get the class and constructor info for the hash implementation.
            ClassInfo  classInfo = (m_isShallow) ? ShallowHashJoinTable.CLASS
                                                 : (Debug.STATS) ? HashTableStats.CLASS
                                                 : DeepHashJoinTable.CLASS;
            // The deep table's constructor takes the dynamic context and a URI number; the shallow
            // one takes no arguments. The pushes below must stay in step with this choice.
            MethodInfo constructor = (m_isShallow) ? ShallowHashJoinTable.CONSTRUCTOR
                                                   : DeepHashJoinTable.CONSTRUCTOR;

            // Get constants for hash implementation.
            short execClassIndex = constantPool.addClass( classInfo );
            short MethodIndex    = constantPool.addMethodRef( execClassIndex, constructor );

            // When stateless, the table is not constructed here. It is fetched from the index
            // registry through a lock kept in a separate local.
            if ( isStateless )
            {
                // Get constants for lookupGlobalHash method.
                short strIndex = constantPool.addString( getIdentity() );
                short lookupAddressClassIndex = constantPool.addClass( CLASS );
                short lookupMethodIdIndex = constantPool.addMethodRef( lookupAddressClassIndex, LOOKUP_GLOBAL_HASH );

                // Constants for get index structure method.
                short indexLockClassIndex = constantPool.addClass( IndexLock.CLASS );
                short getIndexStructureMethodIndex = constantPool.addMethodRef(
                                                     indexLockClassIndex,
                                                     IndexLock.GET_INDEX_STRUCTURE );

                // Load the dynamic context onto the stack.
                CodeGenerator.aLoad( byteCodeOutputStream, (short)1 );

                // Push the index of the queriable providing the statistics.
                CodeGenerator.pushInteger(
                              getPrimeHash().getQueriableIndex(),
                              byteCodeOutputStream,
                              constantPool );

                // Push the constant identity string.
                CodeGenerator.pushConstant( strIndex, byteCodeOutputStream );

                // Emit the call of lookupGlobalHash( DynamicContext, int, String ).
                byteCodeOutputStream.invokeStatic( lookupMethodIdIndex );

                // Duplicate the returned lock so that it can be stored.
                byteCodeOutputStream.write( 89 );

                // Store the global-hash lock in the local variable.
                CodeGenerator.aStore( byteCodeOutputStream,
                                      getGlobalHashLockIndex( compilerCache ) );

                // Get the hash join from the global hash.
                byteCodeOutputStream.invokeVirtual( getIndexStructureMethodIndex );

                // Cast the index structure to the hash join type.
                byteCodeOutputStream.checkCast( classIndex );
            }
            else
            {
                // Construct the instance calling the constructor.
                byteCodeOutputStream.write( -69 );
                byteCodeOutputStream.appendShort( execClassIndex );
                byteCodeOutputStream.write( 89 );

                // The deep hash table takes the dynamic context and a URI
                // number as constructor arguments.
                if ( !m_isShallow )
                {
                    // Load the dynamic context onto the stack.
                    CodeGenerator.aLoad( byteCodeOutputStream, (short)1 );

                    // Push the next URI number.
                    CodeGenerator.pushInteger(
                       ( staticContext.getUseCacheProxy() ) ?
                        staticContext.getNextURINumber() : 0,
                        byteCodeOutputStream,
                        constantPool );
                }

                // Emit the constructor call.
                byteCodeOutputStream.invokeSpecial( MethodIndex );
            }
        }

        // Get the identity of the join if it is known at compile time.
        CharArrayReference identity = getIdentity();

        // Initialize an interface method reference to the hash join interface.
        short method1 = constantPool.addInterfaceMethodRef( classIndex, HashJoin.INITIALIZE );

        // Push dup to prepare to initialize the hash join.
        byteCodeOutputStream.write( 89 );

        // Push the shared flag as a boolean (iconst_1 or iconst_0).
        byteCodeOutputStream.write( (isShared()) ? 4 : 3 );

        // Check to see if we know the identity at compile time.
        if ( identity != null )
        {
            // Add the identity character sequence to the constant pool.
            CodeGenerator.pushConstant( constantPool.addString( identity ),
                                        byteCodeOutputStream );
        }
        else
        {
            // Push a null constant.
            byteCodeOutputStream.write( 1 );
        }

        // Push string constants for the lexicals from the provider.
        CodeGenerator.pushConstant( constantPool.addString(getPrimeHash().getLexicalForm() ),
                                    byteCodeOutputStream );
        CodeGenerator.pushConstant( constantPool.addString( m_toBeMatched.getLexicalForm() ),
                                    byteCodeOutputStream );

        // Load the dynamic context onto the stack.
        CodeGenerator.aLoad( byteCodeOutputStream, (short)1 );

        // Emit the method call.
        byteCodeOutputStream.invokeInterface( method1, 5 );

        // Push null on the stack to initialize the hash cursor local.
        byteCodeOutputStream.write( 1 );

        // Store the cursor and the hash join in their locals.
        CodeGenerator.aStore( byteCodeOutputStream, m_hashCursorIndex );
        CodeGenerator.aStore( byteCodeOutputStream, m_hashJoinIndex );
    }

    /**
     * Returns the identity of the join if it is known at compile time.
     *  @return The identity, or null if none is known.
     */
    protected CharArrayReference getIdentity()
    {
        // Returning null makes initialize pass a null identity.
        return null;
    }

    /**
     * Determines whether the hash join is shared.
     */
    protected boolean isShared()
    {
        // Returning false makes initialize pass false for the shared flag.
        return false;
    }

    /*
     * Returns the provider to be hashed.
     */
    protected Provider getPrimeHash()
    {
        // Subclasses may return a different provider. Both the queriable index and the hashed
        // lexical form in initialize come from this method.
        return m_toBeHashed;
    }

    /**
     * Pushes the code necessary to mark the current (matched) state of a logical
     * property sequence.
     *
     *  @param byteCodeOutputStream the emitter being used for code generation.
     *  @param compilerCache the compiler cache being used for code generation.
     */
    protected void target( ByteCodeOutputStream byteCodeOutputStream,
                           CompilerCache      compilerCache )
    {
        // Get constant pool from cache.
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Get constants for HashJoin interface and MARK method.
        short classIndex  = constantPool.addClass( HashJoin.CLASS );
        short methodIndex = constantPool.addInterfaceMethodRef( classIndex, HashJoin.MARK );

        // Push the hashJoin and hashCursor prior to calling mark.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashJoinIndex );
        // MARK takes the cursor as its one argument, so the join must be pushed beneath it first.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashCursorIndex );

        // Emit the call of the hashJoin.mark( hashCursor ) method.
        byteCodeOutputStream.invokeInterface( methodIndex, 1 );
    }

    /**
     *  Pushes the code necessary to place the hashJoin object on the stack.
     *  @param byteCodeOutputStream the emitter being used for code generation.
     */
    public void pushHashJoin( ByteCodeOutputStream byteCodeOutputStream )
    {
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashJoinIndex );
    }

    /**
     * Pushes the code necessary to execute the close method on the join.
     */
    public void joinCleanup( CompilerCache compilerCache,
                             ByteCodeOutputStream byteCodeOutputStream )
    {
        // Get constant pool from cache.
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Get constants for HashJoin interface and close method.
        short classIndex  = constantPool.addClass( HashJoin.CLASS );
        short methodIndex = constantPool.addInterfaceMethodRef( classIndex, HashJoin.CLOSE );

        // Push the hashJoin prior to calling close.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashJoinIndex );

        // Emit the call of the hashJoin.close() method.
        byteCodeOutputStream.invokeInterface( methodIndex, 0 );
    }

    /*
     * Pushes the code necessary to install the steps in the subplan whose
     * provider is to be iterated.
     */
    private void installSteps( Provider              side,
                               CompilerCache         compilerCache,
                               ByteCodeOutputStream byteCodeOutputStream )
    {
        // Notify the access that it has been added to evaluation subplan.
        side.getActual().notifyAdded();

        // Get the provider on the left side of the comparison operation.
        Provider leftHandSide = m_comparison.getLeftHandSide();

        // Save the first physical step to be installed.
        PhysicalStep current;

        // Save the last physical step to be installed.
        PhysicalStep stopStep;

        // Figure out if the left hand side provider's physical access is the
        // side being iterated.
        if ( leftHandSide.getActual() == side.getActual() )
        {
            // Get the first step to be installed, taking care to get the actual
            // step being scanned.
            current = ( m_firstStep.isProvider() ) ?
                      ( (Provider) m_firstStep ).getActual() :
                      m_firstStep;

            // The last step to be installed is the scanned access.
            stopStep = leftHandSide.getActual();
        }
        else
        {
            // Get the next step which we assume to be installed, taking
            // additional care to get the actual step being scanned.
            PhysicalStep next = (PhysicalStep) leftHandSide.getActual().next();
            // A check on the left-hand access (e.g. the singleton check of a value comparison)
            // follows it in the plan and decorates it, so it is passed over too.
            while ( next.isProvider() && ( (Provider) next ).getActual() == leftHandSide.getActual() )
            {
                next = (PhysicalStep) next.next();
            }
            // When the scanned side is the right-hand side, installation starts at the step after
            // the left-hand access, so the left-hand steps are not installed a second time.
            current = (next.isProvider()) ? ( (Provider) next ).getActual() : next;

            // The step to be installed is the scanned access.
            stopStep = m_comparison.getRightHandSide().getActual();
        }

        // Iterate until we reach the end of the subplan.
        PlanStep step = current;
        // Logical steps are walked over but never installed. The stop step itself is installed
        // before the loop exits.
        while ( true )
        {
            // Check if the step is logical.
            if ( !step.isLogical() )
            {
                // Install the step but skip logical steps.
                ( (PhysicalStep) step ).install( compilerCache, byteCodeOutputStream );
            }

            // As soon as we are at the stop step, our work is done.
            if ( step == stopStep )
            {
                // The loop ends only on reaching the stop step, so that step must lie on the
                // next() chain from the first step.
                break;
            }

            // Iterate to the next step.
            step = step.next();
        }
    }

    /*
     * Opens a cursor on the hash table and stores it in the hash cursor local
     * to be used for subsequent MATCH calls.
     */
    protected void openCursor( CompilerCache         compilerCache,
                               ByteCodeOutputStream byteCodeOutputStream )
    {
        // Get constant pool from cache.
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Get constants for HashJoin interface and openCursor method.
        short classIndex  = constantPool.addClass( HashJoin.CLASS );
        short methodIndex = constantPool.addInterfaceMethodRef( classIndex, HashJoin.OPEN_CURSOR );

        // Push the hashJoin prior to calling openCursor.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashJoinIndex );

        // Push false (iconst_0) for a general comparison or true (iconst_1)
        // for a value comparison.
        byteCodeOutputStream.write( (m_comparison.isGeneral()) ? 3 : 4 );

        // Push the lexical form of the join as a string constant.
        CodeGenerator.pushConstant( constantPool.addString( m_lexical ),
                                    byteCodeOutputStream );

        // Initialize the scan sequence for the hash-join scan.
        pushScanSequence( compilerCache, byteCodeOutputStream );

        // Finally invoke the interface method passing 3 arguments.
        byteCodeOutputStream.invokeInterface( methodIndex, 3 );

        // Store the value returned to a hashCursor local.
        CodeGenerator.aStore( byteCodeOutputStream, m_hashCursorIndex );
    }

    /**
     * Pushes a call to HashJoin.beginMapping().
     */
    protected void beginMapping( CompilerCache         compilerCache,
                                 ByteCodeOutputStream byteCodeOutputStream )
    {
        // Get constant pool from cache.
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Get constants for HashJoin interface and beginMapping method.
        short classIndex  = constantPool.addClass( HashJoin.CLASS );
        short methodIndex = constantPool.addInterfaceMethodRef( classIndex,
                                                                HashJoin.BEGIN_MAPPING );

        // Push the hashJoin prior to calling beginMapping.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashJoinIndex );

        // Emit the method call.
        byteCodeOutputStream.invokeInterface( methodIndex, 0 );
    }

    /**
     * Pushes a call to HashJoin.endMapping().
     */
    protected void endMapping( CompilerCache         compilerCache,
                               ByteCodeOutputStream byteCodeOutputStream )
    {
        // Get constant pool from cache.
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Get constants for HashJoin interface and endMapping method.
        short classIndex  = constantPool.addClass( HashJoin.CLASS );
        short methodIndex = constantPool.addInterfaceMethodRef( classIndex,
                                                                HashJoin.END_MAPPING );

        // Push the hashJoin prior to calling END_MAPPING.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashJoinIndex );

        // Emit the method call.
        byteCodeOutputStream.invokeInterface( methodIndex, 0 );
    }

    /**
     * Intializes the locals required for the join.
     */
    protected void allocateLocals( CompilerCache compilerCache )
    {
        // Get local indices for the HashJoin and HashCursor interfaces.
        m_hashJoinIndex = compilerCache.useFreeLocalIndex();
        // The join and cursor locals are allocated together. Every method that loads
        // m_hashCursorIndex depends on this having run first.
        m_hashCursorIndex = compilerCache.useFreeLocalIndex();
    }

    /**
     * Pushes the hash join onto the operand stack.
     */
    protected final void pushHashJoin( CompilerCache      compilerCache,
                                       ByteCodeOutputStream byteCodeOutputStream )
    {
        // Push along the hashJoinIndex on the operand stack.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashJoinIndex );
    }

    /**
     * Pushes the hash cursor onto the operand stack.
     */
    protected final void pushHashCursor( CompilerCache      compilerCache,
                                         ByteCodeOutputStream byteCodeOutputStream )
    {
        // Push along the hashCursorIndex on the operand stack.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashCursorIndex );
    }

    /**
     * Pushes the code onto the code stack required to enable join profiling.
     */
    protected final void enableProfiling( CompilerCache      compilerCache,
                                          ByteCodeOutputStream byteCodeOutputStream )
    {
        // Get constant pool from cache.
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Get constants for HashJoin interface and PROFILE method.
        short classIndex  = constantPool.addClass( HashJoin.CLASS );
        short methodIndex = constantPool.addInterfaceMethodRef( classIndex, HashJoin.PROFILE );

        // Push the hashJoin prior to calling profile.
        CodeGenerator.aLoad( byteCodeOutputStream, m_hashJoinIndex );

        // Load the dynamic context onto the stack.
        CodeGenerator.aLoad( byteCodeOutputStream, (short)1 );

        // Emit the method call.
        byteCodeOutputStream.invokeInterface( methodIndex, 1 );

        // Store the resulting profiling hash join in place.
        CodeGenerator.aStore( byteCodeOutputStream, m_hashJoinIndex );
    }

    protected final short getGlobalHashLockIndex( CompilerCache compilerCache )
    {
        // A value of 0 means the lock local has not been allocated yet. The local is therefore
        // taken from the cache at most once per instance, and every later call returns the same
        // index.
        if ( m_globalHashLockIndex == 0 )
        {
            // Allocate a local index for holding the global lock.
            m_globalHashLockIndex = compilerCache.useFreeLocalIndex();
        }
        return m_globalHashLockIndex;
    }

    /** Auxiliary method. */
    static Class classForName( String name )
    {
        try
        {
           return Class.forName( name );
        }
        catch ( ClassNotFoundException e )
        {
           // Converting the checked exception into an error lets classForName be called from
           // static field initializers.
           throw new NoClassDefFoundError( e.getMessage() );
        }
    }

}
