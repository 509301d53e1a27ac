package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.UDFExecutionPlan;
import com.drabenix.xquery.plan.physical.ArgumentProvider;
import com.drabenix.xquery.plan.physical.EndTextNode;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.Temporary;
import com.drabenix.xquery.plan.physical.functions.DeepCopy;
import com.drabenix.xquery.plan.physical.functions.UDFCall;
import com.drabenix.xquery.plan.physical.functions.UDFSingleton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** This class is used to represent a user defined function definition and its overloaded implementations. */
public class FunctionDefinition extends FunctionDescriptor
                                implements Decorator, Simplifier, Transformer {

  /** The implementations of this function, one per arity */
  private final List   m_instances = new ArrayList();
  private boolean m_decorationComplete;
  private static final String UDF_BASIS = "udf";

  /**
   * Constructs an instance of FunctionDefinition.
   * @param name is the name of the function
   * @param paramList is the list of parameters to the function
   * @param functionBody is the body of the function
   * @param returnType is the return type of the function
   */
  public FunctionDefinition(final QName name, final List paramList,
                            final Sequence functionBody, final SequenceType returnType) {
    super(paramList, returnType, true);
    m_name = name;
    m_implementation = buildMethodName(name,0);
    m_decorator = this;
    m_transformer = this;
    m_instances.add(new FDInstance(functionBody, returnType, paramList));
  }

  public MetaReferenceSet getBase(final ArgumentList argumentList) throws TLException {
    MetaReferenceSet retVal = null;
    for (final Iterator it = m_instances.iterator(); it.hasNext();) {
      final FDInstance fdInstance = (FDInstance) it.next();
      if (fdInstance.signatureMatches(argumentList)) {
        retVal = fdInstance.getBaseReferenceSet(StaticContext.getInstance());
        break;
      }
    }
    return retVal;
  }

  public Sequence simplify(final ArgumentList argumentList) throws TLException {
    for (final Iterator it = m_instances.iterator(); it.hasNext();) {
      final FDInstance fdInstance = (FDInstance) it.next();
      if (fdInstance.signatureMatches(argumentList)) {
        return fdInstance.simplify(argumentList, StaticContext.getInstance());
      }
    }
    return null;
  }

  public Provider[] translateArgs(final ExecutionPlan executionPlan, final ArgumentList arguments,
                                  final SequenceType[] signature, final SequenceType returnType,
                                  final Provider contextItem) throws TLException {
    return null;
  }

  public Provider translate(final ExecutionPlan executionPlan, final ArgumentList argumentList,
                            final Provider[] arguments, final SequenceType returnType,
                            final Provider contextStep) throws TLException {
    FDInstance fdInstance = null;
    for (final Iterator it = m_instances.iterator(); it.hasNext(); ) {
      FDInstance curInstance = (FDInstance) it.next();
      if (curInstance.signatureMatches(arguments)) {
        fdInstance = curInstance;
        break;
      }
    }
    // Instances are matched on the number of translated argument providers.
    assert (fdInstance !=null) : "FunctionDefinition.translateArgs(): Unable to find a matching signature";
    final UDFCall call = new UDFCall(argumentList.getOwner().getLexicalValue(),
                                     fdInstance.getDescriptor(),
                                     m_implementation,
                                     arguments,
                                     fdInstance.getReturnType());
    // An atomized call reads typed values from the result, which the context-only mode 4 lacks.
    if (argumentList.getOwner().isFNDataApplied()) { call.require(Provider.STORE_ALL); }

    return (Provider) executionPlan.add(call);
  }

  public final void inlineRecursive() throws TLException {
    for (final Iterator it = m_instances.iterator(); it.hasNext();) {
      final FDInstance fdInstance = (FDInstance) it.next();
      if (fdInstance.isRecursive()) { fdInstance.inlineBody(); }
    }
  }

  /** Returns TRUE if an instance of this function takes as many arguments as the list holds. */
  public final boolean hasArity(final ArgumentList argumentList) {
    return instanceFor(argumentList) != null;
  }

  public final boolean isRecursive(final ArgumentList argumentList) {
    final FDInstance fdInstance = instanceFor(argumentList);
    // A call with no matching arity is not inlined: simplify() reports it.
    return fdInstance == null || fdInstance.isRecursive();
  }

  /** Returns the instance that takes as many arguments as the list holds, or null. */
  private FDInstance instanceFor(final ArgumentList argumentList) {
    for (final Iterator it = m_instances.iterator(); it.hasNext(); ) {
      final FDInstance fdInstance = (FDInstance) it.next();
      if (fdInstance.signatureMatches(argumentList)) { return fdInstance; }
    }
    return null;
  }

  /**
   * This method adds an overloaded implementation of this function. Declaring an implementation
   * for an arity that already exists is reported as an error.
   */
  public void overload(final SequenceType returns, final ArgumentVariable[] variables,
                       final Sequence body) throws TLException {
    // Overloads match on arity only; a second body with an existing arity is reported through the
    // static context, yet the new instance is still added.
    final StaticContext context = StaticContext.getInstance();
    for (final Iterator it = m_instances.iterator(); it.hasNext();) {
      final FDInstance fdInstance = (FDInstance) it.next();
      if (fdInstance.signatureMatches(variables)) {
        context.error(StaticException.functionRedeclared(getName().toString(),variables.length));
      }
    }
    final FDInstance instance = new FDInstance(body, returns, variables);
    addArgumentTypes(returns, instance.getArguments());
    m_instances.add(instance);
  }

  /**
   * Each instance's resolved return type is stored in the descriptor slot whose signature has the
   * same arity.
   */
  public final void decorate(final StaticContext context) throws TLException {
    for (final Iterator it = m_instances.iterator(); it.hasNext(); ) {
      final FDInstance fdInstance = (FDInstance) it.next();
      final SequenceType returnType = fdInstance.decorate(context);

      // Go through all method returns to find the one with matching arity
      for (int i=0; i < m_returnType.length; i++) {
        if (m_signatures[i].length == fdInstance.getArgumentVariables().length) {
          m_returnType[i] = returnType;
          break;
        }
      }
    }
  }

  public final void decorationComplete() { m_decorationComplete = true; }

  public final void identifyRecursion() {
    for (final Iterator it = m_instances.iterator(); it.hasNext(); ) {
      ((FDInstance) it.next()).identifyRecursion();
    }
  }

  public void simplifyFunctionBodies() throws TLException {
    final StaticContext context = StaticContext.getInstance();
    for (final Iterator it = m_instances.iterator(); it.hasNext(); ) {
      final FDInstance fdInstance = (FDInstance) it.next();
      fdInstance.simplifyBody(context);
    }
  }

  public void resolveReturnTypes(final StaticContext staticContext) throws TLException {
    for (final Iterator it = m_instances.iterator(); it.hasNext(); ) {
      final FDInstance fdInstance = (FDInstance) it.next();
      fdInstance.validateReturnTypes(staticContext);
    }
  }

  public String getDescriptor(final ArgumentList argumentList) throws TLException {
    for (final Iterator it = m_instances.iterator(); it.hasNext();) {
      final FDInstance fdInstance = (FDInstance) it.next();
      if (fdInstance.signatureMatches(argumentList)) { return fdInstance.getDescriptor(); }
    }
    return null;
  }

  public UDFExecutionPlan[] getExecutionPlans(StaticContext context,
                                              CharArrayReference queryClassName) throws TLException {
    assert context.getErrorCount() == 0 :
                  "Error: Plan generation should not occur when there are errors";

    UDFExecutionPlan[] plans = null;
    Iterator iterator = m_instances.iterator();
    ArrayList tempList = new ArrayList();
    FDInstance fdInstance;

    while (iterator.hasNext()) {
      fdInstance = (FDInstance) iterator.next();
      // Only instances that are invoked and cannot be inlined get a plan; inlined calls need no
      // separate method.
      if (fdInstance.isInvoked() && !fdInstance.isInlineable()) {
        tempList.add(fdInstance.createExecutionPlan(queryClassName));
      }
    }
    plans = new UDFExecutionPlan[tempList.size()];
    tempList.toArray(plans);
    return plans;
  }

  public Simplifier getSimplifier() { return this; }

  /** Counts an invocation of the implementation matching the arguments, until decoration is complete. */
  public void incrementInvocationCount(final ArgumentList args, 
                                       final boolean isMainQueryInvocation) {
    if (!m_decorationComplete) { 
      for (final Iterator it = m_instances.iterator(); it.hasNext(); ) {
        FDInstance fdInstance = (FDInstance) it.next();
        if (fdInstance.signatureMatches(args)) {
          fdInstance.incrementInvocationCount(isMainQueryInvocation);
          break;
        }
      }
    }
  }

  /**
   * This method returns an expression which is a copy of the function body, except all references
   * to function parameters are replaced by overrides.
   */
  public final Sequence inline(final ArgumentList argumentList) throws TLException {
    final StaticContext staticContext = StaticContext.getInstance();
    for (final Iterator it = m_instances.iterator(); it.hasNext(); ) {
      final FDInstance fdInstance = (FDInstance) it.next();
      if (fdInstance.signatureMatches(argumentList)) {
        return fdInstance.inline(staticContext, argumentList);
      }
    }
    assert false : "FunctionDefinition.inline(): Did not find a match for argumentList.";
    return null;
  }

  /**
   * This method builds the name of the method which implements this user defined function.
   */
  private final String buildMethodName(final QName name, int overloadInstance) {
    return new StringBuffer(UDF_BASIS)
                    .append(name.getUniqueId()).append('_')
                    .append(overloadInstance).toString();
  }

  /**
   * Loads the Java class specified by a fully qualified name.
   * @param className the fully qualified name of the desired class
   */
  static Class loadClass(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException exc) {
      throw new NoClassDefFoundError(exc.getMessage());
    }
  }

  /** This inner class represents a single implementation of a (potentially overloaded) method. */
  public class FDInstance {
    private Sequence                m_functionBody;
    private SequenceType            m_returnType;
    private final SequenceType[]     m_arguments;
    private MetaReferenceSet        m_baseReferenceSet;
    private ArgumentVariable[]      m_argumentVariables;
    private int                     m_invocationCount;
    private int                     m_udfInvocationCount;
    private boolean                 m_isRecursive;
    private boolean                 m_isSimplified;
    private boolean                 m_resetRequiredChecked;
    private final HashSet           m_invokedUDFList;
    private final HashSet           m_invokedByList;
    private String                  m_descriptor;
    private UDFExecutionPlan        m_executionPlan;
    private int                     m_copyCount;

    /**
     * Constructs an instance of FDInstance stored in the FunctionDefinition class.
     * @param body is the implementation of the function
     * @param returnType is the return type
     * @param args is the list of argument variables
     */
    private FDInstance(final Sequence body, final SequenceType returnType,
                       final List args) {
      m_functionBody       = body;
      m_returnType         = returnType;
      m_arguments       = new SequenceType[args.size()];
      m_argumentVariables  = new ArgumentVariable[args.size()];
      m_invokedUDFList     = new HashSet();
      m_invokedByList      = new HashSet();
      for (int i=0; i < m_arguments.length; i++) {
        final ArgumentVariable next = (ArgumentVariable) args.get(i);
        m_argumentVariables[i] = next;
        m_arguments[i] = next.getSequenceType();
      }
    }

    /**
     * Constructs an instance of FDInstance stored in the FunctionDefinition class.
     * @param body is the implementation of the function
     * @param returnType is the return type
     * @param args is the array of argument variables
     */
    private FDInstance(final Sequence body, final SequenceType returnType,
                       final ArgumentVariable[] args) {
      m_functionBody       = body;
      m_returnType         = returnType;
      m_arguments       = new SequenceType[args.length];
      m_invokedUDFList     = new HashSet();
      m_argumentVariables  = args;
      m_invokedByList      = new HashSet();
      for (int i = 0; i < m_arguments.length; i++) {
        m_arguments[i] = args[i].getSequenceType();
      }
    }

    final void inlineBody() throws TLException { m_functionBody = m_functionBody.inline(); }

    final QName getName() { return FunctionDefinition.this.getName(); }

    final SequenceType getReturnType() { return m_returnType; }

    final SequenceType[] getArguments() { return m_arguments; }

    public String getDescriptor() throws TLException {
      if (m_descriptor == null) {
        createExecutionPlan(StaticContext.getInstance().getQueryClassName());
      }
      return m_descriptor;
    }

    final ArgumentVariable[] getArgumentVariables() { return m_argumentVariables; }

    public MetaReferenceSet getBaseReferenceSet(final StaticContext staticContext) throws TLException {
      // When the body has no sequence type yet, the virtual base is used; otherwise the value
      // stays null until validateReturnTypes sets it. An expression's type is read from its field,
      // since its getSequenceType() asserts that one is set (a recursive call meets it unset).
      if (m_baseReferenceSet == null) {
        if ((m_functionBody instanceof Expression ? ((Expression) m_functionBody).m_sequenceType
             : m_functionBody.getSequenceType()) == null ) {
          m_baseReferenceSet = StaticContext.getVirtualBase();
        }
      }
      return m_baseReferenceSet;
    }

    public void setBaseReferenceSet(final MetaReferenceSet baseReferenceSet) {
      m_baseReferenceSet = baseReferenceSet;
    }

    /** Returns TRUE if the compared signature has the same arity as this instance. */
    final boolean signatureMatches(final ArgumentList compare) {
      return m_arguments.length == compare.getCount();
    }

    /** Returns TRUE if the compared signature has the same arity as this instance. */
    final boolean signatureMatches(final Provider[] compare) {
      return m_arguments.length == compare.length;
    }

    /**
     * This method resolves type information, such as generic node type, for the arguments of a
     * UDF. It does so by resolving the function body, considering the current argument type
     * information. After this method has run, all arguments are typed.
     */
    final SequenceType decorate(final StaticContext context) throws TLException {
      // Argument bindings are visible only while the body's base is set; they are removed
      // afterwards so they do not leak into expressions outside the function.
      context.addToFunctionStack(this);
      // A missing declared return type defaults to item()*.
      m_returnType = (m_returnType == null ? ImmutableSequenceType.ITEM_STAR : m_returnType.resolve());
      ArgumentVariable next;
      final int argCount = m_argumentVariables.length;

      // Resolve all the arguments
      for (int j = 0; j < argCount; j++) {
        next = m_argumentVariables[j];
        next.resolveSequenceType();
        context.setBinding(next);
      }

      m_functionBody.setBase(null, true, null, new Stack());
      context.endCurrentFunction();

      // Remove the name bindings of the arguments - Scoping restrictions do not allow them to extend into non-UDF expression
      for (int i = 0; i < m_argumentVariables.length; i++) {
        context.removeBinding(m_argumentVariables[i].getName());
      }
      return m_returnType;
    }

    /** This method simplifies the UDF's function body once. */
    final void simplifyBody(final StaticContext context) throws TLException {
      // The flag is set before simplifying, so a reentrant call during simplification does not
      // start a second pass.
      if (!m_isSimplified) {
        m_isSimplified = true;
        // Simplify the function body
        context.addToFunctionStack(this);
        m_functionBody = m_functionBody.simplify();
        context.endCurrentFunction();
      }
    }

    /** This method checks the type of the function body against the declared return type. */
    final void validateReturnTypes(final StaticContext staticContext) throws TLException {
      // A declared return type with node type 16 makes the body apply fn:data before the types are
      // compared.
      if (m_returnType.getNodeType() == 16) {
        m_functionBody.callFnData();
      }
      final SequenceType bodyReturns = m_functionBody.getSequenceType();
      if (!bodyReturns.argumentMatches(m_returnType)) {
        staticContext.error(StaticException.typeMismatch(bodyReturns.toString(),m_returnType.toString()));
      }
      // Only a node-typed body supplies the base reference set that getBaseReferenceSet later
      // returns.
      if (bodyReturns.isNode()) {
        m_baseReferenceSet = m_functionBody.getMetaInfo();
      }
    }

    /** Returns TRUE if the compared signature has the same arity as this instance. */
    final boolean signatureMatches(final ArgumentVariable[] compare) {
      return m_arguments.length == compare.length;
    }

    /** This method creates an execution plan branch responsible to implement the function. */
    final UDFExecutionPlan createExecutionPlan(final CharArrayReference queryClassName)
                                          throws TLException {
      // The plan is built only once and cached; getDescriptor relies on this call to fill
      // m_descriptor as a side effect.
      if (m_executionPlan == null) {
        boolean isSingleAtomic = isNonMultipleAtomic(m_returnType);
        ArgumentVariable argumentVariable;
        // Argument slots start at index 4; an argument that is not a single atomic value takes two
        // consecutive slots, so the index advances once more for it. For example, an atomic
        // argument followed by a node argument gets slots 4 and 5, and a third argument would then
        // start at 7.
        Provider provider;
        boolean isTypedValue;

        m_executionPlan = new UDFExecutionPlan(FunctionDefinition.this.m_implementation,
                                               m_arguments,
                                               m_returnType,
                                               m_isRecursive);
        m_descriptor = m_executionPlan.getMethodDescriptor();

        // Each argument is given an ArgumentProvider, wrapped in a Temporary when the provider is
        // not a singleton, and the resulting provider is bound to the argument variable so the
        // body translation reads the argument through it.
        int nextIndex = 4;
        for (int i = 0; i < m_argumentVariables.length; i++) {
          argumentVariable = m_argumentVariables[i];
          isTypedValue = isNonMultipleAtomic(argumentVariable.getSequenceType());

          provider = new ArgumentProvider(argumentVariable.getLexicalValue(),
                                          (short) nextIndex++,
                                          argumentVariable.getName(),
                                          isTypedValue,
                                          argumentVariable.getBasicType(),
                                          argumentVariable.mayBeMultiple());
          if (!isTypedValue) {
            nextIndex++;
          }

          m_executionPlan.add(provider);

          // Create an access provider for the argument if necessary
          if (!provider.isSingleton()) {
            provider = new Temporary(argumentVariable.getName().getClarkForm(), provider, 0);
            m_executionPlan.add(provider);
          }
          argumentVariable.setProvider(provider);
        }

        // A single atomic return value is translated directly and forced to a singleton and
        // deep-copied; all other return types are composed as a stream into the plan.
        if (isSingleAtomic) {
          provider = m_functionBody.translate(m_executionPlan, null);

          int returnType = m_returnType.getBasicType();
          if (!provider.isSingleton()) {
            m_executionPlan.add(new UDFSingleton(returnType, provider.getType()));
          }
          m_executionPlan.add(new DeepCopy(returnType));
        } else {
          m_functionBody.compose(m_executionPlan, null);
        }
        m_executionPlan.add(new EndTextNode(true));
      }
      return m_executionPlan;
    }

    private boolean isNonMultipleAtomic(SequenceType sequenceType) {
      return !sequenceType.isNode() && !sequenceType.mayBeMultiple();
    }

    final Sequence simplify(final ArgumentList argumentList,
                            final StaticContext staticContext) throws TLException {
      // A call to an instance already on the function stack is a recursive call: it is recorded as
      // a self-invocation for recursion detection and is not inlined.
      if (staticContext.isInFunctionStack(this)) { // Recursive expansion
        addInvokedUDF(this); 
        return null;
      }

      final FDInstance currentInstance = staticContext.getCurrentUDF();
      if (currentInstance != null) {
        currentInstance.addInvokedUDF(this);
      } else {
        markAllInvoked(staticContext);
      }

      Sequence retVal = null;                                       // Assume no inlining

      simplifyBody(staticContext);                                  // Fully simplify this UDF
      // A static body is returned as it is, since it is a constant for any arguments.
      if (m_functionBody.isStatic()) {                              // Is this UDF a constant expression
        retVal = m_functionBody;
      } else {
        // Do NOT inline while another UDF is being processed.
        if (!staticContext.isProcessingUDF() && isInlineable()) {
          staticContext.setUDFInlinedFlag();
          staticContext.addToFunctionStack(this);

          retVal = inline(staticContext, argumentList);

          staticContext.endCurrentFunction();
        }
      }
      return retVal;
    }

    /**
     * This method inlines the function body. Note that inlining is only performed when the
     * function is not recursive and inlining is not blocked.
     */
    final Sequence inline(final StaticContext staticContext,
                          final ArgumentList argumentList) throws TLException {
      Sequence retVal = m_functionBody;
      List overrides = null;
      InlinedUDFExpression override;
      final boolean isCopy;

      m_copyCount++;
      // A copy of the body is made for every inlined call except the last, so the final call site
      // reuses the original tree. With three invocations, calls one and two get copies
      // (m_copyCount 1 and 2 are below 3) and call three takes m_functionBody itself.
      int invocationCount = getInvocationCount();
      isCopy = (invocationCount > 1 && m_copyCount < invocationCount);

      final boolean isInlineable = isInlineable();
      if (isInlineable) {
        overrides = new ArrayList();
        UDFToken udfToken = new UDFToken(this, argumentList, argumentList.getOwner().getLexicalValue());
        if (isCopy) {
          retVal = m_functionBody.copy();
        } else {
          retVal = m_functionBody;
        }
        // Overrides are wrapped from the last argument to the first, so the outermost wrapper
        // belongs to argument 0 and the nesting follows lexical argument order.
        for (int i = m_argumentVariables.length-1; i >= 0; i--) {    // Maintain lexical argument order
          override = new InlinedUDFExpression(udfToken, i, retVal, m_argumentVariables[i], isCopy);
          retVal = override;
          overrides.add(override);
        }
      }

      // Prepare all overrides in the order in which they were created
      if (overrides != null) {
        for (Iterator it = overrides.iterator(); it.hasNext();) {
          override = (InlinedUDFExpression) it.next();
          override.beginOverride();
        }
      }

      // Continue inlining; the inlined expression should never inline the arg vars, but
      // it might need to inline something else

      ///////////////////////////////////////////////////////////////////////////////////////////////////
      retVal = retVal.inline(); // THIS MUST BE THE ONLY CALL TO INLINE FOR THIS EXPRESSION TREE
      ///////////////////////////////////////////////////////////////////////////////////////////////////

      if (overrides != null) {
        // Close all the overrides
        for (Iterator it = overrides.iterator(); it.hasNext();) {
          override = (InlinedUDFExpression) it.next();
          override.endOverride();
        }
      }
      return retVal;
    }

    final boolean isInvoked() { return (m_invocationCount > 0 || m_udfInvocationCount > 0); }

    /**
     * This method returns the number of times this udf is invoked, counting both main query and
     * udf invocations, or 0 when it is not invoked by the main query.
     */
    final int getInvocationCount()
    { return (m_invocationCount == 0 ? 0 : (m_invocationCount + m_udfInvocationCount)); }

    /** Returns TRUE when the function is recursively invoked. */
    public final boolean isRecursive() { return m_isRecursive; }

    /** This method is called to determine if a function can be inlined. */
    final boolean isInlineable() {
      // Inlining is blocked only when the BLOCK_INLINING option equals "true", ignoring case; a
      // missing option counts as false.
      final CharArrayReference option = StaticContext.getInstance().getOption(XQueryOptions.BLOCK_INLINING);
      String blocking = (option == null) ? "false" : ((CharSequence) option).toString();

      return(!isRecursive() &&
             !blocking.equalsIgnoreCase(Boolean.TRUE.toString()));
    }

    /** This method increments the number of times this UDF is invoked. */
    final void incrementInvocationCount(boolean isMainQueryInvocation) {
      if (isMainQueryInvocation) {
        m_invocationCount++;
      } else {
        m_udfInvocationCount++;
      }
    }

    final void markAllInvoked(final StaticContext context) {
      for (final Iterator it = m_invokedUDFList.iterator(); it.hasNext(); ) {
        FDInstance fdInstance = (FDInstance) it.next();
        context.addToFunctionStack(this);
        fdInstance.markInvokedByQueryBody(context);
        context.endCurrentFunction();
      }
    }

    final boolean invokesMe(final FDInstance instance, final Set processed) {
      boolean retVal = m_invokedUDFList.contains(instance);
      // The processed set stops the search from walking the same instance twice, so cycles in the
      // call graph terminate.
      for (final Iterator it = m_invokedUDFList.iterator(); !retVal && it.hasNext(); ) {
        FDInstance fdInstance = (FDInstance) it.next();
        if (!processed.contains(fdInstance)) {
          processed.add(fdInstance);
          retVal = fdInstance.invokesMe(instance, processed);
        }
      }
      return retVal;
    }

    /** This method sets a flag on all arguments which cannot be reset (i.e. re-evaluated) */
    final void markResetRequired(final FDInstance instance, final boolean[] invokedArgumentRequirements) {
      assert (invokedArgumentRequirements.length == m_argumentVariables.length) :
                "FDInstance::markResetRequired(): argument count does not match.";
      // Each instance is checked only once; an argument is flagged when its provider needs a
      // reset, when this instance is recursive, or when the caller passed a requirement for it.
      if (!m_resetRequiredChecked) {
        m_resetRequiredChecked = true;                        // Mark test complete

        boolean[] invokerArgumentRequirements = new boolean[m_argumentVariables.length];
        // Loop to mark each argument whose provider does not support reset
        Provider provider;
        for (int i=0; i < m_argumentVariables.length; i++) {
          provider = m_argumentVariables[i].getProvider();    // Get its access provider
          // If resets are not or must not be supported, record the argument requirement
          if (provider.isResetRequired() || m_isRecursive || invokedArgumentRequirements[i] ) {
            invokerArgumentRequirements[i] = true;
          }
        }
        for (final Iterator it = m_invokedByList.iterator(); it.hasNext(); ) {
          ((FDInstance) it.next()).markResetRequired(this, invokerArgumentRequirements);
        }
      }
    }

    /**
     * This method identifies recursive functions. It must be called once the calls between
     * functions have been recorded.
     */
    final void identifyRecursion() {
      final Set processed = new HashSet();
      // The search stops at the first callee from which a path leads back to this instance.
      for (final Iterator it = m_invokedUDFList.iterator(); !m_isRecursive && it.hasNext();) {
        FDInstance fdInstance = (FDInstance) it.next();
        if (!processed.contains(this)) {
          processed.add(this);
          m_isRecursive = fdInstance.invokesMe(this, processed);
          processed.remove(this);
        }
      }
    }

    final void addInvokedUDF(final FDInstance instance) {
      m_invokedUDFList.add(instance);
      instance.addInvokedBy(this);
    }

    final void addInvokedBy(final FDInstance instance) {
      m_invokedByList.add(instance);
    }

    /**
     * This method marks a UDF as invoked by the query body, together with the UDFs it invokes.
     * Each UDF is counted up to 3 times.
     */
    final void markInvokedByQueryBody(final StaticContext context) {
      // Invocations are capped at 3, and instances already on the function stack are skipped so
      // call cycles terminate. Each call moves one count from UDF invocations to main query
      // invocations, and m_udfInvocationCount never goes below zero.
      if (!(m_invocationCount >= 3) && !context.isInFunctionStack(this)) {
        m_udfInvocationCount = (m_udfInvocationCount == 0) ? 0 : m_udfInvocationCount-1;
        m_invocationCount++;
        markAllInvoked(context);
      }
    }

    public String toString() {
      return (new StringBuffer()).append(m_name.toString())
                         .append(" ")
                         .append(m_functionBody.toString())
                         .toString();
    }
  }
}
