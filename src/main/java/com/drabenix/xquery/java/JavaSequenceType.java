package com.drabenix.xquery.java;

import com.drabenix.xquery.compile.types.SequenceType;

import java.util.Iterator;

/**
 * The sequence type of an argument or of the result of a Java function, together with the way
 * its values are bound to Java: as primitives (and Strings), as DOM nodes, or as objects.
 */
public class JavaSequenceType extends SequenceType
{
    /**
     * Values are bound to Java primitives, or to String for the other types.
     */
    public static final int PRIMITIVE_BINDING = 0;
    /**
     * Values are bound to org.w3c.dom nodes.
     */
    public static final int DOM_BINDING = 1;
    /**
     * Values are bound to Java objects (Boolean, BigDecimal, Calendar, String...).
     */
    public static final int OBJECT_BINDING = 2;

    /**
     * One of PRIMITIVE_BINDING, DOM_BINDING or OBJECT_BINDING.
     */
    private final int m_bindingMethod;

    /**
     * Creates a Java sequence type.
     * @param type The XQuery sequence type. Never <code>null</code>.
     * @param bindingMethod One of PRIMITIVE_BINDING, DOM_BINDING or OBJECT_BINDING.
     */
    public JavaSequenceType(SequenceType type, int bindingMethod)
    {
        super(type);
        // The range check holds only while the three constants stay consecutive from
        // PRIMITIVE_BINDING to OBJECT_BINDING.
        assert bindingMethod >= PRIMITIVE_BINDING && bindingMethod <= OBJECT_BINDING : "JavaSequenceType::<init>: invalid binding method.";
        m_bindingMethod = bindingMethod;
    }

    /**
     * Returns how values of this type are bound to Java.
     * @return PRIMITIVE_BINDING, DOM_BINDING or OBJECT_BINDING.
     */
    public final int getBindingMethod()
    {
        return m_bindingMethod;
    }

    /**
     * Returns the Java class that a value of this type is bound to, as the argument converters
     * of the binding method pass it.
     * @return The bound class.
     */
    public final Class getBinding()
    {
        switch (m_bindingMethod)
        {
            case PRIMITIVE_BINDING:
            {
                Class component = getPrimitiveBinding(getBasicType());
                // Several values are passed as a one-dimensional array.
                return isSingle() ? component : java.lang.reflect.Array.newInstance(component, 0).getClass();
            }
            case DOM_BINDING:
                // Several nodes are passed as an Iterator rather than an array.
                return isSingle() ? getNodeBinding(getNodeType()) : Iterator.class;
            default:
                // Covers OBJECT_BINDING.
                return isSingle() ? getObjectBinding(getBasicType()) : Iterator.class;
        }
    }

    /**
     * Returns the org.w3c.dom interface a node of the given kind is bound to.
     * @param nodeType The node kind (1 element, 2 attribute, 3 text, 4 CDATA section,
     * 7 processing instruction, 8 comment, 9 document).
     * @return The DOM interface; org.w3c.dom.Node for any other kind.
     */
    public static Class getNodeBinding(int nodeType)
    {
        // The numbers are the org.w3c.dom.Node type constants; kinds such as 5, 6, 10, 11 and 12
        // fall back to Node.
        switch (nodeType)
        {
            case 1:
                return org.w3c.dom.Element.class;
            case 2:
                return org.w3c.dom.Attr.class;
            case 3:
                return org.w3c.dom.Text.class;
            case 4:
                return org.w3c.dom.CDATASection.class;
            case 7:
                return org.w3c.dom.ProcessingInstruction.class;
            case 8:
                return org.w3c.dom.Comment.class;
            case 9:
                return org.w3c.dom.Document.class;
            default:
                return org.w3c.dom.Node.class;
        }
    }

    /**
     * Maps a basic type to its primitive binding, as PrimitiveArgumentConverter does.
     */
    private static Class getPrimitiveBinding(int basicType)
    {
        // Each type with no case here is passed as a String.
        switch (basicType)
        {
            case 12:
                return boolean.class;
            case 13:
                return byte.class;
            case 18:
                return double.class;
            case 22:
                return float.class;
            case 32:
                return int.class;
            case 35:
                return long.class;
            case 47:
                return short.class;
            default:
                return String.class;
        }
    }

    /**
     * Maps a basic type to its object binding, as ObjectArgumentConverter does.
     */
    private static Class getObjectBinding(int basicType)
    {
        // Several basic types share a class here; a new case must agree with
        // ObjectArgumentConverter, or the bound class will differ from the value passed.
        switch (basicType)
        {
            case 11:
            case 28:
                return byte[].class;
            case 12:
                return Boolean.class;
            case 13:
                return Byte.class;
            case 14:
            case 15:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 49:
                return java.util.Calendar.class;
            case 17:
                return java.math.BigDecimal.class;
            case 18:
                return Double.class;
            case 22:
                return Float.class;
            case 32:
            case 54:
                return Integer.class;
            case 33:
            case 38:
            case 41:
            case 42:
            case 45:
            case 53:
                return java.math.BigInteger.class;
            case 35:
            case 52:
                return Long.class;
            case 47:
            case 51:
                return Short.class;
            default:
                return String.class;
        }
    }
}
