/*
 * Builds, once at class initialization, the fixed token table of an XQuery scanner as public
 * constants of an interface, so any class can read each token by name. Each entry pairs a numeric
 * id, a display name, the text to match wrapped in NormalizedCompareCharArraySequence (null for
 * IdentifierToken and LiteralToken entries other than ERROR) and an int array holding one value
 * per piece in most entries; AxisToken entries take a single extra int instead of the array. The
 * two Object arrays at the end group the entries by how a match must end: NAME_TOKEN_PAIRS, whose
 * own comment says a match must be followed by whitespace, a closing brace or bracket, or the end
 * of the expression, and SYMBOL_TOKEN_PAIRS, which has no such rule; many entries appear in both.
 * Several entries share the same text, such as ">" for GT, START_TAG_CLOSE and END_TAG_CLOSE, so
 * only the id tells them apart.
 */
package com.drabenix.xquery.language;

import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.tokens.AxisToken;
import com.drabenix.xquery.language.tokens.IdentifierToken;
import com.drabenix.xquery.language.tokens.LiteralToken;

/**
 * <p>Contains the list of XQuery Expression tokens.
 * <p>Each token carries a numeric identifier used by the xquery scanner.
 *  All of the tokens that are static (non-parameterized. e.g., 'define')
 *  are already created in this class for convenience, these tokens can be
 *  retrieved by name.
 */
public interface XQueryTokens {
	/**
	 *  TERMINAL_SYMBOL_START (TERMINALS)
	 */
	
	public static final Token XML_COMMENT_START  
		= new Token ( 139 , "TERMINAL" , new NormalizedCompareCharArraySequence("<!--") , new int [] {1});
	
	/**
	 * Pairs with XML_COMMENT_START above. Both, and the processing-instruction pair below, carry
	 * {1}, the same value as the CDATA and tag delimiters further down. All four appear only in
	 * SYMBOL_TOKEN_PAIRS, so "-->" needs no whitespace after it.
	 */
	public static final Token XML_COMMENT_END 
		= new Token ( 138 , "TERMINAL" , new NormalizedCompareCharArraySequence("-->") , new int [] {1});
	
	/**
	 * "<?" shares its first character '<' with LT, START_TAG_OPEN, END_TAG_OPEN, LT_EQUALS, LT_LT,
	 * XML_COMMENT_START and CDATA_SECTION_START, so the character that follows is what separates
	 * them.
	 */
	public static final Token XML_PI_START  
		= new Token ( 141 , "TERMINAL" , new NormalizedCompareCharArraySequence("<?") , new int [] {1});
	
	/**
	 * "?>" begins with the "?" that QMARK matches on its own.
	 */
	public static final Token XML_PI_END
		= new Token ( 140 , "TERMINAL" , new NormalizedCompareCharArraySequence("?>") , new int [] {1});
	
	
	
	/**
	 * The bare word "child", with a negative id and a null array. AXIS_CHILD below holds the same
	 * word with "::" appended, and both sit in both arrays. The same pairing of a plain prefix
	 * entry and an axis entry repeats for descendant, parent, self, descendant-or-self and the six
	 * axes declared further down.
	 */
	public static final Token CHILD 
		= new Token ( -2 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "child" ) , null );
	
	/**
	 * AxisToken takes its extra int third, where Token takes the text, and takes the text last.
	 * Here the int is 3 and the stored text includes the trailing "::".
	 */
	public static final Token AXIS_CHILD 
		= new AxisToken ( 11 , "ForwardAxis" , 3 , new NormalizedCompareCharArraySequence("child::") );
	
	/**
	 * Has no plain prefix entry beside it. NAMESPACE further down is a separate keyword Token with
	 * id 90 and array {4}, and "namespace" also begins NAMESPACE_NCNAME's purpose only by name.
	 */
	public static final Token AXIS_NAMESPACE  
		= new AxisToken ( 12 , "ForwardAxis" , 7 , new NormalizedCompareCharArraySequence("namespace::") );
	
	/**
	 * "descendant" is also the leading part of "descendant-or-self", which has its own prefix
	 * entry DESCENDANT_OR_SELF. The hyphens are part of the stored text, not separate entries.
	 */
	public static final Token DESCENDANT  
		= new Token ( -4 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "descendant" ) , null );
	
	/**
	 * Int 4. It is named "ForwardAxis", as are the child, namespace, attribute, self and
	 * descendant-or-self axis entries.
	 */
	public static final Token AXIS_DESCENDANT 
		= new AxisToken ( 13 , "ForwardAxis" , 4 , new NormalizedCompareCharArraySequence("descendant::") ) ; 
	
	/**
	 * Prefix entry for AXIS_PARENT. Like CHILD it has a negative id and no array.
	 */
	public static final Token PARENT  
		= new Token ( -8 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "parent" ) , null );
	
	/**
	 * The only AxisToken named "ReverseAxis". The six axes declared later carry their own
	 * descriptive names rather than either of these two labels.
	 */
	public static final Token AXIS_PARENT 
		= new AxisToken ( 15 , "ReverseAxis" , 6 , new NormalizedCompareCharArraySequence("parent::") );
	
	/**
	 * No "attribute" prefix entry sits beside it. ATTRIBUTE (-76) further down holds that word,
	 * and ATTRIBUTE_LPAR, ATTRIBUTE_LBRACE, ATTRIBUTE_QNAME and ATTRIBUTE_QNAME_LBRACE start with
	 * it too.
	 */
	public static final Token AXIS_ATTRIBUTE 
		= new AxisToken ( 10 , "ForwardAxis" , 2 , new NormalizedCompareCharArraySequence("attribute::") );
	
	/**
	 * Prefix entry for AXIS_SELF. "self" is also the tail of "descendant-or-self" and
	 * "ancestor-or-self", which are stored as whole entries of their own.
	 */
	public static final Token SELF  
		= new Token ( -9 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "self" ) , null );
	
	/**
	 * Int 7; named "ForwardAxis".
	 */
	public static final Token AXIS_SELF 
		= new AxisToken ( 16 , "ForwardAxis" , 7 , new NormalizedCompareCharArraySequence("self::") ) ;
	
	/**
	 * One entry for the whole hyphenated word, negative id -5 and null array, paired with
	 * AXIS_DESCENDANT_OR_SELF below.
	 */
	public static final Token DESCENDANT_OR_SELF  
		= new Token ( -5 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "descendant-or-self" ) , null );
	
	/**
	 * Int 5; its stored text is the full "descendant-or-self::".
	 */
	public static final Token AXIS_DESCENDANT_OR_SELF 
		= new AxisToken ( 14 , "ForwardAxis" , 5 , new NormalizedCompareCharArraySequence("descendant-or-self::") );
	
	/**
	 * From here on the axis prefix entries pass their text as a char array through toCharArray()
	 * and carry a descriptive name instead of "TERMINAL". Their ids run from -118 to -123.
	 */
	public static final Token FOLLOWING_SIBLING  
		= new Token ( -118 , "following sibling" , new NormalizedCompareCharArraySequence("following-sibling".toCharArray()) , null );
	
	/**
	 * The six later AxisToken entries take ids 255 to 260 and the ints 9, 8, 0, 11, 10 and 1, in
	 * declaration order.
	 */
	public static final Token AXIS_FOLLOWING_SIBLING 
		= new AxisToken ( 255 , "following sibling axis" , 9 , new NormalizedCompareCharArraySequence("following-sibling::".toCharArray()));
	
	/**
	 * "following" is itself the leading part of "following-sibling". Both the prefix entry and the
	 * axis entry of each of these words appear in both arrays.
	 */
	public static final Token FOLLOWING  
		= new Token ( -119 , "following" , new NormalizedCompareCharArraySequence("following".toCharArray()) , null );
	
	/**
	 * Int 8; text "following::".
	 */
	public static final Token AXIS_FOLLOWING
		= new AxisToken ( 256 , "following axis" , 8 , new NormalizedCompareCharArraySequence("following::".toCharArray()));
	
	/**
	 * "ancestor" is the leading part of "ancestor-or-self", whose prefix entry is
	 * ANCESTOR_OR_SELF.
	 */
	public static final Token ANCESTOR  
		= new Token ( -120 , "ancestor" , new NormalizedCompareCharArraySequence("ancestor".toCharArray()) , null );
	
	/**
	 * Int 0, the lowest of the axis ints.
	 */
	public static final Token AXIS_ANCESTOR  
		= new AxisToken ( 257 , "ancestor axis" , 0 , new NormalizedCompareCharArraySequence("ancestor::".toCharArray()));
		
	/**
	 * Prefix entry for "preceding-sibling::", id -121.
	 */
	public static final Token PRECEDING_SIBLING  
		= new Token ( -121 , "preceding sibling" , new NormalizedCompareCharArraySequence("preceding-sibling".toCharArray()) , null );
	
	/**
	 * Int 11, the highest of the axis ints.
	 */
	public static final Token AXIS_PRECEDING_SIBLING
		= new AxisToken ( 258 , "preceding sibling axis" , 11 , new NormalizedCompareCharArraySequence("preceding-sibling::".toCharArray()));
	
	/**
	 * "preceding" is the leading part of "preceding-sibling".
	 */
	public static final Token PRECEDING  
		= new Token ( -122 , "preceding" , new NormalizedCompareCharArraySequence("preceding".toCharArray()) , null );
	
	/**
	 * Int 10; text "preceding::".
	 */
	public static final Token AXIS_PRECEDING 
		= new AxisToken ( 259 , "preceding axis" , 10 , new NormalizedCompareCharArraySequence("preceding::".toCharArray()));
	
	/**
	 * Prefix entry for AXIS_ANCESTOR_OR_SELF, id -123, the last of the axis prefix ids.
	 */
	public static final Token ANCESTOR_OR_SELF  
		= new Token ( -123 , "ancestor or self" , new NormalizedCompareCharArraySequence("ancestor-or-self".toCharArray()) , null );

	/**
	 * Int 1; text "ancestor-or-self::".
	 */
	public static final Token AXIS_ANCESTOR_OR_SELF
		= new AxisToken ( 260 , "ancestor or self axis" , 1 , new NormalizedCompareCharArraySequence("ancestor-or-self::".toCharArray()));
	
	
	
	/**
	 * The bare word "define", with a negative id and null array. DEFINE_LBRACE later holds
	 * "define{", the same word with a brace and no space.
	 */
	public static final Token DEFINE  
		= new Token ( -3 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "define" ) , null );
	
	/**
	 * Two words with a single space between them, negative id and no array.
	 * DECLARE_VARIABLE_DOLLAR extends this text with " $".
	 */
	public static final Token DECLARE_VARIABLE 
		= new Token ( -84 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "declare variable" ) , null );
	
	/**
	 * Three pieces, "declare", "variable" and "$", with three values {4 , 4 , 11}. The last value
	 * 11 is the one DOLLAR carries for "$" alone, and FOR_DOLLAR, LET_DOLLAR, SOME_DOLLAR and
	 * EVERY_DOLLAR also end in 11.
	 */
	public static final Token DECLARE_VARIABLE_DOLLAR
		= new Token ( 148 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "declare variable $" ) , new int [] {4 , 4 , 11});

	/**
	 * Appears in neither array. DECLARE_FUNCTION, which holds "declare function", appears in both.
	 */
	public static final Token FUNCTION  
		= new Token ( -12 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "function" ) , null );
	
	
	/**
	 * The keyword operators and, or, at, in, satisfies, return, then and else carry {4}, while
	 * div, mod, to, intersect, union, except and the comparison words carry {5}. For example "or"
	 * gives {4} and "div" gives {5}.
	 */
	public static final Token OR  
		= new Token ( 96 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "or" ) , new int [] {4});
	
	/**
	 * Id 2; same {4} as OR.
	 */
	public static final Token AND  
		= new Token ( 2 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "and" ) , new int [] {4});
	
	/**
	 * The word "at", distinct from AT, which matches "@". "at" also begins AT_LEAST, AT_MOST,
	 * AT_START and AT_END, and this entry's 4 is the first value of AT_STRING_LITERAL's {4 , 10}.
	 */
	public static final Token AT_KEYWORD  
		= new Token ( 6 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "at" ) , new int [] {4});
	
	/**
	 * Carries {5}. IDIV later matches "idiv", a longer word ending in these letters.
	 */
	public static final Token DIV 
		= new Token ( 41 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "div" ) , new int [] {5});
	
	/**
	 * Same {5} as DIV.
	 */
	public static final Token MOD  
		= new Token ( 89 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "mod" ) , new int [] {5});
	
	/**
	 * "in" is a leading part of "intersect", "into", "instance", "insert", "index" and "info",
	 * each a separate entry here.
	 */
	public static final Token IN  
		= new Token ( 73 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "in" ) , new int [] {4});
	
	/**
	 * Keyword with {4}, listed in both arrays.
	 */
	public static final Token SATISFIES  
		= new Token ( 112 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "satisfies" ) , new int [] {4});
	
	/**
	 * Keyword with {4}, listed in both arrays.
	 */
	public static final Token RETURN  
		= new Token ( 109 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "return" ) , new int [] {4});
	
	/**
	 * Same {4} as ELSE below.
	 */
	public static final Token THEN  
		= new Token ( 126 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "then" ) , new int [] {4});
	
	/**
	 * Keyword with {4}, listed in both arrays.
	 */
	public static final Token ELSE  
		= new Token ( 47 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "else" ) , new int [] {4});
	
	/**
	 * Listed in both arrays with {4}. DEFAULT_ELEMENT holds "default element" with {9 , 9}, and
	 * the three "declare default ..." entries start with "declare" before this word.
	 */
	public static final Token DEFAULT  
		= new Token ( 34 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "default") , new int [] {4});
	
	/**
	 * Keyword with id 90 and {4}. The NAMESPACE_NCNAME entries that follow carry no text of their
	 * own.
	 */
	public static final Token NAMESPACE  
		= new Token ( 90 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "namespace" ) , new int [] {4});
	
	/**
	 * IdentifierToken with null text and null array, id -115. It appears in neither array.
	 */
	public static final Token NAMESPACE_NCNAME
		= new IdentifierToken ( -115, "namespace ncname", null, null );
	
	/**
	 * Null text with {4 , 7 , 8}, the pattern shared with ELEMENT_QNAME_LBRACE,
	 * ATTRIBUTE_QNAME_LBRACE and PI_NCNAME_LBRACE: a keyword value 4, the 7 carried by NCNAME and
	 * QNAME, and the 8 carried by LBRACE. It appears in neither array.
	 */
	public static final Token NAMESPACE_NCNAME_LBRACE
		= new IdentifierToken ( 251 , "computed namespace constructor" , null , new int [] {4 , 7 , 8} );
	
	/**
	 * Carries {5}, like the set operators below.
	 */
	public static final Token TO 
		= new Token ( 127 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "to" ) , new int [] {5});
	
	/**
	 * Same text "as" as AS, but id 228 and {5} where AS has id 3 and {4}. It appears only in
	 * SYMBOL_TOKEN_PAIRS, as that array's second-to-last entry, while AS is in both.
	 */
	public static final Token UPDATE_AS 
		= new Token ( 228 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "as" ) , new int [] {5});
	
	/**
	 * Null text with {5 , 7}: the first value matches UPDATE_AS's {5} and the second the 7 of
	 * QNAME. It appears in neither array.
	 */
	public static final Token UPDATE_AS_QNAME
		= new IdentifierToken ( 229 , "UPDATE TOKEN" , null , new int [] {5 , 7} );
	
	/**
	 * Keyword with {4}, listed in both arrays.
	 */
	public static final Token WHERE  
		= new Token ( 137 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "where" ) , new int [] {4});
	
	/**
	 * INTERSECT, UNION and EXCEPT all carry {5}, the same value as the arithmetic operators.
	 */
	public static final Token INTERSECT  
		= new Token ( 77 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "intersect" ) , new int [] {5});
	
	/**
	 * Id 131; {5}.
	 */
	public static final Token UNION  
		= new Token ( 131 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "union" ) , new int [] {5});
	
	/**
	 * Id 59; {5}.
	 */
	public static final Token EXCEPT  
		= new Token ( 59 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "except" ) , new int [] {5});
	
	/**
	 * "case" also begins CASE_SENSITIVE and CASE_INSENSITIVE in the full-text group at the end.
	 */
	public static final Token CASE  
		= new Token ( 17 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "case" ) , new int [] {4});
	
	/**
	 * Negative id with no array. It is the leading word of INSTANCE_OF ("instance of", {5 , 5}).
	 */
	public static final Token INSTANCE  
		= new Token ( -23 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "instance" ) , null );
	
	/**
	 * Negative id with no array; the second word of INSTANCE_OF.
	 */
	public static final Token OF  
		= new Token ( -24 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "of" ) , null );
	
	/**
	 * "element" begins ELEMENT_LPAR, ELEMENT_LBRACE, ELEMENT_QNAME and ELEMENT_QNAME_LBRACE.
	 */
	public static final Token ELEMENT  
		= new Token ( -75 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "element" ) , null );
	
	/**
	 * "attribute(" is stored with no space. Its {6 , 8} gives 6 to the word, as NODE_LPAR,
	 * TEXT_LPAR and COMMENT_LPAR do, and 8 to "(", as LPAR does.
	 */
	public static final Token ATTRIBUTE_LPAR
		= new Token ( 152 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "attribute(" ) , new int [] {6 , 8});
	
	/**
	 * Same {6 , 8} shape as ATTRIBUTE_LPAR.
	 */
	public static final Token ELEMENT_LPAR
		= new Token ( 151 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "element(" ) , new int [] {6 , 8});
	
	/**
	 * Negative id -76 with no array, in both arrays.
	 */
	public static final Token ATTRIBUTE  
		= new Token ( -76 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "attribute" ) , null );
	
	/**
	 * Negative id with no array. TYPE_LPAR holds "type(".
	 */
	public static final Token TYPE  
		= new Token ( -60 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "type" ) , null );
	
	/**
	 * Has a positive id 129 but a null array, unlike "(" entries such as NODE_LPAR with {6 , 8}.
	 * It is listed in both arrays.
	 */
	public static final Token TYPE_LPAR  
		= new Token ( 129 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "type(" ) , null );
	
	/**
	 * Negative id with no array; NODE_LPAR holds "node(".
	 */
	public static final Token NODE  
		= new Token ( -77 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "node" ) , null );
	
	/**
	 * "empty" begins EMPTY_LPAR, EMPTY_LPAR_RPAR, EMPTY_GREATEST and EMPTY_LEAST.
	 */
	public static final Token EMPTY  
		= new Token ( -78 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "empty" ) , null );
	
	/**
	 * Negative id -87 with no array; the leading part of "empty()".
	 */
	public static final Token EMPTY_LPAR
		= new Token ( -87 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "empty(" ) , null );
	
	/**
	 * "empty()" has three pieces and three values {6 , 8 , 8}: 6 for the word, and 8 for "(" and
	 * for ")", the values LPAR and RPAR carry alone. It is named "SequenceType", as ITEM_LPAR_RPAR
	 * is.
	 */
	public static final Token EMPTY_LPAR_RPAR
		= new Token ( 162 , "SequenceType" , new NormalizedCompareCharArraySequence("empty()") , new int [] {6 , 8 , 8});
	
	/**
	 * Negative id with no array; ITEM_LPAR and ITEM_LPAR_RPAR extend this text.
	 */
	public static final Token ITEM  
		= new Token ( -88 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "item" ) , null );

	/**
	 * Negative id -89 with no array; the leading part of "item()".
	 */
	public static final Token ITEM_LPAR  
		= new Token ( -89 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "item(" ) , null );

	/**
	 * Positive id 74 with the same {6 , 8 , 8} as EMPTY_LPAR_RPAR.
	 */
	public static final Token ITEM_LPAR_RPAR  
		= new Token ( 74 , "SequenceType" , new NormalizedCompareCharArraySequence ( "item()" ) , new int [] {6 , 8 , 8});
	
	/**
	 * "import" begins IMPORT_SCHEMA, IMPORT_MODULE and IMPORT_SERVICE, each with {4 , 4}.
	 */
	public static final Token IMPORT  
		= new Token ( -7 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "import" ) , null );
	
	/**
	 * Carries {7}, the value NCNAME and QNAME also carry. "*" also begins STAR_COLON ("*:", {7 ,
	 * 7}) and STAR_COLON_STAR ("*:*", {7}).
	 */
	public static final Token STAR 
		= new Token ( 117 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "*" ) , new int [] {7});
	
	/**
	 * IdentifierToken with null text and {7}; listed only in SYMBOL_TOKEN_PAIRS.
	 */
	public static final Token NCNAME_COLON_STAR  
		= new IdentifierToken ( 91 , "NCName : *" , null , new int [] {7});
	
	/**
	 * The mirror of NCNAME_COLON_STAR: null text, {7}, and only in SYMBOL_TOKEN_PAIRS.
	 */
	public static final Token STAR_COLON_NCNAME
		= new IdentifierToken ( 118 , "* : NCName" , null , new int [] {7});

	/**
	 * "/" is also the first character of SLASH_SLASH and EMPTY_TAG_CLOSE ("/>").
	 */
	public static final Token SLASH 
		= new Token ( 113 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "/" ) , new int [] {5});
	
	/**
	 * Id 114, one above SLASH; {5}.
	 */
	public static final Token SLASH_SLASH 
		= new Token ( 114 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "//" ) , new int [] {5});
	
	/**
	 * Carries {5}. "=" is also the second character of NOT_EQUALS, LT_EQUALS, GT_EQUALS and
	 * COLON_EQUALS.
	 */
	public static final Token EQUALS 
		= new Token ( 55 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "=" ) , new int [] {5});
	
	/**
	 * The word "is" with {5}. ISNOT later holds "isnot", which begins with it.
	 */
	public static final Token IS 
		= new Token ( 78 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "is" ) , new int [] {5});
	
	/**
	 * "!=" begins with the "!" that BANG matches alone.
	 */
	public static final Token NOT_EQUALS 
		= new Token ( 93 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "!=" ) , new int [] {5});
	
	/**
	 * Shares '<' with LT and the markup entries. All the two-character comparison operators carry
	 * {5}.
	 */
	public static final Token LT_EQUALS  
		= new Token ( 85 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "<=" ) , new int [] {5});
	
	/**
	 * Id 87, between LT_EQUALS (85) and LT (86) only by number; {5}.
	 */
	public static final Token LT_LT
		= new Token ( 87 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "<<" ) , new int [] {5});
	
	/**
	 * Two-character comparison with {5}.
	 */
	public static final Token GT_EQUALS  
		= new Token ( 68 , "TERMINAL" , new NormalizedCompareCharArraySequence ( ">=" ) , new int [] {5});
	
	/**
	 * ">>" begins with GT's ">".
	 */
	public static final Token GT_GT  
		= new Token ( 69 , "TERMINAL" , new NormalizedCompareCharArraySequence ( ">>" ) , new int [] {5});
	
	/**
	 * The six comparison words eq, ne, lt, le, gt and ge take ids 61 to 66 and all carry {5}.
	 */
	public static final Token FORTRAN_EQ  
		= new Token ( 61 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "eq" ) , new int [] {5});

	/**
	 * Id 66; {5}.
	 */
	public static final Token FORTRAN_NE  
		= new Token ( 66 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "ne" ) , new int [] {5});
	
	/**
	 * Id 65; {5}.
	 */
	public static final Token FORTRAN_LT  
		= new Token ( 65 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "lt" ) , new int [] {5});

	/**
	 * Id 64; {5}.
	 */
	public static final Token FORTRAN_LE  
		= new Token ( 64 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "le" ) , new int [] {5});

	/**
	 * Id 63; {5}.
	 */
	public static final Token FORTRAN_GT  
		= new Token ( 63 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "gt" ) , new int [] {5});

	/**
	 * Id 62, the lowest after FORTRAN_EQ; {5}.
	 */
	public static final Token FORTRAN_GE  
		= new Token ( 62 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "ge" ) , new int [] {5});
	
	/**
	 * Carries {5}.
	 */
	public static final Token COLON_EQUALS 
		= new Token ( 27 , "TERMINAL" , new NormalizedCompareCharArraySequence ( ":=" ) , new int [] {5});

	/**
	 * Same text "<" as START_TAG_OPEN, which has id 121 and {1}; this entry has id 86 and {5}.
	 */
	public static final Token LT
		= new Token ( 86 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "<" ) , new int [] {5});
	
	/**
	 * Same text ">" as START_TAG_CLOSE (120) and END_TAG_CLOSE (53), which both carry {1}; this
	 * one carries {5}.
	 */
	public static final Token GT
		= new Token ( 67 , "TERMINAL" , new NormalizedCompareCharArraySequence ( ">" ) , new int [] {5});

	/**
	 * Carries {5}.
	 */
	public static final Token MINUS
		= new Token ( 88 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "-" ) , new int [] {5});
	
	/**
	 * Carries {5}.
	 */
	public static final Token PLUS
		= new Token ( 100 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "+" ) , new int [] {5});
	
	/**
	 * The only single-character entry whose array is {6}.
	 */
	public static final Token QMARK
		= new Token ( 103 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "?" ) , new int [] {6});
	
	/**
	 * "|" also begins VBAR_VBAR ("||") in the full-text group.
	 */
	public static final Token VBAR
		= new Token ( 136 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "|" ) , new int [] {5});
	
	/**
	 * Its 8 reappears as the "(" or "{" piece in combined entries, for example as the second value
	 * of NODE_LPAR {6 , 8} and of ELEMENT_LBRACE {4 , 8}.
	 */
	public static final Token LPAR
		= new Token ( 84 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "(" ) , new int [] {8});
	
	/**
	 * Carries 8, also the first value of RPAR_AS {8 , 4}.
	 */
	public static final Token RPAR
		= new Token ( 110 , "TERMINAL" , new NormalizedCompareCharArraySequence ( ")" ) , new int [] {8});
	
	/**
	 * Matches "@"; the word "at" is AT_KEYWORD. It is the only entry whose array holds 3.
	 */
	public static final Token AT
		= new Token ( 5 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "@" ) , new int [] {3});
	
	/**
	 * Carries {8}, like the parentheses and braces.
	 */
	public static final Token LBRAC
		= new Token ( 80 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "[" ) , new int [] {8});
	
	/**
	 * "]" also begins CDATA_SECTION_END ("]]>").
	 */
	public static final Token RBRAC
		= new Token ( 106 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "]" ) , new int [] {8});

	/**
	 * Text "{" with id 81 and {8}. FTLBRACE and LCURLY_BRACE_ESCAPE hold the same text under other
	 * ids.
	 */
	public static final Token LBRACE
		= new Token ( 81 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "{" ) , new int [] {8});
	
	/**
	 * Same "{" text and {8} as LBRACE but id 330. Unlike LBRACE it is also listed in
	 * NAME_TOKEN_PAIRS.
	 */
	public static final Token FTLBRACE
		= new Token ( 330 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "{" ) , new int [] {8});
	
	/**
	 * Text "}" with id 107 and {8}. RCURLY_BRACE_ESCAPE holds the same text with id 108 and {2}.
	 */
	public static final Token RBRACE
		= new Token ( 107 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "}" ) , new int [] {8});
	
	/**
	 * Negative id with no array. SOME_DOLLAR holds "some $".
	 */
	public static final Token SOME  
		= new Token ( -58 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "some" ) , null );
	
	/**
	 * Negative id with no array. EVERY_DOLLAR holds "every $".
	 */
	public static final Token EVERY  
		= new Token ( -59 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "every" ) , null );
	
	/**
	 * Negative id with no array. FOR_DOLLAR holds "for $".
	 */
	public static final Token FOR  
		= new Token ( -55 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "for" ) , null );
	
	/**
	 * Negative id with no array. LET_DOLLAR holds "let $".
	 */
	public static final Token LET  
		= new Token ( -57 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "let" ) , null );
	
	/**
	 * "cast" begins CAST_AS, CASTABLE and CASTABLE_AS.
	 */
	public static final Token CAST  
		= new Token ( -1 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "cast" ) , null );
	
	/**
	 * Negative id with no array; the leading word of TREAT_AS.
	 */
	public static final Token TREAT  
		= new Token ( -11 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "treat" ) , null );
	
	/**
	 * "validate" begins VALIDATE_LAX, VALIDATE_STRICT, VALIDATE_SKIP, VALIDATE_CONTEXT,
	 * VALIDATE_LBRACE ("validate{") and the "validate-implicit" entries.
	 */
	public static final Token VALIDATE 
		= new Token ( -54 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "validate" ) , null );
	
	/**
	 * {9 , 9} gives one value to each word, where VALIDATE_CONTEXT ("validate context") uses {4 ,
	 * 4}.
	 */
	public static final Token VALIDATE_LAX 
		= new Token ( 155 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "validate lax" ) , new int [] {9 , 9});
	
	/**
	 * Same {9 , 9} as VALIDATE_LAX.
	 */
	public static final Token VALIDATE_STRICT  
		= new Token ( 156 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "validate strict" ) , new int [] {9 , 9});
	
	/**
	 * Same {9 , 9} as VALIDATE_LAX.
	 */
	public static final Token VALIDATE_SKIP  
		= new Token ( 157 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "validate skip" ) , new int [] {9 , 9});
	
	/**
	 * "declare validation" is also the leading part of DECLARE_VALIDATION_VERSION's text "declare
	 * validation-version".
	 */
	public static final Token DECLARE_VALIDATION 
		= new Token ( 158 , "declare validation" , new NormalizedCompareCharArraySequence("declare validation".toCharArray()) , new int [] {9 , 9});
	
	/**
	 * Id 164; {9 , 9}, one value for "declare" and one for the hyphenated word.
	 */
	public static final Token DECLARE_VALIDATION_VERSION 
		= new Token ( 164 , "declare validation-version" , new NormalizedCompareCharArraySequence("declare validation-version".toCharArray()) , new int [] {9 , 9});
	
	/**
	 * Named "lax" rather than "TERMINAL", and passes its text as a char array. It carries the same
	 * {9} as the "validate" modes.
	 */
	public static final Token LAX 
		= new Token ( 159 , "lax" , new NormalizedCompareCharArraySequence ( "lax".toCharArray()) , new int [] {9});
	
	/**
	 * Same form as LAX, with id 160.
	 */
	public static final Token STRICT 
		= new Token ( 160 , "strict" , new NormalizedCompareCharArraySequence ( "strict".toCharArray()) , new int [] {9});
	
	/**
	 * Same form as LAX, with id 161.
	 */
	public static final Token SKIP 
		= new Token ( 161 , "skip" , new NormalizedCompareCharArraySequence ( "skip".toCharArray()) , new int [] {9});
	
	/**
	 * Negative id with no array. COMMENT_LPAR holds "comment(" and COMMENT_LBRACE holds "comment
	 * {".
	 */
	public static final Token COMMENT  
		= new Token ( -79 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "comment" ) , null );
	
	/**
	 * Named "text" with id 267 and {4}. TEXT_LPAR ("text(") and TEXT_LBRACE ("text{") extend it.
	 */
	public static final Token TEXT 
		= new Token ( 267 , "text" , new NormalizedCompareCharArraySequence ( "text".toCharArray()) , new int [] {4});
	
	/**
	 * One entry for the hyphenated word, with no array. PI_LPAR and PI_LBRACE extend it.
	 */
	public static final Token PROCESSING_INSTRUCTION  
		= new Token ( -81 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "processing-instruction" ) , null );
	
	/**
	 * {6 , 8}: 6 for "node", 8 for "(".
	 */
	public static final Token NODE_LPAR  
		= new Token ( 92 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "node(" ) , new int [] {6 , 8});
	
	/**
	 * Same {6 , 8} shape as NODE_LPAR.
	 */
	public static final Token COMMENT_LPAR  
		= new Token ( 29 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "comment(" ) , new int [] {6 , 8});
	
	/**
	 * "comment {" keeps a space before the brace, unlike "text{" and "document{". Its {4 , 8}
	 * gives 4 to the word and 8 to "{".
	 */
	public static final Token COMMENT_LBRACE  
		= new Token ( 254 , "computed xml comment constructor start" , new NormalizedCompareCharArraySequence ( "comment {".toCharArray()) , new int [] {4 , 8});
	
	/**
	 * Same {6 , 8} shape as NODE_LPAR.
	 */
	public static final Token TEXT_LPAR  
		= new Token ( 125 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "text(" ) , new int [] {6 , 8});
	
	/**
	 * The whole "processing-instruction(" is one entry with {6 , 8}.
	 */
	public static final Token PI_LPAR  
		= new Token ( 98 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "processing-instruction(" ) , new int [] {6 , 8});
	
	/**
	 * Negative id with no array; IF_LPAR holds "if(".
	 */
	public static final Token IF  
		= new Token ( -6 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "if" ) , null );

	/**
	 * {4 , 8} starts with 4 rather than the 6 that the "node(" style entries use; 8 is the "("
	 * value.
	 */
	public static final Token IF_LPAR  
		= new Token ( 71 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "if(" ) , new int [] {4, 8});

	/**
	 * Negative id with no array; TYPESWITCH_LPAR holds "typeswitch(".
	 */
	public static final Token TYPESWITCH  
		= new Token ( -42 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "typeswitch" ) , null );
	
	/**
	 * Named "semi-colon" with {8}, the value the brackets carry.
	 */
	public static final Token SEMI_COLON  
		= new Token ( 249 , "semi-colon" , new NormalizedCompareCharArraySequence ( ";".toCharArray()) , new int [] {8});
	
	/**
	 * Carries {5}, like the operators.
	 */
	public static final Token COMMA  
		= new Token ( 28 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "," ) , new int [] {5});
	
	/**
	 * ESCAPE_QUOTE, OPEN_QUOTE and CLOSE_QUOTE have the same text "\"" and the same {10}, and
	 * differ only by ids 57, 95 and 25. STRING_LITERAL and CHAR also carry {10}.
	 */
	public static final Token ESCAPE_QUOTE
		= new Token ( 57 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "\"" ) , new int [] {10});
	
	/**
	 * See ESCAPE_QUOTE: same text and array, id 95.
	 */
	public static final Token OPEN_QUOTE
		= new Token ( 95 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "\"" ) , new int [] {10});
	
	/**
	 * See ESCAPE_QUOTE: same text and array, id 25.
	 */
	public static final Token CLOSE_QUOTE
		= new Token ( 25 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "\"" ) , new int [] {10});
	

	/**
	 * Carries {7}, the value of NCNAME and QNAME.
	 */
	public static final Token DOT  
		= new Token ( 44 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "." ) , new int [] {7});
	
	/**
	 * ".." begins with DOT's "."; both carry {7}.
	 */
	public static final Token DOT_DOT  
		= new Token ( 45 , "TERMINAL" , new NormalizedCompareCharArraySequence ( ".." ) , new int [] {7});
	
	/**
	 * Has a negative id like other prefix words but also has an array {4}. STABLE_ORDER and
	 * STABLE_ORDER_BY extend it.
	 */
	public static final Token STABLE  
		= new Token ( -61 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "stable" ) , new int [] {4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token ASCENDING 
		= new Token ( 4 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "ascending" ) , new int [] {4});
	
	/**
	 * "descending" begins with "descendant"'s first seven letters; the two are separate entries.
	 */
	public static final Token DESCENDING 
		= new Token ( 40 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "descending" ) , new int [] {4});
	
	
	/**
	 * IdentifierToken with null text and {5}; only in SYMBOL_TOKEN_PAIRS.
	 */
	public static final Token PI_TARGET 
		= new IdentifierToken ( 99 , "PITarget" , null , new int [] {5} );
	
	/**
	 * Null text with id 215 and {7}.
	 */
	public static final Token NCNAME 
		= new IdentifierToken ( 215 , "NCName" , null , new int [] {7} );
	
	/**
	 * Null text with id 104 and {7}.
	 */
	public static final Token QNAME 
		= new IdentifierToken ( 104 , "QName" , null , new int [] {7} );
	
	/**
	 * Carries {1}, like the XML comment and tag delimiters.
	 */
	public static final Token CDATA_SECTION_START 
		= new Token ( 20 , "TERMINAL" , new NormalizedCompareCharArraySequence("<![CDATA[") , new int [] {1});
	
	/**
	 * "]]>" begins with the "]" of RBRAC.
	 */
	public static final Token CDATA_SECTION_END 
		= new Token ( 21 , "TERMINAL" , new NormalizedCompareCharArraySequence("]]>") , new int [] {1});
	
	/**
	 * LiteralToken with null text and {2}, the same value as the brace escapes LCURLY_BRACE_ESCAPE
	 * and RCURLY_BRACE_ESCAPE.
	 */
	public static final Token PREDEFINED_ENTITY_REF 
		= new LiteralToken ( 101 , "PredefinedEntityRef" , null , new int [] {2});
	
	/**
	 * Same form as PREDEFINED_ENTITY_REF, with id 23.
	 */
	public static final Token CHAR_REF 
		= new LiteralToken ( 23 , "CharRef" , null , new int [] {2});
	
	/**
	 * Same text "<" as LT. The id (121 against 86) and the array ({1} against {5}) tell them
	 * apart.
	 */
	public static final Token START_TAG_OPEN
		= new Token ( 121 , "TERMINAL" , new NormalizedCompareCharArraySequence("<"),
				new int [] {1});
	
	/**
	 * Same text ">" as GT and END_TAG_CLOSE.
	 */
	public static final Token START_TAG_CLOSE
		= new Token ( 120 , "TERMINAL" , new NormalizedCompareCharArraySequence(">"),
				new int [] {1}); 
	
	/**
	 * "/>" begins with SLASH's "/". Carries {1}.
	 */
	public static final Token EMPTY_TAG_CLOSE
		= new Token ( 52 , "TERMINAL" , new NormalizedCompareCharArraySequence("/>"),
				new int [] {1});
	
	/**
	 * "</" begins with LT's "<". Carries {1}.
	 */
	public static final Token END_TAG_OPEN
		= new Token ( 54 , "TERMINAL" , new NormalizedCompareCharArraySequence("</"),
				new int [] {1});
	
	/**
	 * Same text and {1} as START_TAG_CLOSE; they differ only by id, 53 against 120.
	 */
	public static final Token END_TAG_CLOSE
		= new Token ( 53 , "TERMINAL" , new NormalizedCompareCharArraySequence(">"),
				new int [] {1});
	
	/**
	 * A single "{" with {2}, separate from LBRACE (id 81, {8}) by id 82 and its array.
	 */
	public static final Token LCURLY_BRACE_ESCAPE
		= new Token ( 82 , "TERMINAL" , new NormalizedCompareCharArraySequence("{"),
				new int [] {2});
	
	/**
	 * A single "}" with {2}, id 108 against RBRACE's 107.
	 */
	public static final Token RCURLY_BRACE_ESCAPE
		= new Token ( 108 , "TERMINAL" , new NormalizedCompareCharArraySequence("}"),
				new int [] {2});
	
	/**
	 * ESCAPE_APOS, OPEN_APOS and CLOSE_APOS mirror the three quote entries: same text "'", same
	 * {10}, and ids 56, 94 and 24.
	 */
	public static final Token ESCAPE_APOS
		= new Token ( 56 , "TERMINAL" , new NormalizedCompareCharArraySequence("'"),
				new int [] {10});
	
	/**
	 * See ESCAPE_APOS: same text and array, id 94.
	 */
	public static final Token OPEN_APOS
		= new Token ( 94 , "TERMINAL" , new NormalizedCompareCharArraySequence("'"),
				new int [] {10});
	
	/**
	 * See ESCAPE_APOS: same text and array, id 24.
	 */
	public static final Token CLOSE_APOS
		= new Token ( 24 , "TERMINAL" , new NormalizedCompareCharArraySequence("'"),
				new int [] {10});

	/**
	 * Negative id -19 but a non-null array {4}.
	 */
	public static final Token ATOMIC
		= new Token ( -19 , "TERMINAL" , new NormalizedCompareCharArraySequence("atomic"),
				new int [] {4});
	
	
	/**
	 * Negative id -35 with {4}; VALUE_OF holds "value of".
	 */
	public static final Token VALUE
		= new Token ( -35 , "TERMINAL" , new NormalizedCompareCharArraySequence("value"),
				new int [] {4});

	/**
	 * Its 9 is the first value of the other "declare ..." entries, except DECLARE_FUNCTION and
	 * DECLARE_VARIABLE_DOLLAR, which start with 4, and DECLARE_VARIABLE, which has no array.
	 */
	public static final Token DECLARE
		= new Token ( -108 , "TERMINAL" , new NormalizedCompareCharArraySequence("declare"),
				new int [] {9});
	
	/**
	 * The last entry of both arrays.
	 */
	public static final Token DECLARE_OPTION 
		= new Token ( 278 , "declare option" , new NormalizedCompareCharArraySequence("declare option".toCharArray()) , new int [] {9 , 9});
	
	/**
	 * Negative id -117. "declare default" is the leading part of the three "declare default ..."
	 * entries below.
	 */
	public static final Token DECLARE_DEFAULT
		= new Token ( -117 , "declare default" , new NormalizedCompareCharArraySequence("declare default".toCharArray()) , 
				new int [] {9 , 9});

	/**
	 * Three words and three values {9 , 9 , 9}.
	 */
	public static final Token DECLARE_DEFAULT_ELEMENT
		= new Token ( 37 , "declare default element", new NormalizedCompareCharArraySequence("declare default element".toCharArray()) , 
				new int [] {9 , 9 , 9});

	/**
	 * Same {9 , 9 , 9} shape as DECLARE_DEFAULT_ELEMENT.
	 */
	public static final Token DECLARE_DEFAULT_FUNCTION
		= new Token ( 38 , "declare default function" , new NormalizedCompareCharArraySequence("declare default function".toCharArray()) , 
				new int [] {9 , 9, 9});

	/**
	 * Same {9 , 9 , 9} shape as DECLARE_DEFAULT_ELEMENT.
	 */
	public static final Token DECLARE_DEFAULT_COLLATION
		= new Token ( 35 , "declare default collation" , new NormalizedCompareCharArraySequence("declare default collation".toCharArray()) , 
				new int [] {9 , 9 , 9});
	
	/**
	 * Named "declare logging-level"; text passed as a char array.
	 */
	public static final Token DECLARE_LOGGING_LEVEL
		= new Token ( 234 , "declare logging-level" , new NormalizedCompareCharArraySequence("declare logging-level".toCharArray()) ,
				new int [] {9 , 9 , 9});
	
	/**
	 * Two pieces and {9 , 9}; "base-uri" is stored with its hyphen.
	 */
	public static final Token DECLARE_BASE_URI
		= new Token ( 250 , "declare base-uri" , new NormalizedCompareCharArraySequence("declare base-uri".toCharArray()) ,
				new int [] {9 , 9});
				
	/**
	 * Its 11 also appears as the "$" piece in FOR_DOLLAR, LET_DOLLAR, SOME_DOLLAR, EVERY_DOLLAR
	 * and DECLARE_VARIABLE_DOLLAR, and alone in VAR_NAME and STREAM_REF.
	 */
	public static final Token DOLLAR 
		= new Token ( 43 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "$" ) , new int [] {11});
	
	/**
	 * Carries {5}, like DIV and MOD.
	 */
	public static final Token IDIV
		= new Token ( 70 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "idiv" ) , new int [] {5});
	
	/**
	 * "isnot" begins with IS's "is"; both carry {5}.
	 */
	public static final Token ISNOT
		= new Token ( 79 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "isnot" ) , new int [] {5});
	
	/**
	 * Carries {9}.
	 */
	public static final Token PRESERVE 
		= new Token ( 102 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "preserve" ) , new int [] {9});
	
	/**
	 * Carries {9}, like PRESERVE.
	 */
	public static final Token STRIP 
		= new Token ( 123 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "strip" ) , new int [] {9});
	
	/**
	 * Named "function definition declaration" with {4 , 4}, where most other "declare ..." entries
	 * use 9s.
	 */
	public static final Token DECLARE_FUNCTION 
		= new Token ( 39 , "function definition declaration" , new NormalizedCompareCharArraySequence("declare function".toCharArray()) , new int [] {4 , 4});
	
	/**
	 * Two words and {5 , 5}.
	 */
	public static final Token CAST_AS
		= new Token ( 18 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "cast as" ) , new int [] {5 , 5});
	
	/**
	 * Two words and {5 , 5}.
	 */
	public static final Token INSTANCE_OF
		= new Token ( 75 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "instance of" ) , new int [] {5 , 5});
	
	/**
	 * "element {" with a space; {4 , 8}.
	 */
	public static final Token ELEMENT_LBRACE
		= new Token ( 48 , "TERMINAL" , new NormalizedCompareCharArraySequence( "element {" ) , new int [] {4 , 8});
	
	/**
	 * Null text with {4 , 7 , 8}: keyword, name and brace. It is listed only in
	 * SYMBOL_TOKEN_PAIRS.
	 */
	public static final Token ELEMENT_QNAME_LBRACE
		= new IdentifierToken( 49 , "TERMINAL", null, new int [] {4 , 7 , 8});
	
	/**
	 * Two words and {4 , 4}; starts with EMPTY's word.
	 */
	public static final Token EMPTY_GREATEST
		= new Token ( 50 , "TERMINAL" , new NormalizedCompareCharArraySequence( "empty greatest" ) , new int [] {4 , 4});
	
	/**
	 * Same form as EMPTY_GREATEST, id 51.
	 */
	public static final Token EMPTY_LEAST
		= new Token ( 51 , "TERMINAL" , new NormalizedCompareCharArraySequence( "empty least" ) , new int [] {4 , 4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token IMPORT_SCHEMA
		= new Token ( 72 , "TERMINAL" , new NormalizedCompareCharArraySequence( "import schema" ) , new int [] {4 , 4});
	
	/**
	 * Same form as IMPORT_SCHEMA, id 147.
	 */
	public static final Token IMPORT_MODULE
		= new Token ( 147 , "TERMINAL" , new NormalizedCompareCharArraySequence( "import module" ) , new int [] {4 , 4});
	
	/**
	 * Two words and {5 , 5}, matching CAST_AS and INSTANCE_OF.
	 */
	public static final Token TREAT_AS
		= new Token ( 128 , "TERMINAL" , new NormalizedCompareCharArraySequence( "treat as" ) , new int [] {5 , 5});
	
	/**
	 * Two words and {9 , 9}.
	 */
	public static final Token DECLARE_NAMESPACE
		= new Token ( 32 , "TERMINAL" , new NormalizedCompareCharArraySequence( "declare namespace" ) , new int [] {9, 9});
	
	/**
	 * Two words and {9 , 9}.
	 */
	public static final Token DECLARE_XMLSPACE
		= new Token ( 33 , "TERMINAL" , new NormalizedCompareCharArraySequence( "declare xmlspace" ) , new int [] {9, 9});
	
	/**
	 * {9 , 9} while DEFAULT alone carries {4}.
	 */
	public static final Token DEFAULT_ELEMENT
		= new Token ( 36 , "TERMINAL" , new NormalizedCompareCharArraySequence( "default element" ) , new int [] {9 , 9});
	
	/**
	 * Null text with {4 , 7 , 8}, the same as ELEMENT_QNAME_LBRACE; only in SYMBOL_TOKEN_PAIRS.
	 */
	public static final Token ATTRIBUTE_QNAME_LBRACE
		= new IdentifierToken ( 9 , "TERMINAL" , null , new int [] {4 , 7 ,8});
	
	/**
	 * "attribute {" with a space; {4 , 8}.
	 */
	public static final Token ATTRIBUTE_LBRACE
		= new Token ( 8 , "TERMINAL" , new NormalizedCompareCharArraySequence("attribute {") , new int [] {4 , 8});
	
	/**
	 * LiteralToken with null text and {10}, the value shared by the quote and apostrophe entries.
	 */
	public static final Token STRING_LITERAL 
		= new LiteralToken ( 122 , "STRING_LITERAL" , null , new int [] {10});
	
	/**
	 * IdentifierToken with null text and {11}, the value DOLLAR carries.
	 */
	public static final Token VAR_NAME 
		= new IdentifierToken ( 135 , "VarName" , null , new int [] {11});
	
	/**
	 * IdentifierToken with null text and {10}.
	 */
	public static final Token CHAR 
		= new IdentifierToken ( 22 , "Char" , null , new int [] {10});
	
	/**
	 * Negative id -17 with {7 , 7}, one value each for "*" and ":"; STAR carries {7} alone.
	 */
	public static final Token STAR_COLON
		= new Token ( -17 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "*:" ) , new int [] {7,7});
	
	/**
	 * Null text with {7 , 8}: 7 as QNAME carries, 8 as LPAR carries.
	 */
	public static final Token QNAME_LPAR
		= new IdentifierToken ( 105 , "TERMINAL" , null, new int [] {7, 8});
	
	/**
	 * Negative id -29, null text, {4 , 7}.
	 */
	public static final Token ELEMENT_QNAME 
		= new IdentifierToken ( -29 , "TERMINAL" , null, new int [] {4 , 7});
	
	/**
	 * Same form as ELEMENT_QNAME, id -28.
	 */
	public static final Token ATTRIBUTE_QNAME 
		= new IdentifierToken ( -28 , "TERMINAL" , null, new int [] {4 , 7});
	
	/**
	 * Null text with {4 , 10}: 4 as AT_KEYWORD carries, 10 as STRING_LITERAL carries.
	 */
	public static final Token AT_STRING_LITERAL 
		= new IdentifierToken ( 7 , "TERMINAL", null,new int [] {4 , 10});
	
	/**
	 * "typeswitch(" with no space; {4 , 8}.
	 */
	public static final Token TYPESWITCH_LPAR
		= new Token ( 130 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "typeswitch(" ) , new int [] {4 , 8});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token VALIDATE_CONTEXT
		= new Token ( 132 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "validate context" ) , new int [] {4 , 4});
	
	/**
	 * Negative id -51 with {5}; "castable" begins with CAST's "cast".
	 */
	public static final Token CASTABLE
		= new Token ( -51 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "castable" ) , new int [] {5});
	
	/**
	 * Two words and {5 , 5}.
	 */
	public static final Token CASTABLE_AS
		= new Token ( 19 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "castable as" ) , new int [] {5 , 5});
	
	/**
	 * Negative id -52 with {4}; leading word of ORDER_BY. "order" also begins ORDERED.
	 */
	public static final Token ORDER 
		= new Token ( -52 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "order" ) , new int [] {4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token ORDER_BY 
		= new Token ( 97 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "order by" ) , new int [] {4, 4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token COLLATION 
		= new Token ( 26 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "collation" ) , new int [] {4});
	
	/**
	 * "document{" has no space before the brace, unlike "element {" and "attribute {"; {4 , 8}.
	 */
	public static final Token DOCUMENT_LBRACE 
		= new Token ( 42 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "document{" ) , new int [] {4,8});
	
	/**
	 * "text{" with no space; {4 , 8}.
	 */
	public static final Token TEXT_LBRACE 
		= new Token ( 124 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "text{" ) , new int [] {4,8});
	
	/**
	 * "validate{" with no space; {4 , 8}.
	 */
	public static final Token VALIDATE_LBRACE 
		= new Token ( 133 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "validate{" ) , new int [] {4,8});
	
	/**
	 * Negative id -130 with {4}; the leading part of "validate-implicit{".
	 */
	public static final Token VALIDATE_IMPLICIT
		= new Token ( -130 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "validate-implicit" ) , new int [] {4});
	
	/**
	 * {4 , 8}: the hyphenated word takes one value.
	 */
	public static final Token VALIDATE_IMPLICIT_LBRACE 
		= new Token ( 134 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "validate-implicit{" ) , new int [] {4,8});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token CONTEXT
		= new Token ( 30 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "context" ) , new int [] {4});
	
	/**
	 * {4 , 11}: 4 for "for", 11 for "$", as DOLLAR carries.
	 */
	public static final Token FOR_DOLLAR 
		= new Token ( 60 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "for $" ) , new int [] {4,11});
	
	/**
	 * Same {4 , 11} shape as FOR_DOLLAR.
	 */
	public static final Token LET_DOLLAR 
		= new Token ( 83 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "let $" ) , new int [] {4,11});
	
	/**
	 * Same {4 , 11} shape as FOR_DOLLAR.
	 */
	public static final Token SOME_DOLLAR 
		= new Token ( 115 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "some $" ) , new int [] {4,11});
	
	/**
	 * Same {4 , 11} shape as FOR_DOLLAR; text passed as a char array.
	 */
	public static final Token EVERY_DOLLAR 
		= new Token ( 58 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "every $".toCharArray() ) , new int [] {4,11});
	
	/**
	 * {8 , 4} puts RPAR's 8 before AS's 4, following the order of ")" and "as" in the text.
	 */
	public static final Token RPAR_AS
		= new Token ( 111 , "TERMINAL" , new NormalizedCompareCharArraySequence ( ") as" ) , new int [] {8,4});
	
	/**
	 * Same text as UPDATE_AS. This one has id 3 and {4}, and is listed in both arrays.
	 */
	public static final Token AS
		= new Token ( 3 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "as" ) , new int [] {4});
	
	/**
	 * Negative id -53 with {4 , 4}; the leading part of STABLE_ORDER_BY.
	 */
	public static final Token STABLE_ORDER
		= new Token ( -53 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "stable order" ) , new int [] {4 , 4});
	
	/**
	 * Three words and {4 , 4 , 4}.
	 */
	public static final Token STABLE_ORDER_BY
		= new Token ( 116 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "stable order by" ) , new int [] {4 , 4 , 4});
	
	/**
	 * IdentifierToken named "WhiteSpace" with null text and {0}; only in SYMBOL_TOKEN_PAIRS.
	 */
	public static final Token S
		= new IdentifierToken ( 144 , "WhiteSpace", null, new int [] {0});


	/**
	 * Keyword with {4}; INSERT_DOCUMENT extends it.
	 */
	public static final Token INSERT
		= new Token ( 212 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "insert" ) , new int [] {4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token INSERT_DOCUMENT 
		= new Token ( 213 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "insert document" ) , new int [] {4, 4});
	
	/**
	 * Two words and {4 , 4}; starts with AS's word.
	 */
	public static final Token AS_LAST 
		= new Token ( 184 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "as last" ) , new int [] {4,4});
	
	/**
	 * Same form as AS_LAST, id 183.
	 */
	public static final Token AS_FIRST
		= new Token ( 183 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "as first" ) , new int [] {4,4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token INTO
		= new Token ( 214 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "into" ) , new int [] {4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token AFTER
		= new Token ( 177 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "after" ) , new int [] {4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token BEFORE
		= new Token ( 190 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "before" ) , new int [] {4});
	
	/**
	 * Keyword with {4}; REPLACE_DOCUMENT extends it.
	 */
	public static final Token REPLACE
		= new Token ( 217 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "replace" ) , new int [] {4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token REPLACE_DOCUMENT 
		= new Token ( 218 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "replace document" ) , new int [] {4, 4});
	
	/**
	 * "with" begins WITH_ROOT and the full-text "with ..." entries, and is a leading part of
	 * "without".
	 */
	public static final Token WITH
		= new Token ( 222 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "with" ) , new int [] {4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token UPDATE
		= new Token ( 209 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "update" ) , new int [] {4});
	
	/**
	 * Negative id -139 with {4}; the leading part of TRANSFORM_LBRACE.
	 */
	public static final Token TRANSFORM
		= new Token ( -139 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "transform" ) , new int [] {4});
	
	/**
	 * "transform {" with a space; {4 , 8}.
	 */
	public static final Token TRANSFORM_LBRACE
		= new Token ( 227 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "transform {" ) , new int[] {4 , 8});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token RENAME
		= new Token ( 216 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "rename" ) , new int[] {4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token VALUE_OF 
		= new Token ( 221 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "value of" ) , new int[]{4,4});
	
	/**
	 * Negative id -106 with {4}; the leading part of "abort transaction".
	 */
	public static final Token ABORT 
		= new Token ( -106 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "abort" ) , new int[]{4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token ABORT_TRANSACTION 
		= new Token ( 230 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "abort transaction" ) , new int[]{4 , 4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token ADD
		= new Token ( 231 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "add" ) , new int[]{4});
	
	/**
	 * Negative id -90 with {4}; BINARY_LPAR and BINARY_LBRACE extend it.
	 */
	public static final Token BINARY 
		= new Token ( -90 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "binary" ) , new int [] {4});
	
	/**
	 * {4 , 8} starts with 4, where "node(" style entries start with 6.
	 */
	public static final Token BINARY_LPAR
		= new Token ( 271 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "binary(" ) , new int [] {4 , 8});
	
	/**
	 * Two pieces and {9 , 9}; text passed as a char array.
	 */
	public static final Token DECLARE_BINARY_ENCODING
		= new Token ( 263 , "declare binary-encoding" , new NormalizedCompareCharArraySequence("declare binary-encoding".toCharArray()) , 
				new int [] {9 , 9});

	/**
	 * "binary{" with no space; {4 , 8}.
	 */
	public static final Token BINARY_LBRACE 
		= new Token ( 142 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "binary{" ) , new int [] {4,8});
	
	/**
	 * Declared with static type IdentifierToken instead of Token, as BINARY_STRING_LITERAL_LBRACE
	 * is, so callers reach IdentifierToken members through the constant without a cast.
	 */
	public static final IdentifierToken BINARY_STRING_LITERAL  
		= new IdentifierToken ( -127 ,"TERMINAL", null, new int [] {4, 10});
	
	/**
	 * {4 , 10 , 8}: keyword, string literal and brace, in text order.
	 */
	public static final IdentifierToken BINARY_STRING_LITERAL_LBRACE  
		= new IdentifierToken ( 272 ,"TERMINAL", null, new int [] {4, 10, 8});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token AS_BINARY 
		= new Token ( 232 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "as binary" ) , new int[]{4,4});
	
	/**
	 * Listed only in SYMBOL_TOKEN_PAIRS.
	 */
	public static final Token DATA 
		= new Token ( -62 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "data" ) , new int[]{4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token DEBUG 
		= new Token ( 233 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "debug" ) , new int[]{4});
	
	/**
	 * Unlike its neighbours DEBUG, FATAL, INFO and WARNING, which are keyword Tokens with {4},
	 * this is an IdentifierToken. It carries {13}, a number no other entry uses. The lexxer's
	 * error tokens replace its text "error", which is the logging level's keyword.
	 */
	public static final Token ERROR 
		= new IdentifierToken ( 235 , "ERROR" , new NormalizedCompareCharArraySequence ( "error" ) , new int[]{13});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token FATAL 
		= new Token ( 236 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "fatal" ) , new int[]{4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token GRANT 
		= new Token ( 237 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "grant" ) , new int[]{4});
	
	/**
	 * "info" begins with IN's "in".
	 */
	public static final Token INFO 
		= new Token ( 238 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "info" ) , new int[]{4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token ON
		= new Token ( 243 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "on" ) , new int[]{4});
	
	/**
	 * Negative id -107 with {4}; the leading part of REGISTER_ADAPTER.
	 */
	public static final Token REGISTER 
		= new Token ( -107 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "register" ) , new int[]{4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token REGISTER_ADAPTER 
		= new Token ( 245 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "register adapter" ) , new int[]{4 , 4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token REVOKE 
		= new Token ( 246 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "revoke" ) , new int[]{4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token WARNING 
		= new Token ( 248 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "warning" ) , new int[]{4});
	
	/**
	 * "create" begins CREATE_DATA, CREATE_DATA_SOURCE, CREATE_COLLECTION, CREATE_DATABASE and
	 * CREATE_INDEX.
	 */
	public static final Token CREATE
		= new Token ( 193 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "create" ) , new int[]{4});
	
	/**
	 * Negative id -98; the leading part of "create data source".
	 */
	public static final Token CREATE_DATA
		= new Token ( -98 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "create data" ) , new int[]{4 , 4});
	
	/**
	 * Three words and {4 , 4 , 4}.
	 */
	public static final Token CREATE_DATA_SOURCE
		= new Token ( 194 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "create data source" ) , new int[]{4 , 4 , 4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token CREATE_COLLECTION 
		= new Token ( 196 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "create collection" ) , new int[]{4 , 4});
	
	/**
	 * "create database" begins with the letters of "create data" but is its own entry.
	 */
	public static final Token CREATE_DATABASE 
		= new Token ( 197 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "create database" ) , new int[]{4 , 4});
	
	/**
	 * Null text with {4 , 7}; appears in neither array.
	 */
	public static final Token CREATE_QNAME
	= new IdentifierToken ( 198 , "CreateQName" , null , new int[]{4 , 7});
	
	/**
	 * Null text with {11}, the value VAR_NAME and DOLLAR carry; only in SYMBOL_TOKEN_PAIRS.
	 */
	public static final Token  STREAM_REF 
	= new IdentifierToken ( 143 , "StreamRef" , null , new int[]{11});
	
	/**
	 * "collection" is the second word of CREATE_COLLECTION, DROP_COLLECTION, ALTER_COLLECTION,
	 * CACHE_COLLECTION and CLEAR_COLLECTION.
	 */
	public static final Token COLLECTION 
	= new Token ( 192 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "collection" ) , new int[]{4, 8});
	
	/**
	 * Keyword with {4}; DELETE_DOCUMENT extends it.
	 */
	public static final Token DELETE 
	= new Token ( 200 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "delete" ) , new int[]{4});

	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token DELETE_DOCUMENT
	= new Token ( 201 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "delete document" ) , new int[]{4, 4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token UNDER 
	= new Token ( 220 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "under" ) , new int[]{4});
	
	/**
	 * Negative id -66 with {4}. It begins a chain: "based", "based on", then "based on schema" and
	 * "based on dtd".
	 */
	public static final Token BASED
	= new Token ( -66 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "based" ) , new int[]{4});
	
	/**
	 * Two words and {4 , 4}; the leading part of the two three-word entries below.
	 */
	public static final Token BASED_ON 
	= new Token ( 187 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "based on" ) , new int[]{4 , 4});
	
	/**
	 * Three words and {4 , 4 , 4}.
	 */
	public static final Token BASED_ON_SCHEMA 
	= new Token ( 189 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "based on schema" ) , new int[]{4 , 4 , 4});
	
	/**
	 * Same form as BASED_ON_SCHEMA, id 188.
	 */
	public static final Token BASED_ON_DTD 
	= new Token ( 188 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "based on dtd" ) , new int[]{4 , 4 , 4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token WITH_ROOT 
	= new Token ( 223 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "with root" ) , new int[]{4 , 4});
	
	/**
	 * Negative id -111 with {4}; leading word of CACHE_COLLECTION.
	 */
	public static final Token CACHE
	= new Token ( -111 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "cache" ) , new int[]{4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token CACHE_COLLECTION
	= new Token ( 191 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "cache collection" ) , new int[]{4 , 4});
	
	/**
	 * "drop" begins the collection, database, group, user, data, data source and index entries
	 * below.
	 */
	public static final Token DROP
	= new Token ( 202 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "drop" ) , new int[]{4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token DROP_COLLECTION
	= new Token ( 203 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "drop collection" ) , new int[]{4 , 4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token DROP_DATABASE
	= new Token ( 204 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "drop database" ) , new int[]{4 , 4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token DROP_GROUP
	= new Token ( 206 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "drop group" ) , new int[]{4 , 4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token DROP_USER
	= new Token ( 205 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "drop user" ) , new int[]{4 , 4});
	
	/**
	 * Negative id -99; the leading part of "drop data source".
	 */
	public static final Token DROP_DATA
	= new Token ( -99 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "drop data" ) , new int[]{4 , 4});
	
	/**
	 * Id 207; text passed as a String.
	 */
	public static final Token DROP_DATA_SOURCE
	= new Token ( 207 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "drop data source" ) , new int[]{4 , 4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token DROP_INDEX
	= new Token ( 208 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "drop index" ) , new int[]{4 , 4});
	
	/**
	 * Negative id -112 with {4}; leading word of the "alter ..." entries.
	 */
	public static final Token ALTER 
	= new Token ( -112 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "alter" ) , new int[]{4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token ALTER_COLLECTION 
	= new Token ( 178 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "alter collection" ) , new int[]{4 , 4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token ALTER_DATABASE 
	= new Token ( 179 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "alter database" ) , new int[]{4 , 4});

	/**
	 * Negative id -100; the leading part of "alter server set".
	 */
	public static final Token ALTER_SERVER 
	= new Token ( -100 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "alter server" ) , new int[]{4 , 4});
	
	/**
	 * Id 181.
	 */
	public static final Token ALTER_SERVER_SET 
	= new Token ( 181 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "alter server set" ) , new int[]{4 , 4});
	
	/**
	 * Negative id -101; the leading part of "alter data source".
	 */
	public static final Token ALTER_DATA 
	= new Token ( -101 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "alter data" ) , new int[]{4 , 4});
	
	/**
	 * Three words and {4 , 4 , 4}.
	 */
	public static final Token ALTER_DATA_SOURCE
	= new Token ( 182 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "alter data source" ) , new int[]{4 , 4, 4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token SET
	= new Token ( 219 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "set" ) , new int[]{4});
	
	/**
	 * "index" begins with IN's "in".
	 */
	public static final Token INDEX
	= new Token ( 211 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "index" ) , new int[]{4});
	
	/**
	 * "define{" with no space; {4 , 8}.
	 */
	public static final Token DEFINE_LBRACE
	= new Token ( 199 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "define{" ) , new int[]{4, 8});
	
	/**
	 * Negative id -68 with {4}; the leading word of USING_URI.
	 */
	public static final Token USING 
	= new Token ( -68 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "using" ) , new int[]{4});
	
	/**
	 * The stored text keeps the uppercase "URI"; how letter case is compared is left to
	 * NormalizedCompareCharArraySequence.
	 */
	public static final Token USING_URI
	= new Token ( 224 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "using URI" ) , new int[]{4 , 4});
	
	/**
	 * Negative id -97 with {4}; leading word of CLEAR_COLLECTION.
	 */
	public static final Token CLEAR 
	= new Token ( -97 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "clear" ) , new int[]{4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token CLEAR_COLLECTION
	= new Token ( 226 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "clear collection" ) , new int[]{4 , 4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token CREATE_INDEX
	= new Token ( 195 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "create index" ) , new int[]{4 , 4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token FROM
	= new Token ( 244 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "from" ) , new int[]{4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token NILLABLE
	= new Token ( 154 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "nillable" ) , new int[]{4});
	
	/**
	 * Single entry for "*:*" with {7}, where STAR_COLON gives "*:" two values.
	 */
	public static final Token STAR_COLON_STAR
	= new Token ( 119 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "*:*" ) , new int[]{7});
	
	/**
	 * Negative id -82 with {9}.
	 */
	public static final Token VALIDATION
	= new Token ( -82 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "validation" ) , new int[]{9});
	
	/**
	 * Carries {9}.
	 */
	public static final Token TRUE
	= new Token ( 165 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "true" ) , new int[]{9});
	
	/**
	 * Same form as TRUE, id 166.
	 */
	public static final Token FALSE
	= new Token ( 166 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "false" ) , new int[]{9});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token EXTERNAL 
	= new Token ( 163 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "external" ) , new int[]{4});
	
	/**
	 * Negative id -85 with {9}. It begins the chain XQUERY_VERSION (-86), then
	 * XQUERY_VERSION_STRING_LITERAL (146).
	 */
	public static final Token XQUERY
	= new Token ( -85 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "xquery" ) , new int[]{9});
	
	/**
	 * Named "XQUERY FLAGGER OPTION"; two pieces and {9 , 9}.
	 */
	public static final Token DECLARE_XQUERY_FLAGGER
	= new Token ( 261 , "XQUERY FLAGGER OPTION" , new NormalizedCompareCharArraySequence("declare xquery-flagger".toCharArray()) , new int [] {9 , 9});
	
	/**
	 * Negative id -86 with {9 , 9}, one value per word.
	 */
	public static final Token XQUERY_VERSION
	= new Token ( -86 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "xquery version" ) , new int[]{9 , 9});
	
	/**
	 * {9 , 9 , 10}: the two 9s of XQUERY_VERSION followed by STRING_LITERAL's 10. The text is not
	 * fixed here.
	 */
	public static final Token XQUERY_VERSION_STRING_LITERAL
	= new IdentifierToken ( 146 , "XQueryVersion" , null , new int[]{9 , 9 , 10});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token PRAGMA
	= new Token ( 171 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "pragma" ) , new int[]{4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token EXTENSION
	= new Token ( 172 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "extension" ) , new int[]{4});
	
	/**
	 * Negative id -104; begins the chain KILL_SESSION, KILL_ALL (-105), KILL_ALL_SESSIONS.
	 */
	public static final Token KILL 
	= new Token ( -104 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "kill" ) , new int[]{4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token KILL_SESSION 
	= new Token ( 239 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "kill session" ) , new int[]{4, 4});
	
	/**
	 * Negative id -105; the leading part of "kill all sessions".
	 */
	public static final Token KILL_ALL 
	= new Token ( -105 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "kill all" ) , new int[]{4, 4});
	
	/**
	 * Three words and {4 , 4 , 4}.
	 */
	public static final Token KILL_ALL_SESSIONS 
	= new Token ( 240 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "kill all sessions" ) , new int[]{4, 4 , 4});
	
	/**
	 * Negative id -109; begins the chain LIST_ACTIVE (-110), then LIST_ACTIVE_SESSIONS (241).
	 */
	public static final Token LIST
	= new Token ( -109 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "list" ) , new int[]{4});
	
	/**
	 * Negative id -110; the leading part of "list active sessions".
	 */
	public static final Token LIST_ACTIVE 
	= new Token ( -110 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "list active" ) , new int[]{4, 4});
	
	/**
	 * Three words and {4 , 4 , 4}.
	 */
	public static final Token LIST_ACTIVE_SESSIONS 
	= new Token ( 241 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "list active sessions" ) , new int[]{4, 4, 4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token ALTER_USER 
	= new Token ( 180 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "alter user" ) , new int[]{4, 4});
	
	/**
	 * Negative id -91 with {4}; GROUPS_LPAR extends it.
	 */
	public static final Token GROUPS
	= new Token ( -91 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "groups" ) , new int[]{4});
	
	/**
	 * "groups (" keeps a space before the parenthesis, unlike "node(" and "binary(".
	 */
	public static final Token GROUPS_LPAR
	= new Token ( 176 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "groups (" ) , new int[]{4, 8});
	
	/**
	 * Negative id -113 with {4}; "document" also begins "document{" and "document-node".
	 */
	public static final Token DOCUMENT
	= new Token ( -113 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "document" ) , new int[]{4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token GIVEN
	= new Token ( 225 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "given" ) , new int[]{4});
	
	/**
	 * Negative id -114 with {4}; the leading word of MODULE_NAMESPACE.
	 */
	public static final Token MODULE
	= new Token ( -114 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "module".toCharArray()) , new int[]{4});
	
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token MODULE_NAMESPACE
	= new Token ( 145 , "TERMINAL" , new NormalizedCompareCharArraySequence ( "module namespace".toCharArray()) , new int[]{4, 4});
	
	/**
	 * Null text with {4 , 7}; appears in neither array.
	 */
	public static final Token PI_NCNAME
	= new IdentifierToken ( -117 , "TERMINAL" , null , new int[]{4 , 7} );
	
	/**
	 * "processing-instruction {" with a space; {4 , 8}.
	 */
	public static final Token PI_LBRACE
	= new Token ( 252 , "computed processing instruction start" , new NormalizedCompareCharArraySequence ( "processing-instruction {".toCharArray()) , new int [] {4 , 8});
	
	/**
	 * Null text with {4 , 7 , 8}, the same form as ELEMENT_QNAME_LBRACE; only in
	 * SYMBOL_TOKEN_PAIRS.
	 */
	public static final Token PI_NCNAME_LBRACE
	= new IdentifierToken ( 253 , "computed processing instruction start" , null , new int [] {4 , 7 , 8} );
	
	/**
	 * Two pieces and {9 , 9}.
	 */
	public static final Token DECLARE_CHARACTER_ENCODING
	= new Token ( 262 , "TERMINAL" , new NormalizedCompareCharArraySequence("declare character-encoding".toCharArray()) , new int [] {9 , 9});
	
	/**
	 * BASE_64, HEX and NONE take ids 264 to 266 and carry {4}.
	 */
	public static final Token BASE_64
	= new Token ( 264 , "TERMINAL" , new NormalizedCompareCharArraySequence("base64".toCharArray()) , new int [] {4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token HEX
	= new Token ( 265 , "TERMINAL" , new NormalizedCompareCharArraySequence("hex".toCharArray()) , new int [] {4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token NONE
	= new Token ( 266 , "TERMINAL" , new NormalizedCompareCharArraySequence("none".toCharArray()) , new int [] {4});
	
	/**
	 * Two pieces and {9 , 9}.
	 */
	public static final Token DECLARE_DECIMAL_SCALE
	= new Token ( 268 , "TERMINAL" , new NormalizedCompareCharArraySequence("declare decimal-scale".toCharArray()) , new int [] {9 , 9});
	
	/**
	 * Negative id -126 with {4}; the leading part of "document-node(".
	 */
	public static final Token DOCUMENT_NODE
	= new Token ( -126 , "document-node" , new NormalizedCompareCharArraySequence("document-node") , new int [] {4});
	
	/**
	 * Named with its own text "document-node(".
	 */
	public static final Token DOCUMENT_NODE_LPAR
	= new Token ( 153 , "document-node(" , new NormalizedCompareCharArraySequence("document-node(") , new int [] {6 , 6});
	
	/**
	 * Negative id -128, null text, {7}.
	 */
	public static final Token SCHEMA_GLOBAL_CONTEXT_QNAME 
	= new IdentifierToken ( -128 , "SchemaGlobalTypeName" , null , new int [] {7} );
	
	/**
	 * Null text with {7 , 8}; id 273.
	 */
	public static final Token SCHEMA_GLOBAL_CONTEXT_SLASH  
	= new IdentifierToken ( 273 , "SchemaGlobalTypeName SLASH" , null , new int [] {7 , 8} );
	
	/**
	 * Negative id -129, null text, {7}.
	 */
	public static final Token SCHEMA_CONTEXT_STEP_QNAME 
	= new IdentifierToken ( -129 , "SchemaContextStep" , null , new int [] {7} );
	
	/**
	 * Null text with {7 , 8}; id 274.
	 */
	public static final Token SCHEMA_CONTEXT_STEP_SLASH
	= new IdentifierToken ( 274 , "SchemaContextStep SLASH" , null , new int [] {7 , 8} );
	
	/**
	 * Two pieces and {9 , 9}; ids 275 to 277 run through the three "declare ..." entries here.
	 */
	public static final Token DECLARE_INBOUND_TRANSFORMATION
	= new Token ( 275 , "TERMINAL" , new NormalizedCompareCharArraySequence("declare inbound-transformation"), new int [] {9 , 9});
	
	/**
	 * Same form as DECLARE_INBOUND_TRANSFORMATION, id 276.
	 */
	public static final Token DECLARE_OUTBOUND_TRANSFORMATION
	= new Token ( 276 , "TERMINAL" , new NormalizedCompareCharArraySequence("declare outbound-transformation"), new int [] {9 , 9});
	
	/**
	 * Same form, id 277.
	 */
	public static final Token DECLARE_GENERAL_OPTION
	= new Token ( 277 , "TERMINAL" , new NormalizedCompareCharArraySequence("declare general-option") , new int [] {9 , 9});
	
	/**
	 * Two words and {4 , 4}; a third "import ..." entry beside IMPORT_SCHEMA and IMPORT_MODULE.
	 */
	public static final Token IMPORT_SERVICE
	= new Token ( 173 , "TERMINAL" , new NormalizedCompareCharArraySequence("import service") , new int [] {4 , 4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token OPERATION
	= new Token ( 175 , "TERMINAL" , new NormalizedCompareCharArraySequence("operation") , new int [] {4});
	
	/**
	 * Keyword with {4}.
	 */
	public static final Token PORT
	= new Token ( 174 , "TERMINAL" , new NormalizedCompareCharArraySequence("port") , new int [] {4});
	/**
	 * Begins the run of entries, through the end of the table, whose names start with "FT";
	 * together with FTLBRACE (330) their positive ids fall between 279 and 331.
	 */
	public static final Token FTCONTAINS
	= new Token ( 279 , "FT INDICATOR" , new NormalizedCompareCharArraySequence("ftcontains") , new int [] {4});
	/**
	 * "||" begins with VBAR's "|"; {5}.
	 */
	public static final Token VBAR_VBAR
	= new Token ( 280 , "FT TERMINAL" , new NormalizedCompareCharArraySequence("||") , new int [] {5});
	/**
	 * Carries {5}.
	 */
	public static final Token AMP_AMP
	= new Token ( 281 , "FT TERMINAL" , new NormalizedCompareCharArraySequence("&&") , new int [] {5});
	/**
	 * "!" is also the first character of NOT_EQUALS ("!=").
	 */
	public static final Token BANG
	= new Token ( 282 , "FT TERMINAL" , new NormalizedCompareCharArraySequence("!") , new int [] {5});
	/**
	 * Negative id -131; the leading word of MILD_NOT.
	 */
	public static final Token MILD
	= new Token ( -131 , "FT MILD NOT TERMINAL" , new NormalizedCompareCharArraySequence("mild") , new int [] {4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token MILD_NOT
	= new Token ( 283 , "FT MILD NOT TERMINAL" , new NormalizedCompareCharArraySequence("mild not") , new int [] {4 , 4});
	/**
	 * "ordered" begins with ORDER's "order".
	 */
	public static final Token ORDERED
	= new Token ( 284 , "FT ORDERED INDICATOR" , new NormalizedCompareCharArraySequence("ordered") , new int [] {4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token LOWERCASE
	= new Token ( 285 , "FT CASE OPTION" , new NormalizedCompareCharArraySequence("lowercase") , new int [] {4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token UPPERCASE
	= new Token ( 286 , "FT CASE OPTION" , new NormalizedCompareCharArraySequence("uppercase") , new int [] {4});
	/**
	 * Begins with CASE's "case"; two words and {4 , 4}.
	 */
	public static final Token CASE_SENSITIVE
	= new Token ( 287 , "FT CASE OPTION" , new NormalizedCompareCharArraySequence("case sensitive") , new int [] {4 , 4});
	/**
	 * Same form as CASE_SENSITIVE, id 288.
	 */
	public static final Token CASE_INSENSITIVE
	= new Token ( 288 , "FT CASE OPTION" , new NormalizedCompareCharArraySequence("case insensitive") , new int [] {4 , 4});
	/**
	 * "any" is the leading word of ANY_WORD.
	 */
	public static final Token ANY
	= new Token ( 289 , "FT ANYALL OPTION" , new NormalizedCompareCharArraySequence("any") , new int [] {4});
	/**
	 * "all" is the leading word of ALL_WORDS.
	 */
	public static final Token ALL
	= new Token ( 290 , "FT ANYALL OPTION" , new NormalizedCompareCharArraySequence("all") , new int [] {4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token PHRASE
	= new Token ( 291 , "FT ANYALL OPTION" , new NormalizedCompareCharArraySequence("phrase") , new int [] {4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token ANY_WORD
	= new Token ( 292 , "FT ANYALL OPTION" , new NormalizedCompareCharArraySequence("any word") , new int [] {4 , 4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token ALL_WORDS
	= new Token ( 293 , "FT ANYALL OPTION" , new NormalizedCompareCharArraySequence("all words") , new int [] {4 , 4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token WEIGHT
	= new Token ( 295 , "FT WEIGHT OPTION" , new NormalizedCompareCharArraySequence("weight") , new int [] {4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token WITH_DIACRITICS
	= new Token ( 296 , "FT DIACRITICS OPTION" , new NormalizedCompareCharArraySequence("with diacritics") , new int [] {4 , 4});
	/**
	 * Starts with WITHOUT's word; two words and {4 , 4}.
	 */
	public static final Token WITHOUT_DIACRITICS
	= new Token ( 297 , "FT DIACRITICS OPTION" , new NormalizedCompareCharArraySequence("without diacritics") , new int [] {4 , 4});
	/**
	 * Negative id -133; the leading word of the two entries below.
	 */
	public static final Token DIACRITICS
	= new Token ( -133 , "FT DIACRITICS TERMINAL" , new NormalizedCompareCharArraySequence("diacritics") , new int [] {4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token DIACRITICS_SENSITIVE
	= new Token ( 298 , "FT DIACRITICS OPTION" , new NormalizedCompareCharArraySequence("diacritics sensitive") , new int [] {4 , 4});
	/**
	 * Same form as DIACRITICS_SENSITIVE, id 299.
	 */
	public static final Token DIACRITICS_INSENSITIVE
	= new Token ( 299 , "FT DIACRITICS OPTION" , new NormalizedCompareCharArraySequence("diacritics insensitive") , new int [] {4 , 4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token WITH_STEMMING
	= new Token ( 300 , "FT STEMMING OPTION" , new NormalizedCompareCharArraySequence("with stemming") , new int [] {4 , 4});
	/**
	 * Negative id -132 with {4}. It is the leading word of the stemming, diacritics, wildcards,
	 * content and stop-word "without ..." entries, and "with" is its own leading part.
	 */
	public static final Token WITHOUT
	= new Token ( -132 , "FT STEMMING TERMINAL" , new NormalizedCompareCharArraySequence("without") , new int [] {4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token WITHOUT_STEMMING
	= new Token ( 301 , "FT STEMMING OPTION" , new NormalizedCompareCharArraySequence("without stemming") , new int [] {4 , 4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token WITH_WILDCARDS
	= new Token ( 311 , "FT WILDCARD OPTION" , new NormalizedCompareCharArraySequence("with wildcards") , new int [] {4 , 4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token WITHOUT_WILDCARDS
	= new Token ( 312 , "FT WILDCARD OPTION" , new NormalizedCompareCharArraySequence("without wildcards") , new int [] {4 , 4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token LANGUAGE
	= new Token ( 310 , "FT LANGUAGE OPTION" , new NormalizedCompareCharArraySequence("language") , new int [] {4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token WINDOW
	= new Token ( 320 , "FT WINDOW OPTION" , new NormalizedCompareCharArraySequence("window") , new int [] {4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token EXACTLY
	= new Token ( 316 , "FT RANGE OPTION" , new NormalizedCompareCharArraySequence("exactly") , new int [] {4});
	/**
	 * Starts with AT_KEYWORD's "at"; two words and {4 , 4}.
	 */
	public static final Token AT_LEAST
	= new Token ( 317 , "FT RANGE OPTION" , new NormalizedCompareCharArraySequence("at least"), new int [] {4 , 4});
	/**
	 * Same form as AT_LEAST, id 318.
	 */
	public static final Token AT_MOST
	= new Token ( 318 , "FT RANGE OPTION" , new NormalizedCompareCharArraySequence("at most") , new int [] {4 , 4});
	/**
	 * WORDS, SENTENCES and PARAGRAPHS share the name "FT UNIT".
	 */
	public static final Token WORDS
	= new Token ( 325 , "FT UNIT" , new NormalizedCompareCharArraySequence("words") , new int [] {4});
	/**
	 * "sentences" begins with SENTENCE's "sentence".
	 */
	public static final Token SENTENCES
	= new Token ( 327 , "FT UNIT" , new NormalizedCompareCharArraySequence("sentences"), new int [] {4});
	/**
	 * "paragraphs" begins with PARAGRAPH's "paragraph".
	 */
	public static final Token PARAGRAPHS
	= new Token ( 326 , "FT UNIT" , new NormalizedCompareCharArraySequence("paragraphs"), new int [] {4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token DISTANCE
	= new Token ( 319 , "FT DISNTANCE OPTION" , new NormalizedCompareCharArraySequence("distance") , new int [] {4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token OCCURS
	= new Token ( 321 , "FT TIMES OPTION" , new NormalizedCompareCharArraySequence("occurs") , new int [] {4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token TIMES
	= new Token ( 322 , "FT TIMES OPTION" , new NormalizedCompareCharArraySequence("times") , new int [] {4});
	/**
	 * Named "FT SCOPE OPTION", unlike the plural SENTENCES, which is named "FT UNIT".
	 */
	public static final Token SENTENCE
	= new Token ( 329 , "FT SCOPE OPTION" , new NormalizedCompareCharArraySequence("sentence") , new int [] {4});
	/**
	 * Same form as SENTENCE, id 328.
	 */
	public static final Token PARAGRAPH
	= new Token ( 328 , "FT SCOPE OPTION" , new NormalizedCompareCharArraySequence("paragraph") , new int [] {4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token SAME
	= new Token ( 323 , "FT SCOPE OPTION" , new NormalizedCompareCharArraySequence("same") , new int [] {4});
	/**
	 * Keyword with {4}.
	 */
	public static final Token DIFFERENT
	= new Token ( 324 , "FT SCOPE OPTION" , new NormalizedCompareCharArraySequence("different") , new int [] {4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token AT_START
	= new Token ( 313 , "FT CONTENT OPTION" , new NormalizedCompareCharArraySequence("at start") , new int [] {4 , 4});
	/**
	 * Same form as AT_START, id 314.
	 */
	public static final Token AT_END
	= new Token ( 314 , "FT CONTENT OPTION" , new NormalizedCompareCharArraySequence("at end") , new int [] {4 , 4});
	/**
	 * Negative id -134; the leading word of ENTIRE_CONTENT.
	 */
	public static final Token ENTIRE
	= new Token ( -134 , "FT CONTENT TERMINAL" , new NormalizedCompareCharArraySequence("entire") , new int [] {4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token ENTIRE_CONTENT
	= new Token ( 315 , "FT CONTENT OPTION" , new NormalizedCompareCharArraySequence("entire content") , new int [] {4 , 4});
	/**
	 * Two words and {4 , 4}.
	 */
	public static final Token WITHOUT_CONTENT
	= new Token ( 331 , "FT CONTENT OPTION" , new NormalizedCompareCharArraySequence("without content") , new int [] {4 , 4});
	/**
	 * Negative id -135; the leading part of "with stop words".
	 */
	public static final Token WITH_STOP
	= new Token ( -135 , "FT STOPWORD TERMINAL" , new NormalizedCompareCharArraySequence("with stop") , new int [] {4 , 4});
	/**
	 * Three words and {4 , 4 , 4}.
	 */
	public static final Token WITH_STOP_WORDS
	= new Token ( 307 , "FT STOPWORD OPTION" , new NormalizedCompareCharArraySequence("with stop words") ,
			new int [] {4 , 4, 4});
	/**
	 * Negative id -136; begins the chain WITH_DEFAULT_STOP (-137), then WITH_DEFAULT_STOP_WORDS.
	 */
	public static final Token WITH_DEFAULT
	= new Token ( -136 , "FT STOPWORD TERMINAL" , new NormalizedCompareCharArraySequence("with default") , new int [] {4 , 4});
	/**
	 * Negative id -137; three words and three values.
	 */
	public static final Token WITH_DEFAULT_STOP
	= new Token ( -137 , "FT STOPWORD OPTION" , new NormalizedCompareCharArraySequence("with default stop") , new int [] {4 , 4, 4});
	/**
	 * Four words and four values {4 , 4 , 4 , 4}.
	 */
	public static final Token WITH_DEFAULT_STOP_WORDS
	= new Token ( 309 , "FT STOPWORD OPTION" , new NormalizedCompareCharArraySequence("with default stop words") , new int [] {4 ,4, 4, 4});
	/**
	 * Negative id -138; the leading part of "without stop words".
	 */
	public static final Token WITHOUT_STOP
	= new Token ( -138 , "FT STOPWORD TERMINAL" , new NormalizedCompareCharArraySequence("without stop") , new int [] {4 , 4});
	/**
	 * The last declared token. The arrays below read these fields while the interface initializes,
	 * in textual order, so a new token must be declared above them, or its slot in an array would
	 * hold null.
	 */
	public static final Token WITHOUT_STOP_WORDS
	= new Token ( 308 , "FT STOPWORD OPTION" , new NormalizedCompareCharArraySequence("without stop words") , new int [] {4 ,4 , 4});
	
	
	
	/**
	 *  TERMINAL_SYMBOL_END
	 */

	/**
	 *  NAME_TOKEN_PAIRS : tokens that consist of name symbols
	 *  matches of these  tokens must be followed by one of 
	 *  [#x9 | #x20 | #xd | #xa] , }  , ] or end of expression
	 */
	
	public static final Object [] NAME_TOKEN_PAIRS = { 
		XQueryTokens.AND , XQueryTokens.AS , XQueryTokens.ASCENDING , XQueryTokens.ATTRIBUTE , 
		XQueryTokens.CASE , XQueryTokens.COMMENT , XQueryTokens.COMMENT_LBRACE , XQueryTokens.DEFAULT , 
		XQueryTokens.DESCENDING , XQueryTokens.DIV , XQueryTokens.ELEMENT , XQueryTokens.ELSE , 
		XQueryTokens.EMPTY , XQueryTokens.FORTRAN_EQ , XQueryTokens.EVERY , XQueryTokens.EXCEPT , 
		XQueryTokens.FOR , XQueryTokens.FORTRAN_GE , XQueryTokens.FORTRAN_GT , XQueryTokens.IDIV , 
		XQueryTokens.IN , XQueryTokens.INTERSECT , XQueryTokens.IS , XQueryTokens.ISNOT , 
		XQueryTokens.ITEM , XQueryTokens.FORTRAN_LE , XQueryTokens.LET , XQueryTokens.FORTRAN_LT , 
		XQueryTokens.MOD , XQueryTokens.NAMESPACE , XQueryTokens.FORTRAN_NE , XQueryTokens.NODE , 
		XQueryTokens.OR , XQueryTokens.PRESERVE , XQueryTokens.PROCESSING_INSTRUCTION , XQueryTokens.RETURN , 
		XQueryTokens.SATISFIES , XQueryTokens.SOME , XQueryTokens.STABLE , XQueryTokens.STRIP , 
		XQueryTokens.TEXT , XQueryTokens.THEN , XQueryTokens.TO , XQueryTokens.TYPE , 
		XQueryTokens.TYPE_LPAR , XQueryTokens.UNION , XQueryTokens.WHERE , XQueryTokens.COLLATION , 
		
		XQueryTokens.CREATE , XQueryTokens.CREATE_INDEX , XQueryTokens.INTO , XQueryTokens.BEFORE , XQueryTokens.AFTER ,
		XQueryTokens.REPLACE , XQueryTokens.WITH , XQueryTokens.ABORT , XQueryTokens.ABORT_TRANSACTION , 
		XQueryTokens.ADD , XQueryTokens.AS_BINARY , 
		XQueryTokens.DEBUG , XQueryTokens.DECLARE , XQueryTokens.DECLARE_DEFAULT
		, XQueryTokens.DECLARE_DEFAULT_ELEMENT , XQueryTokens.DECLARE_DEFAULT_FUNCTION
		, XQueryTokens.DECLARE_DEFAULT_COLLATION , XQueryTokens.DECLARE_LOGGING_LEVEL , XQueryTokens.DECLARE_BASE_URI ,
		XQueryTokens.ERROR , XQueryTokens.FATAL , XQueryTokens.GRANT , XQueryTokens.GROUPS , XQueryTokens.INFO , 
		XQueryTokens.ON , XQueryTokens.REGISTER , XQueryTokens.REGISTER_ADAPTER , XQueryTokens.REVOKE , XQueryTokens.WARNING ,
		
		XQueryTokens.STAR_COLON , XQueryTokens.AT_KEYWORD , XQueryTokens.ATOMIC , 
		XQueryTokens.AXIS_ATTRIBUTE , XQueryTokens.ATTRIBUTE_LBRACE , 
		XQueryTokens.CAST , XQueryTokens.CAST_AS , XQueryTokens.CHILD , XQueryTokens.AXIS_CHILD , 
		XQueryTokens.AXIS_NAMESPACE , XQueryTokens.COMMENT_LPAR , XQueryTokens.DECLARE_NAMESPACE , XQueryTokens.DECLARE_XMLSPACE , 
		XQueryTokens.DEFAULT_ELEMENT , XQueryTokens.DEFINE , XQueryTokens.DECLARE_FUNCTION , 
		XQueryTokens.DESCENDANT , XQueryTokens.AXIS_DESCENDANT , XQueryTokens.DESCENDANT_OR_SELF , XQueryTokens.AXIS_DESCENDANT_OR_SELF , 
		XQueryTokens.ELEMENT_LBRACE , XQueryTokens.PI_LBRACE , XQueryTokens.EMPTY_GREATEST , XQueryTokens.EMPTY_LEAST , 
		XQueryTokens.IF , XQueryTokens.IF_LPAR , XQueryTokens.IMPORT , XQueryTokens.IMPORT_SCHEMA ,
		XQueryTokens.IMPORT_MODULE , XQueryTokens.INSTANCE , XQueryTokens.INSTANCE_OF , 
		XQueryTokens.NODE_LPAR , XQueryTokens.OF , XQueryTokens.PARENT , XQueryTokens.AXIS_PARENT , 
		XQueryTokens.PI_LPAR , XQueryTokens.SELF , XQueryTokens.AXIS_SELF , 
		XQueryTokens.TEXT_LPAR , XQueryTokens.TREAT , XQueryTokens.TREAT_AS , XQueryTokens.TYPESWITCH , 
		XQueryTokens.TYPESWITCH_LPAR , XQueryTokens.VALUE , XQueryTokens.VALUE_OF , XQueryTokens.VALIDATE , 
		XQueryTokens.CASTABLE , XQueryTokens.CASTABLE_AS , 
		XQueryTokens.VALIDATE_CONTEXT , XQueryTokens.ORDER , XQueryTokens.ORDER_BY , 
		XQueryTokens.DOCUMENT_LBRACE , XQueryTokens.TEXT_LBRACE , XQueryTokens.VALIDATE_LBRACE , XQueryTokens.VALIDATE_IMPLICIT , 
		XQueryTokens.VALIDATE_IMPLICIT_LBRACE , XQueryTokens.CONTEXT , XQueryTokens.RPAR_AS , 
		
		XQueryTokens.STABLE_ORDER , XQueryTokens.AS_LAST , XQueryTokens.AS_FIRST ,
		/** update related tokens */
		XQueryTokens.INSERT, XQueryTokens.UPDATE, XQueryTokens.TRANSFORM, XQueryTokens.RENAME, 
		/** end */
		
		/** update related new tokens */
		XQueryTokens.COLLECTION, XQueryTokens.DELETE, XQueryTokens.CLEAR, XQueryTokens.UNDER,
		XQueryTokens.BASED, XQueryTokens.BASED_ON, XQueryTokens.BASED_ON_SCHEMA,
		XQueryTokens.BASED_ON_DTD, XQueryTokens.WITH_ROOT,
		XQueryTokens.CACHE, XQueryTokens.CACHE_COLLECTION, XQueryTokens.DROP,	XQueryTokens.DROP_COLLECTION, XQueryTokens.DROP_DATABASE, 
		XQueryTokens.ALTER, XQueryTokens.ALTER_COLLECTION, XQueryTokens.ALTER_DATABASE, XQueryTokens.SET, XQueryTokens.INDEX,	XQueryTokens.DEFINE_LBRACE, XQueryTokens.USING, 
		XQueryTokens.USING_URI, XQueryTokens.CLEAR, XQueryTokens.DROP_INDEX, XQueryTokens.FROM,
		/** end */

		XQueryTokens.NILLABLE, XQueryTokens.ELEMENT_LPAR, 
		XQueryTokens.ATTRIBUTE_LPAR, XQueryTokens.VALIDATION, 

		XQueryTokens.DECLARE_VALIDATION_VERSION ,
		XQueryTokens.TRUE , XQueryTokens.FALSE ,
		XQueryTokens.DECLARE_VARIABLE , XQueryTokens.DECLARE_VARIABLE_DOLLAR , XQueryTokens.EXTERNAL ,
		
		 
		XQueryTokens.VALIDATE_LAX , XQueryTokens.VALIDATE_STRICT , XQueryTokens.VALIDATE_SKIP , XQueryTokens.DECLARE_VALIDATION ,
		XQueryTokens.LAX , XQueryTokens.STRICT , XQueryTokens.SKIP ,
		
		
		
		XQueryTokens.XQUERY , XQueryTokens.XQUERY_VERSION , 
		
		XQueryTokens.EMPTY_LPAR , XQueryTokens.EMPTY_LPAR_RPAR , 
		
		XQueryTokens.ITEM_LPAR , XQueryTokens.ITEM_LPAR_RPAR , 
		
		XQueryTokens.BINARY , XQueryTokens.BINARY_LBRACE , 
		
		/** pragma start */
		XQueryTokens.PRAGMA , XQueryTokens.EXTENSION ,
		/** pragma end */
		
		/** adapter start*/
		XQueryTokens.KILL , XQueryTokens.KILL_SESSION , XQueryTokens.KILL_ALL , XQueryTokens.KILL_ALL_SESSIONS , 
		XQueryTokens.LIST , XQueryTokens.LIST_ACTIVE , XQueryTokens.LIST_ACTIVE_SESSIONS , XQueryTokens.ALTER_USER , 
		XQueryTokens.GROUPS , XQueryTokens.GROUPS_LPAR , XQueryTokens.DOCUMENT , XQueryTokens.INSERT_DOCUMENT , 
		XQueryTokens.REPLACE_DOCUMENT , XQueryTokens.DELETE_DOCUMENT , XQueryTokens.CLEAR_COLLECTION , XQueryTokens.CREATE_DATA , 
		XQueryTokens.CREATE_DATA_SOURCE , XQueryTokens.DROP_GROUP , 	XQueryTokens.DROP_USER , XQueryTokens.DROP_DATA , 
		XQueryTokens.DROP_DATA_SOURCE , XQueryTokens.ALTER_SERVER , XQueryTokens.ALTER_SERVER_SET  , XQueryTokens.ALTER_DATA , 
		XQueryTokens.ALTER_DATA_SOURCE , 
		/**	adapter end*/
		
		/** module start */
		XQueryTokens.MODULE , XQueryTokens.MODULE_NAMESPACE ,
		/** module end */
		
		 XQueryTokens.FOLLOWING_SIBLING , XQueryTokens.AXIS_FOLLOWING_SIBLING , XQueryTokens.FOLLOWING , 
		 XQueryTokens.AXIS_FOLLOWING , XQueryTokens.ANCESTOR , XQueryTokens.AXIS_ANCESTOR , XQueryTokens.PRECEDING_SIBLING , 
		 XQueryTokens.AXIS_PRECEDING_SIBLING , XQueryTokens.PRECEDING , XQueryTokens.AXIS_PRECEDING , XQueryTokens.ANCESTOR_OR_SELF , 
		 XQueryTokens.AXIS_ANCESTOR_OR_SELF , 
		XQueryTokens.DECLARE_XQUERY_FLAGGER , XQueryTokens.DECLARE_CHARACTER_ENCODING , XQueryTokens.DECLARE_BINARY_ENCODING , 
		XQueryTokens.BASE_64 , XQueryTokens.HEX , XQueryTokens.NONE , XQueryTokens.DECLARE_DECIMAL_SCALE ,
		
		XQueryTokens.CREATE_DATABASE,  XQueryTokens.DOCUMENT_NODE , XQueryTokens.DOCUMENT_NODE_LPAR , 
		XQueryTokens.BINARY_STRING_LITERAL , XQueryTokens.BINARY_STRING_LITERAL_LBRACE , XQueryTokens.BINARY_LPAR , 
		XQueryTokens.SCHEMA_GLOBAL_CONTEXT_SLASH , XQueryTokens.SCHEMA_GLOBAL_CONTEXT_QNAME , XQueryTokens.SCHEMA_CONTEXT_STEP_SLASH , 
		XQueryTokens.SCHEMA_CONTEXT_STEP_QNAME ,
		
		XQueryTokens.STABLE_ORDER_BY ,
		
		XQueryTokens.DECLARE_INBOUND_TRANSFORMATION,XQueryTokens.DECLARE_OUTBOUND_TRANSFORMATION ,
	    XQueryTokens.DECLARE_GENERAL_OPTION ,
	    
	    /** service tokens */
	    XQueryTokens. IMPORT_SERVICE , XQueryTokens. OPERATION , XQueryTokens. PORT ,
	    
	    XQueryTokens.FTCONTAINS , XQueryTokens.WEIGHT , XQueryTokens.ALL_WORDS , XQueryTokens.ANY_WORD , XQueryTokens.PHRASE , XQueryTokens.ALL , 
	    XQueryTokens.ANY , XQueryTokens.CASE_INSENSITIVE , XQueryTokens.CASE_SENSITIVE , XQueryTokens.UPPERCASE , XQueryTokens.LOWERCASE , 
	    XQueryTokens.ORDERED , XQueryTokens.MILD_NOT , XQueryTokens.MILD , XQueryTokens.BANG , 
	    XQueryTokens.AMP_AMP , XQueryTokens.VBAR_VBAR , XQueryTokens.WITH_STEMMING , XQueryTokens.WITHOUT , XQueryTokens.WITHOUT_STEMMING , 
	    XQueryTokens.WITH_DIACRITICS , XQueryTokens.DIACRITICS , XQueryTokens.WITHOUT_DIACRITICS , XQueryTokens.DIACRITICS_SENSITIVE , 
	    XQueryTokens.DIACRITICS_INSENSITIVE , XQueryTokens.WITH_WILDCARDS , XQueryTokens.WITHOUT_WILDCARDS , XQueryTokens.LANGUAGE , 
	    XQueryTokens.WINDOW , XQueryTokens.EXACTLY , XQueryTokens.AT_LEAST , XQueryTokens.AT_MOST , XQueryTokens.WORDS , 
	    XQueryTokens.SENTENCES , XQueryTokens.PARAGRAPHS , XQueryTokens.DISTANCE , XQueryTokens.OCCURS , XQueryTokens.TIMES , 
	    XQueryTokens.SENTENCE , XQueryTokens.PARAGRAPH, XQueryTokens.SAME , XQueryTokens.DIFFERENT , XQueryTokens.AT_START , 
	    XQueryTokens.AT_END , XQueryTokens.ENTIRE , XQueryTokens.ENTIRE_CONTENT , XQueryTokens.WITHOUT_CONTENT ,
	    XQueryTokens.FTLBRACE ,  
		
	    XQueryTokens.WITH_STOP , XQueryTokens.WITH_STOP_WORDS , XQueryTokens.WITH_DEFAULT ,
	    XQueryTokens.WITH_DEFAULT_STOP , XQueryTokens.WITH_DEFAULT_STOP_WORDS , XQueryTokens.WITHOUT_STOP ,
	    XQueryTokens.WITHOUT_STOP_WORDS ,
	    
	    XQueryTokens.DECLARE_OPTION


	};
	
	/**
	 *  SYMBOLS
	 *  symbol tokens don't have to be followed by an 
	 *  special character. 
	 */
	public static final Object [] SYMBOL_TOKEN_PAIRS = { 
			XQueryTokens.XML_COMMENT_START , XQueryTokens.XML_COMMENT_END , 
			XQueryTokens.XML_PI_START , XQueryTokens.XML_PI_END ,
			
			XQueryTokens.CHILD , XQueryTokens.AXIS_CHILD , XQueryTokens.AXIS_NAMESPACE , XQueryTokens.DESCENDANT , 
			XQueryTokens.AXIS_DESCENDANT , XQueryTokens.PARENT , XQueryTokens.AXIS_PARENT , XQueryTokens.AXIS_ATTRIBUTE , 
			XQueryTokens.SELF , XQueryTokens.AXIS_SELF , XQueryTokens.DESCENDANT_OR_SELF , 
			XQueryTokens.AXIS_DESCENDANT_OR_SELF , XQueryTokens.DEFINE , 
			XQueryTokens.DECLARE_VARIABLE , XQueryTokens.DECLARE_VARIABLE_DOLLAR ,

			XQueryTokens.OR , XQueryTokens.AND , XQueryTokens.AT_KEYWORD , XQueryTokens.DIV , XQueryTokens.MOD , 
			XQueryTokens.IN , XQueryTokens.SATISFIES , XQueryTokens.RETURN , XQueryTokens.THEN , XQueryTokens.ELSE , 
			XQueryTokens.DEFAULT , XQueryTokens.NAMESPACE  ,  XQueryTokens.TO ,
			XQueryTokens.WHERE , XQueryTokens.INTERSECT , XQueryTokens.UNION , XQueryTokens.EXCEPT , XQueryTokens.CASE  ,
			XQueryTokens.INSTANCE , XQueryTokens.OF , XQueryTokens.ELEMENT , XQueryTokens.ATTRIBUTE_LPAR ,
			XQueryTokens.ELEMENT_LPAR , XQueryTokens.ATTRIBUTE , XQueryTokens.TYPE , XQueryTokens.TYPE_LPAR , XQueryTokens.NODE  ,
			XQueryTokens.EMPTY , XQueryTokens.EMPTY_LPAR , XQueryTokens.EMPTY_LPAR_RPAR  , XQueryTokens.ITEM , XQueryTokens.ITEM_LPAR  , 
			XQueryTokens.ITEM_LPAR_RPAR , XQueryTokens.IMPORT ,  
			XQueryTokens.STAR , XQueryTokens.NCNAME_COLON_STAR , XQueryTokens.STAR_COLON_NCNAME , XQueryTokens.SLASH , XQueryTokens.SLASH_SLASH , 
			XQueryTokens.EQUALS , XQueryTokens.IS , XQueryTokens.NOT_EQUALS , XQueryTokens.LT_EQUALS , XQueryTokens.LT_LT ,  
			XQueryTokens.GT_EQUALS , XQueryTokens.GT_GT , XQueryTokens.FORTRAN_EQ  , XQueryTokens.FORTRAN_NE , XQueryTokens.FORTRAN_LT  , 
			XQueryTokens.FORTRAN_LE , XQueryTokens.FORTRAN_GT  , XQueryTokens.FORTRAN_GE , XQueryTokens.COLON_EQUALS , XQueryTokens.LT  , 
			XQueryTokens.GT  , XQueryTokens.MINUS , XQueryTokens.PLUS , XQueryTokens.QMARK , XQueryTokens.VBAR , XQueryTokens.LPAR , XQueryTokens.RPAR , 
			XQueryTokens.AT , XQueryTokens.LBRAC , XQueryTokens.RBRAC , XQueryTokens.LBRACE , XQueryTokens.RBRACE , 
			
			XQueryTokens.SOME , XQueryTokens.EVERY , XQueryTokens.FOR , XQueryTokens.LET  ,
			XQueryTokens.CAST , XQueryTokens.TREAT , 
			
			XQueryTokens.VALIDATE , XQueryTokens.VALIDATE_LAX , XQueryTokens.VALIDATE_STRICT , XQueryTokens.VALIDATE_SKIP , 
			XQueryTokens.DECLARE_VALIDATION , XQueryTokens.LAX , XQueryTokens.STRICT , XQueryTokens.SKIP , 
			
			XQueryTokens.COMMENT , XQueryTokens.COMMENT_LBRACE , 
			XQueryTokens.TEXT , XQueryTokens.PROCESSING_INSTRUCTION , 
			XQueryTokens.NODE_LPAR , XQueryTokens.COMMENT_LPAR , XQueryTokens.TEXT_LPAR , XQueryTokens.PI_LPAR , 
			XQueryTokens.IF , XQueryTokens.IF_LPAR  ,
			XQueryTokens.TYPESWITCH , XQueryTokens.SEMI_COLON , XQueryTokens.COMMA , XQueryTokens.ESCAPE_QUOTE ,
			XQueryTokens.OPEN_QUOTE , XQueryTokens.CLOSE_QUOTE , XQueryTokens.DOT , XQueryTokens.DOT_DOT , 
			XQueryTokens.STABLE , XQueryTokens.ASCENDING , XQueryTokens.DESCENDING ,
			XQueryTokens.PI_TARGET , XQueryTokens.NCNAME , XQueryTokens.QNAME ,
			// for direct constructor
			XQueryTokens.CDATA_SECTION_START , XQueryTokens.CDATA_SECTION_END , 
			XQueryTokens.PREDEFINED_ENTITY_REF , XQueryTokens.CHAR_REF ,
			XQueryTokens.START_TAG_OPEN  , XQueryTokens.START_TAG_CLOSE , XQueryTokens.EMPTY_TAG_CLOSE ,
			XQueryTokens.END_TAG_OPEN  , XQueryTokens.END_TAG_CLOSE ,
			XQueryTokens.LCURLY_BRACE_ESCAPE , XQueryTokens.RCURLY_BRACE_ESCAPE ,
			XQueryTokens.ESCAPE_APOS , XQueryTokens.OPEN_APOS , XQueryTokens.CLOSE_APOS ,
		
			XQueryTokens.ATOMIC , XQueryTokens.VALUE , XQueryTokens.VALUE_OF  , XQueryTokens.DECLARE ,
			XQueryTokens.DECLARE_DEFAULT , XQueryTokens.DECLARE_DEFAULT_ELEMENT , XQueryTokens.DECLARE_DEFAULT_FUNCTION ,
			XQueryTokens.DECLARE_DEFAULT_COLLATION , XQueryTokens.DECLARE_LOGGING_LEVEL , XQueryTokens.DECLARE_BASE_URI ,
			XQueryTokens.DOLLAR , XQueryTokens.IDIV , XQueryTokens.ISNOT , XQueryTokens.PRESERVE , XQueryTokens.STRIP  , 
			XQueryTokens.DECLARE_FUNCTION , 
			XQueryTokens.CAST_AS , XQueryTokens.INSTANCE_OF , XQueryTokens.ELEMENT_LBRACE , XQueryTokens.PI_LBRACE  , XQueryTokens.ELEMENT_QNAME_LBRACE , 
			XQueryTokens.PI_NCNAME_LBRACE ,
			XQueryTokens.EMPTY_GREATEST , XQueryTokens.EMPTY_LEAST , 
			XQueryTokens.IMPORT_SCHEMA , XQueryTokens.IMPORT_MODULE , XQueryTokens.TREAT_AS ,
			XQueryTokens.DECLARE_NAMESPACE , XQueryTokens.DECLARE_XMLSPACE , XQueryTokens.DEFAULT_ELEMENT , 
			XQueryTokens.ATTRIBUTE_QNAME_LBRACE , XQueryTokens.ATTRIBUTE_LBRACE ,
			
			XQueryTokens.STRING_LITERAL , 
			XQueryTokens.VAR_NAME , XQueryTokens.CHAR , 
			XQueryTokens.STAR_COLON , XQueryTokens.QNAME_LPAR , XQueryTokens.ELEMENT_QNAME ,
			XQueryTokens.ATTRIBUTE_QNAME , XQueryTokens.AT_STRING_LITERAL , XQueryTokens.TYPESWITCH_LPAR ,
			XQueryTokens.VALIDATE_CONTEXT , XQueryTokens.CASTABLE , 
			XQueryTokens.CASTABLE_AS , XQueryTokens.ORDER , XQueryTokens.ORDER_BY ,
			XQueryTokens.COLLATION , XQueryTokens.DOCUMENT_LBRACE , XQueryTokens.TEXT_LBRACE , XQueryTokens.VALIDATE_LBRACE , 
			XQueryTokens.VALIDATE_IMPLICIT , XQueryTokens.VALIDATE_IMPLICIT_LBRACE , XQueryTokens.CONTEXT , 
			XQueryTokens.FOR_DOLLAR , XQueryTokens.LET_DOLLAR , XQueryTokens.SOME_DOLLAR , 
			XQueryTokens.EVERY_DOLLAR , XQueryTokens.RPAR_AS ,  
			
			XQueryTokens.AS ,
			
			XQueryTokens.STABLE_ORDER ,
			
			XQueryTokens.S ,
			
			
			/** update related tokens */
			XQueryTokens.INSERT, XQueryTokens.UPDATE, XQueryTokens.TRANSFORM, XQueryTokens.RENAME, XQueryTokens.AS_LAST,
			XQueryTokens.AS_FIRST, XQueryTokens.INTO, XQueryTokens.AFTER, XQueryTokens.BEFORE, XQueryTokens.REPLACE,
			XQueryTokens.WITH, XQueryTokens.ABORT, XQueryTokens.ABORT_TRANSACTION, XQueryTokens.ADD, XQueryTokens.BINARY,
			XQueryTokens.BINARY_LBRACE, XQueryTokens.AS_BINARY, XQueryTokens.DATA, XQueryTokens.DEBUG, XQueryTokens.ERROR,
			XQueryTokens.FATAL, XQueryTokens.GRANT, XQueryTokens.GROUPS, XQueryTokens.INFO, XQueryTokens.ON,
			XQueryTokens.REGISTER,	XQueryTokens.REGISTER_ADAPTER, XQueryTokens.REVOKE, XQueryTokens.WARNING,
			/** end */
			
			/** update related new tokens */
			XQueryTokens.CREATE, XQueryTokens.STREAM_REF, XQueryTokens.COLLECTION, XQueryTokens.DELETE, XQueryTokens.UNDER,
			XQueryTokens.BASED,	XQueryTokens.BASED_ON, XQueryTokens.BASED_ON_SCHEMA, XQueryTokens.BASED_ON_DTD, XQueryTokens.WITH_ROOT,
			XQueryTokens.CACHE, XQueryTokens.CACHE_COLLECTION, XQueryTokens.DROP, XQueryTokens.DROP_COLLECTION, XQueryTokens.DROP_DATABASE,
			XQueryTokens.DROP_INDEX, XQueryTokens.ALTER, XQueryTokens.ALTER_COLLECTION, XQueryTokens.ALTER_DATABASE, XQueryTokens.SET,
			XQueryTokens.INDEX,	XQueryTokens.DEFINE_LBRACE, XQueryTokens.USING, XQueryTokens.USING_URI, XQueryTokens.CLEAR,
			XQueryTokens.CREATE_INDEX, XQueryTokens.FROM,
			/** end */
			
			XQueryTokens.NILLABLE , XQueryTokens.STAR_COLON_STAR, 
			
			XQueryTokens.VALIDATION , XQueryTokens.DECLARE_VALIDATION_VERSION ,
			
			XQueryTokens.TRUE , XQueryTokens.FALSE , 
			
			XQueryTokens.EXTERNAL ,
			
			XQueryTokens.XQUERY , XQueryTokens.XQUERY_VERSION , XQueryTokens.XQUERY_VERSION_STRING_LITERAL , 
			
			XQueryTokens.PRAGMA , XQueryTokens.EXTENSION , 
			
			/** adapter start*/
			XQueryTokens.KILL , XQueryTokens.KILL_SESSION , XQueryTokens.KILL_ALL , XQueryTokens.KILL_ALL_SESSIONS , 
			XQueryTokens.LIST , XQueryTokens.LIST_ACTIVE , XQueryTokens.LIST_ACTIVE_SESSIONS , XQueryTokens.ALTER_USER , 
			XQueryTokens.GROUPS , XQueryTokens.GROUPS_LPAR , XQueryTokens.DOCUMENT , XQueryTokens.INSERT_DOCUMENT , 
			XQueryTokens.REPLACE_DOCUMENT , XQueryTokens.DELETE_DOCUMENT , XQueryTokens.CLEAR_COLLECTION , XQueryTokens.CREATE_DATA , 
			XQueryTokens.CREATE_DATA_SOURCE , XQueryTokens.DROP_GROUP , XQueryTokens.DROP_USER , XQueryTokens.DROP_DATA , 
			XQueryTokens.DROP_DATA_SOURCE , XQueryTokens.ALTER_SERVER , XQueryTokens.ALTER_SERVER_SET  , XQueryTokens.ALTER_DATA , 
			XQueryTokens.ALTER_DATA_SOURCE , 
			/**	adapter end*/
			
			/** module start */
			XQueryTokens.MODULE , XQueryTokens.MODULE_NAMESPACE , 
			/** module end */
			
			XQueryTokens.FOLLOWING_SIBLING , XQueryTokens.AXIS_FOLLOWING_SIBLING , XQueryTokens.FOLLOWING , 
			 XQueryTokens.AXIS_FOLLOWING , XQueryTokens.ANCESTOR , XQueryTokens.AXIS_ANCESTOR , XQueryTokens.PRECEDING_SIBLING , 
			 XQueryTokens.AXIS_PRECEDING_SIBLING , XQueryTokens.PRECEDING , XQueryTokens.AXIS_PRECEDING , XQueryTokens.ANCESTOR_OR_SELF , 
			 XQueryTokens.AXIS_ANCESTOR_OR_SELF , 

			 XQueryTokens.DECLARE_XQUERY_FLAGGER , XQueryTokens.DECLARE_CHARACTER_ENCODING , XQueryTokens.DECLARE_BINARY_ENCODING , 
			 XQueryTokens.BASE_64 , XQueryTokens.HEX , XQueryTokens.NONE , XQueryTokens.DECLARE_DECIMAL_SCALE ,
			 
			 XQueryTokens.CREATE_DATABASE ,	XQueryTokens.DOCUMENT_NODE , XQueryTokens.DOCUMENT_NODE_LPAR , 
				XQueryTokens.BINARY_STRING_LITERAL , XQueryTokens.BINARY_STRING_LITERAL_LBRACE , XQueryTokens.BINARY_LPAR , 
				XQueryTokens.SCHEMA_GLOBAL_CONTEXT_SLASH , XQueryTokens.SCHEMA_GLOBAL_CONTEXT_QNAME , XQueryTokens.SCHEMA_CONTEXT_STEP_SLASH , 
				XQueryTokens.SCHEMA_CONTEXT_STEP_QNAME , 
				
				XQueryTokens.STABLE_ORDER_BY ,
				
				XQueryTokens.DECLARE_INBOUND_TRANSFORMATION,XQueryTokens.DECLARE_OUTBOUND_TRANSFORMATION ,
			    XQueryTokens.DECLARE_GENERAL_OPTION ,
			    
			    /** service tokens */
				XQueryTokens.IMPORT_SERVICE ,  XQueryTokens. OPERATION , XQueryTokens. PORT ,
				
				XQueryTokens.FTCONTAINS , XQueryTokens.WEIGHT , XQueryTokens.ALL_WORDS , XQueryTokens.ANY_WORD , XQueryTokens.PHRASE , XQueryTokens.ALL , 
			    XQueryTokens.ANY , XQueryTokens.CASE_INSENSITIVE , XQueryTokens.CASE_SENSITIVE , XQueryTokens.UPPERCASE , XQueryTokens.LOWERCASE , 
			    XQueryTokens.ORDERED , XQueryTokens.MILD_NOT , XQueryTokens.MILD , XQueryTokens.BANG , 
			    XQueryTokens.AMP_AMP , XQueryTokens.VBAR_VBAR , XQueryTokens.WITH_STEMMING , XQueryTokens.WITHOUT , XQueryTokens.WITHOUT_STEMMING , 
			    XQueryTokens.WITH_DIACRITICS , XQueryTokens.DIACRITICS , XQueryTokens.WITHOUT_DIACRITICS , XQueryTokens.DIACRITICS_SENSITIVE , 
			    XQueryTokens.DIACRITICS_INSENSITIVE , XQueryTokens.WITH_WILDCARDS , XQueryTokens.WITHOUT_WILDCARDS , XQueryTokens.LANGUAGE , 
			    XQueryTokens.WINDOW , XQueryTokens.EXACTLY , XQueryTokens.AT_LEAST , XQueryTokens.AT_MOST , XQueryTokens.WORDS , 
			    XQueryTokens.SENTENCES , XQueryTokens.PARAGRAPHS , XQueryTokens.DISTANCE , XQueryTokens.OCCURS , XQueryTokens.TIMES , 
			    XQueryTokens.SENTENCE , XQueryTokens.PARAGRAPH, XQueryTokens.SAME , XQueryTokens.DIFFERENT , XQueryTokens.AT_START , 
			    XQueryTokens.AT_END , XQueryTokens.ENTIRE , XQueryTokens.ENTIRE_CONTENT , XQueryTokens.WITHOUT_CONTENT ,
			    
			    XQueryTokens.FTLBRACE ,XQueryTokens.WITH_STOP , XQueryTokens.WITH_STOP_WORDS , XQueryTokens.WITH_DEFAULT ,
			    XQueryTokens.WITH_DEFAULT_STOP , XQueryTokens.WITH_DEFAULT_STOP_WORDS , XQueryTokens.WITHOUT_STOP ,
			    XQueryTokens.WITHOUT_STOP_WORDS , XQueryTokens.UPDATE_AS ,
				
			    XQueryTokens.DECLARE_OPTION	
			    
	};
}
