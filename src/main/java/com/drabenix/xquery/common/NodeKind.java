package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.TypedValue;

/**
 * A class for constants representing XML entity kinds.
 */
public final class NodeKind {


  // XQuery literals for XML entity kinds:

  public static final CharString DOCUMENT_NODE = new CharString("document-node");
  /**
   * These literals are returned by reference, so callers must not modify them.
   */
  public static final CharString ELEMENT     = new CharString("element");
  public static final CharString ATTRIBUTE   = new CharString("attribute");
  public static final CharString TEXT        = new CharString("text");
  public static final CharString COMMENT     = new CharString("comment");
  public static final CharString NODE        = new CharString("node");
  public static final CharString CDATA       = new CharString("cdata");
  public static final CharString PROCESSING_INSTRUCTION = new CharString("processing-instruction");

  public static final CharString BINARY      = new CharString("binary");

  /**
   * Attaches literal corresponding to XML entity kind to the supplied typed
   * value.
   *
   * @param kind XML entity kind.
   * @param typedValue Typed value to attach literal to.
   */
  public static final void attach(final int kind,
                                  TypedValue typedValue) {

    // Only the assertion guards this; with assertions disabled, a null argument fails on the first
    // attach or makeEmpty call.
    assert typedValue != null : "NodeKind::attach(): typedValue is null.";

    // The case numbers match the DOM Node type codes for element, attribute, text, CDATA,
    // processing instruction, comment and document; 17 and 18 are outside that set.
    switch (kind) {
      case 9: // document
        typedValue.attach(DOCUMENT_NODE);
        break;

      case 1: // element
        typedValue.attach(ELEMENT);
        break;

      case 2: // attribute
        typedValue.attach(ATTRIBUTE);
        break;

      case 3: // text
        typedValue.attach(TEXT);
        break;

      case 18: // binary
        typedValue.attach(BINARY);
        break;

      case 4: // cdata
        typedValue.attach(CDATA);
        break;

      case 8: // comment
        typedValue.attach(COMMENT);
        break;

      case 7: // processing instruction
        typedValue.attach(PROCESSING_INSTRUCTION);
        break;

      // An unknown kind, including 17 (any node), leaves the value empty instead of throwing.
      default:
        typedValue.makeEmpty();

    } // switch ()

  } // attach ()


  /**
   * Returns literal corresponding to XML entity kind.
   *
   * @param kind XML entity kind.
   */
  public static final CharArrayReference getLiteralForm(final int kind) {

    CharArrayReference literal;

    switch (kind) {
      // Only the literal form knows "node", so getLiteralForm(17) works but attach(17, ...) yields
      // an empty value.
      case 17: // any node
        literal = NODE;
        break;

      case 9: // document
        literal = DOCUMENT_NODE;
        break;

      case 1: // element
        literal = ELEMENT;
        break;

      case 2: // attribute
        literal = ATTRIBUTE;
        break;

      case 3: // text
        literal = TEXT;
        break;

      case 18: // binary
        literal = BINARY;
        break;

      case 4: // cdata
        literal = CDATA;
        break;

      case 8: // comment
        literal = COMMENT;
        break;

      case 7: // processing instruction
        literal = PROCESSING_INSTRUCTION;
        break;

      // Callers get null for any code not listed.
      default:
        literal = null;

    } // switch ()

    return literal;

  } // getLiteralForm ()

  static Class nodeKindClass;
      static Class classForName(String className) {
              try {
                      // Rethrows a missing class as an Error, so callers never have to handle a
                      // checked exception.
                      return Class.forName(className);
              } catch (ClassNotFoundException ex) {
                      throw new NoClassDefFoundError(ex.getMessage());
              }
      }

} // NodeKind
