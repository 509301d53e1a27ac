/*
 * Assembles a class file image for a compiled query. Subclasses set up the constant pool and the
 * method array, createMethod or addMethod fill method slots, and translate turns each execution
 * plan's physical steps into method byte code. translate makes two passes over the plan. The first
 * installs each step into a body buffer while tracking peak operand stack and line numbers. The
 * second locks the compiler cache and wraps the body with reusable objects, step preambles,
 * optional timing code, and a cleanup subroutine reached by jsr from both the normal exit and an
 * exception handler; atomize then serializes everything. m_constants, m_methods and m_cache are
 * dereferenced throughout, so they must be set before any of these run.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Debug;
import com.drabenix.xquery.plan.physical.PhysicalStep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
	Generates the byte code for an XQuery program.
 */
public abstract class ClassInstance {

	public static final short TLEXCEPTION_INDEX = 12;
	public static final short QUERY_PROGRAM_INDEX = 14;

	/**
	 * Bit flags tested against m_flags in translate; passing 3 enables both debug line numbers and
	 * timing code.
	 */
	public static final int	INCLUDE_DEBUG	= 1;
	public static final int INCLUDE_TIMING	= 2;

	protected ConstantPool		m_constants;
	/**
	 * Slots filled in order by createMethod and addMethod; atomize asserts every slot is filled
	 * and writes them last to first.
	 */
	protected MethodReference[]	m_methods;
	/**
	 * Index of the next free slot in m_methods.
	 */
	protected int				m_methodCount;
	protected CompilerCache		m_cache;
	protected final CharArrayReference	m_name;
	protected final int			m_flags;
	/**
	 * Assigned only by atomize, so getByteCode returns null until atomize has run.
	 */
	private byte[] 			m_byteCode;

	public ClassInstance ( CharArrayReference uniqueId, int flags ) {
		m_name = uniqueId;
		m_flags = flags;
	}

					public	final	Iterator getSource() { 
														return m_cache.getSource();
													}

	public	final	CharArrayReference	getName() { 
													return m_name; 
												}

	public	final	ConstantPool 		getConstantPool() { 
															return m_constants; 
														}

	public	abstract	void 				initializeClass ( int 				numberOfSteps, 
															  ConstantPool 		constantPool, 
															  MethodReference 	constructor 
															);

	public	abstract	ByteCodeOutputStream  initializeMethod ( ByteCodeOutputStream code );

	/**
	 * Interns the name and descriptor, takes the next slot in m_methods and compiles the plan into
	 * that method through translate.
	 */
	public	void		createMethod ( short 			flags, 
									   CharSequence		name, 
									   CharSequence		description, 
									   ExecutionPlan	executionPlan, 
									   short 			numOfArguments 
									 ) throws TLException {

        assert( executionPlan != null ) : "ClassInstance::createMethod(): executionPlan is null.";

		short 				methodName  = m_constants.addUTF8String ( name );
		short 				methodDesc  = m_constants.addUTF8String ( description );
		MethodReference 	methodRef	= new MethodReference(flags, methodName, methodDesc, numOfArguments);

		assert(m_methodCount < m_methods.length) : "Too many methods (did you count the constructor?)";

		m_methods[m_methodCount++] = methodRef;

		translate (methodRef, executionPlan);

	}

	public	abstract void 	createMainMethod(short flags, ExecutionPlan inPlan) throws TLException;

    /**
     * Unlike createMethod, this does not assert that a slot remains, so overflowing m_methods
     * raises ArrayIndexOutOfBoundsException.
     */
    public			void			addMethod ( MethodReference methodRef ) { 
																					m_methods[m_methodCount++] = methodRef; 
																			}

	public 			void			translate ( MethodReference 	methodReference,
						 									  ExecutionPlan executionPlan ) throws TLException {

		assert ( methodReference != null ) :	"ClassInstance::translate(): methodReference is null.";
        assert ( executionPlan != null ) :		"ClassInstance::translate(): executionPlan is null.";

		boolean				includeDebug		= (m_flags & INCLUDE_DEBUG) != 0;
		boolean				includeTiming	 	= (m_flags & INCLUDE_TIMING) != 0;
		List				lineNumbers 		= includeDebug ? new ArrayList() : null;
		TimingGenerator 	timingGenerator	= new TimingGenerator(includeTiming, m_constants);

		try {

			// Starts at the deepest stack the preamble may need, so the reported maximum never
			// falls below 4.
			short 							sp = DEEPEST_PREAMBLE_STACK;
			// Operand stack depth left by the steps installed so far.
			short 							depth = 0;
			int								numberOfSteps = 0;
			ByteCodeOutputStream 			code;

			{
				Iterator 						steps;

				// The cache is reset for this method's parameter count before any step installs
				// code.
				m_cache.startNewMethod(methodReference.getParamCount());
				code = initializeMethod(new ByteCodeOutputStream());
				timingGenerator.initialize(m_cache);
				timingGenerator.reportGlobal(m_cache, code, TimingGenerator.MAIN_TIME, true);

				for ( steps = executionPlan.physicalSteps(); steps.hasNext(); numberOfSteps++ ) {
					PhysicalStep			step = (PhysicalStep) steps.next();
					int 					bc = code.size();
					short 					stepDelta;
					char 					disposition;

					if (Debug.DEBUG) { Debug.render ( m_cache, code, code.size() ); }

					disposition = step.getDisposition();
					// Constant and no-op steps get no per-step timing brackets around their
					// installed code.
					if (disposition != Disposition.CONSTANT && disposition != Disposition.NOP )
						timingGenerator.reportLocal (m_cache, code, numberOfSteps, TimingGenerator.MAIN_TIME, true);
					step.install ( m_cache, code );
					if (disposition != Disposition.CONSTANT && disposition != Disposition.NOP )
						timingGenerator.reportLocal(m_cache, code, numberOfSteps, TimingGenerator.MAIN_TIME, false);
					if (includeDebug) {
						lineNumbers.add( new LineNumber( m_cache.addLine(step.toString()), bc ) );
					}

					// Peak stack for this step is the depth left by the earlier steps plus the
					// step's own usage.
					stepDelta = (short)(depth + step.getStackUsage());
					// For example, with sp 4, depth 2 and a step using 3 slots, stepDelta is 5 and
					// becomes the new maximum.
					if ( sp < stepDelta ) {	
						sp = stepDelta; 
					}
					// Net usage may be negative; clamping keeps depth from going below zero, so
					// depth 1 with net -3 gives 0.
					depth = (short)Math.max(0, depth + step.getStackNetUsage());

					// This index is what appendStepInitializations and the cleanup loop later pass
					// to the timing generator.
					step.setStepIndex(numberOfSteps);

				}

				timingGenerator.reportGlobal(m_cache, code, TimingGenerator.MAIN_TIME, false);
				// Locked only after every step is installed, before the second pass builds
				// preamble and cleanup code from the cache.
				m_cache.lock();

			}

			{
				Iterator 							steps;
				// The final method is assembled in initCache: reusable objects first, then timing
				// setup and step preambles, then the body copied from code.
				ByteCodeOutputStream 	initCache = createReusables ( m_cache, 
																	  new ByteCodeOutputStream() );
				int 									initSize;
				int										pad;

				timingGenerator.initializeReport( m_cache, initCache, numberOfSteps);
				timingGenerator.reportGlobal(m_cache, initCache, TimingGenerator.TOTAL_TIME, true);
				timingGenerator.reportGlobal(m_cache, initCache, TimingGenerator.PREAMBLE_TIME, true);

				if (Debug.DEBUG) { Debug.render(m_cache, initCache, initCache.size()); }

				appendStepInitializations(initCache, timingGenerator);
				initSize = initCache.size();
				timingGenerator.reportGlobal(m_cache, initCache, TimingGenerator.PREAMBLE_TIME, false);
				// Writes (n mod 4) zero bytes for an n-byte timing epilogue; 6 bytes gives pad 3,
				// so the loop writes two zeros.
				pad = 1 + (initCache.size() - initSize) % 4;
				while ( --pad > 0 ) initCache.write ( 0 );

				// Offsets were recorded relative to the body buffer, so each is shifted by the
				// preamble length that now precedes the body.
				if ( includeDebug ) {
					int lineCount = lineNumbers.size();
					int	delta = initCache.size();
					for ( int l = 0; l < lineCount; l++ ) {
						((LineNumber)lineNumbers.get(l)).addBase(delta);
					}
				}

				// m_startPC and m_endPC bracket the copied body bytes.
				methodReference.m_startPC = (short)initCache.size();

				initCache.write(code.toByteArray());
	
				methodReference.m_endPC = (short)initCache.size();

				// Will hold the return address pushed by jsr, for the ret that ends the cleanup
				// subroutine.
				short resultIndex = m_cache.useFreeLocalIndex();
				short refIndex    = 0;

				// A returned reference is kept in a local so it survives the jsr into cleanup and
				// is reloaded before areturn.
				if ( executionPlan.returnsReference() ) {
					refIndex = m_cache.useFreeLocalIndex();
					CodeGenerator.aStore(initCache, refIndex);
				}

				initCache.write(0xA8);//jsr

				int end0 = initCache.leap();

				timingGenerator.issueReport(m_cache, initCache);

				if (executionPlan.returnsReference() ) {
					CodeGenerator.aLoad(initCache, refIndex);
					initCache.write(0xb0);//areturn
				} else {
					initCache.write(0xB1);//return
				}

				// Handler entry: the thrown object goes into local 1, cleanup runs through jsr,
				// then the object is rethrown.
				methodReference.m_handlerPC = (short)initCache.size();
				initCache.write(0x4c);//astore_1
				initCache.write(0xA8);//jsr
				int end1 = initCache.leap();
				initCache.appendShort(0);
				initCache.write(0x2b);//aload_1 
				initCache.write(0xbf);//athrow
				// Both jsr sites are landed here, so the normal exit and the handler share one
				// cleanup subroutine.
				initCache.land(end0);
				initCache.land(end1);

				// The subroutine first saves the return address that jsr pushed, matching the ret
				// at its end.
				CodeGenerator.aStore(initCache, resultIndex);

				timingGenerator.reportGlobal(m_cache, initCache, TimingGenerator.CLEANUP_TIME, true);

				short dynamicContextClass  	= m_constants.addClass(DYNAMIC_CONTEXT);
				short cleanupMode  			= m_constants.addMethodRef(dynamicContextClass, "enableCleanupMode", "(Z)V");

				CodeGenerator.aLoad(code, (short)1);
				code.write(0x4);
				code.invokeVirtual(cleanupMode);	

                ByteCodeOutputStream cleanupCode=new ByteCodeOutputStream();

				// Steps are revisited in plan order; only those that emit cleanup bytes get timing
				// brackets and registration, and the scratch buffer is reset after each such step.
				for ( steps = executionPlan.physicalSteps(); steps.hasNext(); ) {
					PhysicalStep			step = (PhysicalStep) steps.next();
					int							stepIndex = step.getStepIndex();

					step.cleanUp ( m_cache, cleanupCode);
					if ( cleanupCode.size() > 0 ) {
						if (Debug.DEBUG) { Debug.render(m_cache, initCache, initCache.size()); }
						timingGenerator.reportLocal(m_cache, initCache, stepIndex, TimingGenerator.CLEANUP_TIME, true);
						initCache.write(cleanupCode.toByteArray());
						timingGenerator.reportLocal(m_cache, initCache, stepIndex, TimingGenerator.CLEANUP_TIME, false);
						timingGenerator.register(m_cache, initCache, stepIndex, step);
						cleanupCode.reset();
					}
				}

				m_cache.freeLocals(initCache);
				timingGenerator.reportGlobal(m_cache, initCache, TimingGenerator.CLEANUP_TIME, false);
				timingGenerator.reportGlobal(m_cache, initCache, TimingGenerator.TOTAL_TIME, false);

				// ret takes a one-byte local index, so indices above 255 need the wide prefix and
				// a two-byte index.
				if (resultIndex > 255) {
					initCache.write(0xC4);//wide
					initCache.write(0xA9);//ret
					initCache.appendShort(resultIndex);
				} else {
					initCache.write(0xA9);//ret
					initCache.write(resultIndex);
				}

				ByteCodeOutputStream	lineNumberTable = new ByteCodeOutputStream();

				if (includeDebug) {
					appendLineNumberTable ( lineNumberTable, lineNumbers);
				}

				methodReference.setCode ( initCache.toByteArray(), 0, initCache.size(), sp, 
											m_cache.useFreeLocalIndex(), lineNumberTable.toByteArray() );
			}
		} catch ( ConstantSizeExceededException ex ) {

			throw QueryException.constantTooLarge(ex.getMessage());

		}

		// assertion - the compiled code does not violate legality constraints
		assert ( m_constants.isWellFormed ( true ) ); 


	}


	public			abstract 	byte[]	getStaticInfo();

	public			abstract	byte[]	getAttributes();				

    public final byte[] getByteCode() { return m_byteCode; }


	/**
	 * Sums a size estimate, then writes the 8-byte intro, the pool count plus one, the pool bytes,
	 * static info, the method count, methods in reverse slot order and attributes, caching the
	 * result in m_byteCode.
	 */
	public	byte[] atomize() {
		byte[] staticInfo	= getStaticInfo();
		byte[] attributes	= getAttributes();

		int size = STATIC_CLASS_SIZE + staticInfo.length + attributes.length;
		for (int i = 0; i < m_methods.length; i++ ) {
            assert(m_methods[i] != null) : "Not all methods were created!";
			size += m_methods[i].getMethodSize();
		}
		size += m_constants.getPoolSize();

		ByteCodeOutputStream ret = new ByteCodeOutputStream(size);

		ret.write ( STATIC_INTRO );
		ret.appendShort ( m_constants.getPoolCount() + 1 );

		ret.write ( m_constants.getPool(), 0, m_constants.getPoolSize() );

		ret.write ( staticInfo );

		ret.appendShort ( m_methods.length );

		for (int i = m_methods.length; i > 0; ) {
			MethodReference mi = m_methods[--i];
			ret.write ( mi.getMethodInfo(), 0, mi.getMethodSize() );
		}

		ret.write ( attributes );

		m_byteCode = ret.toByteArray();

        return m_byteCode;
	}

	/**
	 * Emits each registered initializer's preamble, bracketed by preamble timing using the step
	 * index set in translate, then zero-pads.
	 */
	private void appendStepInitializations ( ByteCodeOutputStream	code,
											 										   TimingGenerator		timingGenerator ) {

		PhysicalStep[] 				initializers = m_cache.getInitializers();
		int 								count = m_cache.getInitializerCount();

		for ( int size = 0; size < count; size++ ) {
			PhysicalStep step = initializers[size];
			int index = step.getStepIndex();

			timingGenerator.reportLocal ( m_cache, code, index, TimingGenerator.PREAMBLE_TIME, true);
			step.preamble ( m_cache, code );
			timingGenerator.reportLocal(m_cache, code, index, TimingGenerator.PREAMBLE_TIME, false);
			if ( Debug.DEBUG ) { Debug.render(m_cache, code, code.size()); }
		}

		// In debug builds delta also counts 8 bytes plus 1, 2 or 4 more chosen by size; 100 bytes
		// gives 108, then 109, padded by 3 to 112.
		int delta  = code.size() + (Debug.DEBUG ? 8 : 0);
		if ( Debug.DEBUG ) { delta += delta < 127 ? 1 : (delta < 32766 ? 2 : 4 ); }

		// pad the code to a four byte boundary
		int pad  = 4 - (delta & 3);
		for (int d = 0; d < pad; d++, delta++) { code.write(0); }

		if ( Debug.DEBUG ) {
			Debug.render(m_cache, code, -1);
			Debug.render(m_cache, code, delta);
		}
	}

	/**
	 * Writes the attribute name index, a length of 2 plus 4 per entry (3 entries give 14), the
	 * entry count, then offset and line pairs.
	 */
	private void	appendLineNumberTable ( ByteCodeOutputStream code, List lineNumbers ) {
		code.appendShort ( m_cache.getConstantPool().addUTF8String ( CodeGenerator.LINE_NUMBER_TABLE ) );

		int lines = lineNumbers.size();
		code.appendInteger( 2 + (lines << 2) );
		code.appendShort ( lines ); 

		for ( int l = 0; l < lines; l++ ) {
			LineNumber ln = (LineNumber)lineNumbers.get(l);
			code.appendShort(ln.getOffset());
			code.appendShort(ln.getLine());
		}
	}

	private static final int STATIC_CLASS_SIZE = 8;

	private static final int DEEPEST_PREAMBLE_STACK = 4;


	private static final byte[] STATIC_INTRO = { (byte)0xCA, (byte)0xFE, (byte)0xBA, (byte)0xBE, 0, 0, 0, 0x30};
	private static final CharArrayReference	DYNAMIC_CONTEXT	= CodeGenerator.internalizeClassName(DynamicContext.class);

	// creates and stores one object for each reusable local slot
	public static ByteCodeOutputStream createReusables ( CompilerCache cache, ByteCodeOutputStream code ) {

		// Each reusable class has a slot list; a zero entry ends the list and a negative entry is
		// negated, so -5 stores into local 5.
		for (int i = 0; i < AbstractPhysicalStep.REUSABLE_CLASS_COUNT; i++) {
			short[] refs = cache.getReusables(i);

			if (refs != null) {  
				for (int r = 0; r < refs.length; r++) {
					short index = refs[r];
					if (index==0) break;

					if (index < 0) index = (short)-index;

					CodeGenerator.createObject(	AbstractPhysicalStep.CLASS_NAMES[i], code, cache.getConstantPool());
					CodeGenerator.aStore ( code, index );
				}
			}

		}
		return code;
	}

    
	/**
	 * Pairs a line value from the cache with a body-relative byte offset that addBase later
	 * rebases.
	 */
	static class LineNumber {

		private int	m_line;
		private int	m_offset;

		LineNumber ( int lineNumber, int offset ) {
			m_line = lineNumber;
			m_offset = offset;
		}

		public int		getLine() { return m_line; }
		public int		getOffset() { return m_offset; }
		public void	addBase ( int base ) { m_offset += base; }
	}
}
