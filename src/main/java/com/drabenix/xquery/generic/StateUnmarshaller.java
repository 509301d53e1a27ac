/*
 * Loads a serialized node tree into a GenericSchemaDefinition by driving SemtexParser through a
 * small state table. For each element met in state 1, startElementAction reads its attributes
 * through the QNames cached by setup. It then looks up the parent node by handle, adds a new node
 * to the schema, and asserts that the handle the schema returns matches the one written in the
 * element. Name tests written as {namespace}local are resolved against the name table given to the
 * two-argument constructor. End-element and text events carry no data and only reject unknown
 * states.
 */
package com.drabenix.xquery.generic;

import com.drabenix.parser.ParserContext;
import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.semtex.SemtexParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xquery.common.MetaNode;

import java.io.InputStream;
import java.io.Reader;

public class StateUnmarshaller extends SemtexParser
  {
//-- QName cache --------------------------------------------------------------

    private QName QNAME_PARENT;
    /**
     * These attribute names are cached by setup and stay null until it runs, so every attribute
     * lookup in startElementAction depends on setup having been called first.
     */
    private QName QNAME_HANDLE;
    private QName QNAME_NAME_TEST;
    private QName QNAME_AXIS_TYPE;
    private QName QNAME_KIND_TEST;

  //-- Member data --------------------------------------------------------------

    private QNameTable m_nameTable;
    /**
     * Takes each parsed node through add, whose returned handle is checked against the document,
     * and supplies earlier nodes by handle as parents.
     */
    private GenericSchemaDefinition m_schema;

//-- State table --------------------------------------------------------------

    public static final int[][] STATE_MACHINE =
      {
          { -1, -1, -1, -1, -1                                              },
          { -1, -1, -1, -1, -1                                              },
          { -1, -1, -1, 1,  -1                                              },
          { -1, -1, -1, -1, -1                                              },
          { -1, -1, -1, -1, -1                                              },
      };

//-- Constructors -------------------------------------------------------------

    public StateUnmarshaller ()
      {
      }

    public StateUnmarshaller (ParserContext pc)
      {
        super(pc);
      }

    public StateUnmarshaller (InputStream inputStream)
      {
        super(inputStream);
      }

    public StateUnmarshaller (InputStream inputStream, ParserContext pc)
      {
        super(inputStream, pc);
      }

    public StateUnmarshaller (Reader reader)
      {
        super(reader);
      }

    public StateUnmarshaller (Reader reader, ParserContext pc)
      {
        super(reader, pc);
      }

//-- Parser overrides ---------------------------------------------------------

    protected int getRootSymbol ()
      {
        return 2;
      }

    protected int getStartState ()
      {
        return 0;
      }

    protected int [][] getStateMachine ()
      {
        // Returns the shared static table itself, not a copy. Its only entry other than -1 is the
        // value 1 at row 2, column 3.
        return STATE_MACHINE;
      }

    protected Object startElementAction
      (
        QName                                   name,
        CharArrayReference                      prefix,
        Attributes                              attributes,
        boolean                                 isTerminal,
        int                                     state,
        Object                                  parent
      )
      throws Exception
      {
        // No child object is built in any state, so every call returns null.
        Object child = null;

        switch (state)
          {
          case 0:
            break;

          case 1:
            // Parent, name-test, axis-type, kind-test and handle come from the attributes of a
            // generic-node element; parent, name-test and kind-test may be absent.
            CharArrayReference parentAttr = attributes.getValue(QNAME_PARENT);
            CharArrayReference nameTest = attributes.getValue(QNAME_NAME_TEST);
            CharArrayReference axisType = attributes.getValue(QNAME_AXIS_TYPE);
            CharArrayReference handleAttr = attributes.getValue(QNAME_HANDLE);
            CharArrayReference kindTest = attributes.getValue(QNAME_KIND_TEST);

            // Stays null for an element with no parent attribute, and add then receives a null
            // parent.
            MetaNode parentNode = null;
            if (parentAttr != null) {
              // The trimmed parent attribute is parsed as a handle that must already be in the
              // schema. A parent element therefore has to come before its children in the
              // document.
              parentNode = m_schema.getMetaNode(SimpleIntParser.parseInt(Strings.trim(parentAttr)));
              assert parentNode != null :
                "StateUnmarshaller::GENERIC_NODE(): parent is null.";
            }

            // The name test, absent for a node without a name, is trimmed before it is resolved;
            // the axis type and kind test are parsed as they stand. This call assigns a new
            // handle, so the order of elements determines the handles.
            int handle = m_schema.add(parentNode, nameTest == null ? null : resolveExpandedName(Strings.trim(nameTest)), null,
                SimpleIntParser.parseInt(axisType), kindTest == null ? 0 : SimpleIntParser.parseInt(kindTest));

            // the schema must assign the handle recorded in the document
            assert SimpleIntParser.parseInt(handleAttr) == handle :
              "StateUnmarshaller::GENERIC_NODE(): handles out of sync.";

            break;

          default:
            // Only states 0 and 1 are handled; any other state throws an unchecked exception.
            throw new RuntimeException();
          }
        return child;
      }

    protected void endElementAction
      (
        CharArrayReference                      prefix,
        QName                                   name,
        int                                     state,
        Object                                  parent,
        Object                                  child
      )
      throws Exception
      {
        // Closing an element needs no work, since its node was fully added when the start tag was
        // handled.
        switch (state)
          {
          case 0:
            break;

          case 1:
            break;

          default:
            throw new RuntimeException();
          }
      }

    protected void textAction
      (
        char []                                 buffer,
        int                                     offset,
        int                                     length,
        boolean                                 complete,
        int                                     state,
        Object                                  parent,
        Object                                   child
      )
      throws Exception
      {
        // Text is ignored in both states; all node data is carried by attributes.
        switch (state)
          {
          case 0:
            break;

          case 1:
            break;

          default:
            throw new RuntimeException();
          }
      }

    protected void setup ()
      {
        // These three names are registered but not kept; only the five attribute names below are
        // cached for lookups.
        getQName(null, new CharString("*"));
        getQName(null, new CharString("nodes"));
        getQName(null, new CharString("generic-node"));

        QNAME_PARENT = getQName(null, new CharString("parent"));
        QNAME_HANDLE = getQName(null, new CharString("handle"));
        QNAME_NAME_TEST = getQName(null, new CharString("name-test"));
        QNAME_AXIS_TYPE = getQName(null, new CharString("axis-type"));
        QNAME_KIND_TEST = getQName(null, new CharString("kind-test"));
      }

    /**
     * Only this constructor sets the name table and schema, and it calls the no-argument
     * superclass constructor. The other constructors leave both fields null, yet state 1 and
     * resolveExpandedName need them.
     */
    public StateUnmarshaller(QNameTable nameTable, GenericSchemaDefinition schema) {
        m_nameTable = nameTable;
        m_schema = schema;
    }

    /**
     *  Resolves a name written as {namespace}local or as a plain local name.
     **/
    protected QName resolveExpandedName(CharArrayReference expandedName) {
        assert expandedName != null :
            "StateUnmarshaller::resolveExpandedName(): expandedName is null.";

        // For "{urn:a}b", rbrace is 6, so the namespace runs from 1 up to 6, giving "urn:a", and
        // the local name runs from 7 to the end, giving "b". A name without a leading brace is
        // looked up with a null namespace.
        if (expandedName.charAt(0) == '{') {
            int rbrace = expandedName.indexOf('}');
            return m_nameTable.get(expandedName.getSubSequence(1, rbrace), expandedName.getSubSequence(rbrace + 1, expandedName.length()));
        }
        else {
            return m_nameTable.get(null, expandedName);
        }
    }

    static Class class$(String className)
    {
        try {
            // Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need
            // not catch ClassNotFoundException.
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

  }
