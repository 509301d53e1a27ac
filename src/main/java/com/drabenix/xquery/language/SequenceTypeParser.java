package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.AtomicType;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.ComplexType;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ProcessingInstruction;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.compile.types.UserAtomicType;
import com.drabenix.xquery.error.TypeException;

/**
 * <p><code>SequenceTypeParser</code> is used to parse the lexical
 * representation of <code>SequenceType</code>s. Its public entry
 * point is {@link #parse}.</p>
 *
 */
public final class SequenceTypeParser
{
  /**
   * Private constructor precludes construction.
   */
  private SequenceTypeParser()
  {
  }

  /**
   * Parse the lexical representation of a <code>SequenceType</code> from a
   * char array reference and construct a corresponding compile time 
   * <code>SequenceType</code>.
   * 
   * @param queryRuntime The run-time environment for the compilation of
   * a query.
   * @param lexical The char array reference containing a lexical representation.
   * @throws TLException if the lexical representation does not correspond to 
   * any legal type.
   */
  public static SequenceType parse(QueryRuntime queryRuntime,
                                   CharArrayReference lexical) throws TLException
  {
  	try {
  		return parse(queryRuntime.getInScopeSchemas(),
  		             queryRuntime.getNameTable(),
  		             queryRuntime.getPrefixMapping(),
  		             lexical);
  	}
  	// If the query runtime does not accept the message, re-throw the
  	// TLException; otherwise return the fabricated SequenceType instance.
  	catch(TLException tle) {
  		// Severity 2 is passed as it stands; a false result means the runtime wants compilation to
  		// stop, so the error propagates.
  		if(!queryRuntime.addMessage(2, tle))
  			throw tle;
  		else
  			return FALLBACK_SEQUENCE_TYPE;
  	}
  }

	/**
	 * Returned when the runtime accepts the error as a message: a sequence of zero or more untyped
	 * atomic values (code -1, the same code used for '*').
	 */
	private static final SequenceType FALLBACK_SEQUENCE_TYPE =
		new SequenceType(BaseAtomicType.XDT_UNTYPED_ATOMIC, SequenceType.ZERO_OR_MORE);

	/**
	 * Parse the lexical representation of a <code>SequenceType</code> from a
	 * <code>String</code> and construct a corresponding compile time 
	 * <code>SequenceType</code>.
	 * 
	 * @param queryRuntime The run-time environment for the compilation of
	 * a query.
	 * @param lexical The <code>String</code> containing a lexical representation.
	 * @throws TLException if the lexical representation does not correspond to 
	 * any legal type.
	 */
public static SequenceType parse(QueryRuntime queryRuntime,
                                   String lexical) throws TLException
  {
		try {
			return parse(queryRuntime.getInScopeSchemas(),
			             queryRuntime.getNameTable(),
			             queryRuntime.getPrefixMapping(),
			             new CharString(lexical));
		}
		// If the query runtime does not accept the message, re-throw the
		// TLException; otherwise return the fabricated SequenceType instance.
		catch(TLException tle) {
			if(!queryRuntime.addMessage(2, tle))
				throw tle;
			else
				return FALLBACK_SEQUENCE_TYPE;
		}
  }

	/**
	 * Parse the lexical representation of a <code>SequenceType</code> from a
	 * char array reference and construct a corresponding compile time 
	 * <code>SequenceType</code>.
	 * 
	 * @param validationDocument The in scope schema document.
	 * @param qNameTable A repository of unique <code>QName</code>s.
	 * @param prefixMapping The statically declared namespaces.
	 * @param lexical The char array reference containing a lexical 
	 * representation.
	 * @throws TLException if the lexical representation does not correspond to 
	 * any legal type.
	 */
	public static SequenceType parse(ValidationDocument validationDocument,
	                                 QNameTable qNameTable,
	                                 PrefixMapping prefixMapping,
	                                 CharArrayReference lexical)
	  throws TLException
	{
		assert lexical != null : 
			"SequenceTypeParser::parse(): lexical is null.";
		
		SequenceType sequenceType = null;
		CharArrayReference trimmed = null;
		CharArrayReference temp = null;
		try {
			// Trim any leading or trailing white space.
			trimmed = Strings.trim(lexical);
			
			ItemType itemType = null;
			// The index of the start of the occurrence indicator, if one exists.
			int oiIndex = -1;
     	int lParenIndex = trimmed.indexOf('(');
      // If the expression contains a left parenthesis, then the type
      // is either an XDM type such as item() or node() or a complex type
      // such as element().
      if(lParenIndex >= 0 ) {
      	int length = trimmed.length();
      	// The position of the first left parenthesis equals the length of the keyword before it,
      	// so each case only tests the keywords of that length; "comment" and "element" share case
      	// 7.
      	switch(lParenIndex) {
      		case 4 :
      			// "item()", "node()" and "text()" are six characters, so the right parenthesis
      			// must be at index 5 and any indicator starts at index 6.
      			if(length >= 6 && trimmed.charAt(5) == ')') {
      				// The occurrence indicator, if one, will start right after
      				// the right parenthesis.
      				oiIndex = 6;
      				if(Strings.equalsSubsequence(trimmed, 0, 4, ITEM))
       					itemType = Item.ITEM;
      				else if(Strings.equalsSubsequence(trimmed, 0, 4, NODE))
      					// It is an SimpleNode.
      					itemType = SimpleNode.NODE;
      				else if(Strings.equalsSubsequence(trimmed, 0, 4, TEXT))
      					itemType = SimpleNode.TEXT;
      			}
      			break;
      		case 5 :
      			// Only an exact length of 7 is accepted, so "empty()" followed by an occurrence
      			// indicator is rejected later as an unknown type.
      			if(length == 7 && trimmed.charAt(6) == ')') {
      				// The occurrence indicator, if one, will start right after
      				// the right parenthesis.
      				oiIndex = 7;
      				if(Strings.equalsSubsequence(trimmed, 0, 5, EMPTY))
      					// It is the empty sequence.
      					return SequenceType.EMPTY;
      			}
      			break;
      		case 6 :
      			// Index 6 is the left parenthesis itself here, so this test always holds once
      			// length is at least 8; no closing parenthesis is checked and the indicator is
      			// read from index 8.
      			if(length >= 8 && trimmed.charAt(6) == '(') {
      				if(Strings.equalsSubsequence(trimmed, 0, 6, BINARY)) {
      					itemType = new Binary();
      					oiIndex = 8;
      				}
      			}
      			break;
      		case 7 :
      			// As with "binary", index 7 is the left parenthesis, so only the length of at
      			// least 9 is really tested before the keyword match.
      			if(length >= 9 && trimmed.charAt(7) == '(') {
     				if(Strings.equalsSubsequence(trimmed, 0, 7, COMMENT)) {
      					// The occurrence indicator, if one, will start right after
      					// the right parenthesis.
      					oiIndex = 9;
      					itemType = SimpleNode.COMMENT;
      				}
      				else if(Strings.equalsSubsequence(trimmed, 0, 7, ELEMENT)) {
      					if(trimmed.charAt(length - 1) == ')') {
      						// The occurrence indicator is none.
      						temp = trimmed.getSubSequence(8, length - 1);
      						itemType = 
      							matchElementType(validationDocument, qNameTable,
      							                 prefixMapping, temp);
          			  // The occurrence indicator, if one, will start right after
          			  // the right parenthesis.
          			  oiIndex = length;
      					}
     						else if(trimmed.charAt(length - 2) == ')') {
      						// The occurrence indicator is a single trailing character.
      						temp = trimmed.getSubSequence(8, length - 2);
      						itemType = 
      							matchElementType(validationDocument, qNameTable, 
      							                 prefixMapping, temp);
      						// The occurrence indicator, if one, will start right after
      						// the right parenthesis.
      						oiIndex = length - 1;
      					}
      					else 
      						throw TypeException.unknownType(trimmed.toString());
      				}
      			}
      			break;
      		case 9 :
      			if(length >= 11 && trimmed.charAt(9) == '(') {
      				if(Strings.equalsSubsequence(trimmed, 0, 9, ATTRIBUTE)) {
      					if(trimmed.charAt(length - 1) == ')') {
      						// The occurrence indicator is none.
      						temp = trimmed.getSubSequence(10, length - 1);
      						itemType = 
      							matchAttributeType(validationDocument, qNameTable,
      							                   prefixMapping, temp);
          			  // The occurrence indicator, if one, will start right after
          			  // the right parenthesis.
          			  oiIndex = length;
      					}
     						else if(trimmed.charAt(length - 2) == ')') {
      						// The occurrence indicator is a single trailing character.
      						temp = trimmed.getSubSequence(10, length - 2);
      						itemType = 
      							matchAttributeType(validationDocument, qNameTable, 
      							                   prefixMapping, temp);
      						// The occurrence indicator, if one, will start right after
      						// the right parenthesis.
      						oiIndex = length - 1;
      					}
      					else 
      						throw TypeException.unknownType(trimmed.toString());
      				}
      			}
      			break;
      		case 13 :
    				// No length guard precedes the charAt calls below, so this relies on the left
    				// parenthesis at index 13 leaving at least one more character.
    				if(Strings.equalsSubsequence(trimmed, 0, 13, DOCUMENT_NODE)) {
    					if(trimmed.charAt(length - 1) == ')') {
    						// The occurrence indicator is none.
    						if(length != (DOCUMENT_NODE.length() + 2)) {
    							temp = trimmed.getSubSequence(22, length - 2);
    							ItemType elementType =
	  							  matchElementType(validationDocument, qNameTable, 
							                       prefixMapping, temp);
		   						if(elementType != null)
	  								itemType = new Document(elementType);
	  							else
	  								throw TypeException.unknownType(trimmed.toString());
								}
    						else
		  						itemType = new Document();
      					// The occurrence indicator, if one, will start right after
      					// the right parenthesis.
      					oiIndex = length;
      				}
      				else if(trimmed.charAt(length - 2) == ')') {
      					// The occurrence indicator is a single trailing character.
    						if(length != (DOCUMENT_NODE.length() + 3)) {
    							// This range starts at 22 and ends at length - 3, while the
    							// element test in "document-node(...)" starts at 14.
    							temp = trimmed.getSubSequence(22, length - 3);
    							ItemType elementType =
	  							  matchElementType(validationDocument, qNameTable, 
							                       prefixMapping, temp);
		   						if(elementType != null)
	  								itemType = new Document(elementType);
	  							else
	  								throw TypeException.unknownType(trimmed.toString());
								}
    						else
		  						itemType = new Document();
      					// The occurrence indicator, if one, will start right after
      					// the right parenthesis.
      					oiIndex = length - 1;
      				}
      				else 
       						throw TypeException.unknownType(trimmed.toString());
    				}
      			break;
      		// There is no break at the end of this case, so control falls through into default,
      		// which only breaks.
      		case 22 : // The length of the longest type name.
      			// The String "processing-instruction" is the longest type name,
      			// followed by an open parenthesis.
      			if(length >= 24 && 
      			   Strings.equalsSubsequence(trimmed, 0, 22, 
                                       PROCESSING_INSTRUCTION)) {
      				// The first right parenthesis closes the target; index 23 means empty
      				// parentheses right after "processing-instruction(".
      				int rParenIndex = trimmed.indexOf(')');
      				if(rParenIndex == 23)
      					// The type is an non constrained instance.
      					itemType = SimpleNode.PROCESSING_INSTRUCTION;
      				else {
      					CharArrayReference target = 
      						matchPITarget(trimmed, 23, rParenIndex);
      					if(target != null)
      						itemType = new ProcessingInstruction(target);
      					else
      						throw TypeException.unknownType(trimmed.toString());
      				}
      				// The occurrence indicator, if one, will start 
      				// immediately following the right parenthesis.
      				oiIndex = rParenIndex + 1;
      			}
      			default :
      				break;
      	}
     }
     else {
      	int length = trimmed.length();
      	// An empty string after trimming makes this read index -1.
      	char last = trimmed.charAt(length - 1);
      	// A single trailing indicator is split off before the name lookup, so "xs:string+" looks
      	// up "xs:string".
      	if(last == '*' || last == '+' || last == '?') {
      		temp = trimmed.getSubSequence(0, length - 1);
       		itemType = matchTypeName(validationDocument, qNameTable, 
       		                         prefixMapping, temp);
      		// The occurrence indicator, if one, will start immediately
      		// following the type name.
      		oiIndex = length - 1;
        }
      	else {
      		temp = trimmed.getSubSequence(0, length);
       		itemType = matchTypeName(validationDocument, qNameTable, 
       		                         prefixMapping, temp);
       		// The occurrence indicator, if one, will start immediately
      		// following the type name.
      		oiIndex = length;
      	}
      }
      // Every branch that recognised nothing leaves itemType null, so one check covers unknown
      // keywords, bad lengths and unresolved names.
      if(itemType == null)
      	throw TypeException.unknownType(trimmed.toString());
      // Examine the occurrence indicator.
      if(trimmed.length() == oiIndex)
      	// There is no occurrence indicator and no processing is needed
      	sequenceType = new SequenceType(itemType, SequenceType.EXACTLY_ONE);
      else if (trimmed.length() != (oiIndex + 1))
      	throw TypeException.unknownType(trimmed.toString());
      else {
      	char occurrenceIndicator = trimmed.charAt(oiIndex);
      	if(occurrenceIndicator == '*')
      		sequenceType = 
      			new SequenceType(itemType, SequenceType.ZERO_OR_MORE);
      	else if(occurrenceIndicator == '+')
      		sequenceType =
      			new SequenceType(itemType, SequenceType.ONE_OR_MORE);
      	else if(occurrenceIndicator == '?')
      		sequenceType =
      			new SequenceType(itemType, SequenceType.ZERO_OR_ONE);
      	else
      		throw TypeException.unknownType(trimmed.toString());
      }
	  }
		finally {
			// Only the last sub-sequence held in temp is released here, along with the trimmed
			// copy.
			if(trimmed != null) {
				trimmed.release();
				trimmed = null;
			}
			if(temp != null) {
				temp.release();
				temp = null;
			}
		}
		return sequenceType;
	}
	
	/**
	 * Match the PI target, which must be an <code>NCName</code>.
	 * @param target The characters containing the target.
	 * @param start The index of the first character of the target.
	 * @param end The index following the last character of the target.
	 * @return The PI target, or null if it is not an <code>NCName</code>.
	 */
	protected static CharArrayReference matchPITarget(CharArrayReference target,
	                                                  int start,
	                                                  int end)
	{
		assert target != null :
			"SequenceTypeParser::matchPITarget(): target is null.";
			
		assert (start >= 0) && (end <= target.length()) : 
			"SequenceTypeParser::matchPITarget(): start and end out of range.";
		
		assert (start != end) && (target.length() > 0) : 
			"SequenceTypeParser::matchPITarget(): length is zero";
		
		boolean isLegalNCName;
		
		char first = target.charAt(start);
		// A quoted target is taken as quote, name, quote; both ends are trimmed by one without
		// checking that the last character matches.
		if(first == '\'' || first == '"') {
			// Skip over the quote.
			start++;
			end--;
		}
		// An NCName needs a legal start character followed only by name characters; there is no
		// colon handling here, so the character classes decide.
		isLegalNCName = CharacterClasses.isLegalNameStart(target.charAt(start));
	  for(int index = start+1; isLegalNCName && index < end; index++)
			isLegalNCName = CharacterClasses.isNameCharacter(target.charAt(index));
		if(isLegalNCName)
			return new CharString(target.getArray(), 
			                      target.getOffset() + start, 
                            end - start);
		else
			return null;	
  }
	
	/**
	 * Parse a string representation of an <code>Element</code> type.
	 * The input is the text between the parentheses of a type such as
	 * "element( title, xs:string )".
	 * 
	 * @param validationDocument the in scope schema document.
	 * @param qNameTable A repository of unique <code>QName</code>s.
	 * @param prefixMapping The statically declared namespaces.
	 * @param charArrayReference The representation of the element type.
	 * @return The <code>Element</code> corresponding to the representation 
	 * in the input <code>CharArrayReference</code>.
	 * @throws TLException if the charArrayReference parameter can not be parsed
	 * successfully.
	 */
	protected static ItemType matchElementType(ValidationDocument validationDocument,
                                             QNameTable qNameTable,
                                             PrefixMapping prefixMapping,
                                             CharArrayReference charArrayReference)
		throws TLException
  {
  	assert validationDocument != null :
  		"SequenceTypeParser::matchElementType(): inScopeSchemas is null.";
  	assert qNameTable != null :
  		"SequenceTypeParser::matchElementType(): qNameTable is null.";
  	assert prefixMapping != null :
  		"SequenceTypeParser::matchElementType(): prefixMapping is null.";
  	assert charArrayReference != null :
  		"SequenceTypeParser::matchElementType(): charArrayReference is null.";
		CharArrayReference trimmed = null;
		CharArrayReference name = null;
		CharArrayReference pretrimName = null;
		CharArrayReference prefix = null;
		CharArrayReference localName = null;
		CharArrayReference pretrimType = null;
		CharArrayReference type = null;
		try {
			// Trim any white space.
			trimmed = Strings.trim(charArrayReference);
			if(trimmed.length() == 0)
				// The argument is an empty string signifing the most
				// generic case.
				return new Element();
			int comma = trimmed.indexOf(',');
			int end = (comma >= 0) ? comma : trimmed.length();
			// Get the element's name.
			pretrimName = trimmed.getSubSequence(0, end);
			name = Strings.trim(pretrimName);
			// Get the element's QName
			QName elementName = matchName(qNameTable, prefixMapping, name);
			SchemaComponent dataType = null;
			boolean isNillable = false;
			// Check that the element has a type reference.
			if(comma >= 0) {
				// The index of the start of the type.
				int typeStart = comma;
				do {
					typeStart++;
				} while(CharacterClasses.isWhitespace(trimmed.charAt(typeStart)));
				// The index following the "nillable", if any.
				int last = trimmed.length();
				// " nillable" is 9 characters including the required space, so "element(a, t
				// nillable)" gets last = length - 9.
				if(last > 9 && 
				   CharacterClasses.isWhitespace(trimmed.charAt(last - 9)) &&
				   Strings.equalsSubsequence(trimmed, last - 8, last, NILLABLE))
				{
					isNillable = true;
					// Skip over the white space and "nillable"
					last -= 9;
				}
				pretrimType = trimmed.getSubSequence(typeStart, last);
				type = Strings.trim(pretrimType);
				// "*" as the type means any type.
				if(type.equals(WILDCARD))
					dataType = BasicTypes.XS_ANY_TYPE;
				else {
					// Get the element's type QName
					ItemType baseType =
						matchTypeName(validationDocument, qNameTable, 
	                        prefixMapping, type);
	        if(baseType != null)
	        	dataType = baseType.getTypeComponent();
	        else
	        	throw TypeException.unknownType(type.toString());
	      }
			}
			// The nillable flag is applied only to this local schema element, which is not used in
			// the returned Element.
			com.drabenix.validation.Element element =
				new com.drabenix.validation.Element(elementName);
			if(dataType != null) {
				element.setBase(dataType);
				element.setIsNillable(isNillable);
			}
			return new Element(elementName, dataType);
	  }
		finally {
			if(trimmed != null) {
				trimmed.release();
				trimmed = null;
			}
			if(name != null) {
				name.release();
				name = null;
			}
			if(pretrimName != null) {
				pretrimName.release();
				pretrimName = null;
			}
			if(prefix != null) {
				prefix.release();
				prefix = null;
			}
			if(localName != null) {
				localName.release();
				localName = null;
			}
			if(pretrimType != null) {
				pretrimType.release();
				pretrimType = null;
			}
			if(type != null) {
				type.release();
				type = null;
			}
		}
	}
	
	/**
	 * Parse a string representation of an <code>Attribute</code> type.
	 * The input is the text between the parentheses of a type such as
	 * "attribute( title, xs:string )".
	 * 
	 * @param validationDocument the in scope schema document.
	 * @param qNameTable A repository of unique <code>QName</code>s.
	 * @param prefixMapping The statically declared namespaces.
	 * @param charArrayReference The representation of the attribute type.
	 * @return The <code>Attribute</code> corresponding to the representation 
	 * in the input <code>CharArrayReference</code>.
	 * @throws TLException TLException if the charArrayReference parameter can not
	 * be parsed successfully.
	 */
	protected static ItemType matchAttributeType(ValidationDocument validationDocument,
                                               QNameTable qNameTable,
                                               PrefixMapping prefixMapping,
                                               CharArrayReference charArrayReference)
		throws TLException
  {
  	assert validationDocument != null :
  		"SequenceTypeParser::matchAttributeType(): inScopeSchemas is null.";
  	assert qNameTable != null :
  		"SequenceTypeParser::matchAttributeType(): qNameTable is null.";
  	assert prefixMapping != null :
  		"SequenceTypeParser::matchAttributeType(): prefixMapping is null.";
  	assert charArrayReference != null :
  		"SequenceTypeParser::matchAttributeType(): charArrayReference is null.";
		CharArrayReference trimmed = null;
		CharArrayReference name = null;
		CharArrayReference pretrimName = null;
		CharArrayReference prefix = null;
		CharArrayReference localName = null;
		CharArrayReference pretrimType = null;
		CharArrayReference type = null;
		try {
			// Trim any white space.
			trimmed = Strings.trim(charArrayReference);
			if(trimmed.length() == 0)
				// The input is an empty string signifing the most generic
				// case.
				return new Attribute();
			int comma = trimmed.indexOf(',');
			int end = (comma >= 0) ? comma : trimmed.length();
			// Get the attribute's name.
			pretrimName = trimmed.getSubSequence(0, end);
			name = Strings.trim(pretrimName);
			// Get the attribute's QName
			QName attributeName = matchName(qNameTable, prefixMapping, name);
			SchemaComponent dataType = null;
			ItemType baseType = null;
			// Check that the attribute has a type reference.
			if(comma >= 0) {
				// The index of the start of the type.
				int typeStart = comma;
				do {
					typeStart++;
				} while(CharacterClasses.isWhitespace(trimmed.charAt(typeStart)));
				pretrimType = trimmed.getSubSequence(typeStart, trimmed.length());
  			type = Strings.trim(pretrimType);
				if(type.equals(WILDCARD)) {
					dataType = BasicTypes.XS_ANY_TYPE;
				}
				else {
					// Get the attribute's type QName
					baseType = 
            matchTypeName(validationDocument, qNameTable, 
                          prefixMapping, type);
					if(baseType != null)
		      	dataType = ((AtomicType) baseType).getSchemaComponent();
				}
			}
			com.drabenix.validation.Attribute attribute = 
				new com.drabenix.validation.Attribute(attributeName);
			if(dataType != null)
				attribute.setBase(dataType);
			// A user-derived type is kept; other types are reduced to their built-in base atomic type.
			return new Attribute
        (attributeName, (baseType instanceof UserAtomicType) ? (AtomicType) baseType :
         BaseAtomicType.getBaseAtomicType(attribute.getBasicType()));
		}
		finally {
			if(trimmed != null) {
				trimmed.release();
				trimmed = null;
			}
			if(name != null) {
				name.release();
				name = null;
			}
			if(pretrimName != null) {
				pretrimName.release();
				pretrimName = null;
			}
			if(prefix != null) {
				prefix.release();
				prefix = null;
			}
			if(localName != null) {
				localName.release();
				localName = null;
			}
			if(pretrimType != null) {
				pretrimType.release();
				pretrimType = null;
			}
			if(type != null) {
				type.release();
				type = null;
			}
		}
  }

	/**
	 * A helper method for {@link #parse parse()}. It scans the type name
	 * of a sequence type returning the equivalent <code>ItemType</code> or null
	 * if the string is not a valid type name.
	 * @param validationDocument The schema document containing
	 * the schema components.
	 * @param qNameTable A repository of unique <code>QName</code>s.
	 * @param prefixMapping The prefix mapping for the statically declared
	 * namespaces.
	 * @param charArrayReference The lexical representation of a sequence type.
	 * @return The type or null if the string is not a valid sequence type.
	 * @throws TLException If the string represents a sequence type but not an
	 * acceptable one.
	 */
  protected static ItemType matchTypeName
    (ValidationDocument validationDocument,
     QNameTable qNameTable, PrefixMapping prefixMapping,
     CharArrayReference charArrayReference) throws TLException
  {
		CharArrayReference prefix = null, localName = null, namespace = null;
		try {
			int length, index = 0, colon;
			// The "{namespace}local" form takes everything after the closing brace as the local
			// name without checking it; "}" at index 0 means no namespace and yields null.
			if(charArrayReference.charAt(index) == '{') {
    		int end = charArrayReference.indexOf('}');
    		if(end <= 0)
    			return null;
      	else {
        	namespace = charArrayReference.getSubSequence(1, end);
        	localName = 
            charArrayReference.getSubSequence(end + 1, charArrayReference.length());
        }
      }
    	else {
      	colon = charArrayReference.indexOf(':');
      	if(colon > 0) {
	        // Discover the prefix.
       		boolean isLegalPrefix = 
      	    CharacterClasses.isLegalNameStart(charArrayReference.charAt(index));
        	// Since index is 0 here, this loop never runs and only the first character of the
        	// prefix is checked.
        	for(int i = 1; isLegalPrefix && i < index; i++)
        		isLegalPrefix = 
        			CharacterClasses.isNameCharacter(charArrayReference.charAt(1));
	        if(!isLegalPrefix)
	        	return null;
	        else {
	          prefix = charArrayReference.getSubSequence(0, colon);
	          // Get the namespace/prefix mapping
	          namespace = prefixMapping.get(prefix);
	          if(namespace == null)
	            throw TypeException.unknownAtomicTypePrefix
                    (prefix.toString(), charArrayReference.toString());
	        }
	        // Find out if the localPart is an NCName
	        if(CharacterClasses.isLegalNameStart
	                            (charArrayReference.charAt(colon + 1))) {
	        	length = charArrayReference.length();
	        	index = colon + 2;
		        // The local name ends at the first non-name character; anything after it is
		        // silently ignored by this lookup.
		        while(index < length && 
		    		      CharacterClasses.isNameCharacter(charArrayReference.charAt(index)))
	  	      	index++;
	       		localName = charArrayReference.getSubSequence(colon + 1, index);
	       	}
	       	else
	       		return null;
	     	}
      	else {
        	namespace = prefixMapping.get(null);
        	if(CharacterClasses.isLegalNameStart(charArrayReference.charAt(0))) {
        		length = charArrayReference.length();
        		index = 1;
        		while(index < length &&
              	    CharacterClasses.isNameCharacter(charArrayReference.charAt(index)))
              index++;
            localName = charArrayReference.getSubSequence(0, index);
           }
          else
          	return null;
      	}
      }
    	// "numeric" with no namespace maps to the numeric union pseudo-type before the schema
    	// lookup.
    	if(namespace == null && localName.equals(NUMERIC))
    		return BaseAtomicType.FS_NUMERIC;
    	QName typeName = qNameTable.get(namespace, localName);
    	SchemaComponent schemaComponent = validationDocument.getType(typeName);
    	if(schemaComponent != null) {
    		// Class id 3 denotes a complex type.
    		if(schemaComponent.getClassId() == SchemaComponent.COMPLEX_TYPE)
      		return new ComplexType(schemaComponent);
    		else if(schemaComponent.getBase() != null &&
    	  		    (schemaComponent.getBasicType() == 
            	 schemaComponent.getBase().getBasicType())) {
     			return new UserAtomicType(schemaComponent);
    	  }
    	  else
      		return BaseAtomicType.getBaseAtomicType
		     		  (schemaComponent.getBasicType());
     	}
    	else
    		return null;
    }
  	finally {
  		// The namespace sub-sequence is not released here.
  		if(prefix != null) {
  			prefix.release();
  			prefix = null;
  		}
  		if(localName != null) {
  			localName.release();
  			localName = null;
  		}
  	}
  }

	/**
	 * A helper method that scans a name, returning the equivalent
	 * <code>QName</code> or null if the string is not a valid name or
	 * is the wildcard.
	 * @param qNameTable A repository of unique <code>QName</code>s.
	 * @param prefixMapping The prefix mapping for the statically declared
	 * namespaces.
	 * @param charArrayReference The lexical representation of a name.
	 * @return The <code>QName</code> or null if the string is not a valid name.
	 * @throws TLException If the name uses an undeclared prefix.
	 */
 protected static QName matchName
   (QNameTable qNameTable, PrefixMapping prefixMapping,
    CharArrayReference charArrayReference) throws TLException
  {
		CharArrayReference prefix = null, localName = null, namespace = null;
		try {
			int length, index = 0, colon;
			if(charArrayReference.charAt(index) == '{') {
    		int end = charArrayReference.indexOf('}');
    		if(end <= 0)
    			return null;
      	else {
        	namespace = charArrayReference.getSubSequence(1, end);
        	localName =
            charArrayReference.getSubSequence(end + 1, charArrayReference.length());
        }
      }
    	else {
      	colon = charArrayReference.indexOf(':');
      	if(colon > 0) {
	        // Discover the prefix.
       		boolean isLegalPrefix =
      	    CharacterClasses.isLegalNameStart(charArrayReference.charAt(index));
        	for(int i = 1; isLegalPrefix && i < index; i++)
        		isLegalPrefix =
        			CharacterClasses.isNameCharacter(charArrayReference.charAt(1));
	        if(!isLegalPrefix)
	        	return null;
	        else {
	          prefix = charArrayReference.getSubSequence(0, colon);
	          // Get the namespace/prefix mapping
	          namespace = prefixMapping.get(prefix);
	          if(namespace == null)
	            throw TypeException.unknownAtomicTypePrefix
                    (prefix.toString(), charArrayReference.toString());
	        }
	        // Find out if the localPart is an NCName
	        if(CharacterClasses.isLegalNameStart
	                            (charArrayReference.charAt(colon + 1))) {
	        	length = charArrayReference.length();
	        	index = colon + 2;
		        while(index < length &&
		    		      CharacterClasses.isNameCharacter(charArrayReference.charAt(index)))
	  	      	index++;
	       		localName = charArrayReference.getSubSequence(colon + 1, index);
	       	}
	       	else
	       		return null;
	     	}
      	else if(charArrayReference.equals(WILDCARD)) {
      		namespace = null;
      		localName = null;
      	}
      	else {
        	namespace = prefixMapping.get(null);
        	if(CharacterClasses.isLegalNameStart(charArrayReference.charAt(0))) {
        		length = charArrayReference.length();
        		index = 1;
        		while(index < length &&
              	    CharacterClasses.isNameCharacter(charArrayReference.charAt(index)))
              index++;
            localName = charArrayReference.getSubSequence(0, index);
           }
          else
          	return null;
      	}
      }
    	// Only the wildcard reaches here with both parts null.
    	if(namespace != null || localName != null)
        return qNameTable.get(namespace, localName);
    	else
    		return null;
    }
  	finally {
  		if(prefix != null) {
  			prefix.release();
  			prefix = null;
  		}
  		if(localName != null) {
  			localName.release();
  			localName = null;
  		}
  	}
  }
  
  // ----------------------------------------
  // Fields
  // ----------------------------------------
	/* The constant fields below represent strings or other objects used when 
	 * parsing string valued sequence types. */
	private final static CharArrayReference EMPTY, ITEM, COMMENT,
	                                        TEXT, NODE, PROCESSING_INSTRUCTION,
	                                        DOCUMENT_NODE, ELEMENT, ATTRIBUTE,
	                                        BINARY;
	static {
		EMPTY = new CharString("empty");
		ITEM = new CharString("item");
		COMMENT = new CharString("comment");
		TEXT = new CharString("text");
		NODE = new CharString("node");
		PROCESSING_INSTRUCTION = new CharString("processing-instruction");
		DOCUMENT_NODE = new CharString("document-node");
		ELEMENT = new CharString("element");
		ATTRIBUTE = new CharString("attribute");
		BINARY = new CharString("binary");
	}
	
	// The String "nillable"
	private final static CharArrayReference NILLABLE = new CharString("nillable");

	// The String "*"
	private final static CharArrayReference WILDCARD = new CharString("*");
	
	private static final String NUMERIC = "numeric";
	
  /** Looks up the <code>Class</code> object for the given class name
   *  with <code>Class.forName()</code>.
   */
  static Class class$(String className)
  {
    try {
      return Class.forName(className);
    }
    catch(ClassNotFoundException cnfe) {
      // A missing class is turned into an error rather than a checked exception, so callers need
      // not declare it.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
