/*
 * Defines 332 named int codes whose names spell out XQuery keywords, operators and literal forms,
 * gathered in one interface so other classes can implement it or qualify the names and share one
 * numbering. The codes run from 0 to 331 with no gaps, and no two names share a value, so any int
 * in that range maps back to exactly one name. Lines up to ALTER_SERVER_SET are in value order,
 * but later lines follow no numeric order. The next free code must therefore be found from the
 * whole file, not from the last line.
 */
package com.drabenix.xquery.language;

/**
 * Every field of an interface is implicitly public, static and final. Each value is therefore a
 * compile-time constant that the compiler copies into the classes using it, so renumbering an
 * entry only reaches those classes once they are recompiled. Because the values are distinct, any
 * set of these names can serve together as switch case labels without a duplicate-label error.
 */
public interface XQuerySymbols {
	/**
	 * EOF takes 0 and error takes 1, the two lowest codes. Every other name starts from 2, so a
	 * check for 0 or 1 never matches a keyword or operator code.
	 */
	final int EOF=0;
	/**
	 * This is the only lower-case name in the interface and is distinct from ERROR, which holds
	 * 235; a switch on one never matches the other.
	 */
	final int error=1;
	/**
	 * From AND at 2 through ALTER_SERVER_SET at 181, each line is one greater than the line before
	 * it; for example, LPAR is 84 and RPAR is 110.
	 */
	final int AND=2;
	final int AS=3;
	final int ASCENDING=4;
	final int AT=5;
	final int AT_KEYWORD=6;
	final int AT_STRING_LITERAL=7;
	final int ATTRIBUTE_LBRACE=8;
	final int ATTRIBUTE_QNAME_LBRACE=9;
	final int AXIS_ATTRIBUTE=10;
	final int AXIS_CHILD=11;
	final int AXIS_NAMESPACE=12;
	final int AXIS_DESCENDANT=13;
	final int AXIS_DESCENDANT_OR_SELF=14;
	final int AXIS_PARENT=15;
	final int AXIS_SELF=16;
	final int CASE=17;
	final int CAST_AS=18;
	final int CASTABLE_AS=19;
	final int CDATA_SECTION_START=20;
	final int CDATA_SECTION_END=21;
	final int CHAR=22;
	final int CHAR_REF=23;
	final int CLOSE_APOS=24;
	final int CLOSE_QUOTE=25;
	final int COLLATION=26;
	final int COLON_EQUALS=27;
	final int COMMA=28;
	final int COMMENT_LPAR=29;
	final int CONTEXT=30;
	final int DECIMAL_LITERAL=31;
	final int DECLARE_NAMESPACE=32;
	final int DECLARE_XMLSPACE=33;
	final int DEFAULT=34;
	final int DECLARE_DEFAULT_COLLATION=35;
	final int DEFAULT_ELEMENT=36;
	final int DECLARE_DEFAULT_ELEMENT=37;
	final int DECLARE_DEFAULT_FUNCTION=38;
	final int DECLARE_FUNCTION=39;
	final int DESCENDING=40;
	final int DIV=41;
	final int DOCUMENT_LBRACE=42;
	final int DOLLAR=43;
	final int DOT=44;
	final int DOT_DOT=45;
	final int DOUBLE_LITERAL=46;
	final int ELSE=47;
	final int ELEMENT_LBRACE=48;
	final int ELEMENT_QNAME_LBRACE=49;
	final int EMPTY_GREATEST=50;
	final int EMPTY_LEAST=51;
	final int EMPTY_TAG_CLOSE=52;
	final int END_TAG_CLOSE=53;
	final int END_TAG_OPEN=54;
	final int EQUALS=55;
	final int ESCAPE_APOS=56;
	final int ESCAPE_QUOTE=57;
	final int EVERY_DOLLAR=58;
	final int EXCEPT=59;
	final int FOR_DOLLAR=60;
	final int FORTRAN_EQ=61;
	final int FORTRAN_GE=62;
	final int FORTRAN_GT=63;
	final int FORTRAN_LE=64;
	final int FORTRAN_LT=65;
	final int FORTRAN_NE=66;
	final int GT=67;
	final int GT_EQUALS=68;
	final int GT_GT=69;
	final int IDIV=70;
	final int IF_LPAR=71;
	final int IMPORT_SCHEMA=72;
	final int IN=73;
	final int ITEM_LPAR_RPAR=74;
	final int INSTANCE_OF=75;
	final int INTEGER_LITERAL=76;
	final int INTERSECT=77;
	final int IS=78;
	final int ISNOT=79;
	final int LBRAC=80;
	final int LBRACE=81;
	final int LCURLY_BRACE_ESCAPE=82;
	final int LET_DOLLAR=83;
	final int LPAR=84;
	final int LT_EQUALS=85;
	final int LT=86;
	final int LT_LT=87;
	final int MINUS=88;
	final int MOD=89;
	final int NAMESPACE=90;
	final int NCNAME_COLON_STAR=91;
	final int NODE_LPAR=92;
	final int NOT_EQUALS=93;
	final int OPEN_APOS=94;
	final int OPEN_QUOTE=95;
	final int OR=96;
	final int ORDER_BY=97;
	final int PI_LPAR=98;
	final int PI_TARGET=99;
	final int PLUS=100;
	final int PREDEFINED_ENTITY_REF=101;
	final int PRESERVE=102;
	final int QMARK=103;
	final int QNAME=104;
	final int QNAME_LPAR=105;
	final int RBRAC=106;
	final int RBRACE=107;
	final int RCURLY_BRACE_ESCAPE=108;
	final int RETURN=109;
	final int RPAR=110;
	final int RPAR_AS=111;
	final int SATISFIES=112;
	final int SLASH=113;
	final int SLASH_SLASH=114;
	final int SOME_DOLLAR=115;
	final int STABLE_ORDER_BY=116;
	final int STAR=117;
	final int STAR_COLON_NCNAME=118;
	final int STAR_COLON_STAR=119;
	final int START_TAG_CLOSE=120;
	final int START_TAG_OPEN=121;
	final int STRING_LITERAL=122;
	final int STRIP=123;
	final int TEXT_LBRACE=124;
	final int TEXT_LPAR=125;
	final int THEN=126;
	final int TO=127;
	final int TREAT_AS=128;
	final int TYPE_LPAR=129;
	final int TYPESWITCH_LPAR=130;
	final int UNION=131;
	final int VALIDATE_CONTEXT=132;
	final int VALIDATE_LBRACE=133;
	final int VALIDATE_IMPLICIT_LBRACE=134;
	final int VAR_NAME=135;
	final int VBAR=136;
	final int WHERE=137;
	final int XML_COMMENT_END=138;
	final int XML_COMMENT_START=139;
	final int XML_PI_END=140;
	final int XML_PI_START=141;
	/**
	 * Each value here is written out by hand, so inserting a name into this step-by-one run shifts
	 * nothing automatically, and uniqueness has to be kept by hand.
	 */
	final int BINARY_LBRACE=142;
	final int STREAM_REF=143;
	final int S=144;
	final int MODULE_NAMESPACE=145;
	final int XQUERY_VERSION_STRING_LITERAL=146;
	final int IMPORT_MODULE=147;
	final int DECLARE_VARIABLE_DOLLAR=148;
	final int VALIDATE_GLOBAL=149;
	final int GLOBAL=150;
	final int ELEMENT_LPAR=151;
	final int ATTRIBUTE_LPAR=152;
	final int DOCUMENT_NODE_LPAR=153;
	final int NILLABLE=154;
	final int VALIDATE_LAX=155;
	final int VALIDATE_STRICT=156;
	final int VALIDATE_SKIP=157;
	final int DECLARE_VALIDATION=158;
	final int LAX=159;
	final int STRICT=160;
	final int SKIP=161;
	final int EMPTY_LPAR_RPAR=162;
	final int EXTERNAL=163;
	final int DECLARE_VALIDATION_VERSION=164;
	final int TRUE=165;
	final int FALSE=166;
	final int EXPR_COMMENT_START=167;
	final int EXPR_COMMENT_END=168;
	final int EXTENSION_START=169;
	final int EXTENSION_END=170;
	final int PRAGMA=171;
	final int EXTENSION=172;
	final int IMPORT_SERVICE=173;
	final int PORT=174;
	final int OPERATION=175;
	final int GROUPS_LPAR=176;
	final int AFTER=177;
	final int ALTER_COLLECTION=178;
	final int ALTER_DATABASE=179;
	final int ALTER_USER=180;
	final int ALTER_SERVER_SET=181;
	/**
	 * AS_FIRST and AS_LAST skip 182, which ALTER_DATA_SOURCE holds much further down.
	 * DEFINE_LBRACE at 199 and DROP_USER at 205 likewise fill slots inside the range that the
	 * later block otherwise covers.
	 */
	final int AS_FIRST=183;
	final int AS_LAST=184;
	final int DEFINE_LBRACE=199;
	final int DROP_USER=205;
	
	final int ALL_WORDS=293;
	final int SCORE_DOLLAR=294;
	final int CASE_INSENSITIVE=288;
	final int WORDS=325;
	final int PARAGRAPHS=326;
	final int WITH_DEFAULT_STOP_WORDS=309;
    final int WITHOUT_STOP_WORDS=308;
    final int WITH_STOP_WORDS=307;
    final int LEVELS=306;
    final int SENTENCE=329;
    final int FTLBRACE=330;
    final int SENTENCES=327;
    final int DIFFERENT=324;
    final int AT_LEAST=317;
    final int AT_MOST=318;
    final int TIMES=322;
    final int OCCURS=321;
    final int WINDOW=320;
    final int DISTANCE=319;
    /**
     * WITHOUT_CONTENT holds 331, the largest code here, so an array indexed by these codes needs a
     * length of at least 332.
     */
    final int WITHOUT_CONTENT=331;
    final int ENTIRE_CONTENT=315;
    final int EXACTLY=316;
    final int AT_START=313;
    final int AT_END=314;
    final int WITHOUT_WILDCARDS=312;
    final int WITH_WILDCARDS=311;
    final int LANGUAGE=310;
    final int WITH_DEFAULT_THESAURUS=304;
    final int RELATIONSHIP_STRING_LITERAL=305;
    final int WITHOUT_THESAURUS=303;
    final int WITH_THESAURUS=302;
    final int WITHOUT_STEMMING=301;
    final int WITH_STEMMING=300;
    final int DIACRITICS_INSENSITIVE=299;
    final int DIACRITICS_SENSITIVE=298;
    final int WITHOUT_DIACRITICS=297;
    final int WITH_DIACRITICS=296;
    final int WEIGHT=295;
    final int SAME=323;
    final int PHRASE=291;
    final int ANY_WORD=292;
    final int ALL=290;
    final int ANY=289;
    final int CASE_SENSITIVE=287;
    final int UPPERCASE=286;
    final int LOWERCASE=285;
    final int ORDERED=284;
    final int MILD_NOT=283;
    final int BANG=282;
    final int AMP_AMP=281;
    final int VBAR_VBAR=280;
    final int FTCONTAINS=279;
    /**
     * DECLARE_GENERAL_OPTION at 277 is declared before DECLARE_OPTION at 278 and
     * SCHEMA_GLOBAL_CONTEXT_SLASH at 273, so line order here says nothing about which value is
     * lower.
     */
    final int DECLARE_GENERAL_OPTION=277;
    final int DECLARE_OPTION=278;
    final int SCHEMA_GLOBAL_CONTEXT_SLASH=273;
    final int DECLARE_DECIMAL_SCALE=268;
    final int DECLARE_CHARACTER_ENCODING=262;
    final int DECLARE_BINARY_ENCODING=263;
    final int BASE64=264;
    final int HEX=265;
    final int UNDEPLOY_ADAPTER=270;
    final int NONE=266;
    final int DEPLOY_ADAPTER=269;
    final int TEXT=267;
    final int BINARY_LPAR=271;
    final int BINARY_STRING_LITERAL_LBRACE=272;
    final int SCHEMA_CONTEXT_STEP_SLASH=274;
    final int DECLARE_INBOUND_TRANSFORMATION=275;
    final int DECLARE_OUTBOUND_TRANSFORMATION=276;
    /**
     * These axis codes, 255 to 260, sit far from AXIS_ATTRIBUTE through AXIS_SELF at 10 to 16. A
     * range check from 10 to 16 would therefore miss every one of them.
     */
    final int AXIS_FOLLOWING_SIBLING=255;
    final int AXIS_FOLLOWING=256;
    final int AXIS_PRECEDING_SIBLING=258;
    final int AXIS_PRECEDING=259;
    final int DECLARE_XQUERY_FLAGGER=261;
    final int AXIS_ANCESTOR_OR_SELF=260;
    final int AXIS_ANCESTOR=257;
    final int PI_LBRACE=252;
    final int COMMENT_LBRACE=254;
    final int PI_NCNAME_LBRACE=253;;
    final int NAMESPACE_NCNAME_LBRACE=251;
    final int DECLARE_BASE_URI=250;
    final int SEMI_COLON=249;
    final int WARNING=248;
    final int UNLOCK_DOCUMENT=247;
    final int REGISTER_ADAPTER=245;
    final int REVOKE=246;
    final int FROM=244;
    final int ON=243;
    final int LOCK_DOCUMENT=242;
    final int KILL_ALL_SESSIONS=240;
    final int KILL_SESSION=239;
    final int LIST_ACTIVE_SESSIONS=241;
    final int INFO=238;
    final int GRANT=237;
    final int ERROR=235;
    final int FATAL=236;
    final int UPDATE_AS=228;
    final int UPDATE_AS_QNAME=229;
    final int DECLARE_LOGGING_LEVEL=234;
    final int AS_BINARY=232;
    final int DEBUG=233;
    final int ADD=231;
    final int ABORT_TRANSACTION=230;
    final int TRANSFORM_LBRACE=227;
    final int CLEAR_COLLECTION=226;
    final int USING_URI=224;
    final int GIVEN=225;
    final int WITH=222;
    final int WITH_ROOT=223;
    final int VALUE_OF=221;
    final int SET=219;
    final int EMPTY_UPDATE=210;
    final int INDEX=211;
    final int INSERT=212;
    final int INSERT_DOCUMENT=213;
    final int RENAME=216;
    /**
     * NCNAME at 215 lies between INTO at 214 and RENAME at 216, even though it is declared after
     * both.
     */
    final int NCNAME=215;
    final int INTO=214;
    final int REPLACE=217;
    final int REPLACE_DOCUMENT=218;
    final int UPDATE=209;
    final int DELETE=200;
    final int DELETE_DOCUMENT=201;
    final int DROP=202;
    final int DROP_COLLECTION=203;
    final int DROP_DATABASE=204;
    final int DROP_DATA_SOURCE=207;
    final int DROP_INDEX=208;
    final int DROP_GROUP=206;
    final int CREATE_INDEX=195;
    final int CREATE_COLLECTION=196;
    final int CREATE_DATABASE=197;
    final int CREATE_QNAME=198;
    final int CREATE=193;
    final int CREATE_DATA_SOURCE=194;
    final int COLLECTION=192;
    final int CACHE_COLLECTION=191;
    final int BEFORE=190;
    final int BASED_ON_SCHEMA=189;
    final int BASED_ON_DTD=188;
    final int BASED_ON=187;
    /**
     * ALTER_DATA_SOURCE fills 182, the code skipped between ALTER_SERVER_SET and AS_FIRST near the
     * top; TO_NAME and TO_NAME_QNAME fill 185 and 186 the same way.
     */
    final int ALTER_DATA_SOURCE=182;
    final int TO_NAME=185;
    final int TO_NAME_QNAME=186;
    final int PARAGRAPH=328;
    /**
     * UNDER fills 220, between SET at 219 and VALUE_OF at 221. With this line all of 0 to 331 is
     * taken, so a new entry can use 332 without clashing.
     */
    final int UNDER=220;
}
