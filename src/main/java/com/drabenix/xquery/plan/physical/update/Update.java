package com.drabenix.xquery.plan.physical.update;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.update.TransformationProcessor;
import com.drabenix.xquery.update.UpdateBroker;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * A physical operator representing the update and transform primitives defined by
 * the XQuery update extensions. Note that transformations are implemented in terms
 * of the abstract transformation processor, which is specified in terms of the
 * update processor.
 */
public class Update extends AbstractProvider {

	/**
	 * Constructuor
	 *
	 * @param lexical
	 * @param operation
	 * @param target
	 * @param content
	 * @param isLastUpdate
	 * @param isInComplexUpdate
	 * @param depth
	 */
	public Update(CharArrayReference lexical, int operation, Refinable target,
	              Provider content, boolean isLastUpdate, boolean isInComplexUpdate,
	              int depth) {
		this(lexical, null, operation, target, content, isLastUpdate,
			 isInComplexUpdate, depth);
	}

	/**
	 * Constructor.
	 *
	 * @param lexical
	 * @param parent
	 * @param operation
	 * @param target
	 * @param content
	 * @param isLastUpdate
	 * @param isTransformer
	 * @param depth
	 */
	public Update(CharArrayReference lexical, Update parent, int operation,
	              Refinable target, Provider content, boolean isLastUpdate,
	              boolean isTransformer, int depth) {
		super(lexical);

		m_parent = parent;
		m_updateOp = new UpdateOp(this, operation, target, content);
		m_isLastUpdate = isLastUpdate;
		m_isUpdateTargetDynamic = isQueriableDynamic(target.getQueriableIndex());
		m_isInComplexUpdate = isTransformer;
		m_depth = depth;

		// An update that is not the last of its chain, in either branch of an if, makes the
		// processor of the whole group a broker, which each chain then begins and ends.
		for (Update update = this; !isLastUpdate && update != null; update = update.m_parent)
			update.m_isBrokered = true;

		// All updates in one nested group share the processor and how it is bound, so every member
		// must agree on whether its target is dynamic.
		assert (parent == null ||
				m_isUpdateTargetDynamic == parent.m_isUpdateTargetDynamic) :
				"Update(): inconsistent targets.";

	}

	/**
	 * Renders this operator as an XML element.
	 *
	 * @param nameTable
	 * @param outputSequence
	 * @param depth
	 * @throws com.drabenix.error.TLException
	 */
	public final void render(QNameTable nameTable, OutputSequence outputSequence,
	                         int depth) throws TLException {
		outputSequence.storeElement(
			Physical.NAMESPACE_PREFIX,
			nameTable.get(
				"http://www.vendor.example/xquery/physical-plan",
				m_isTransform ? "transform" : "update"),
			depth, null, true);
	}

	final public char getDisposition() {
		return Disposition.UPDATE;
	}

	/**
	 * A stack depth of 5 matches the peak in the preamble of a transform, where two copies of the
	 * processor are stacked under two of the broker and the depth. The net usage is 0 because the
	 * processor is stored in a local, not left on the stack.
	 */
	final public short getStackUsage() {
		return 5;
	}

	final public short getStackNetUsage() {
		return 0;
	}

	/**
	 * Preamble for update.
	 *
	 * @param compilerCache
	 * @param classfile
	 * @return ByteCodeOutputStream
	 */
	public final ByteCodeOutputStream preamble(CompilerCache compilerCache,
	                                           ByteCodeOutputStream classfile) {

		ConstantPool pool;
		pool = compilerCache.getConstantPool();

		short lookupUpdateProcessorClass;
		short lookupUpdateProcessor;

		lookupUpdateProcessorClass = pool.addClass(UpdateHelper.CLASS);
		lookupUpdateProcessor = pool.addMethodRef(
			lookupUpdateProcessorClass, UpdateHelper.LOOKUP_UPDATE_PROCESSOR);

		// Get JIT code for obtaining and initializing (if need be) the update processor.
		short updateProcessorClass;
		short start;
		short initialize;
		updateProcessorClass = pool.addClass(UpdateProcessor.CLASS);
		start = pool.addInterfaceMethodRef(
			updateProcessorClass, UpdateProcessor.START);
		initialize = pool.addInterfaceMethodRef(updateProcessorClass,
												UpdateProcessor.INITIALIZE);

		// A transform builds its own processor from the nesting depth, behind an UpdateBroker that
		// delivers its updates in document order. An update looks one up by queriable index and
		// broker flag, and its instructions push local slot 1 as the first argument.
		if (m_isTransform) {

			short transformationProcessorClass;
			short transformationProcessorConstructor;
			short updateBrokerClass;
			transformationProcessorClass =
				pool.addClass(TransformationProcessor.CLASS);
			transformationProcessorConstructor = pool.addMethodRef(
				transformationProcessorClass,
				TransformationProcessor.CONSTRUCTOR);
			updateBrokerClass = pool.addClass(UpdateBroker.CLASS);

			classfile.write(-69); // new
			classfile.appendShort(updateBrokerClass);
			classfile.write(89); // dup
			classfile.write(-69); // new
			classfile.appendShort(transformationProcessorClass);
			classfile.write(89); // dup
			CodeGenerator.pushInteger(m_depth, classfile,
									  compilerCache.getConstantPool());
			classfile.invokeSpecial(transformationProcessorConstructor);
			classfile.invokeSpecial(pool.addMethodRef(updateBrokerClass, UpdateBroker.CONSTRUCTOR));

		} else {

			CodeGenerator.aLoad(classfile, (short)1);
			CodeGenerator.pushInteger(m_updateOp.getQueriableIndex(),
									  classfile, compilerCache.getConstantPool());
			// iconst_1 / iconst_0
			classfile.write(m_isBrokered ? 3 : 4);
			classfile.invokeStatic(lookupUpdateProcessor);
		}

		// Each dup keeps the processor on the stack across an interface call that consumes it.
		// Only the final copy is consumed by aStore.
		classfile.write(89); // dup
		CodeGenerator.aLoad(classfile, (short)1);
		classfile.invokeInterface(initialize, UpdateProcessor.INITIALIZE.
								  getArgumentCount());

		// A static, non-transform target can be bound once here. Dynamic targets are bound in
		// preDoPartialUpdate, and transform targets in preDoTransform.
		if (!m_isUpdateTargetDynamic && !m_isTransform) {

			short bindTo;
			bindTo =
				pool.addInterfaceMethodRef(updateProcessorClass, UpdateProcessor.BIND_TO);

			classfile.write(89); // dup
			m_updateOp.referenceTarget(compilerCache, classfile);
			classfile.invokeInterface(bindTo, UpdateProcessor.BIND_TO.getArgumentCount());
		}

		classfile.write(89); // dup
		classfile.invokeInterface(start, UpdateProcessor.START.getArgumentCount());
		CodeGenerator.aStore(classfile, m_updateProcessorIndex);

		if (!m_isTransform) {

			short xsInteger;
			short attachInteger;
			xsInteger = pool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_INTEGER]);
			attachInteger =
				pool.addMethodRef(xsInteger, XMLTypes.ATTACH_INTEGER);

			// Initialize the update counter and the update result.
			classfile.write(3); // iconst_0
			CodeGenerator.iStore(classfile, m_updateCounterIndex);
			CodeGenerator.aLoad(classfile, m_updateResultIndex);
			classfile.write(3); // iconst_0
			classfile.invokeVirtual(attachInteger);
		}

		// Initialize the bounds check.
		if (m_boundsCheckIndex > 0) {
			classfile.write(3); // iconst_0
			CodeGenerator.iStore(classfile, m_boundsCheckIndex);
		}

		return classfile;

	}

	/**
	 * Render method for "update".
	 *
	 * @param compilerCache
	 * @param classfile
	 * @return ByteCodeOutputStream
	 */
	public final ByteCodeOutputStream render(CompilerCache compilerCache,
											 ByteCodeOutputStream classfile) {

		// Only the root update allocates locals; nested updates share the parent's slots, so every
		// part of one update uses the same processor, counter, result and flag.
		if (m_parent == null) {
			compilerCache.addInitializer(this);
			m_updateProcessorIndex = compilerCache.useFreeLocalIndex();
			m_boundsCheckIndex = compilerCache.useFreeLocalIndex();
			if (!m_isTransform) {
				// Type 33 matches getType() and the class index used for attachInteger, so the
				// result local holds that integer-typed object.
				m_updateResultIndex =
					compilerCache.getLocalInstance(TypedValue.XS_INTEGER, true);
				m_updateCounterIndex = compilerCache.useFreeLocalIndex();
			}
		} else {
			m_updateProcessorIndex = m_parent.m_updateProcessorIndex;
			m_updateResultIndex = m_parent.m_updateResultIndex;
			m_updateCounterIndex = m_parent.m_updateCounterIndex;
			m_boundsCheckIndex = m_parent.m_boundsCheckIndex;
			m_isBrokered = m_parent.m_isBrokered;
		}

		// Pre update.
		preDoUpdate(compilerCache, classfile);

		// Update.
		m_updateOp.render(compilerCache, classfile);

		// Post update.
		postDoUpdate(compilerCache, classfile);

		return classfile;

	}

	/**
	 * Clean up.
	 *
	 * @param compilerCache
	 * @param classfile
	 */
	public final void cleanUp(CompilerCache compilerCache,
							  ByteCodeOutputStream classfile) {

		if (m_parent == null) {

			ConstantPool pool;
			pool = compilerCache.getConstantPool();

			short dynamicUtilityClass;
			short updateSafeEnd;
			dynamicUtilityClass = pool.addClass(DynamicUtility.CLASS);
			updateSafeEnd = pool.addMethodRef(dynamicUtilityClass,
											  DynamicUtility.UPDATE_SAFE_END);

			// If ensureComplete or postDoPartialUpdate already cleared the processor, this is
			// skipped. Otherwise it calls updateSafeEnd and then nulls the processor so the end
			// runs only once.
			CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
			classfile.write(-58); // ifnull
			classfile.leap();
			CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
			classfile.invokeStatic(updateSafeEnd);
			classfile.write(1); // aconst_null
			CodeGenerator.aStore(classfile, m_updateProcessorIndex);
			classfile.land();

		}

	}

	/**
	 * @return int
	 */
	public final int getType() {

		// A transform yields a sequence (type 1), while an update yields a single integer result
		// (type 33). This agrees with isSingleton.
		return (m_isTransform ? 1 : TypedValue.XS_INTEGER);

	}

	/**
	 * Push method for "update".
	 *
	 * @param compilerCache
	 * @param classfile
	 */
	public final void push(CompilerCache compilerCache,
						   ByteCodeOutputStream classfile) {

		CodeGenerator.aLoad(classfile, m_updateResultIndex);

	}

	/**
	 * @return boolean
	 */
	public final boolean isSingleton() {

		return !m_isTransform;

	}

	/**
	 * @return boolean
	 */
	public final boolean isTransform() {

		return m_isTransform;

	}

	/**
	 * Make sure the update is compete.
	 *
	 * @param compilerCache
	 * @param classfile
	 */
	public final void ensureComplete(CompilerCache compilerCache,
									 ByteCodeOutputStream classfile) {

		// Emits the completion sequence guarded by a null check on the processor local, so it runs
		// at most once even if reached from several paths. The stored count is the local counter
		// minus the processor's failed updates, e.g. 5 bumps with 2 failures stores 3.
		CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
		classfile.write(-58); // ifnull
		int forward = classfile.leap();

		CodeGenerator.iLoad(classfile, m_updateCounterIndex);

		// Update the number of completed updates.
		CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
		ConstantPool pool = compilerCache.getConstantPool();
		short updateProcessorClass = pool.addClass(UpdateProcessor.CLASS);
		short end = pool.addInterfaceMethodRef(updateProcessorClass, UpdateProcessor.END);
		short xsInteger = pool.addClass(
			AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_INTEGER]);
		short attachInteger = pool.addMethodRef(xsInteger, XMLTypes.ATTACH_INTEGER);

		// The dup keeps the processor on the stack after end() consumes one copy, so
		// countFailedUpdates can be called on it next.
		classfile.write(89); // dup
		classfile.invokeInterface(end, 0);

		short countFailedUpdates = pool.addInterfaceMethodRef(updateProcessorClass,
			UpdateProcessor.COUNT_FAILED_UPDATES);
		classfile.invokeInterface(countFailedUpdates, 0);
		classfile.write(100); // isub

		CodeGenerator.aLoad(classfile, m_updateResultIndex);
		// After isub the stack holds the count below the result object; swap puts the count on top
		// as the argument to attachInteger.
		classfile.write(95); // swap
		classfile.invokeVirtual(attachInteger);

		// And clear the update processor.
		classfile.write(1); // aconst_null
		CodeGenerator.aStore(classfile, m_updateProcessorIndex);

		classfile.land(forward);

	}

	/**
	 * Bump "result count".
	 *
	 * @param compilerCache
	 * @param classfile
	 */
	public final void bumpResultCount(CompilerCache compilerCache,
									  ByteCodeOutputStream classfile) {

		if (!m_isTransform) {

			// Counting only happens for updates. A transform has no counter local.
			classfile.increment(m_updateCounterIndex, 1);

		}

	}

	/**
	 * @return short
	 */
	public final short getResultCountIndex() {

		return m_updateCounterIndex;

	}

	final public void markAsTransform() {
		m_isTransform = true;
	}

	/**
	 * Pre update.
	 *
	 * @param compilerCache
	 * @param classfile
	 */
	private final void preDoUpdate(CompilerCache compilerCache,
								   ByteCodeOutputStream classfile) {

		if (m_isTransform) {
			preDoTransform(compilerCache, classfile);
		} else {
			preDoPartialUpdate(compilerCache, classfile);
		}

	}

	/**
	 * Post update.
	 *
	 * @param compilerCache
	 * @param classfile
	 */
	private final void postDoUpdate(CompilerCache compilerCache,
									ByteCodeOutputStream classfile) {

		if (m_isTransform) {
			postDoTransform(compilerCache, classfile);
		} else {
			postDoPartialUpdate(compilerCache, classfile);
		}

	}

	/**
	 * @param compilerCache
	 * @param classfile
	 */
	private final void preDoPartialUpdate(CompilerCache compilerCache,
										  ByteCodeOutputStream classfile) {

		// A chain begins at the root, or at the first update of an else branch, whose parent is
		// the last update of the then branch.
		if (m_parent == null || m_parent.m_isLastUpdate) {

			ConstantPool pool;
			pool = compilerCache.getConstantPool();

			short updateProcessorClass;
			updateProcessorClass = pool.addClass(UpdateProcessor.CLASS);

			// If bounds check indicates we have yet to begin the update, do so.
			CodeGenerator.iLoad(classfile, m_boundsCheckIndex);
			classfile.write(-102); // ifne
			int skip = classfile.leap();

			// A dynamic target is only known at run time, so it is bound here on the first pass
			// rather than once in the preamble.
			if (m_isUpdateTargetDynamic) {

				short bindTo;
				bindTo = pool.addInterfaceMethodRef(
					updateProcessorClass, UpdateProcessor.BIND_TO);

				CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
				m_updateOp.referenceTargetBase(compilerCache, classfile);
				classfile.invokeInterface(bindTo, UpdateProcessor.BIND_TO.
										  getArgumentCount());

			}

			// Without a broker the update never calls beginUpdate and never sets the flag, because
			// its post step completes the update directly.
			if (m_isBrokered) {

				short beginUpdate;
				beginUpdate = pool.addInterfaceMethodRef(
					updateProcessorClass, UpdateProcessor.BEGIN_UPDATE);
				// The flag is raised before beginUpdate is called, so later passes skip this
				// block.
				classfile.increment(m_boundsCheckIndex, 1);
				CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
				classfile.invokeInterface(
					beginUpdate, UpdateProcessor.BEGIN_UPDATE.getArgumentCount());

			}

			classfile.land(skip);

		}

	}

	private final void preDoTransform(CompilerCache compilerCache,
									  ByteCodeOutputStream classfile) {

		if (m_parent == null) {

			ConstantPool pool;
			pool = compilerCache.getConstantPool();

			short updateProcessorClass;
			short transformationProcessorClass;
			short bindTo;
			short beginUpdate;
			short bind;
			updateProcessorClass = pool.addClass(UpdateProcessor.CLASS);
			transformationProcessorClass =
				pool.addClass(TransformationProcessor.CLASS);
			bindTo =
				pool.addInterfaceMethodRef(updateProcessorClass, UpdateProcessor.BIND_TO);
			beginUpdate = pool.addInterfaceMethodRef(updateProcessorClass, UpdateProcessor.
			   BEGIN_UPDATE);
			bind = pool.addMethodRef(transformationProcessorClass, TransformationProcessor.BIND);

			// If bounds check indicates we have yet to begin the update, do so.
			CodeGenerator.iLoad(classfile, m_boundsCheckIndex);
			classfile.write(-102); // ifne
			int skip = classfile.leap();

			classfile.increment(m_boundsCheckIndex, 1);

			// The processor is bound twice: the TransformationProcessor behind the broker, using
			// local slot 2, and the broker as an UpdateProcessor with the target base. The dups
			// keep one reference on the stack for beginUpdate.
			CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
			classfile.write(89); // dup
			classfile.checkCast(pool.addClass(UpdateBroker.CLASS));
			classfile.invokeVirtual(pool.addMethodRef(pool.addClass(UpdateBroker.CLASS),
													  UpdateBroker.GET_UPDATE_PROCESSOR));
			classfile.checkCast(transformationProcessorClass);
			CodeGenerator.aLoad(classfile, (short)2);
			classfile.invokeVirtual(bind);

			classfile.write(89); // dup
			m_updateOp.referenceTargetBase(compilerCache, classfile);
			classfile.invokeInterface(bindTo, UpdateProcessor.BIND_TO.getArgumentCount());

			classfile.invokeInterface(
				beginUpdate, UpdateProcessor.BEGIN_UPDATE.getArgumentCount());

			classfile.land(skip);

		}

	}

	/**
	 * @param compilerCache
	 * @param classfile
	 */
	private final void postDoPartialUpdate(CompilerCache compilerCache,
										   ByteCodeOutputStream classfile) {

		if (m_isLastUpdate) {

			ConstantPool pool;
			pool = compilerCache.getConstantPool();

			short updateProcessorClass;
			updateProcessorClass = pool.addClass(UpdateProcessor.CLASS);

			// If we are in a nested update or a broker's, see that it is complete.
			if (m_parent != null || m_isBrokered) {

				short endUpdate;
				endUpdate = pool.addInterfaceMethodRef(
					updateProcessorClass, UpdateProcessor.END_UPDATE);

				CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
				classfile.invokeInterface(
					endUpdate, UpdateProcessor.END_UPDATE.getArgumentCount());

				classfile.write(3); // iconst_0
				CodeGenerator.iStore(classfile, m_boundsCheckIndex);

			}

			// If we will not be in any more complex updates (and thus will not
			// be called upon again to complete this top-level update) complete
			// the update.
			if (!m_isInComplexUpdate) {

				short end = pool.addInterfaceMethodRef(
					updateProcessorClass, UpdateProcessor.END);
				CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
				classfile.invokeInterface(end, UpdateProcessor.END.getArgumentCount());
			}

			// Update the number of completed updates.
			CodeGenerator.iLoad(classfile, m_updateCounterIndex);

			short countFailedUpdates = pool.addInterfaceMethodRef(
				updateProcessorClass, UpdateProcessor.COUNT_FAILED_UPDATES);
			short xsInteger = pool.addClass(
				AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_INTEGER]);
			short attachInteger = pool.addMethodRef(
				xsInteger, XMLTypes.ATTACH_INTEGER);

			CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
			classfile.invokeInterface(
				countFailedUpdates, UpdateProcessor.COUNT_FAILED_UPDATES.
				getArgumentCount());

			classfile.write(100); // isub

			CodeGenerator.aLoad(classfile, m_updateResultIndex);
			// dup_x1 and swap leave a copy of the result object beneath the call arguments, so a
			// reference stays on the stack after attachInteger returns.
			classfile.write(90); // dup_x1
			classfile.write(95); // swap
			classfile.invokeVirtual(attachInteger);

			// And clear the update processor if this update is the one that started
			// the whole update, thus ensuring these steps will only occur once
			// without an extra check.
			if (!m_isInComplexUpdate) {
				classfile.write(1); // aconst_null
				CodeGenerator.aStore(classfile, m_updateProcessorIndex);
			}

		}

	}

	/**
	 * @param compilerCache
	 * @param classfile
	 */
	private final void postDoTransform(CompilerCache compilerCache,
									   ByteCodeOutputStream classfile) {

		if (m_isLastUpdate) {

			ConstantPool pool;
			pool = compilerCache.getConstantPool();

			short updateProcessorClass;
			updateProcessorClass = pool.addClass(UpdateProcessor.CLASS);
			short endUpdate =
				pool.addInterfaceMethodRef(updateProcessorClass, UpdateProcessor.END_UPDATE);

			// End the update and reset the bounds check.
			CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
			classfile.invokeInterface(
				endUpdate, UpdateProcessor.END_UPDATE.getArgumentCount());

			classfile.write(3); // iconst_0
			CodeGenerator.iStore(classfile, m_boundsCheckIndex);

		}

	}

	/**
	 * @param i
	 * @return boolean
	 */
	public final boolean isQueriableDynamic(int i) {

		return StaticContext.getInstance().getQueryEnvironment().
			isQueriableDynamic(i);

	}

	/**
	 * @param classfile
	 */
	protected final void pushUpdateProcessor(ByteCodeOutputStream classfile) {

		// A nested update uses the root's processor by walking up the parent chain.
		if (m_parent == null) {
			CodeGenerator.aLoad(classfile, m_updateProcessorIndex);
		} else {
			m_parent.pushUpdateProcessor(classfile);
		}

	}

	private final Update m_parent;
	private final UpdateOp m_updateOp;
	private final boolean m_isLastUpdate;
	private boolean m_isBrokered;
	private final boolean m_isUpdateTargetDynamic;
	private short m_updateProcessorIndex;
	private short m_updateCounterIndex;
	private short m_updateResultIndex;
	private short m_boundsCheckIndex;
	private final int m_depth;
	private final boolean m_isInComplexUpdate;
	private boolean m_isTransform;

	static Class classForName(String className) {

		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

	}

}
