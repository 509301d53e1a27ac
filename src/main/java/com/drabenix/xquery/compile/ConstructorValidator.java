/*
 * Statically validates a constructed XML tree against the in-scope schemas and reports whether
 * validation must still run when the query executes. validate walks the constructor's nodes in
 * order and keeps a stack with one ValidationState per open element; each node's depth decides how
 * many states to close before the node is handled. An element resolves its declaration through the
 * parent's content model or a global declaration. Its xsi attributes are profiled before its other
 * attributes are checked against the attribute model, and literal text is checked against the
 * element's type. Static parts are annotated with schema types, while a computed name, value or
 * namespace marks the element's content dynamic, which turns off its completion checks and leads
 * validate to request run-time validation.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.parser.semtex.NullOutputSequence;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.validation.model.AnyContentModel;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;

import java.util.Iterator;

public class ConstructorValidator
{
  /**
   * Requires validationMode 0 or 2, and reads only the first length entries of nodes, in document
   * order. Returns true when some element was left dynamic or has a declaration with constraints,
   * so the constructed tree must be validated again at run time. Errors are reported through the
   * validation context.
   */
  public static boolean validate(StaticContext staticContext, ProtoNode[] nodes, int length, int validationMode)
    throws TLException
  {
    assert (staticContext != null) : "ConstructorValidator::validate(): staticContext is null.";
    assert (nodes != null) : "ConstructorValidator::validate(): nodes is null.";
    assert ((validationMode == 0) || (validationMode == 2)) : "ConstructorValidator::validate(): validation mode is either skip or unknown.";

    // One validation context serves the whole tree, holding the namespace scopes and the name
    // table that all helpers use.
    ValidationContext validationContext = new ValidationContext(staticContext, NullOutputSequence.getInstance(), staticContext.getInScopeSchemas());
    // Invariant kept by the loop: a node of depth d finds exactly d states on the stack, and the
    // top one is its parent element.
    Stack state = new Stack();
    // Shared by every element: validateElement clears attributeExistence before each element's
    // attributes, and elementAnnotation is reset before each attribute, so nothing carries over
    // from one element to the next.
    BitVector attributeExistence = new BitVector();
    ElementAnnotation elementAnnotation = new ElementAnnotation();
    boolean isDynamicCheckRequired = false;
    for (int i = 0; i < length; i++)
    {
      NodeExpression node = (NodeExpression)nodes[i].getConcreteNode();

      // close the elements that are not ancestors of the current node
      int depth = node.getDepth();
      // Pops until the stack holds depth states. Example: after an element at depth 2 (size
      // becomes 3) and its text at depth 3, a sibling at depth 2 pops once and leaves the two
      // ancestors.
      while (depth < state.getSize())
      {
        ValidationState s = (ValidationState)state.pop();

        // Content met after the element was pushed may have made it dynamic.
        isDynamicCheckRequired = (isDynamicCheckRequired) || (s.isDynamicVerificationRequired());
        // completeContent lets the closed element's content model check the state its children
        // left, and then annotate records the resolved declaration or xsi:type on the expression.
        s.completeContent(validationContext);
        s.annotate();
      }

      validationContext.scopeNamespaces(depth);

      ValidationState validationState = null;
      switch (node.getNodeType())
      {
      case 1:
        validationState = new ValidationState((ElementExpression)node);

        // The parent's processing model is the mode of its children; the outermost element takes
        // the constructor's mode.
        validateElement(staticContext, validationContext, (ElementExpression)node, validationState, (ValidationState)state.peek(), (state.isEmpty()) ? validationMode : ((ValidationState)state.peek()).m_processingModel, attributeExistence, elementAnnotation);

        // When the next node is content, or there is no next node, no attribute or namespace nodes
        // of this element follow, so its attribute set is complete and can be checked now.
        // Otherwise the check waits for the last of those nodes. The case then falls through to
        // the shared break.
        if ((i + 1 == length) || (nodes[(i + 1)].isContent()))
        {
          validationState.completeAttributes(validationContext, attributeExistence);
        }

      // Node types 4, 7 and 8 get no static check.
      case 4:
      case 7:
      case 8:
        break;
      case 2:
        // Attribute and namespace nodes belong to the element on top of the stack and use the same
        // end-of-attributes test.
        validateAttribute(validationContext, (AttributeExpression)node, (ValidationState)state.peek(), attributeExistence, elementAnnotation);

        if ((i + 1 == length) || (nodes[(i + 1)].isContent()))
        {
          ((ValidationState)state.peek()).completeAttributes(validationContext, attributeExistence);
        }

        break;
      case 3:
        validateText(validationContext, (ValidationState)state.peek(), (TextNodeExpression)node);

        break;
      case 13:
        NamespaceExpression namespaceExpression = (NamespaceExpression)node;
        if (!namespaceExpression.isDynamic())
        {
          // A static namespace node is mapped one level up, at the depth of the element that owns
          // it. A computed one makes that element's content dynamic.
          validationContext.mapNamespace(namespaceExpression.getPrefix(), ((LiteralExpression)namespaceExpression.getValue()).getValue(), namespaceExpression.getDepth() - 1);
        }
        else {
          ((ValidationState)state.peek()).m_isContentDynamic = true;
        }
        if ((i + 1 == length) || (nodes[(i + 1)].isContent()))
        {
          ((ValidationState)state.peek()).completeAttributes(validationContext, attributeExistence);
        }

        break;
      default:
        // Any other node kind is computed content, so the enclosing element, if there is one, can
        // no longer be checked statically.
        if (!state.isEmpty())
        {
          ((ValidationState)state.peek()).m_isContentDynamic = true;
        }
        break;
      }

      // Catches constraints, or a dynamic flag, that are already known when the element is pushed.
      isDynamicCheckRequired = (isDynamicCheckRequired) || ((validationState != null) && (validationState.isDynamicVerificationRequired()));

      // Only element nodes open a new level on the stack.
      if (validationState != null)
      {
        state.push(validationState);
      }
    }

    // Closes the elements still open after the last node, innermost first.
    while (!state.isEmpty())
    {
      ValidationState s = (ValidationState)state.pop();

      isDynamicCheckRequired = (isDynamicCheckRequired) || (s.isDynamicVerificationRequired());
      s.completeContent(validationContext);
      s.annotate();

      // When the outermost element had no declaration and got the permissive fallback, the result
      // is reset to false, whatever its descendants required.
      if ((state.isEmpty()) && (s.m_isNotValidated))
      {
        isDynamicCheckRequired = false;
      }

    }

    return isDynamicCheckRequired;
  }

  /**
   * Resolves the declaration for a statically named element. It uses the parent's content model
   * when there is one, and otherwise a global element declaration. The state gets its component,
   * its content model and its attribute model, and then its static attributes are checked. Returns
   * the element's processing model, the mode of its children. A mode of 1 skips all of this
   * work.
   */
  private static int validateElement(StaticContext staticContext, ValidationContext validationContext, ElementExpression elementExpression, ValidationState validationState, ValidationState parentState, int validationMode, BitVector attributeExistence, ElementAnnotation elementAnnotation)
    throws TLException
  {
    assert (validationContext != null) : "ConstructorValidator::validateAttribute(): validationContext is null.";
    assert (validationContext != null) : "ConstructorValidator::validateElement(): validationContext is null.";
    assert (elementExpression != null) : "ConstructorValidator::validateElement(): elementExpression is null.";
    assert (validationState != null) : "ConstructorValidator::validateElement(): validationState is null.";
    assert (attributeExistence != null) : "ConstructorValidator::validateElement(): attributeExistence is null.";
    assert (elementAnnotation != null) : "ConstructorValidator::validateElement(): elementAnnotation is null.";

    if (validationMode != 1)
    {
      ValidationDocument inScopeSchemas = validationContext.getValidationDocument();

      Sequence nameSequence = elementExpression.getName();
      // Only a literal name can be looked up; a computed name goes to the else branch.
      if ((nameSequence != null) && (nameSequence.isStatic()))
      {
        XSQName xsQName = (XSQName)((LiteralExpression)nameSequence).getValue();
        // Gets the QName for this URI and local name from the shared name table.
        QName name = validationContext.getNameTable().get(xsQName.getNamespaceURI(), xsQName.getLocalName());

        Element element = null;

        SchemaComponent schemaComponent = null;
        ContentModel contentModel = null;
        ContentModelState contentModelState = null;
        if (parentState != null)
        {
          schemaComponent = parentState.m_component;
          contentModel = parentState.m_contentModel;
          contentModelState = parentState.m_contentModelState;
        }

        if (parentState != null && parentState.m_isContentDynamic)
        {
          // After computed content the parent's content model state is unknown, so the element
          // is left to run time.
          validationState.m_isContentDynamic = true;
          return validationState.m_processingModel;
        }

        if (schemaComponent != null)
        {
          if (contentModel != null)
          {
            // Feeds this element's name to the parent's content model and advances the parent's
            // state. That state then gives the matched declaration and the mode this element uses.
            contentModel.accept(validationContext, schemaComponent, contentModelState, name);

            if (contentModelState != null)
            {
              validationState.m_component = contentModelState.getCurrentScope();
              validationState.m_processingModel = contentModelState.getProcessingModel();
            }
            else
            {
              // With no parent state to ask, the element gets mode 2, and a global declaration is
              // looked up below.
              validationState.m_component = null;
              validationState.m_processingModel = 2;
            }

            // Falls back to a global declaration when the parent's model matched no specific one.
            if (validationState.m_component == null)
            {
              validationState.m_component = inScopeSchemas.getElement(name, null);
            }

            element = (Element)validationState.m_component;
          }
          else
          {
            validationState.m_component = inScopeSchemas.getElement(name, null);
            element = (Element)validationState.m_component;
          }
        }
        else
        {
          validationState.m_component = inScopeSchemas.getElement(name, null);
          element = (Element)validationState.m_component;
        }

        // Only mode 0 reports an element without a declaration; other modes go on without an
        // error.
        if ((validationState.m_component == null) && (validationMode == 0))
        {
          validationContext.error(ValidationConstraint.unknownElement(elementExpression.getLexicalValue().toString()));
        }

        // Without a declaration, an anyType element with an AnyContentModel of mode 2 is built and
        // made permissive, with no attribute model, so its children and attributes meet no
        // constraints. m_isNotValidated lets validate drop the run-time check when this is the
        // outermost element.
        if (element == null)
        {
          element = new Element(name, BasicTypes.XS_ANY_TYPE);

          element.setContentModel(AnyContentModel.getInstance(2));
          element.makePermissive();

          validationState.m_component = element;
          validationState.m_processingModel = 2;
          validationState.m_attributeModel = null;
          validationState.m_isNotValidated = true;
        }
        else
        {
          validationState.m_attributeModel = element.getAttributeModel();
        }

        validationState.m_element = element;

        assert (validationState.m_component != null) : "ConstructorValidator::validateElement(): no component associated.";

        // Each element gets a fresh content model state, which its children will advance.
        ContentModel elementContentModel = element.getContentModel();
        if (elementContentModel != null)
        {
          validationState.m_contentModel = elementContentModel;
          validationState.m_contentModelState = elementContentModel.newContext();
        }

        Iterator i = elementExpression.getNamespaces();
        while (i.hasNext())
        {
          NamespaceExpression namespaceExpression = (NamespaceExpression)i.next();

          if (!namespaceExpression.isDynamic())
          {
            // Static namespace declarations on the element are mapped at the element's own depth.
            validationContext.mapNamespace(namespaceExpression.getPrefix(), ((LiteralExpression)namespaceExpression.getValue()).getValue(), elementExpression.getDepth());
          }
          else {
            validationState.m_isContentDynamic = true;
          }

        }

        // All attributes are profiled first, because an xsi:type may replace the component,
        // content model and attribute model that the other attributes are then validated against.
        // xsi:nil must also be known before any text is checked.
        Iterator j = elementExpression.getAttributes();
        while (j.hasNext())
        {
          profileAttribute(staticContext, validationContext, validationState, (AttributeExpression)j.next());
        }

        attributeExistence.clear();

        // Skipped once a namespace or xsi value is computed, because the attribute model in force
        // is then unknown.
        if (!validationState.m_isContentDynamic)
        {
          Iterator k = elementExpression.getAttributes();

          while (k.hasNext())
          {
            elementAnnotation.reset();
            validateAttribute(validationContext, (AttributeExpression)k.next(), validationState, attributeExistence, elementAnnotation);
          }
        }

      }
      else
      {
        // A computed name leaves both this element and its parent to run time, since the parent's
        // content model cannot be advanced with an unknown name.
        if (parentState != null)
        {
          parentState.m_isContentDynamic = true;
        }
        validationState.m_isContentDynamic = true;
      }

    }

    return validationState.m_processingModel; }

  /**
   * Checks a literal text child against its parent element. A nilled element may hold only
   * whitespace. Element-only content rejects text that is not whitespace. Simple or mixed content
   * is validated and annotated. Computed text is left to run time.
   */
  private static void validateText(ValidationContext validationContext, ValidationState validationState, TextNodeExpression textNodeExpression) throws TLException {
    assert (validationContext != null) : "ConstructorValidator::validateText(): validationContext is null.";
    assert (validationState != null) : "ConstructorValidator::validateText(): validationState is null.";
    assert (textNodeExpression != null) : "ConstructorValidator::validateText(): elementExpression is null.";

    // Text under an element with no component, or in mode 1, is also marked dynamic instead of
    // being checked.
    if (!textNodeExpression.isDynamic())
    {
      if (validationState.m_isXSINilTrue)
      {
        if (!textNodeExpression.isAllWhiteSpace())
          validationContext.error(ValidationConstraint.nonEmptyNilledElement(validationState.toString()));
      }
      else if ((validationState.m_component != null) && (validationState.m_processingModel != 1))
      {
        if (!validationState.m_component.testOption(512))
        {
          if (!textNodeExpression.isAllWhiteSpace())
            validationContext.error(ValidationConstraint.textNotValid(validationState.m_component.toString(), textNodeExpression.getLexicalValue().toString()));
        }
        else {
          CharArrayReference s = ((LiteralExpression)textNodeExpression.getValue()).getValue();
          // The literal is validated with a throwaway annotation, and the text node is then
          // annotated with the type that getTypeComponent picks.
          validationState.m_component.validateSemantics(validationContext, s, new ElementAnnotation());
          textNodeExpression.annotate(validationState.getTypeComponent());
        }
      } else
        validationState.m_isContentDynamic = true;
    }
    else
    {
      validationState.m_isContentDynamic = true;
    }
  }

  /**
   * Validates one attribute of the element in validationState, records it in attributeExistence
   * and writes its declared type into typeAnnotation. xsi attributes are skipped here because
   * profileAttribute handles them. A static name with a static value is validated fully. A static
   * name with a computed value only gets its declaration looked up, and the value's static type
   * decides whether the annotation can be fixed now. A computed name is left alone.
   */
  private static void validateAttribute(ValidationContext validationContext, AttributeExpression attributeExpression, ValidationState validationState, BitVector attributeExistence, TypeAnnotation typeAnnotation)
    throws TLException
  {
    assert (validationContext != null) : "ConstructorValidator::validateAttribute(): validationContext is null.";
    assert (validationState != null) : "ConstructorValidator::validateAttribute(): validationState is null.";
    assert (attributeExpression != null) : "ConstructorValidator::validateAttribute(): attributeExpression is null.";
    assert (attributeExistence != null) : "ConstructorValidator::validateAttribute(): attributeExistence is null.";
    assert (typeAnnotation != null) : "ConstructorValidator::validateAttribute(): typeAnnotation is null.";

    Sequence nameSequence = attributeExpression.getName();
    Sequence valueSequence = attributeExpression.getValue();
    boolean isDynamic = (nameSequence == null) || (!nameSequence.isStatic()) || (valueSequence == null) || (!valueSequence.isStatic());

    if (!attributeExpression.isXSIAttribute())
    {
      // Reset so that the type found for an earlier attribute is not reused.
      typeAnnotation.reset();

      if (!isDynamic)
      {
        QNameTable nameTable = validationContext.getNameTable();
        XSQName attributeName = (XSQName)((LiteralExpression)nameSequence).getValue();
        QName name = nameTable.get(attributeName.getNamespaceURI(), attributeName.getLocalName());
        CharArrayReference value = ((LiteralExpression)valueSequence).getValue();

        if (validationState.m_attributeModel != null)
        {
          validationState.m_attributeModel.validate(validationContext, validationContext.getValidationDocument(), name, value, attributeExistence, typeAnnotation);

          attributeExpression.annotate(typeAnnotation.getSchemaType());
        }
        else if (validationState.m_processingModel == 0)
        {
          // With no attribute model, only mode 0 reports the attribute; other modes accept it.
          validationContext.error(ValidationConstraint.unknownAttribute(name.toString(), validationState.toString()));
        }

      }
      else if ((nameSequence != null) && (nameSequence.isStatic()))
      {
        QNameTable nameTable = validationContext.getNameTable();
        XSQName attributeName = (XSQName)((LiteralExpression)nameSequence).getValue();
        QName name = nameTable.get(attributeName.getNamespaceURI(), attributeName.getLocalName());

        if (validationState.m_attributeModel != null)
        {
          // validateNoValue finds the declaration and marks the attribute as present without a
          // value to check.
          validationState.m_attributeModel.validateNoValue(validationContext, validationContext.getValidationDocument(), name, attributeExistence, typeAnnotation);

          ItemType expectedType = ItemTypeFactory.getItemType(typeAnnotation.getSchemaType());
          SequenceType actualType = valueSequence.getSequenceType();

          // Example: for an attribute declared as an integer, a value expression typed as exactly
          // one integer is annotated now. A value that may hold several items, or whose type does
          // not match, makes the element dynamic.
          if ((actualType.matchesItemType(expectedType)) && (!actualType.mayBeMultiple()))
          {
            attributeExpression.annotate(typeAnnotation.getSchemaType());
          }
          else
            validationState.m_isContentDynamic = true;
        }
        else if (validationState.m_processingModel == 0)
        {
          validationContext.error(ValidationConstraint.unknownAttribute(name.toString(), validationState.toString()));
        }

      }

    }

  }

  /**
   * Handles an element's xsi attributes before its other attributes. xsi:nil sets the nilled flag,
   * xsi:type swaps in the named type's component and models, and the two schema location hints are
   * accepted; any other xsi name is an error. Other attributes pass through untouched, and a
   * computed xsi value makes the element's content dynamic.
   */
  private static void profileAttribute(StaticContext staticContext, ValidationContext validationContext, ValidationState validationState, AttributeExpression attributeExpression)
    throws TLException
  {
    assert (staticContext != null) : "ConstructorValidator::validateAttribute(): staticContext is null.";
    assert (validationContext != null) : "ConstructorValidator::validateAttribute(): validationContext is null.";
    assert (validationState != null) : "ConstructorValidator::validateAttribute(): validationState is null.";
    assert (attributeExpression != null) : "ConstructorValidator::validateAttribute(): attributeExpression is null.";

    Sequence nameSequence = attributeExpression.getName();
    Sequence valueSequence = attributeExpression.getValue();
    boolean valueIsStatic = valueSequence.isStatic();

    if (attributeExpression.isXSIAttribute())
    {
      assert (nameSequence.isStatic()) : "ConstructorValidator::profileAttribute(): name is not static.";

      QNameTable nameTable = validationContext.getNameTable();
      XSQName xsQName = (XSQName)((LiteralExpression)nameSequence).getValue();
      QName name = nameTable.get(xsQName.getNamespaceURI(), xsQName.getLocalName());
      CharArrayReference localName = name.getLocalName();

      if (localName.equals("nil"))
      {
        if (valueIsStatic)
        {
          CharArrayReference value = ((LiteralExpression)valueSequence).getValue();

          // XSDBoolean.parse returns null for text that is not a boolean, which is reported as a
          // simple type error.
          Boolean result = XSDBoolean.parse(value, false);

          if (result == null)
          {
            validationContext.error(ValidationConstraint.simpleTypeValidation(validationState.toString(), value.toString(), BasicTypes.XS_BOOLEAN.toString()));
          }
          else
          {
            validationState.m_isXSINilTrue = result.booleanValue();

            // The nillable check runs for either parsed value, true or false.
            if (!validationState.m_element.isNillable())
            {
              validationContext.error(ValidationConstraint.notNillable(value.toString(), validationState.toString()));
            }
          }

        }
        else
        {
          validationState.m_isContentDynamic = true;
        }
      }
      else if (localName.equals("type"))
      {
        // Set even when the value is computed.
        validationState.m_isXSITypeApplied = true;

        if (valueIsStatic)
        {
          CharArrayReference value = ((LiteralExpression)valueSequence).getValue();

          // Resolved at the depth of the owning element, one above the attribute, so the element's
          // namespace declarations are in scope.
          QName typeName = resolve(staticContext, validationContext, value, attributeExpression.getDepth() - 1);

          SchemaComponent component = typeName != null ? validationContext.getValidationDocument().getType(typeName) : null;
          if (component == null)
          {
            validationContext.error(ValidationConstraint.unknownType(validationState.toString(), value.toString()));
          }
          else
          {
            // From here on the element is checked against this type: a fresh content model state
            // and the type's attribute model replace those of the declaration.
            validationState.m_component = component;
            validationState.m_contentModel = component.getContentModel();
            validationState.m_contentModelState = (validationState.m_contentModel != null) ? validationState.m_contentModel.newContext() : null;
            validationState.m_attributeModel = component.getAttributeModel();

            // Only a type other than the declaration's own base needs the blocking and derivation
            // checks.
            if ((validationState.m_element != null) && (component != validationState.m_element.getBase()))
            {
              checkBlockedSubstitution(validationContext, validationState.m_element, component);

              if (!component.isDerivedFrom(validationState.m_element.getBase()))
              {
                validationContext.error(ValidationConstraint.illegalDerivation(validationState.toString(), component.toString()));
              }
            }

          }

        }
        else
        {
          validationState.m_isContentDynamic = true;
        }

      }
      else if ((!localName.equals("noNamespaceSchemaLocation")) && (!localName.equals("schemaLocation")))
      {
        validationContext.error(ValidationConstraint.unknownAttribute(name.toString(), validationState.toString()));
      }
    }
  }

  /**
   * Turns a lexical QName into a name-table QName, using the prefixes in scope at depth and then
   * the static context. Returns null for null, blank or malformed text and for an unbound prefix;
   * an unbound prefix draws a warning, not an error.
   */
  private static QName resolve(StaticContext staticContext, ValidationContext validationContext, CharArrayReference lexical, int depth)
    throws TLException
  {
    assert (staticContext != null) : "ConstructorValidator::resolve(): staticContext is null.";
    assert (validationContext != null) : "ConstructorValidator::resolve(): validationContext is null.";

    if (lexical != null)
    {
      boolean nameDecoded = true;
      CharArrayReference nsURI = null;
      CharArrayReference localName = null;
      CharArrayReference prefix = null;
      CharArrayReference copy = null;
      try
      {
        copy = Strings.trim(lexical);

        int length = copy.length();
        if (length == 0)
        {
          return null;
        }

        // Example: " xs:int " trims to "xs:int", length 6, colonIndex 2. The prefix characters 'x'
        // and 's' are checked, 'i' at index 3 must start a name, and 'n' and 't' are checked from
        // index 4.
        int colonIndex = copy.indexOf(':');
        if (colonIndex > 0)
        {
          nameDecoded = CharacterClasses.isLegalNameStart(copy.charAt(0));
          int j = 1;
          while ((nameDecoded) && (j < colonIndex))
          {
            nameDecoded = CharacterClasses.isNameCharacter(copy.charAt(j));
            j++;
          }

          // The part after the colon must be non-empty and must start with a name-start character.
          nameDecoded = (nameDecoded) && (colonIndex + 1 < length) && (CharacterClasses.isLegalNameStart(copy.charAt(colonIndex + 1)));
          j = colonIndex + 2;
          while ((nameDecoded) && (j < length))
          {
            nameDecoded = CharacterClasses.isNameCharacter(copy.charAt(j));
            j++;
          }

          if (nameDecoded)
          {
            prefix = copy.getSubSequence(0, colonIndex);
            // Prefixes declared in the constructor take precedence over those of the static
            // context.
            nsURI = validationContext.getInScopePrefixes().get(validationContext, prefix, depth);
            if (nsURI == null)
            {
              nsURI = staticContext.resolve(prefix);
            }

            if (nsURI == null)
            {
              validationContext.warning(ValidationConstraint.invalidQnamePrefix(prefix.toString(), lexical.toString()));

              nameDecoded = false;
            }
            else
            {
              localName = copy.getSubSequence(colonIndex + 1, length);
            }

          }

        }
        else
        {
          // Without a colon at index 1 or later, the whole text is checked as a local name, and
          // the namespace comes from the lookup with a null prefix.
          nameDecoded = CharacterClasses.isLegalNameStart(copy.charAt(0));
          int j = 1;
          while ((nameDecoded) && (j < length))
          {
            nameDecoded = CharacterClasses.isNameCharacter(copy.charAt(j));
            j++;
          }

          if (nameDecoded)
          {
            nsURI = validationContext.getInScopePrefixes().get(validationContext, null, depth);
            localName = copy.copy(false);
          }

        }

        if (!nameDecoded)
        {
          return null;
        }

        // The name table is read before the finally block releases the buffers.
        return validationContext.getNameTable().get(nsURI, localName);
      }
      finally
      {
        // Each trimmed or sliced buffer is released on every exit path, including the early
        // returns.
        if (copy != null)
        {
          copy.release();

          copy = null;
        }

        if (prefix != null)
        {
          prefix.release();

          prefix = null;
        }

        if (localName != null)
        {
          localName.release();

          localName = null;
        }
      }
    }

    return null;
  }

  /**
   * Reports when the derivation from base (the element's declaration) to derived (the xsi:type)
   * uses a blocked method. The chain walked runs from derived through each getBase() up to, but
   * not including, the base of base's own base, or to the root when that is null.
   */
  private static void checkBlockedSubstitution(ValidationContext validationContext, SchemaComponent base, SchemaComponent derived)
    throws TLException
  {
    assert (validationContext != null) : "ConstructorValidator::checkBlockedSubstitution(): validationContext is null.";
    assert (base != null) : "ConstructorValidator::checkBlockedSubstitution(): base is null.";
    assert (derived != null) : "ConstructorValidator::checkBlockedSubstitution(): derived is null.";

    SchemaComponent stopDerivation = base.getBase();
    if (stopDerivation != null)
    {
      stopDerivation = stopDerivation.getBase();
    }

    boolean restriction = false;
    boolean extension = false;
    boolean isBlocked = false;

    SchemaComponent current = derived;
    while ((current != null) && (current != stopDerivation))
    {
      // A type that blocks restriction ends the walk when a more derived step has already used
      // restriction.
      if ((restriction) && (current.isRestrictionBlocked()))
      {
        isBlocked = true;
        break;
      }

      restriction = (restriction) || (current.isDerivedByRestriction());
      extension = (extension) || (current.isDerivedByExtension());

      current = current.getBase();
    }
    // After the walk, base's own blocks apply to any restriction or extension seen on the chain,
    // and both cases report extensionBlocked. Example: derived D extends the declared type T; the
    // walk visits D, which sets extension, then T, and stops at T's base; if base blocks
    // extension, the error is raised.
    if ((!isBlocked) && ((restriction) && (base.isRestrictionBlocked()) || (extension) && (base.isExtensionBlocked())))
    {
      isBlocked = true;
    }

    if (isBlocked)
    {
      validationContext.error(ValidationConstraint.extensionBlocked(base.toString(), derived.toString()));
    }
  }

  /**
   * Per-element state kept on validate's stack while the element is open. It holds the resolved
   * declaration and component, the content model and the running state that children advance, the
   * attribute model and the mode passed to children. Flags record computed content, xsi:nil,
   * xsi:type and a missing declaration.
   */
  private static final class ValidationState {
    private final ElementExpression m_elementExpression;
    private Element m_element;
    /**
     * The element declaration or, after xsi:type, the named type; used for text checks and
     * annotation.
     */
    private SchemaComponent m_component;
    private ContentModel m_contentModel;
    private ContentModelState m_contentModelState;
    /**
     * Starts at 2. Mode 1 makes validateElement skip children, and mode 0 makes unknown elements
     * and attributes errors.
     */
    private int m_processingModel;
    private AttributeModel m_attributeModel;
    /**
     * Once true, attribute and content completion checks are skipped, and the element needs
     * run-time validation.
     */
    private boolean m_isContentDynamic;
    private boolean m_isXSINilTrue;
    private boolean m_isXSITypeApplied;
    private boolean m_isNotValidated;

    private ValidationState(ElementExpression expression) { assert (expression != null) : "ConstructorValidator(): elementExpression is null.";

      this.m_elementExpression = expression;

      this.m_processingModel = 2; }

    public final String toString()
    {
      return this.m_elementExpression.getLexicalValue().toString();
    }

    /**
     * With xsi:type, the expression gets a new Element that pairs the declared name with the type;
     * otherwise it gets the component itself.
     */
    public final void annotate()
    {
      if (this.m_component != null) {
        if (this.m_isXSITypeApplied)
          this.m_elementExpression.annotate(new Element(this.m_element != null ? this.m_element.getName() : null, this.m_component));
        else
          this.m_elementExpression.annotate(this.m_component);
      }
    }

    /**
     * A declaration with any constraints also needs run-time checking, even when all of its
     * content is static.
     */
    public final boolean isDynamicVerificationRequired()
    {
      if (this.m_component != null)
      {
        Iterator constraints = this.m_element.getConstraints();
        return (this.m_isContentDynamic) || (constraints != null) && (constraints.hasNext());
      }

      return this.m_isContentDynamic;
    }

    /**
     * Without xsi:type, m_component is a declaration, so its base is taken as the type.
     */
    public final SchemaComponent getTypeComponent()
    {
      return this.m_isXSITypeApplied ? this.m_component : this.m_component.getBase();
    }

    /**
     * Checks the attributes recorded in attributeExistence against the model; skipped when content
     * is dynamic, because some attributes were then never recorded.
     */
    public final void completeAttributes(ValidationContext validationContext, BitVector attributeExistence)
      throws TLException
    {
      assert (validationContext != null) : "ConstructorValidator::complete(): validationContext is null.";
      assert (attributeExistence != null) : "ConstructorValidator::complete(): attributeExistence is null.";

      if ((this.m_attributeModel != null) && (!this.m_isContentDynamic))
      {
        this.m_attributeModel.checkIsComplete(validationContext, attributeExistence);
      }
    }

    /**
     * Skipped for dynamic content, whose children were not all fed to the content model.
     */
    public final void completeContent(ValidationContext validationContext)
      throws TLException
    {
      assert (validationContext != null) : "ConstructorValidator::complete(): validationContext is null.";

      if (this.m_contentModel != null && !this.m_isContentDynamic)
      {
        this.m_contentModel.complete(validationContext, this.m_component, this.m_contentModelState);
      }
    }
  }
}
