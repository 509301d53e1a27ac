package com.drabenix.validation.exception;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;

/**
 * The violations of schema validity constraints. Every factory returns a
 * {@link ValidationException} whose message starts with the XQuery error
 * code, so a failed validation can be told from other errors.
 */
public final class ValidationConstraint
{
    /**
     * An element is not declared.
     */
    public static final TLException unknownElement(String element)
    {
        // Each factory has its own code, numbered in declaration order from xq-validation-00000.
        // The message text begins with the XQuery error code, XQDY0027 for most violations.
        return create("xq-validation-00000",
            "XQDY0027: The element {0} is not declared in the in-scope schemas.",
            new Object[] { element });
    }

    /**
     * An attribute is not declared for an element.
     */
    public static final TLException unknownAttribute(String attribute, String element)
    {
        return create("xq-validation-00001",
            "XQDY0027: The attribute {0} is not allowed on the element {1}.",
            new Object[] { attribute, element });
    }

    /**
     * A type named by xsi:type is not defined.
     */
    public static final TLException unknownType(String element, String type)
    {
        // The arguments keep the parameter order, but the message uses the type {1} before the
        // element {0}. Reordering the array would change the text.
        return create("xq-validation-00002",
            "XQDY0027: The type {1} given for the element {0} is not defined.",
            new Object[] { element, type });
    }

    /**
     * A value does not conform to its simple type.
     */
    public static final TLException simpleTypeValidation(String owner, String value, String type)
    {
        return create("xq-validation-00003",
            "XQDY0027: The value \"{1}\" of {0} is not a valid {2}.",
            new Object[] { owner, value, type });
    }

    /**
     * xsi:nil is used on an element that is not nillable.
     */
    public static final TLException notNillable(String value, String element)
    {
        // Here the xsi:nil value is the first argument and the element the second, the reverse of
        // most factories.
        return create("xq-validation-00004",
            "XQDY0027: xsi:nil=\"{0}\" is used on the element {1}, which is not nillable.",
            new Object[] { value, element });
    }

    /**
     * A nilled element has content.
     */
    public static final TLException nonEmptyNilledElement(String element)
    {
        return create("xq-validation-00005",
            "XQDY0027: The element {0} is nilled but has content.",
            new Object[] { element });
    }

    /**
     * Text appears where the content model allows none.
     */
    public static final TLException textNotValid(String component, String text)
    {
        return create("xq-validation-00006",
            "XQDY0027: The text \"{1}\" is not allowed in the content of {0}.",
            new Object[] { component, text });
    }

    /**
     * An xsi:type is not derived from the declared type.
     */
    public static final TLException illegalDerivation(String element, String type)
    {
        return create("xq-validation-00007",
            "XQDY0027: The type {1} given for the element {0} is not derived from its declared type.",
            new Object[] { element, type });
    }

    /**
     * A derivation or substitution is blocked.
     */
    public static final TLException extensionBlocked(String base, String derived)
    {
        return create("xq-validation-00008",
            "XQDY0027: The use of {1} in place of {0} is blocked.",
            new Object[] { base, derived });
    }

    /**
     * A QName value uses an unbound prefix.
     */
    public static final TLException invalidQnamePrefix(String prefix, String value)
    {
        // The prefix is the first argument and the whole QName value the second.
        return create("xq-validation-00009",
            "XQDY0027: The prefix {0} of the QName {1} is not bound.",
            new Object[] { prefix, value });
    }

    /**
     * An element is not allowed at this point of a content model.
     */
    public static final TLException unexpectedElement(String element, String parent)
    {
        return create("xq-validation-00010",
            "XQDY0027: The element {0} is not allowed here in the content of {1}.",
            new Object[] { element, parent });
    }

    /**
     * The content of an element ends before its content model is satisfied.
     */
    public static final TLException incompleteContent(String element)
    {
        return create("xq-validation-00011",
            "XQDY0027: The content of {0} is incomplete.",
            new Object[] { element });
    }

    /**
     * A required attribute is missing.
     */
    public static final TLException missingAttribute(String attribute)
    {
        return create("xq-validation-00012",
            "XQDY0027: The required attribute {0} is missing.",
            new Object[] { attribute });
    }

    /**
     * A fixed value is not matched.
     */
    public static final TLException fixedValueMismatch(String owner, String value, String fixed)
    {
        // {1} is the value found and {2} the fixed value it had to equal.
        return create("xq-validation-00013",
            "XQDY0027: The value \"{1}\" of {0} does not match its fixed value \"{2}\".",
            new Object[] { owner, value, fixed });
    }

    /**
     * A schema document could not be compiled.
     */
    public static final TLException schemaError(String message)
    {
        // Schema compilation failures carry XQST0059 rather than XQDY0027, so they can be told
        // apart from violations found in an instance.
        return create("xq-validation-00014",
            "XQST0059: The schema could not be compiled: {0}",
            new Object[] { message });
    }

    /**
     * An element is abstract.
     */
    public static final TLException abstractElement(String element)
    {
        return create("xq-validation-00015",
            "XQDY0027: The element {0} is abstract.",
            new Object[] { element });
    }

    /**
     * The content being validated is not a single element or document.
     */
    public static final TLException invalidValidationRoot()
    {
        // A wrong kind of argument is reported under XQTY0030. The message has no holes, so an
        // empty array is passed.
        return create("xq-validation-00016",
            "XQTY0030: The argument of validate must be exactly one document or element node.",
            new Object[0]);
    }

    /**
     *      A key or unique value occurs twice.
     */
    public static final TLException duplicateKey(String constraint, String value)
    {
        // The brackets mark the ends of the value, which keeps an empty or space-padded key value
        // visible in the message.
        return create("xq-validation-00017",
            "XQDY0027: The value [{1}] occurs more than once for the identity constraint {0}.",
            new Object[] { constraint, value });
    }

    /**
     *      A key field is absent, or a field matches more than one node.
     */
    public static final TLException keyFieldInvalid(String constraint)
    {
        return create("xq-validation-00018",
            "XQDY0027: A field of the identity constraint {0} is absent or not unique.",
            new Object[] { constraint });
    }

    /**
     *      A keyref value has no matching key.
     */
    public static final TLException keyrefNotFound(String constraint, String value)
    {
        return create("xq-validation-00019",
            "XQDY0027: The value [{1}] of the key reference {0} matches no key.",
            new Object[] { constraint, value });
    }

    /**
     * Every factory goes through here, so every violation is a Violation, typed for callers as
     * TLException.
     */
    private static TLException create(String code, String messageFormat, Object[] args)
    {
        return new Violation(code, messageFormat, args);
    }

    /**
     * A validation exception with a code, message and arguments.
     */
    private static final class Violation extends ValidationException
    {
        /**
         * Private, so only the factories of this class create it.
         */
        private Violation(String code, String messageFormat, Object[] args)
        {
            super(code, messageFormat, args);
        }
    }

    /**
     * No instances; the class only holds static factories.
     */
    private ValidationConstraint()
    {
    }
}
