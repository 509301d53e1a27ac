/*
 * Reads a DTD as UTF-8 text, removes comments, then moves a cursor (m_position over m_text) from
 * one '<' to the next, sending each markup declaration to its handler. Element and attribute-list
 * declarations are cut out whole, have parameter entity references expanded, and are parsed by a
 * second cursor (m_index over m_declaration). The parameter entity, element, type and attribute
 * model maps are shared across declarations, so references may come before declarations. Only
 * after the whole text is scanned does compile give undeclared elements xs:anyType and attach each
 * declared type's collected attribute model.
 */
package com.drabenix.validation.compiler.dtd;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.schema.CompiledSchema;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.model.AnyContentModel;
import com.drabenix.validation.model.ParticleContentModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.xerces.impl.dv.InvalidDatatypeFacetException;
import org.apache.xerces.impl.dv.SchemaDVFactory;
import org.apache.xerces.impl.dv.XSFacets;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.XSSimpleTypeDefinition;

/**
 *      Compiles a DTD (an external subset) into a validation document: each
 *      declared element becomes a global element declaration with an
 *      anonymous complex type whose content model and attribute model follow
 *      its element and attribute-list declarations. Internal parameter
 *      entities are expanded; external ones are not read.
 */
public class DTDCompiler
{
    /**
     *      Constructs a compiler.
     *
     *      @param stream the DTD
     *      @param context the parser context, which supplies the name table
     *             and receives errors
     */
    public DTDCompiler(InputStream stream, ParserContext context)
    {
        assert stream != null : "DTDCompiler::DTDCompiler(): stream is null.";
        assert context != null : "DTDCompiler::DTDCompiler(): context is null.";
        m_stream = stream;
        m_context = context;
    }

    /**
     *      Compiles the DTD.
     *
     *      @return the validation document
     *      @throws TLException if the DTD cannot be read or is malformed
     */
    public ValidationDocument compile() throws TLException
    {
        String text;
        try
        {
            // The bytes are always decoded as UTF-8; any encoding given in a text declaration is
            // not consulted.
            Reader reader = new InputStreamReader(m_stream, "UTF-8");
            StringBuffer buffer = new StringBuffer();
            char[] chunk = new char[4096];
            int count;
            // Reader.read returns -1 at end of stream, which ends the loop.
            while ((count = reader.read(chunk)) > 0)
            {
                buffer.append(chunk, 0, count);
            }
            text = buffer.toString();
        }
        catch (IOException e)
        {
            // An I/O failure is wrapped, so callers only deal with TLException.
            throw new TLException(e);
        }
        // Comments are removed first so that markup written inside them is never scanned as a
        // declaration.
        m_text = stripComments(text);
        m_position = 0;
        m_names = m_context.getNameTable();
        m_document = new CompiledSchema(BasicTypes.getInstance(), m_names, false);
        // skipTo leaves m_position on the '<' (not past it), so lookingAt can test the keyword; it
        // returns false once no '<' remains, ending the scan.
        while (skipTo('<'))
        {
            if (lookingAt("<!ENTITY"))
            {
                // Skips the keyword itself: "<!ENTITY" is 8 characters, "<!ELEMENT" and
                // "<!ATTLIST" are 9.
                m_position += 8;
                entity();
            }
            else if (lookingAt("<!ELEMENT"))
            {
                m_position += 9;
                element();
            }
            else if (lookingAt("<!ATTLIST"))
            {
                m_position += 9;
                attributeList();
            }
            else if (lookingAt("<!["))
            {
                // Conditional section: an included one's declarations are read
                // in place; an ignored one is skipped whole.
                int open = m_text.indexOf('[', m_position + 3);
                // With no '[' after "<![", the rest of the text is dropped.
                if (open < 0)
                {
                    m_position = m_text.length();
                }
                else if (expand(m_text.substring(m_position + 3, open)).trim().equals("IGNORE"))
                {
                    // The keyword is taken after expansion, so "<![%draft;[" with draft defined as
                    // "IGNORE" becomes " IGNORE " and trims to IGNORE. Any other keyword reads the
                    // section in place; its closing "]]>" holds no '<' and is passed over by the
                    // next skipTo.
                    m_position = ignoredSectionEnd(open + 1);
                }
                else
                {
                    m_position = open + 1;
                }
            }
            else
            {
                // Processing instructions and notations carry no element or
                // attribute rules.
                int end = m_text.indexOf('>', m_position);
                // Reached for "<!NOTATION", "<?" and any other '<'; the scan resumes after the
                // next '>'.
                m_position = end < 0 ? m_text.length() : end + 1;
            }
        }
        // m_elements holds every element named anywhere: declared ones, those only referenced in
        // content models, and those only given an ATTLIST.
        Iterator i = m_elements.values().iterator();
        while (i.hasNext())
        {
            Element element = (Element) i.next();
            // The base is null only when no <!ELEMENT> was seen, since element() sets it as its
            // last step.
            if (element.getBase() == null)
            {
                // Referenced but not declared: any content.
                element.setBase(BasicTypes.XS_ANY_TYPE);
            }
            // m_types has entries only for declared elements, so an element with an ATTLIST but no
            // <!ELEMENT> keeps xs:anyType and its attribute model is not attached.
            ComplexType type = (ComplexType) m_types.get(element.getName());
            if (type != null)
            {
                AttributeModel model = (AttributeModel) m_attributeModels.get(element.getName());
                // A declared element without any ATTLIST gets an empty attribute model.
                type.setAttributeModel(model != null ? model : new AttributeModel(null));
            }
        }
        return m_document;
    }

    //
    //  Declarations.
    //

    private void entity() throws TLException
    {
        skipSpace();
        // Only parameter entities (with '%') are kept; general entities are read past and dropped.
        boolean isParameter = false;
        if (peek() == '%')
        {
            isParameter = true;
            m_position++;
            skipSpace();
        }
        String name = name();
        skipSpace();
        String value = null;
        // An external entity (SYSTEM or PUBLIC) has no quote here, so its value stays null and it
        // is not stored.
        if (peek() == '"' || peek() == '\'')
        {
            value = quoted();
        }
        int end = m_text.indexOf('>', m_position);
        // quoted() has already moved past the literal, so a '>' inside the value cannot end the
        // declaration early.
        m_position = end < 0 ? m_text.length() : end + 1;
        // The first declaration of a name wins; later ones are ignored. The value is stored
        // unexpanded and is expanded where it is used.
        if (isParameter && value != null && !m_entities.containsKey(name))
        {
            m_entities.put(name, value);
        }
    }

    private void element() throws TLException
    {
        String declaration = expand(declarationText());
        m_declaration = declaration;
        m_index = 0;
        skipDeclarationSpace();
        QName name = qname(declarationName());
        // Gets or creates the one Element for this name, so earlier references in other content
        // models share it.
        Element element = element(name);
        m_document.addGlobal(element);
        ComplexType type = new ComplexType(null, BasicTypes.XS_ANY_TYPE);
        type.setDerivation(SchemaComponent.RESTRICTION);
        m_document.register(type);
        // A second <!ELEMENT> for the same name creates a new type that replaces the first here
        // and as the element's base.
        m_types.put(name, type);
        skipDeclarationSpace();
        if (m_declaration.startsWith("EMPTY", m_index))
        {
            type.setContentModel(ParticleContentModel.EMPTY);
        }
        else if (m_declaration.startsWith("ANY", m_index))
        {
            type.setMixed(true);
            type.setContentModel(AnyContentModel.getInstance(0));
        }
        else if (m_declaration.indexOf("#PCDATA", m_index) >= 0)
        {
            type.setMixed(true);
            ParticleContentModel model = new ParticleContentModel();
            // Position 0 is both the start and the only accepting position, with every child
            // transition looping back to it, so listed children may appear any number of times in
            // any order. "(#PCDATA)" adds no transitions and allows text only.
            model.setFinal(0);
            String body = m_declaration.substring(m_declaration.indexOf("#PCDATA", m_index) + 7);
            int close = body.indexOf(')');
            String[] names = (close < 0 ? body : body.substring(0, close)).split("\\|");
            for (int i = 0; i < names.length; i++)
            {
                String child = names[i].trim();
                if (child.length() > 0)
                {
                    model.addTransition(0, element(qname(child)), 0);
                }
            }
            type.setContentModel(model);
        }
        else
        {
            ParticleContentModel model = new ParticleContentModel();
            // The particle starts from position 0, and the position it returns becomes the
            // accepting one.
            int end = contentParticle(model, 0);
            model.setFinal(end);
            type.setContentModel(model);
        }
        element.setBase(type);
    }

    /**
     *      Adds the automaton of a content particle (a name or a
     *      parenthesized group, with its occurrence indicator).
     *
     *      @return the end position
     */
    private int contentParticle(ParticleContentModel model, int from) throws TLException
    {
        skipDeclarationSpace();
        int start = model.newPosition();
        int end;
        if (m_index < m_declaration.length() && m_declaration.charAt(m_index) == '(')
        {
            m_index++;
            end = model.newPosition();
            // The first child sets the group's kind from the separator that follows it.
            int first = contentParticle(model, start);
            skipDeclarationSpace();
            char separator = m_index < m_declaration.length() ? m_declaration.charAt(m_index) : ')';
            if (separator == '|')
            {
                model.addEpsilon(first, end);
                // Each alternative begins at the group's start, so they are parallel branches.
                while (m_index < m_declaration.length() && m_declaration.charAt(m_index) == '|')
                {
                    m_index++;
                    model.addEpsilon(contentParticle(model, start), end);
                    skipDeclarationSpace();
                }
            }
            else
            {
                int current = first;
                while (m_index < m_declaration.length() && m_declaration.charAt(m_index) == ',')
                {
                    m_index++;
                    // Each child begins where the previous one ended, chaining them in order.
                    current = contentParticle(model, current);
                    skipDeclarationSpace();
                }
                model.addEpsilon(current, end);
            }
            // A group that mixes ',' and '|', or is cut off, fails here, because the loops stop at
            // a separator they do not handle.
            if (m_index >= m_declaration.length() || m_declaration.charAt(m_index) != ')')
            {
                throw malformed();
            }
            m_index++;
        }
        else
        {
            String name = declarationName();
            if (name.length() == 0)
            {
                // An empty name here means something like "()" or a character that is neither a
                // name nor '('.
                throw malformed();
            }
            end = model.newPosition();
            model.addTransition(start, element(qname(name)), end);
        }
        // As in XML, the indicator must follow the name or ')' directly; no space is skipped
        // before it.
        char indicator = m_index < m_declaration.length() ? m_declaration.charAt(m_index) : ' ';
        model.addEpsilon(from, start);
        if (indicator == '?' || indicator == '*' || indicator == '+')
        {
            m_index++;
            if (indicator != '+')
            {
                model.addEpsilon(start, end);
            }
            if (indicator != '?')
            {
                model.addEpsilon(end, start);
            }
        }
        return end;
    }

    private void attributeList() throws TLException
    {
        String declaration = expand(declarationText());
        m_declaration = declaration;
        m_index = 0;
        skipDeclarationSpace();
        QName elementName = qname(declarationName());
        // Makes sure the element exists even if never declared, so compile later gives it
        // xs:anyType.
        element(elementName);
        // Several ATTLIST declarations for the same element add to one shared model.
        AttributeModel model = (AttributeModel) m_attributeModels.get(elementName);
        if (model == null)
        {
            model = new AttributeModel(null);
            model.setOwner(elementName.toString());
            m_attributeModels.put(elementName, model);
        }
        while (true)
        {
            skipDeclarationSpace();
            String name = declarationName();
            // No further name means the end of the declaration has been reached.
            if (name.length() == 0)
            {
                break;
            }
            skipDeclarationSpace();
            SchemaComponent type;
            if (m_declaration.charAt(m_index) == '(')
            {
                int end = m_declaration.indexOf(')', m_index);
                if (end < 0)
                {
                    throw malformed();
                }
                // The values between '(' and the first ')' become an xs:NMTOKEN enumeration.
                type = enumeration(m_declaration.substring(m_index + 1, end).split("\\|"));
                m_index = end + 1;
            }
            else
            {
                String typeName = declarationName();
                type = attributeType(typeName);
                if (typeName.equals("NOTATION"))
                {
                    skipDeclarationSpace();
                    // The notation name list after NOTATION is skipped; the attribute is typed
                    // plain xs:NOTATION without a restriction to those names.
                    m_index = m_declaration.indexOf(')', m_index) + 1;
                }
            }
            skipDeclarationSpace();
            boolean isRequired = false;
            boolean isFixed = false;
            String value = null;
            if (m_declaration.startsWith("#REQUIRED", m_index))
            {
                isRequired = true;
                m_index += 9;
            }
            else if (m_declaration.startsWith("#IMPLIED", m_index))
            {
                m_index += 8;
            }
            else
            {
                if (m_declaration.startsWith("#FIXED", m_index))
                {
                    isFixed = true;
                    m_index += 6;
                    skipDeclarationSpace();
                }
                // The default may be in single or double quotes, and the same character must close
                // it.
                char quote = m_declaration.charAt(m_index);
                int end = m_declaration.indexOf(quote, m_index + 1);
                if (end < 0)
                {
                    throw malformed();
                }
                value = m_declaration.substring(m_index + 1, end);
                m_index = end + 1;
            }
            // Attribute names are looked up with no namespace, like element names.
            Attribute attribute = new Attribute(qname(name), type);
            m_document.register(attribute);
            if (value != null)
            {
                // A #FIXED value becomes a fixed constraint; a bare quoted value becomes a
                // default.
                attribute.setValueConstraint(new CharString(value), isFixed);
            }
            model.addUse(attribute, isRequired);
        }
    }

    /**
     *      Creates the type of an enumerated attribute: xs:NMTOKEN restricted
     *      to the listed values.
     */
    private SchemaComponent enumeration(String[] values)
    {
        // Each enumerated attribute gets its own unnamed type registered in the document, even if
        // another attribute lists the same values.
        SchemaComponent type = new SchemaComponent(SchemaComponent.SIMPLE_TYPE, null,
            BasicTypes.XS_NMTOKEN);
        type.setDerivation(SchemaComponent.RESTRICTION);
        type.setOption(SchemaComponent.TEXT_ALLOWED);
        m_document.register(type);
        XSSimpleType base = BasicTypes.XS_NMTOKEN.getDatatype();
        // When the base has no Xerces datatype, the component is returned without a datatype and
        // no values are enforced.
        if (base != null)
        {
            XSFacets facets = new XSFacets();
            facets.enumeration = new Vector();
            // One null namespace entry per value keeps both vectors the same length.
            facets.enumNSDecls = new Vector();
            for (int i = 0; i < values.length; i++)
            {
                facets.enumeration.add(values[i].trim());
                facets.enumNSDecls.add(null);
            }
            XSSimpleType restricted = SchemaDVFactory.getInstance().createTypeRestriction(
                null, null, (short) 0, base, null);
            try
            {
                restricted.applyFacets(facets, XSSimpleTypeDefinition.FACET_ENUMERATION,
                    (short) 0, null);
                type.setDatatype(restricted);
            }
            catch (InvalidDatatypeFacetException e)
            {
                // A malformed value list leaves the values unchecked.
            }
        }
        return type;
    }

    /**
     * Maps the DTD attribute type keywords to the matching built-in types; CDATA and any unknown
     * keyword fall through to xs:string.
     */
    private static SchemaComponent attributeType(String name)
    {
        if (name.equals("ID"))
        {
            return BasicTypes.XS_ID;
        }
        if (name.equals("IDREF"))
        {
            return BasicTypes.XS_IDREF;
        }
        if (name.equals("IDREFS"))
        {
            return BasicTypes.XS_IDREFS;
        }
        if (name.equals("ENTITY"))
        {
            return BasicTypes.XS_ENTITY;
        }
        if (name.equals("ENTITIES"))
        {
            return BasicTypes.XS_ENTITIES;
        }
        if (name.equals("NMTOKEN"))
        {
            return BasicTypes.XS_NMTOKEN;
        }
        if (name.equals("NMTOKENS"))
        {
            return BasicTypes.XS_NMTOKENS;
        }
        if (name.equals("NOTATION"))
        {
            return BasicTypes.XS_NOTATION;
        }
        return BasicTypes.XS_STRING;
    }

    //
    //  Names and elements.
    //

    private QName qname(String name)
    {
        // The name always has a null namespace; a prefixed DTD name such as x:y is passed whole as
        // the local part.
        return m_names.get((CharString) null, new CharString(name));
    }

    /**
     * Gets or creates the global Element for a name, registering each one in the document only
     * once.
     */
    private Element element(QName name)
    {
        Element element = (Element) m_elements.get(name);
        if (element == null)
        {
            element = new Element(name);
            element.setGlobal(true);
            m_document.register(element);
            m_elements.put(name, element);
        }
        return element;
    }

    //
    //  Lexical helpers.
    //

    private static String stripComments(String text)
    {
        StringBuffer result = new StringBuffer(text.length());
        int position = 0;
        int start;
        // For example, "a<!--x-->b" becomes "ab"; a comment with no "-->" drops the rest of the
        // text.
        while ((start = text.indexOf("<!--", position)) >= 0)
        {
            result.append(text, position, start);
            int end = text.indexOf("-->", start + 4);
            position = end < 0 ? text.length() : end + 3;
        }
        result.append(text.substring(position));
        return result.toString();
    }

    /**
     * Replaces each "%name;" whose name is a known parameter entity, padding the value with a
     * space on each side so it cannot join the text around it. Unknown references keep their '%'.
     * Each pass expands one level of nesting: with a = "%b;" and b = "x", "(%a;)" becomes "( %b;
     * )" and then "(  x  )". At most 16 passes are made, which ends self-referencing entities.
     */
    private String expand(String text)
    {
        for (int pass = 0; pass < 16 && text.indexOf('%') >= 0; pass++)
        {
            StringBuffer result = new StringBuffer();
            int position = 0;
            int percent;
            while ((percent = text.indexOf('%', position)) >= 0)
            {
                int semicolon = text.indexOf(';', percent);
                String value = semicolon > percent ?
                    (String) m_entities.get(text.substring(percent + 1, semicolon)) : null;
                result.append(text, position, percent);
                if (value != null)
                {
                    result.append(' ').append(value).append(' ');
                    position = semicolon + 1;
                }
                else
                {
                    result.append('%');
                    position = percent + 1;
                }
            }
            result.append(text.substring(position));
            text = result.toString();
        }
        return text;
    }

    /**
     * Returns the text up to the first '>' outside quotes, so a '>' inside a default value is
     * kept, and leaves m_position just past that '>'. With no such '>', it reports the declaration
     * as malformed.
     */
    private String declarationText() throws TLException
    {
        int start = m_position;
        char quote = 0;
        while (m_position < m_text.length())
        {
            char c = m_text.charAt(m_position++);
            if (quote != 0)
            {
                if (c == quote)
                {
                    quote = 0;
                }
            }
            else if (c == '"' || c == '\'')
            {
                quote = c;
            }
            else if (c == '>')
            {
                return m_text.substring(start, m_position - 1);
            }
        }
        throw malformed();
    }

    private String declarationName()
    {
        // Stops at the first non-name character and may return an empty string, which callers test
        // for.
        int start = m_index;
        while (m_index < m_declaration.length() && isNameChar(m_declaration.charAt(m_index)))
        {
            m_index++;
        }
        return m_declaration.substring(start, m_index);
    }

    private void skipDeclarationSpace()
    {
        while (m_index < m_declaration.length() &&
            Character.isWhitespace(m_declaration.charAt(m_index)))
        {
            m_index++;
        }
    }

    private String name()
    {
        int start = m_position;
        while (m_position < m_text.length() && isNameChar(m_text.charAt(m_position)))
        {
            m_position++;
        }
        return m_text.substring(start, m_position);
    }

    private String quoted() throws TLException
    {
        char quote = m_text.charAt(m_position);
        int end = m_text.indexOf(quote, m_position + 1);
        if (end < 0)
        {
            throw malformed();
        }
        String value = m_text.substring(m_position + 1, end);
        m_position = end + 1;
        return value;
    }

    private static boolean isNameChar(char c)
    {
        // Every character above 0x7f counts as a name character.
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '.' || c == '-' ||
            c > 0x7f;
    }

    private char peek()
    {
        // At the end of the text this returns 0, which matches no quote or '%'.
        return m_position < m_text.length() ? m_text.charAt(m_position) : 0;
    }

    private void skipSpace()
    {
        while (m_position < m_text.length() && Character.isWhitespace(m_text.charAt(m_position)))
        {
            m_position++;
        }
    }

    private boolean skipTo(char c)
    {
        int index = m_text.indexOf(c, m_position);
        m_position = index < 0 ? m_text.length() : index;
        return index >= 0;
    }

    private boolean lookingAt(String text)
    {
        return m_text.startsWith(text, m_position);
    }

    /**
     * Returns the position just past the "]]>" that closes the section opened before 'from',
     * counting nested "<![" openings. For "<![IGNORE[ <![X[ ]]> ]]>", depth goes 1, 2, 1, 0,
     * ending after the second "]]>". An unclosed section runs to the end of the text.
     */
    private int ignoredSectionEnd(int from)
    {
        int depth = 1;
        int position = from;
        while (depth > 0)
        {
            int open = m_text.indexOf("<![", position);
            int close = m_text.indexOf("]]>", position);
            if (close < 0)
            {
                return m_text.length();
            }
            if (open >= 0 && open < close)
            {
                depth++;
                position = open + 3;
            }
            else
            {
                depth--;
                position = close + 3;
            }
        }
        return position;
    }

    private TLException malformed()
    {
        // Declaration handlers have already moved m_position past the declaration's '>', so the
        // quoted excerpt is up to 40 characters ending at the close of the declaration at fault.
        int position = Math.min(m_position, m_text.length());
        return ValidationConstraint.schemaError("malformed DTD declaration near \"" +
            m_text.substring(Math.max(0, position - 40), position) + "\".");
    }

    private final InputStream m_stream;
    private final ParserContext m_context;
    private QNameTable m_names;
    private CompiledSchema m_document;
    private String m_text;
    /**
     * Cursor into m_text for the outer scan, shared by the lexical helpers.
     */
    private int m_position;
    private String m_declaration;
    /**
     * Cursor into m_declaration, reset to 0 for each element or attribute-list declaration.
     */
    private int m_index;
    /**
     * Parameter entity name to its unexpanded literal value.
     */
    private final Map m_entities = new HashMap();
    /**
     * Element name to its Element, for declared and referenced elements alike.
     */
    private final Map m_elements = new HashMap();
    /**
     * Element name to the ComplexType made by its latest <!ELEMENT> declaration.
     */
    private final Map m_types = new HashMap();
    /**
     * Element name to the AttributeModel built from all of its ATTLIST declarations.
     */
    private final Map m_attributeModels = new HashMap();
}
