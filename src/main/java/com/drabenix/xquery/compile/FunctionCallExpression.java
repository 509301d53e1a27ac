package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.functions.FNCollection;
import com.drabenix.xquery.compile.functions.FNDocument;
import com.drabenix.xquery.compile.functions.FNExactlyOne;
import com.drabenix.xquery.compile.functions.FNLast;
import com.drabenix.xquery.compile.functions.FNOneOrMore;
import com.drabenix.xquery.compile.functions.FNPosition;
import com.drabenix.xquery.compile.functions.FNRemove;
import com.drabenix.xquery.compile.functions.FNSubSequence;
import com.drabenix.xquery.compile.functions.FNZeroOrOne;
import com.drabenix.xquery.compile.functions.GeneralDecorator;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.framework.stored.GenericProcedureDescriptor;
import com.drabenix.xquery.framework.stored.ProcedureDescriptor;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Accessor;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Call;
import com.drabenix.xquery.plan.physical.functions.CustomCall;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public class FunctionCallExpression extends Expression implements Distributable
{

  public final static int CLASS_ID = getUniqueClassId();

  protected QName             m_name;
  protected ArgumentList      m_arguments;
  protected SequenceType[]    m_signature;
  protected FunctionDescriptor m_functionDescriptor;
  protected CastExpression    m_constructor;
  protected boolean           m_genericSchema;
  protected Expression        m_contextItem;
  protected boolean           m_endOfPath;
  protected boolean           m_isInliningAllowed;

 /**
 * Instantiates a new function call expression.
 *
 * @param name the name
 * @param arguments the arguments
 */
public FunctionCallExpression( QName name, ArrayList arguments )
 {
    this( name, arguments, null );
  }

  /**
   * Instantiates a new function call expression over an existing argument list.
   *
   * @param name QName
   * @param arguments the arguments
   */
 public FunctionCallExpression( QName name, ArgumentList arguments )
 {
   m_name      = name;
   m_arguments = arguments;
 }

  /**
   * Instantiates a new function call expression with its lexical value.
   *
   * @param name QName
   * @param arguments ArrayList
   * @param lexical the lexical
   */
  public FunctionCallExpression( QName name, ArrayList arguments, CharArrayReference lexical )
  {
    assert name      != null: "FunctionCallExpression::<init>: name is null.";
    assert arguments != null: "FunctionCallExpression::<init>: arguments is null.";
    m_name         = name;
    m_arguments    = new ArgumentList( this, arguments );
    m_genericSchema = false;
    m_contextItem  = null;
    setLexicalValue(lexical);
  }

  /**
   * Instantiates a new function call expression for a known function descriptor.
   *
   * @param functionDescriptor FunctionDescriptor
   * @param arguments ArrayList
   */
  public FunctionCallExpression( FunctionDescriptor functionDescriptor, ArrayList arguments )
  {
    assert functionDescriptor != null: "FunctionCallExpression::<init>: functionDescriptor is null.";
    assert arguments          != null: "FunctionCallExpression::<init>: arguments is null.";
    m_name               = functionDescriptor.getName();
    m_arguments          = new ArgumentList( this, arguments );
    m_functionDescriptor = functionDescriptor;
    m_genericSchema      = false;
    m_contextItem        = null;
  }

  /**
   * Used from copy().
   *
   * @param functionCallExpression FunctionCallExpression
   */
  private FunctionCallExpression( FunctionCallExpression functionCallExpression )
  {
    super(functionCallExpression);
    m_name               = functionCallExpression.m_name;
    m_arguments          = functionCallExpression.m_arguments != null ?
      functionCallExpression.m_arguments.copy( this, true ) : null;
    // The arguments and the implicit context item are copied deeply, while the signature array and
    // descriptor are shared. The constructor and flags start at their defaults.
    m_signature          = functionCallExpression.m_signature;
    m_functionDescriptor = functionCallExpression.m_functionDescriptor;
    m_contextItem        = functionCallExpression.m_contextItem != null ?
      (Expression) functionCallExpression.m_contextItem.copy() : null;
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.compile.Distributable#distribute()
   */
public final Distributable distribute()
  {
    return this;
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.compile.Distributable#isOr()
   */
public final boolean isOr()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.compile.Sequence#rewrite(java.io.Writer)
   */
public void rewrite( Writer out ) throws IOException
  {
    int i, count;
    CharArrayReference lexical = getLexicalValue();
    // Without '(' in the lexical form, output falls back to the base rewrite. Otherwise the name
    // text is kept and the arguments are written again, e.g. "f( a, b )".
    int j = lexical.indexOf('(');

 if ( j >= 0 )
    {
      out.write( lexical.getArray(), lexical.getOffset(), j );
      out.write('(');

   for ( count = m_arguments.getCount(), i = 0; i < count; ++i )
      {
        out.write(' ');
        m_arguments.argumentAt(i).rewrite(out);
        out.write( i + 1 < count ? ',' : ' ' );
      }

      out.write(')');
    }
    else
      super.rewrite(out);
  }

 /* (non-Javadoc)
 * @see com.drabenix.xquery.compile.Expression#setIsUnordered(boolean)
 */
public void setIsUnordered( boolean unordered )
 {
   super.setIsUnordered( unordered );
   int count = m_arguments.getCount();

   for ( int i = 0; i < count; i++ )
     m_arguments.argumentAt( i ).setIsUnordered( unordered );

    if ( m_contextItem != null ) m_contextItem.setIsUnordered( unordered );

    if ( m_constructor != null ) m_constructor.setIsUnordered( unordered );
  }

  /* (non-Javadoc)
 * @see com.drabenix.xquery.compile.Distributable#getClassId()
 */
public int getClassId()
  {
    return CLASS_ID;
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.compile.Distributable#isStatic()
   */
public boolean isStatic()
  {
    return false;
  }

  /**
   * setBase() request for FunctionCallExpression. Resolves the function
   * descriptor and sets the base of the arguments (or of the implicit
   * context item).
   *
   * @param references MetaReferenceSet
   * @param invalidate boolean
   * @param schema SchemaDefinition
   * @param scopes Stack
   * @exception TLException
   */
  public void setBase( MetaReferenceSet references, boolean invalidate, SchemaDefinition schema,
                       Stack scopes ) throws TLException
  {
    final StaticContext sc = StaticContext.getInstance();
    m_functionDescriptor = sc.getFunctionDescriptor( m_name, false );

 if ( m_functionDescriptor == null )
    {
      CharArrayReference local = m_name.getLocalName();
      CharArrayReference uri   = m_name.getNamespaceURI();
      logStaticError( StaticException.undefinedFunction( local != null ? local.toString() : "<null>",
                                                         uri   != null ? uri.toString()   : "<null>" ));
      return;
    }

 // Unresolved TLSP procedures get the virtual base and an argument count taken from this call. The
 // arguments are not bound, and a warning is logged instead of an error.
 if ( m_name.getNamespaceURI().equals( Namespaces.TLSP_URI ) && 
         ((ProcedureDescriptor)m_functionDescriptor).getIndex() == -1 )
    {
      m_metaReferenceSet = StaticContext.getVirtualBase();
      ((GenericProcedureDescriptor)m_functionDescriptor).setArgumentCount( m_arguments.getCount());
      logStaticWarning( StaticException.undefinedStoredProcedure( m_name.getLocalName().toString()));
      return;
    }

 m_functionDescriptor.incrementInvocationCount( m_arguments, !sc.isProcessingUDF());
    int argc = m_arguments.getCount();
    if ( argc != 0 )
      {
      // References are counted once per call, not once per argument, before every argument binds
      // to the same set.
      if ( references != null ) references.incrementRefs();

      for ( int i = 0; i < argc; i++ )
        m_arguments.argumentAt(i).setBase( references, true, schema, scopes );
      }
    else if ( m_functionDescriptor.acceptsImplicit())
      {
        // An error is logged when there is no context to bind, but the context item is still
        // created so later passes can continue.
        if ( references == null || references.isEmpty())
          logStaticError( StaticException.undefinedContextItem( getLexicalValue().toString()));
        m_contextItem = new ContextItemExpression();
        m_contextItem.setBase( references, invalidate, schema, scopes );
      }

 Decorator decorator = m_functionDescriptor.getDecorator();
    // Custom calls without their own decorator get the shared general decorator, so they always
    // obtain a meta reference set.
    if ( decorator == null && m_functionDescriptor.isCustomCall())
      decorator = GeneralDecorator.getInstance();

 if ( decorator != null )
    {
      // With an implicit context item, the decorator sees a one-element list holding that item
      // instead of the empty argument list.
      if ( m_contextItem != null )
        {
          ArrayList args = new ArrayList();
          args.add( m_contextItem );
          ArgumentList al = new ArgumentList( this, args );
          m_metaReferenceSet = decorator.getBase( al );
        }
      else
        m_metaReferenceSet = decorator.getBase( m_arguments );
      }
    }

  public MetaReferenceSet getMetaInfo()
  {
    // Once meta information is requested, the call is marked generic-schema. This flag is passed
    // to CustomCall in translate.
    m_genericSchema = true;
    return super.getMetaInfo();
  }

  /* (non-Javadoc)
 * @see com.drabenix.xquery.compile.Expression#simplify()
 */
public final Sequence simplify() throws TLException
 {
    if ( m_functionDescriptor == null )
      m_functionDescriptor = StaticContext.getInstance().getFunctionDescriptor( m_name, false );

 if ( m_functionDescriptor != null )
    {
      int argc = m_arguments.getCount();
      Simplifier simplifier = m_functionDescriptor.getSimplifier();

      for ( int i = 0; i < argc; i++ )
        m_arguments.setArgument( i, m_arguments.argumentAt(i).simplify());

      // Levels 2 and 3 are unsupported; level 4 only with the experimental option;
      // level 1 is partially supported.
      int level = m_functionDescriptor.getLevelOfSupport();
      // Levels 2 and 3 are always rejected. Level 4 is rejected unless the experimental option
      // parses as true. A missing or unparsable option counts as false.
      if (level == FunctionDescriptor.NO_SUPPORT || level == FunctionDescriptor.UNSUPPORTED ||
        (level == FunctionDescriptor.EXPERIMENTAL &&
         !XSDBoolean.parse( StaticContext.getInstance().getOption( XQueryOptions.EXPERIMENTAL ), false )))
      {
        logStaticError( StaticException.functionNotSupported( m_name.toString()));
      }
      else if ( level == FunctionDescriptor.PARTIAL_SUPPORT )
      {
        logStaticWarning( StaticException.partialFunctionSupport( m_name.toString()));
      }

   // The signature is reset so that after a failed match it holds either the last one tried or
   // null, and so that handleSpecialNumeric can replace the matched signature.
   m_signature = null;
      if ( matchSignature())
        {
          // The special-numeric choice must come before getReturnType, so the return type follows
          // the xs:double signature for an untyped first argument.
          if ( m_functionDescriptor.isSpecialNumeric())
            handleSpecialNumeric();
          setSequenceType( m_functionDescriptor.getReturnType( m_signature ));

          //-- Functions with an implicit context item were augmented at setBase().
          if ( m_contextItem != null )
            {
            // The implicit context item replaces the argument list here. From this point the
            // simplifier and translate see it as the only argument.
            m_arguments.clear();
            m_arguments.addArgument( m_contextItem.simplify());
            }

          if ( simplifier != null )
          {
            Sequence simplified = simplifier.simplify( m_arguments );
            // A non-null result replaces this call and keeps its lexical value for error
            // reporting. A null result keeps the call as it is.
            if ( simplified != null )
              {
                simplified.setLexicalValue( getLexicalValue());
                return simplified;
              }
            }
          return this;
          }

   // No signature matches; report against the first signature.
      if ( m_signature == null )
        m_signature = m_functionDescriptor.getSignatures()[0];

   // A user function with no instance of the call's arity is not defined.
   if ( m_functionDescriptor.isUserDefined() &&
        !((FunctionDefinition) m_functionDescriptor).hasArity( m_arguments ))
     logStaticError( StaticException.undefinedFunction( m_name.getLocalName().toString(),
                                                        m_name.getNamespaceURI().toString()));
   else
   logStaticError( TypeException.invalidFunctionArguments( m_name.toString(),
                                SequenceType.buildSignature( m_signature ).toString(),
                                m_arguments.getSignature().toString()));
    }
  
  // Fall back type: either no signature matched or the function descriptor is unknown.
  setSequenceType(FALLBACK_TYPE);

 return this;
  }

  /* (non-Javadoc)
 * @see com.drabenix.xquery.compile.Expression#inline()
 */
public Sequence inline() throws TLException
  {
    int argCount = m_arguments.getCount();
    for ( int i = 0; i < argCount; i++ )
      {
      Sequence arg = m_arguments.argumentAt( i ).inline();
      m_arguments.setArgument( i, arg );
      }
    
    boolean isCallingUDF = m_functionDescriptor != null && m_functionDescriptor.isUserDefined();
    // Only non-recursive user-defined functions are inlined, so expansion always terminates.
    // Arguments are inlined first in every case.
    if ( isCallingUDF && !((FunctionDefinition)m_functionDescriptor).isRecursive(m_arguments) )
      {
      return ((FunctionDefinition)m_functionDescriptor).inline(m_arguments);
      }
    return this;
  }

  /* (non-Javadoc)
 * @see com.drabenix.xquery.plan.physical.Provider#translate(com.drabenix.xquery.plan.ExecutionPlan, com.drabenix.xquery.plan.physical.Provider)
 */
public final Provider translate( ExecutionPlan executionPlan, Provider contextProvider ) throws TLException
  {
    assert executionPlan != null: "FunctionCallExpression::translate(): executionPlan is null.";
    Provider step = null;
    PhysicalStep call;

 if ( m_functionDescriptor != null )
    {
      Class functionClass               = m_functionDescriptor.getImplementor();
      String functionName               = m_functionDescriptor.getImplementation();
      Transformer transformer           = m_functionDescriptor.getTransformer();

      if ( transformer != null )
        {
          Provider arguments[];
          // A transformer may return null from translateArgs to use the default argument
          // translation.
          if (( arguments = transformer.translateArgs( executionPlan, m_arguments, m_signature,
                                                       getSequenceType(), contextProvider )) == null )
          {
            arguments = translateArgs( executionPlan, contextProvider,
              functionClass == null && functionName != null );
          }
          step = transformer.translate( executionPlan, m_arguments, arguments,
                                        getSequenceType(), contextProvider );
        }
      else
        {
        Provider arguments[];
          if ( m_contextItem != null )
            {
              arguments = new Provider[ 1 ];
              SequenceType templates[][] = m_functionDescriptor.getSignatures();
              int i;
              // Use the first single-argument signature for the context item.
              for ( i = 0; templates[i].length != 1; i++ ) { }
              arguments[0] = new Argument( getLexicalValue(), m_contextItem.getLexicalValue(),
                                           m_contextItem.translate( executionPlan, contextProvider ),
                                           templates[i][0], argInputMode( m_contextItem ));
              executionPlan.add( arguments[0] );
            }
          else
            {
              arguments = translateArgs( executionPlan, contextProvider,
                functionClass == null && functionName != null );
            }

         // Neither an implementing class nor a method name means the function cannot run, so this
         // throws. Otherwise a method name must be present.
         if ( functionClass == null && functionName == null )
            throw QueryException.functionNotImplemented( m_name.toString());
          else assert functionName != null: "FunctionCallExpression::translate(): no implementation.";

      if ( m_functionDescriptor.isCustomCall())
            {
              // A custom call needs both a class and a method name.
              if ( functionClass != null && functionName != null )
                {
                  call = new CustomCall( getLexicalValue(), m_name, m_genericSchema, functionClass,
                                            functionName, arguments, getSequenceType());
                }
              else throw QueryException.functionImplementationIncomplete( m_name.toString());
          }
          else
          {
              // Without a class, the call is an accessor on the first argument and checks it
              // against the first parameter type.
              call = ( functionClass != null ) ?
                new Call( getLexicalValue(), functionClass, functionName, arguments, getSequenceType()) :
                new Accessor( getLexicalValue(), arguments[0], functionName, m_signature[0], getSequenceType());
            }
          step = (Provider) executionPlan.add( call );
        }

   // Steps inside an inner loop, or run against a context provider, are required with mode 2.
   if ( executionPlan.isInInnerLoop() || contextProvider != null )
          step.require( Provider.RESET );
      }

 return step;
  }

  /**
   * Returns true if this call is fn:position() or fn:last(), or if any
   * argument contains a position test.
   *
   * @return boolean
   */
  public boolean containsPositionTest()
  {
    if ( m_functionDescriptor != null)
    {
      Transformer transformer = m_functionDescriptor.getTransformer();
      // These are compared by identity with the singleton transformers of fn:position() and
      // fn:last().
      if ( transformer == FNPosition.getInstance() || transformer == FNLast.getInstance())
        return true;

 int argCount = m_arguments.getCount();

      for ( int i = 0; i < argCount; i++ )
        if ( m_arguments.argumentAt( i ).containsPositionTest())
          return true;
      }

 return false;
  }

  /**
   * Gets the name.
   *
   * @return the name
   */
public final QName getName() { return m_name; }

/**
 * Gets the arguments.
 *
 * @return the arguments
 */
public final ArgumentList getArguments()    { return m_arguments; }

  /**
   * Marks this call as the end of a path expression and widens its
   * occurrence indicator.
   */
  public final void makeEndOfPathExpression()
  {
    m_endOfPath = true;
  int occur = m_sequenceType.getOccurrenceIndicator();
  // An occurrence indicator of -1 is left as it is. Any other indicator is replaced by -1.
  if ( occur != -1 )
    setSequenceType( new SequenceType( m_sequenceType, SequenceType.ZERO_OR_MORE ));
  }

  /**
   * @return true if condition was met by this function
   * Implementation: matching flags in Distributable.
   */
  public final boolean is( int condition )
  {
    boolean yes = true;
 switch ( condition )
    {
      case SequenceProperties.IS_QUERIABLE_BASED:
     // Condition 5 holds only for fn:collection and fn:document calls.
     yes = is( FNCollection.getInstance()) || is( FNDocument.getInstance());
        break;

   case SequenceProperties.AVOID_INLINING:
        // Condition 8 holds when inlining is not allowed here, or when any argument meets it.
        yes = !m_isInliningAllowed;

     if ( !yes ) // otherwise any argument may still meet the condition
        {
       int count = m_arguments.getCount();

       for (int i = 0; !yes && i < count; i++ )
            yes = m_arguments.argumentAt(i).is(condition);
        }
        break;

   default:
        yes = false;
    }

  return yes;
  }

  /**
   * Returns true if transformable by the argument simplifier.
   *
   * @param simplifier Simplifier
   * @return boolean
   */
  public final boolean is( Simplifier simplifier )
  {
    // An undefined function has no descriptor and matches no simplifier. The comparison is by
    // identity.
    return m_functionDescriptor != null && m_functionDescriptor.getSimplifier() == simplifier;
  }

  //====  For Distributable implementation  ======================================

  /**
   * Allows this function call to be inlined.
   */
  public final void allowInlining()
  {
    m_isInliningAllowed = true;
  }

  //---- Private utilities -------------------------------------------------------

  /* For an untyped first argument, selects the signature with the same
   * arity whose first parameter is xs:double.
   */
  private final void handleSpecialNumeric()
  {
  int argc = m_arguments.getCount();

  if (argc > 0 )
    {
      SequenceType argType = m_arguments.argumentAt(0).getSequenceType();
   if ( argType.isUntyped())
      {
   SequenceType signatures[][] = m_functionDescriptor.getSignatures();

   for ( int i = 0; i < signatures.length; i++ )
        {
          SequenceType signature[] = signatures[i];
          // Only a signature of the same arity whose first parameter is xs:double is chosen. If
          // none exists, the signature from matchSignature stays.
          if ( signature.length == argc && signature[0].getItemType() == BaseAtomicType.XS_DOUBLE )
            {
              m_signature = signature;
              return;
            }
        }
      }
    }
  }

  /* Determines whether the FunctionCallExpression argument matches one of
   * the function's possible signatures.
   */
  protected boolean matchSignature() throws TLException
  {
  QName               tlspName = m_name;

   // Stored procedures under TLSP_URI with index -1 are unresolved. They take the first signature
   // and always match, consistent with the early return in setBase.
   if ( tlspName.getNamespaceURI().equals( Namespaces.TLSP_URI ) && 
         ((ProcedureDescriptor)m_functionDescriptor).getIndex() == -1 )
    {
      m_signature = m_functionDescriptor.getSignatures()[0];
      return true;
  }

   SequenceType signatures[][] = m_functionDescriptor.getSignatures();
    SequenceType type      = null,
                 argtype;
   final int    argc      = m_arguments.getCount();
    boolean      match     = false;
    // The aggregates class is looked up once and cached in a static field. It is compared by
    // identity with the implementor to tell whether this call is an aggregate.
    boolean      isAggregate = m_functionDescriptor.getImplementor() ==
                     ( aggregatesClass != null? aggregatesClass:
                       ( aggregatesClass = classForName( "com.drabenix.xquery.dynamic.Aggregates" )));

 for ( int i = 0; !match && i < signatures.length; i++ )
      {
      m_signature = signatures[i];

     // Zero arguments match only a signature with no parameters. Otherwise the arity must be
     // equal, or the signature must end in a null entry. A null entry lets a shorter signature
     // take any number of extra arguments, all checked against the last non-null type.
     if ( argc == 0 )
        match = m_signature.length == 0;
      else if ( argc == m_signature.length ||
                m_signature.length < argc && m_signature.length > 0 &&
                m_signature[ m_signature.length - 1] == null )
        {
     // Test against each signature.  null signatures come at the end
           // and are matched against the last specified type. 
           type  = null;
      match = true;

     // If the argument is untyped, data() is invoked and the first
           // signature, which takes untyped data, is taken.
           //
           if ((i == 0) && isAggregate )
            {
              assert m_signature[0].getItemType() == BaseAtomicType.XDT_UNTYPED_ATOMIC:
                "FunctionCallExpression::matchSignature - the first " +
                     "signature listed under an aggregate must take untyped data.";
              Sequence arg = m_arguments.argumentAt( 0 );
              if ( arg.getSequenceType().isUntyped())
                {
                  arg.callFnData();
                  continue;
                }
            }

       for ( int j = 0; match && j < argc; j++ )
            {
         // type carries over between iterations, so positions beyond a null or missing entry reuse
         // the last non-null type. The loop depends on this to match extra arguments.
         if ( j < m_signature.length &&
                   m_signature[j] != null ) type = m_signature[j];

         // If the parameter is not a node type, data() is applied to the input.
              if ( !type.isNode()) m_arguments.argumentAt(j).callFnData();

              argtype = m_arguments.argumentAt(j).getSequenceType();
              // An argument whose type is empty still matches an optional parameter, even when
              // argumentMatches rejects it.
              match   = argtype.argumentMatches( type ) ||
                        (argtype.isEmpty() && type.isOptional());
            }
          }
        }

  return match;
  }

  /**
   * Calls FNData on this expression and, for zero-or-one, one-or-more,
   * exactly-one, subsequence and remove, also on the first argument.
   */
  public void callFnData() throws TLException
  {
    super.callFnData();

    if ( m_functionDescriptor != null && m_arguments.getCount() > 0 )
      {
        Simplifier simplifier = m_functionDescriptor.getSimplifier();
        Transformer transformer = m_functionDescriptor.getTransformer();
        // For zero-or-one, one-or-more, exactly-one, subsequence and remove, the result is items
        // of the first argument, so atomizing the result must also atomize that argument.
        if ( simplifier == FNZeroOrOne.getInstance()  || simplifier == FNOneOrMore.getInstance() ||
             simplifier == FNExactlyOne.getInstance() || transformer == FNSubSequence.getInstance() ||
             transformer == FNRemove.getInstance())
          m_arguments.argumentAt(0).callFnData();
      }
  }

  /**
   * Returns a set of arguments for a method call.
   *
   * @param executionPlan the execution plan
   * @param contextProvider the context provider
   * @param isAccessor the is accessor
   * @return the argument[]
   * @throws TLException the TL exception
   */
  protected Argument[] translateArgs( ExecutionPlan executionPlan, Provider contextProvider,
                                      boolean isAccessor )
    throws TLException
  {
    int    argCount = m_arguments.getCount();
    Argument[] arguments = new Argument[ argCount ];
    SequenceType    type      = null;

    for ( int i = 0; i < argCount; i++ )
      {
        Sequence   arg  = m_arguments.argumentAt(i);
        Provider step = arg.translate( executionPlan, contextProvider );

        // Arguments beyond the given types keep the last specified type.
        if ( i < m_signature.length && m_signature[i] != null ) type = m_signature[i];

        // Accessors receive input mode 4 unless data() was applied or the function is user-defined.
        int inputMode = InputMode.NAVIGATE_CONTEXT;
        // Accessors get input mode 4 unless data() was applied or the function is user-defined.
        // All other calls take the mode from the argument itself.
        if ( !isAccessor || isFNDataApplied() || m_functionDescriptor.isUserDefined())
          inputMode = argInputMode( arg );

        arguments[i] = new Argument( getLexicalValue(), arg.getLexicalValue(), step,
                                     type, inputMode, m_functionDescriptor.isUserDefined());
        executionPlan.add( arguments[i] );
      }
    return arguments;
  }

  /**
   * Gets an appropriate input mode for the argument.
   *
   * @param arg Expression
   * @return the int
   */
public static int argInputMode( Sequence arg )
  {
    assert arg != null: "FunctionCallExpression::argInputMode(): argument is null.";
    int inputMode = arg.inputMode( true );

 // Input mode 8 is replaced by mode 1.
    return inputMode == InputMode.NAVIGATE_ATOMIZE ? InputMode.NAVIGATE_CONTENT : inputMode;
  }

  /* (non-Javadoc)
 * @see com.drabenix.xquery.compile.Sequence#copy()
 */
public Sequence copy()
  {
    return new FunctionCallExpression( this );
  }

  static Class aggregatesClass;

  static Class classForName( String className )
  {
   try
    {
      return Class.forName( className );
    }
    catch ( ClassNotFoundException e )
    {
      // A missing class is turned into an unchecked error, so callers need not handle
      // ClassNotFoundException.
      throw new NoClassDefFoundError( e.getMessage());
    }
  }
}
