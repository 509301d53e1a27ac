/*
 * Builds and manages external query variables, which start either from resolved parts (a QName, a
 * SequenceType and an optional Item) or from three raw strings that init later resolves against a
 * DynamicContext, which the calls to resolveName and resolveType use as a QueryRuntime. A
 * string-built variable has no name or type until init runs, so init must come before the getters,
 * copy or the bind methods. Once bound, bindValue and bindSequence check the declared type against
 * a static type string and hand the value to the query either as one typed value or as an
 * InputSequence.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.MultiValueSequence;
import com.drabenix.xquery.io.TypedValueSequence;
import com.drabenix.xquery.language.SequenceTypeParser;

public class ExternalVariableFactory  {

  /**
   * Only static members are used, so the private constructor keeps the class from being
   * instantiated.
   */
  private ExternalVariableFactory () { }

  /**
   * The variable starts unbound: isBind stays false until bind or init supplies a value.
   */
  public static ExternalVariable create ( final QName name, final SequenceType type ) {
    return create(name, type, null, false);
  }

  public static ExternalVariable create ( final QName name, final SequenceType type, final Item value, final boolean isSequence ) {
    return new ExternalVariableImpl(name, type, value, isSequence);
  }

  /**
   * The three strings are kept as they are and resolved by init; until then the name, type and
   * value fields are null and toString reports "un-init".
   */
  public static ExternalVariable create ( final String name, final String type, final String value ) {
    return new ExternalVariableImpl(name, type, value);
  }

  /**
   * The value is not checked against the declared type here. Binding a string-built variable
   * before init makes init keep this value and ignore its lexical value, though the name and type
   * are still resolved.
   */
  public static void bind ( final ExternalVariable target, final Item value, final boolean isSequence ) {
    assert ( null != target ) : "ExternalVariableFactory::set(ExternalVariable,Item,boolean): target is null.";
    assert ( target instanceof ExternalVariableImpl ) : "ExternalVariableFactory::set(ExternalVariable,Item,boolean): target is not of type ExternalVariableImpl.";
    ((ExternalVariableImpl)target).m_value = value;
    ((ExternalVariableImpl)target).m_isSequence = isSequence;
  }

  /**
   * Only the instance's first call does any work, because the instance's init clears the lexical
   * value at its end. The cast expects an ExternalVariableImpl.
   */
  public static void init ( final ExternalVariable variable, final DynamicContext dynamicContext ) throws TLException {
    assert ( null != variable ) : "ExternalVariableFactory::init(ExternalVariable): variable is null.";
    ((ExternalVariableImpl)variable).init(dynamicContext);
  }

  /**
   * The name and type are copied anew but the value comes from copyValue, so the new variable
   * shares the same Item. Requires an initialized variable, since copyName reads the resolved
   * name.
   */
  public static ExternalVariable copy ( final ExternalVariable target ) {
    assert ( null != target ) : "ExternalVariableFactory::copy(ExternalVariable): target is null.";
    assert ( target instanceof ExternalVariableImpl ) : "ExternalVariableFactory::copy(ExternalVariable): target is not of type ExternalVariableImpl.";

    final ExternalVariableImpl targetImpl = ((ExternalVariableImpl)target);

    return new ExternalVariableImpl(copyName(targetImpl), copyType(targetImpl), copyValue(targetImpl), targetImpl.m_isSequence);
  }

  /**
   * Both parts are copied with copy(true); a null namespace URI stays null in the new QName.
   */
  public static QName copyName( final ExternalVariable target ) {
    assert ( null != target ) : "ExternalVariableFactory::copyName(ExternalVariable): target is null.";
    assert ( target instanceof ExternalVariableImpl ) : "ExternalVariableFactory::copyName(ExternalVariable): target is not of type ExternalVariableImpl.";
    final ExternalVariableImpl targetImpl = ((ExternalVariableImpl)target);
    CharArrayReference namespaceURI = targetImpl.m_name.getNamespaceURI();
    CharArrayReference localName = targetImpl.m_name.getLocalName().copy(true);
    namespaceURI = (null == namespaceURI) ? null : namespaceURI.copy(true);
    return new QName(namespaceURI, localName);
  }

  public static SequenceType copyType( final ExternalVariable target ) {
    assert ( null != target ) : "ExternalVariableFactory::copyType(ExternalVariable): target is null.";
    assert ( target instanceof ExternalVariableImpl ) : "ExternalVariableFactory::copyType(ExternalVariable): target is not of type ExternalVariableImpl.";
    final ExternalVariableImpl targetImpl = ((ExternalVariableImpl)target);
    return new SequenceType(targetImpl.m_type);
  }

  /**
   * Returns the stored reference itself, not a copy.
   */
  public static Item copyValue ( final ExternalVariable target ) {
    assert ( null != target ) : "ExternalVariableFactory::copyValue(ExternalVariable): target is null.";
    assert ( target instanceof ExternalVariableImpl ) : "ExternalVariableFactory::copyValue(ExternalVariable): target is not of type ExternalVariableImpl.";
    final ExternalVariableImpl targetImpl = ((ExternalVariableImpl)target);
    return targetImpl.m_value;
  }

  /**
   * Splits at the first colon only when it is past position 0: "xs:int" gives prefix "xs" and
   * local name "int", while "item" or ":item" keep the whole string as the local name with no
   * prefix.
   */
  public static QName resolveName (final QueryRuntime queryRuntime, final String lexical) {
    assert ( queryRuntime != null ) : "ExternalVariableFactory::reresolveNamesolve(QueryRuntime,String): queryRuntime is null.";
    assert ( lexical != null ) : "ExternalVariableFactory::reresolveNamesolve(QueryRuntime,String): lexical is null.";

    final int index = lexical.indexOf(':');
    CharArrayReference prefix;
    CharArrayReference localName;
    if (index > 0) {
      prefix = new CharString(lexical, 0, index);
      localName = new CharString(lexical, index + 1, lexical.length() - index - 1);
    } else {
      prefix = null;
      localName = new CharString(lexical);
    }

    final CharArrayReference namespaceURI = queryRuntime.getPrefixMapping().get(prefix, Integer.MAX_VALUE);

    // A prefix the runtime has no mapping for cannot be resolved, so null tells init to report a
    // name resolution error.
    if (prefix != null && namespaceURI == null)
      return null;

    return queryRuntime.getNameTable().get(namespaceURI, localName);
  }

  /**
   * Parse failures from SequenceTypeParser propagate as TLException.
   */
  public static SequenceType resolveType (final QueryRuntime queryRuntime, final String externalType) throws TLException {
    assert ( queryRuntime != null ) : "ExternalVariableFactory::resolveType(QueryRuntime,String): queryRuntime is null.";
    assert ( externalType != null ) : "ExternalVariableFactory::resolveType(QueryRuntime,String): externalType is null.";
    final CharArrayReference type = new CharString(externalType);
    return SequenceTypeParser.parse(queryRuntime, type);
  }

  /**
   * Shown in the type error message when the rejected value is empty.
   */
  private static final String EMPTY = "<empty>";
  /**
   * Builds the typed container from the declared type, fills it with the lexical text and
   * validates it; a null value becomes an empty typed value rather than an error.
   */
  private static TypedValue resolveValue(final QueryRuntime queryRuntime, final SequenceType type, final String value)
            throws TLException {
    assert ( queryRuntime != null ) : "ExternalVariableFactory::resolveValue(QueryRuntime,SequenceType,String): queryRuntime is null.";
    assert ( type != null ) : "ExternalVariableFactory::resolveValue(QueryRuntime,SequenceType,String): type is null.";

    TypedValue toReturn = null;
    if (type.isEmpty()){
        // The SequenceType is empty; an XSUntypedAtomic holds the value.
        toReturn = new XSUntypedAtomic();
    } else {
        // The container class comes from the item type's basic type; a user-defined type is also
        // annotated with its type component so validation follows that type.
        ItemType t = type.getItemType();
        toReturn = TypedValueFactory.typedValueFor(t.getBasicType());
        if (t.isUserDefined())
            ((TypedValue)toReturn).annotate(t.getTypeComponent());
    }

    if (value != null)
        toReturn.attach(value);
    else
        toReturn.makeEmpty();

    // A value that fails validation is still accepted when it is empty and the type is optional,
    // so a null value for an optional type such as "xs:int?" passes, while for "xs:int" the check
    // rejects it if validate fails and the error shows "<empty>".
    if (!toReturn.validate() && !(type.isOptional() && toReturn.isEmpty()))
    {
    	String localValue = null;
    	// The text is read before makeEmpty, since makeEmpty clears the container the message
    	// would come from.
    	if(!toReturn.isEmpty()){
    		localValue = new String(toReturn.getArray());
    		toReturn.makeEmpty();
    	}
    	else
    		localValue = EMPTY;
        throw TypeException.invalidTypeFormat(localValue, type.toString());
    }

    return toReturn;

  }

  /**
   * An instance is "un-init" while m_lexicalValue is set and unbound while m_value is null;
   * m_isSequence marks m_value as an InputSequence rather than a single TypedValue.
   */
  public static class ExternalVariableImpl implements ExternalVariable {

      private QName m_name;
      private SequenceType m_type;
      private Item m_value;
      private boolean m_isSequence;
      private LexicalValue m_lexicalValue;
      private ExternalVariableImpl(final QName name, final SequenceType type, final Item value, final boolean isSequence) {
          assert ( null != name ) : "ExternalVariableFactory::ExternalVariableImpl(QName,SequenceType,Item): name is null.";
          assert ( null != type ) : "ExternalVariableFactory::ExternalVariableImpl(QName,SequenceType,Item): type is null.";

          m_name = name;
          m_type = type;
          m_value = value;
          m_isSequence = isSequence;
          m_lexicalValue = null;
      }

      /**
       * m_name, m_type and m_value stay null and m_isSequence false until init.
       */
      private ExternalVariableImpl (final String name, final String type, final String value){
          assert ( null != name ) : "ExternalVariableFactory::ExternalVariableImpl(String,String,String): name is null.";
          assert ( null != type ) : "ExternalVariableFactory::ExternalVariableImpl(String,String,String): type is null.";

          // The anonymous class captures the three final parameters, so the raw strings live only
          // here until init resolves them.
          m_lexicalValue = new LexicalValue() {
              public String getName() {
                  return name;
              }

              public String getType() {
                  return type;
              }

              public String getValue() {
                  return value;
              }
          };
      }

      public String toString() {
          final StringBuffer sb = new StringBuffer();

          // True for variables built from resolved parts as well as for string-built ones after
          // init, since both have no lexical value.
          final boolean IS_INIT = null == m_lexicalValue;

          sb.append(IS_INIT ? "init" : "un-init").append("[ ");

          sb.append("name='").append(IS_INIT ? m_name + "" : m_lexicalValue.getName()).append("' ");
          sb.append("type='").append(IS_INIT ? m_type + "" : m_lexicalValue.getType()).append("' ");
          sb.append("value='").append(IS_INIT ? m_value + "" : m_lexicalValue.getValue()).append("' ");
          sb.append("IS_SEQUENCE='").append(m_isSequence).append("' ");
          sb.append("IS_BIND='").append(isBind()).append("' ");

          sb.append("]");
          return sb.toString();
      }

      public QName getName() {
          assert ( null != m_name ) : "ExternalVariableFactory::ExternalVariableImpl::getName(): m_name is null.";
          return m_name;
      }

      public SequenceType getType() {
          assert ( null != m_type ) : "ExternalVariableFactory::ExternalVariableImpl::getType(): m_type is null.";
          return m_type;
      }

      public Item getValue() {
          assert ( null != m_value ) : "ExternalVariableFactory::ExternalVariableImpl::getValue(): m_value is null.";
          return m_value;
      }

      /**
       * Like getValue, this asserts a bound value, so bindValue and bindSequence require a bound
       * variable.
       */
      public boolean isSequence() {
          assert ( null != m_value ) : "ExternalVariableFactory::ExternalVariableImpl::isSequence(): m_value is null.";
          return m_isSequence;
      }

      public boolean isBind() {
        return null != m_value;
      }

      /**
       * Name and type resolution failures go to dynamicContext.error; the value is resolved only
       * if nothing was bound beforehand.
       */
      private void init (final DynamicContext dynamicContext) throws TLException {
          if(null != m_lexicalValue) {
            m_name          = resolveName(dynamicContext, m_lexicalValue.getName());
            if (null == m_name) {
                dynamicContext.error(DynamicException.variableNameResolutionError(m_lexicalValue.getName()));
            }

            m_type          = resolveType(dynamicContext, m_lexicalValue.getType());
            if (null == m_type) {
                dynamicContext.error(DynamicException.variableTypeResolutionError(m_lexicalValue.getType()));
            }
            final String value = m_lexicalValue.getValue();
            // For "1\02" with type "xs:int*", split gives ["1","2"], each resolved separately. The
            // -1 limit keeps trailing empties, so "1\0" yields ["1",""] and the empty string is
            // resolved as its own item. Since the value holds at least one '\0', split returns at
            // least two strings and the sequence is always created before setComplete.
            if(!isBind() && value != null && value.indexOf('\0') >= 0 && m_type.mayBeMultiple())
            {
            	// Several values bound as one string separated by '\0' become a sequence,
            	// positioned on its first item as bound sequences are.
            	final String[] values = value.split("\0", -1);
            	MultiValueSequence sequence = null;
            	for (int i = 0; i < values.length; i++) {
            	    final TypedValue item = resolveValue(dynamicContext, m_type, values[i]);
            	    if (sequence == null)
            	        sequence = MultiValueSequence.newInstance(item.getTypeId());
            	    sequence.add(item);
            	}
            	sequence.setComplete();
            	sequence.next();
            	m_value = sequence;
            	m_isSequence = true;
            }
            else if(!isBind())
            {
            	// Also handles a value with '\0' when the type allows only one item: the whole
            	// string, separators included, is resolved as one value.
            	m_value  = resolveValue(dynamicContext, m_type, value);
            }
            // Clearing the lexical value marks the variable as initialized and makes later init
            // calls do nothing.
            m_lexicalValue = null;
          }
      }

      public static final CharArrayReference CLASS_NAME = CodeGenerator.internalizeClassName(ExternalVariableImpl.class);
      /**
       * Parses the static type string and requires the declared type to match it; otherwise a type
       * mismatch is thrown.
       */
      public TypedValue bindValue(final QueryRuntime queryRuntime, final String sequenceType) throws TLException {
          assert ( queryRuntime != null ) : "ExternalVariableFactory::ExternalVariableImpl::isSequence(QueryRuntime,String): queryRuntime is null.";
          assert ( sequenceType != null ) : "ExternalVariableFactory::ExternalVariableImpl::isSequence(QueryRuntime,String): sequenceType is null.";


          TypedValue toReturn = null;
          SequenceType staticType = SequenceTypeParser.parse(queryRuntime, sequenceType);
          if(m_type.matches(staticType)){
        	  if(isSequence()){
        		  InputSequence is = (InputSequence)m_value;
        		  // A bound sequence is accepted as a single value only when it holds at most one
        		  // item: with the current item set and another one still ahead, the value is
        		  // rejected. A multi-value sequence that init left on its first of two items
        		  // fails here.
        		  if(!is.isEmpty() && is.hasNext())
        			  throw DynamicException.externalVariableTypeMismatch(staticType.toString(), m_name.toString(), m_type.toString());
        		  // The sequence's current item is returned, so this relies on the sequence
        		  // already being positioned on an item.
        		  toReturn = m_value.getTypedValue();
        	  }
        	  else
        		  toReturn = (TypedValue)m_value;

        	  return toReturn;
          }
          else
              throw DynamicException.externalVariableTypeMismatch(staticType.toString(), m_name.toString(), m_type.toString());
      }

      /**
       * Same type check as bindValue, but the result is always an InputSequence, whether or not
       * the stored value is a sequence.
       */
      public InputSequence bindSequence(final QueryRuntime queryRuntime, final String sequenceType) throws TLException {
          assert ( queryRuntime != null ) : "ExternalVariableFactory::ExternalVariableImpl::isSequence(QueryRuntime,String): queryRuntime is null.";
          assert ( sequenceType != null ) : "ExternalVariableFactory::ExternalVariableImpl::isSequence(QueryRuntime,String): sequenceType is null.";

          InputSequence toReturn = null;
          SequenceType staticType = SequenceTypeParser.parse(queryRuntime, sequenceType);
          if(m_type.matches(staticType)){
        	  if(isSequence()){
        		  // A sequence built from several bound values is rewound to its first item for
        		  // each execution.
        		  if (m_value instanceof MultiValueSequence) {
        			  ((InputSequence)m_value).reset();
        			  ((InputSequence)m_value).next();
        		  }
        		  toReturn = new InputSequenceDecorator((InputSequence)m_value);
        		  // Rejects more than one item where the declared type allows only one, the same
        		  // rule bindValue applies.
        		  if (!staticType.mayBeMultiple() && !toReturn.isEmpty() && toReturn.hasNext())
        			  throw DynamicException.externalVariableTypeMismatch(staticType.toString(), m_name.toString(), m_type.toString());
        	  }
        	  else
        	  {
        		  // A single bound value is wrapped in a one-value TypedValueSequence so callers
        		  // always iterate.
        		  TypedValueSequence tvs = new TypedValueSequence();
        		  tvs.bind((TypedValue)m_value);
        		  toReturn = tvs;
        	  }

        	  return toReturn;
          }
          else
              throw DynamicException.externalVariableTypeMismatch(staticType.toString(), m_name.toString(), m_type.toString());
      }

      /**
       * Holds the raw name, type and value strings of a string-built variable until init resolves
       * them.
       */
      private interface LexicalValue {
          String getName();
          String getType();
          String getValue();
      }

  }

}
