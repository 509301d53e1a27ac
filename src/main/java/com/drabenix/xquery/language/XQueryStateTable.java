/*
 * Maps an integer token and the parser's current state to one packed transition code, using a
 * private switch method per state in which any unlisted token yields ERROR. getTransitionCode
 * dispatches to those methods, isLegalToken reduces the code to a yes/no answer, and getTransition
 * unpacks it into a Transition holding push, X_DEFAULT, secondary-state, pop and next-state parts.
 * getNextStates returns a fixed per-state list of codes in the same packing. No fields are kept,
 * so the caller carries the current state between calls. Every state method that lists token 167
 * or 169 pushes with its own state as the secondary state, which for DEFAULT is the zero field.
 */
package com.drabenix.xquery.language;

/**
 * Implements XQueryStates only to use its state and flag constants without qualification.
 */
public class XQueryStateTable implements XQueryStates {
	
	/**
	 * Blocks instantiation from outside; every other member is static.
	 */
	private XQueryStateTable() {
	}
	
	/**
	 * Legal exactly when the packed code is not ERROR (19); a code with PUSH or X_DEFAULT set is
	 * at least 16384 and so never matches. Example: token 99 in PROC_INST gives PROC_INST_CONTENT
	 * and is legal, while token 22 in PROC_INST falls to ERROR. States without a handler make
	 * every token illegal.
	 */
	public static final boolean isLegalToken(int token, int currentState) {
		return getTransitionCode(token, currentState) != ERROR;
	}

	public static final Transition getTransition(int token, int currentState) {
		// Example: token 86 in DEFAULT gives PUSH | (OPERATOR << 8) | START_TAG = 32768 + 3072 +
		// 11 = 35851, decoding to push true, X_DEFAULT false, secondary (35851 & 0x3F00) >> 8 = 12
		// (OPERATOR), pop false, next 35851 & 0xFF = 11 (START_TAG). Pop is true only for the bare
		// code 20, whose next field also reads 20; an ERROR code decodes to next state 19 with
		// every flag false.
		int transitionCode = getTransitionCode(token, currentState);
		
		// bit 15: push, bit 14: x-default, bits 8-13: secondary state, bits 0-7: next state
		return new Transition(
			PUSH == (PUSH & transitionCode),
			X_DEFAULT == (X_DEFAULT & transitionCode),
			(transitionCode & 0x3F00) >> 8,
			POP == transitionCode,
			transitionCode & 0x00FF);
	}

	/**
	 * Each case forwards the token to that state's method; FUNCDEF, ERROR, POP, CREATE and any
	 * unknown number have no case and fall to ERROR below. The result is a bare state, POP, ERROR,
	 * or a state OR-ed with PUSH, X_DEFAULT and a secondary state shifted left by 8.
	 */
	public static final int getTransitionCode(int token, int currentState) {
		switch (currentState) {
			case DEFAULT:                     return defaultState(token);
			case ELEMENT_CONTENT:             return elementContent(token);
			case EXPR_COMMENT:                return exprComment(token);
			case END_TAG:                     return endTag(token);
			case KINDTESTFORPI:               return kindTestForPI(token);
			case PROC_INST:                   return processingInstruction(token);
			case PROC_INST_CONTENT:           return processingInstructionContent(token);
			case APOS_ATTR_CONT:              return aposAttributeContent(token);
			case QUOT_ATTR_CONT:              return quotAttributeContent(token);
			case XML_COMMENT:                 return xmlComment(token);
			case CDATA_SECTION:               return cdataSection(token);
			case START_TAG:                   return startTag(token);
			case OPERATOR:                    return operatorState(token);
			case NAMESPACE_DECL:              return namespaceDecl(token);
			case NAMESPACE_KEYWORD:           return namespaceKeyword(token);
			case XMLSPACE_DECL:               return xmlspaceDecl(token);
			case ITEM_TYPE:                   return itemType(token);
			case VARNAME:                     return varname(token);
			case ADMIN:                       return admin(token);
			case UPDATE:                      return update(token);
			case WORD_LIST:                   return wordList(token);
			case ADMIN_QNAME:                 return adminQName(token);
			case UPDATE_END:                  return updateEnd(token);
			case UPDATE_NCNAME:               return updateNCName(token);
			case UPDATE_QNAME:                return updateQName(token);
			case PROLOG_OPTIONS:              return prologOptions(token);
			case EXT_KEY:                     return extKey(token);
			case OCCURENCE_INDICATOR:         return occurenceIndicator(token);
			case CLOSE_KINDTEST:              return closeKindTest(token);
			case KINDTEST:                    return kindtest(token);
			case SCHEMA_CONTEXT_STEP:         return schemaContextStep(token);
			case SCHEMA_GLOBAL_TYPENAME:      return schemaGlobalTypename(token);
			case IMPORT_SERVICE:              return importService(token);
			case SERVICE_NAMESPACE:           return importServiceNS(token);
			case FT_DEFAULT:                  return fullTextDefault(token);
		}
		return ERROR;
	}

	/**
	 * Builds a new array on each call, holding codes in the same packing as getTransitionCode;
	 * states with no case, such as EXPR_COMMENT or FT_DEFAULT, get {ERROR}. Entries can repeat, as
	 * OPERATOR does in the OPERATOR list, so the array length is not a count of distinct states.
	 */
	public static final int[] getNextStates(int currentState) {
		switch (currentState) {
			case DEFAULT:
				return new int[] {DEFAULT, PUSH, OPERATOR, NAMESPACE_DECL, NAMESPACE_KEYWORD, XMLSPACE_DECL, ITEM_TYPE, VARNAME, POP, PUSH | (OPERATOR << 8) | START_TAG, PUSH | XML_COMMENT, PUSH | PROC_INST, PUSH | CDATA_SECTION, CREATE, ADMIN, UPDATE_QNAME, UPDATE};
			case ELEMENT_CONTENT:
				return new int[] {PUSH | (ELEMENT_CONTENT << 8) | DEFAULT, PUSH | (ELEMENT_CONTENT << 8) | START_TAG, END_TAG, PUSH | (ELEMENT_CONTENT << 8) | XML_COMMENT, PUSH | (ELEMENT_CONTENT << 8) | PROC_INST, PUSH | (ELEMENT_CONTENT << 8) | CDATA_SECTION, POP, ELEMENT_CONTENT};
			case XML_COMMENT:
				return new int[] {XML_COMMENT, POP};
			case CDATA_SECTION:
				return new int[] {POP, CDATA_SECTION};
			case PROC_INST:
				return new int[] {PROC_INST_CONTENT};
			case PROC_INST_CONTENT:
				return new int[] {PROC_INST_CONTENT, POP};
			case END_TAG:
				return new int[] {END_TAG, POP};
			case START_TAG:
				return new int[] {ELEMENT_CONTENT, QUOT_ATTR_CONT, APOS_ATTR_CONT, START_TAG, POP};
			case OPERATOR:
				return new int[] {DEFAULT, PUSH, OPERATOR, NAMESPACE_DECL, NAMESPACE_KEYWORD, XMLSPACE_DECL, ITEM_TYPE, VARNAME, OPERATOR, POP, UPDATE_QNAME, ADMIN, UPDATE};
			case KINDTEST:
				return new int[] {DEFAULT};
			case CLOSE_KINDTEST:
				return new int[] {DEFAULT};
			case OCCURENCE_INDICATOR:
				return new int[] {DEFAULT};
			case SCHEMA_CONTEXT_STEP:
				return new int[] {DEFAULT};
			case ITEM_TYPE:
				return new int[] {DEFAULT, PUSH, OPERATOR, ITEM_TYPE, VARNAME, ITEM_TYPE};
			case KINDTESTFORPI:
				return new int[] {POP, KINDTESTFORPI};
			case APOS_ATTR_CONT:
				return new int[] {START_TAG, APOS_ATTR_CONT};
			case QUOT_ATTR_CONT:
				// The first entry, PUSH | (QUOT_ATTR_CONT << 8) | DEFAULT, is 32768 + 2048 + 0 =
				// 34816, the same code quotAttributeContent returns for token 81.
				return new int[] {PUSH | (QUOT_ATTR_CONT << 8) | DEFAULT, START_TAG, QUOT_ATTR_CONT, QUOT_ATTR_CONT, POP};
			case NAMESPACE_DECL:
				return new int[] {DEFAULT, NAMESPACE_DECL};
			case NAMESPACE_KEYWORD:
				return new int[] {OPERATOR, NAMESPACE_DECL, NAMESPACE_KEYWORD};
			case XMLSPACE_DECL:
				return new int[] {DEFAULT, XMLSPACE_DECL};
			case ERROR:
				return new int[] {ERROR};
			case VARNAME:
				return new int[] {OPERATOR};
			case CREATE:
				return new int[] {DEFAULT, UPDATE, UPDATE_NCNAME, UPDATE_END, ADMIN_QNAME};
			case ADMIN:
				return new int[] {ADMIN, DEFAULT};
			case UPDATE:
				return new int[] {UPDATE, UPDATE_NCNAME, UPDATE_QNAME, DEFAULT, PUSH, UPDATE_END};
			case WORD_LIST:
				return new int[] {WORD_LIST, DEFAULT};
			case ADMIN_QNAME:
				return new int[] {ADMIN_QNAME, DEFAULT};
			case UPDATE_NCNAME:
				return new int[] {UPDATE};
			case UPDATE_END:
				return new int[] {DEFAULT};
			case UPDATE_QNAME:
				return new int[] {UPDATE};
			case PROLOG_OPTIONS:
				return new int[] {DEFAULT, PROLOG_OPTIONS};
			default:
				return new int[] {ERROR};
		}
	}

	/**
	 * Largest table and the only place that sets X_DEFAULT. Pushes here mostly store OPERATOR as
	 * the secondary state, while a few leave the field at zero (DEFAULT) or store FT_DEFAULT.
	 */
	private static final int defaultState(int token) {
		switch (token) {
			case 5:
			case 7:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 28:
			case 71:
			case 80:
			case 81:
			case 84:
			case 88:
			case 100:
			case 105:
			case 113:
			case 114:
			case 130:
			case 144:
			case 146:
			case 187:
			case 188:
			case 189:
			case 200:
			case 201:
			case 207:
			case 209:
			case 212:
			case 213:
			case 216:
			case 217:
			case 218:
			case 221:
			case 224:
			case 226:
			case 249:
			case 255:
			case 256:
			case 257:
			case 258:
			case 259:
			case 260:
			case 279:
			case 282:
				return DEFAULT;
			case 8:
			case 48:
			case 252:
				// Example: PUSH | X_DEFAULT | (OPERATOR << 8) | DEFAULT = 32768 + 16384 + 3072 + 0
				// = 52224, so getTransition reports push, X_DEFAULT, secondary 12 and next state
				// 0.
				return PUSH | X_DEFAULT | (OPERATOR << 8) | DEFAULT;
			case 9:
			case 42:
			case 49:
			case 124:
			case 142:
			case 251:
			case 253:
			case 254:
			case 272:
				return PUSH | (OPERATOR << 8) | DEFAULT;
			case 20:
				return PUSH | (OPERATOR << 8) | CDATA_SECTION;
			case 29:
			case 92:
			case 125:
			case 151:
			case 152:
			case 153:
			case 271:
				return PUSH | (OPERATOR << 8) | KINDTEST;
			case 31:
			case 44:
			case 45:
			case 46:
			case 76:
			case 91:
			case 104:
			case 106:
			case 110:
			case 117:
			case 118:
			case 119:
			case 122:
			case 158:
			case 240:
			case 241:
			case 278:
				return OPERATOR;
			case 32:
			case 35:
			case 145:
			case 250:
				return NAMESPACE_DECL;
			case 33:
				return XMLSPACE_DECL;
			case 37:
			case 38:
			case 72:
			case 147:
				return NAMESPACE_KEYWORD;
			case 39:
				// Bare PUSH is 32768; its secondary and next-state fields are both 0, which decode
				// as DEFAULT.
				return PUSH;
			case 43:
			case 58:
			case 60:
			case 83:
			case 115:
				return VARNAME;
			case 86:
				return PUSH | (OPERATOR << 8) | START_TAG;
			case 98:
				return PUSH | (OPERATOR << 8) | KINDTESTFORPI;
			case 107:
				// POP is returned bare as 20; getTransition flags a pop only on that exact value.
				return POP;
			case 111:
				return ITEM_TYPE;
			case 132:
			case 155:
			case 156:
			case 157:
				return PUSH | (OPERATOR << 8) | KINDTEST;
			case 133:
			case 134:
			case 149:
			case 227:
				return PUSH | (OPERATOR << 8) | DEFAULT;
			case 139:
				return PUSH | (OPERATOR << 8) | XML_COMMENT;
			case 141:
				return PUSH | (OPERATOR << 8) | PROC_INST;
			case 148:
				// No secondary is OR-ed in, so the field reads 0 (DEFAULT): PUSH | VARNAME = 32768
				// + 18 = 32786.
				return PUSH | VARNAME;
			case 164:
			case 234:
			case 261:
			case 262:
			case 263:
			case 268:
			case 275:
			case 276:
			case 277:
				return PROLOG_OPTIONS;
			case 167:
				// The secondary field is left at 0, which is DEFAULT, the current state; the same
				// holds for token 169 below.
				return PUSH | EXPR_COMMENT;
			case 169:
				return PUSH | EXT_KEY;
			case 173:
				return IMPORT_SERVICE;
			case 178:
			case 179:
			case 180:
			case 203:
			case 204:
			case 205:
			case 206:
			case 230:
			case 239:
			case 245:
				return ADMIN;
			case 181:
			case 182:
			case 194:
				return ADMIN_QNAME;
			case 191:
			case 196:
				return UPDATE_NCNAME;
			case 197:
				return UPDATE_END;
			case 198:
				return UPDATE;
			case 223:
				return UPDATE_QNAME;
			case 330:
				// FT_DEFAULT is 38, which still fits the six-bit secondary field: 32768 + 38 * 256
				// = 42496.
				return PUSH | (FT_DEFAULT << 8) | DEFAULT;
		}
		// Any token not listed above, including negative values, is illegal in DEFAULT.
		return ERROR;
	}
	
	/**
	 * Shares many targets with DEFAULT but also moves to ITEM_TYPE, goes to FT_DEFAULT without a
	 * push for tokens 279, 280, 281 and 283, and pushes EXPR_COMMENT or EXT_KEY with OPERATOR as
	 * the secondary state.
	 */
	private static final int operatorState(int token) {
		switch (token) {
			case 2:
			case 6:
			case 7:
			case 27:
			case 28:
			case 41:
			case 47:
			case 55:
			case 59:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 73:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 93:
			case 96:
			case 97:
			case 100:
			case 109:
			case 112:
			case 113:
			case 114:
			case 116:
			case 117:
			case 126:
			case 127:
			case 131:
			case 136:
			case 137:
			case 150:
			case 159:
			case 160:
			case 161:
			case 163:
			case 177:
			case 186:
			case 187:
			case 188:
			case 189:
			case 190:
			case 200:
			case 212:
			case 214:
			case 216:
			case 217:
			case 222:
			case 224:
			case 225:
			case 226:
			case 228:
			case 244:
			// Case labels are matched by value, so 331 sitting among smaller numbers has no effect
			// on the lookup.
			case 331:
			case 249:
			case 310:
			case 316:
			case 317:
			case 318:
				return DEFAULT;
			case 3:
			case 17:
			case 18:
			case 19:
			case 75:
			case 111:
			case 128:
				return ITEM_TYPE;
			case 4:
			case 26:
			case 31:
			case 34:
			case 40:
			case 44:
			case 45:
			case 46:
			case 50:
			case 51:
			case 76:
			case 91:
			case 104:
			case 106:
			case 110:
			case 118:
			case 119:
			case 122:
			case 144:
			case 183:
			case 184:
			case 229:
			case 284:
			case 285:
			case 286:
			case 287:
			case 288:
			case 289:
			case 290:
			case 291:
			case 292:
			case 293:
			case 296:
			case 297:
			case 298:
			case 299:
			case 300:
			case 301:
			case 311:
			case 312:
			case 313:
			case 314:
			case 315:
			case 319:
			case 320:
			case 321:
			case 322:
			case 323:
			case 324:
			case 325:
			case 326:
			case 327:
			case 328:
			case 329:
				return OPERATOR;
			case 32:
			case 250:
				return NAMESPACE_DECL;
			case 33:
				return XMLSPACE_DECL;
			case 35:
				return NAMESPACE_DECL;
			case 37:
			case 38:
			case 72:
			case 147:
				return NAMESPACE_KEYWORD;
			case 39:
				return PUSH;
			case 43:
			case 58:
			case 60:
			case 83:
			case 115:
				return VARNAME;
			case 107:
				return POP;
			case 133:
			case 134:
				return PUSH | (OPERATOR << 8) | DEFAULT;
			case 167:
				return PUSH | (OPERATOR << 8) | EXPR_COMMENT;
			case 169:
				return PUSH | (OPERATOR << 8) | EXT_KEY;
			case 196:
				return UPDATE_NCNAME;
			case 197:
				return UPDATE_END;
			case 198:
				return UPDATE;
			case 202:
			case 231:
				return ADMIN;
			case 223:
				return UPDATE_QNAME;
			case 279:
			case 280:
			case 281:
			case 283:
				return FT_DEFAULT;
		}
		return ERROR;
	}
	
	/**
	 * Tokens 55, 144 and 215 stay in NAMESPACE_DECL; 122 is the only way back to DEFAULT.
	 */
	private static final int namespaceDecl(int token) {
		switch (token) {
			case 55:
			case 144:
			case 215:
				return NAMESPACE_DECL;
			case 122:
				return DEFAULT;
			case 167:
				return PUSH | (NAMESPACE_DECL << 8) | EXPR_COMMENT;
			case 169:
				return PUSH | (NAMESPACE_DECL << 8) | EXT_KEY;
		}
		return ERROR;
	}	
	
	/**
	 * Token 90 hands over to NAMESPACE_DECL, while 7 or 122 returns directly to DEFAULT.
	 */
	private static final int namespaceKeyword(int token) {
		switch (token) {
			case 7:
			case 122:
				return DEFAULT;
			case 36:
			case 37:
			case 38:
			case 144:
				return NAMESPACE_KEYWORD;
			case 90:
				return NAMESPACE_DECL;
			case 167:
				return PUSH | (NAMESPACE_KEYWORD << 8) | EXPR_COMMENT;
			case 169:
				return PUSH | (NAMESPACE_KEYWORD << 8) | EXT_KEY;
		}
		return ERROR;
	}
	
	/**
	 * Only tokens 102 and 123 leave this state, both to DEFAULT; 144 stays.
	 */
	private static final int xmlspaceDecl(int token) {
		switch (token) {
			case 102:
			case 123:
				return DEFAULT;
			case 144:
				return XMLSPACE_DECL;
			case 167:
				return PUSH | (XMLSPACE_DECL << 8) | EXPR_COMMENT;
			case 169:
				return PUSH | (XMLSPACE_DECL << 8) | EXT_KEY;
		}
		return ERROR;
	}

	/**
	 * Tokens 29, 92, 125, 151, 152, 153 and 271 push KINDTEST as DEFAULT does, but with
	 * OCCURENCE_INDICATOR as the secondary state rather than OPERATOR; token 98 still stores
	 * OPERATOR. Tokens 74 and 104 go to OCCURENCE_INDICATOR directly, without a push.
	 */
	private static final int itemType(int token) {
		switch (token) {
			case 29:
			case 92:
			case 125:
			case 151:
			case 152:
			case 153:
			case 271:
				return PUSH | (OCCURENCE_INDICATOR << 8) | KINDTEST;
			case 43:
				return VARNAME;
			case 74:
			case 104:
				return OCCURENCE_INDICATOR;
			case 98:
				return PUSH | (OPERATOR << 8) | KINDTESTFORPI;
			case 144:
				return ITEM_TYPE;
			case 162:
				return OPERATOR;
			case 167:
				return PUSH | (ITEM_TYPE << 8) | EXPR_COMMENT;
			case 169:
				return PUSH | (ITEM_TYPE << 8) | EXT_KEY;
		}
		return ERROR;
	}
	
	/**
	 * Token 151 pushes a nested KINDTEST with KINDTEST as the secondary state, and 110 pops; 104
	 * or 117 moves to CLOSE_KINDTEST, 129 to SCHEMA_GLOBAL_TYPENAME and 273 to
	 * SCHEMA_CONTEXT_STEP, all without a push.
	 */
	private static final int kindtest(int token) {
		switch (token) {
			case 5:
			case 30:
			case 122:
			case 144:
			case 150:
				return KINDTEST;
			case 81:
				return DEFAULT;
			case 104:
			case 117:
				return CLOSE_KINDTEST;
			case 110:
				return POP;
			case 129:
				return SCHEMA_GLOBAL_TYPENAME;
			case 151:
				return PUSH | (KINDTEST << 8) | KINDTEST;
			case 273:
				return SCHEMA_CONTEXT_STEP;
		}
		return ERROR;
	}
	
	/**
	 * Only three tokens are legal: 104 and 110 stay, and 113 moves to SCHEMA_CONTEXT_STEP.
	 */
	private static final int schemaGlobalTypename(int token) {
		switch (token) {
			case 104:
			case 110:
				return SCHEMA_GLOBAL_TYPENAME;
			case 113:
				return SCHEMA_CONTEXT_STEP;
		}
		return ERROR;
	}
	
	/**
	 * Token 110 pops; 122, 144 and 215 stay; everything else is ERROR.
	 */
	private static final int kindTestForPI(int token) {
		switch (token) {
			case 110:
				return POP;
			case 122:
			case 144:
			case 215:
				return KINDTESTFORPI;
		}
		return ERROR;
	}
	
	/**
	 * Token 28 returns to KINDTEST, 81 goes to DEFAULT without a push, and 110 pops.
	 */
	private static final int closeKindTest(int token) {
		switch (token) {
			case 28:
				return KINDTEST;
			case 81:
				return DEFAULT;
			case 110:
				return POP;
			case 144:
			case 154:
				return CLOSE_KINDTEST;
		}
		return ERROR;
	}
	
	/**
	 * Tokens 100, 103 and 117 go to OPERATOR, overriding what operatorState would give. Example:
	 * 100 gives OPERATOR here but DEFAULT in operatorState, 103 would be ERROR there, and 2 falls
	 * through to DEFAULT. The recursion stops after one step because operatorState never calls
	 * back.
	 */
	private static final int occurenceIndicator(int token) {
		switch (token) {
			case 100:
			case 103:
			case 117:
				return OPERATOR;
		}
		// anything else is handled as in the operator state
		return getTransitionCode(token, OPERATOR);
	}
	
	/**
	 * Token 104 moves to CLOSE_KINDTEST and 81 to DEFAULT without a push; 5, 144 and 274 stay.
	 */
	private static final int schemaContextStep(int token) {
		switch (token) {
			case 5:
			case 144:
			case 274:
				return SCHEMA_CONTEXT_STEP;
			case 81:
				return DEFAULT;
			case 104:
				return CLOSE_KINDTEST;
		}
		return ERROR;
	}
	
	/**
	 * Only 135 and 143 advance, both to OPERATOR; there is no self-loop, so any other token apart
	 * from 167 and 169 is ERROR.
	 */
	private static final int varname(int token) {
		switch (token) {
			case 135:
			case 143:
				return OPERATOR;
			case 167:
				return PUSH | (VARNAME << 8) | EXPR_COMMENT;
			case 169:
				return PUSH | (VARNAME << 8) | EXT_KEY;
		}
		return ERROR;
	}
	
	/**
	 * Tag path traced through the tables: 86 in DEFAULT pushes START_TAG; here 94 or 95 enters an
	 * attribute state that returns to START_TAG on 24 or 25, 52 pops directly, and 67 moves to
	 * ELEMENT_CONTENT, where 54 reaches END_TAG and a further 67 pops. Token 81 pushes DEFAULT
	 * with START_TAG as the secondary state.
	 */
	private static final int startTag(int token) {
		switch (token) {
			case 52:
				return POP;
			case 55:
			case 104:
			case 144:
				return START_TAG;
			case 67:
				return ELEMENT_CONTENT;
			case 81:
				return PUSH | (START_TAG << 8) | DEFAULT;
			case 94:
				return APOS_ATTR_CONT;
			case 95:
				return QUOT_ATTR_CONT;
		}
		return ERROR;
	}
	
	/**
	 * Every push here stores ELEMENT_CONTENT as the secondary state, including a nested START_TAG
	 * for token 86; 22, 23, 82, 101 and 108 stay, and 54 is the only move to END_TAG.
	 */
	private static final int elementContent(int token) {
		switch (token) {
			case 20:
				return PUSH | (ELEMENT_CONTENT << 8) | CDATA_SECTION;
			case 22:
			case 23:
			case 82:
			case 101:
			case 108:
				return ELEMENT_CONTENT;
			case 54:
				return END_TAG;
			case 81:
				return PUSH | (ELEMENT_CONTENT << 8) | DEFAULT;
			case 86:
				return PUSH | (ELEMENT_CONTENT << 8) | START_TAG;
			case 139:
				return PUSH | (ELEMENT_CONTENT << 8) | XML_COMMENT;
			case 141:
				return PUSH | (ELEMENT_CONTENT << 8) | PROC_INST;
		}
		return ERROR;
	}
	
	/**
	 * Token 67 pops, 104 and 144 stay, and 81 pushes DEFAULT with END_TAG as the secondary state.
	 */
	private static final int endTag(int token) {
		switch (token) {
			case 67:
				return POP;
			case 81:
				return PUSH | (END_TAG << 8) | DEFAULT;
			case 104:
			case 144:
				return END_TAG;
		}
		return ERROR;
	}
	
	/**
	 * Token 22 stays and 138 pops; no push is possible from this state.
	 */
	private static final int xmlComment(int token) {
		switch (token) {
			case 22:
				return XML_COMMENT;
			case 138:
				return POP;
		}
		return ERROR;
	}
	
	/**
	 * Token 167 returns another push into EXPR_COMMENT with EXPR_COMMENT as the secondary state,
	 * allowing nesting; 168 and 170 both return POP.
	 */
	private static final int exprComment(int token) {
		switch (token) {
			case 22:
				return EXPR_COMMENT;
			case 167:
				return PUSH | (EXPR_COMMENT << 8) | EXPR_COMMENT;
			case 168:
			case 170:
				return POP;
			case 169:
				return PUSH | (EXPR_COMMENT << 8) | EXT_KEY;
		}
		return ERROR;
	}
	
	/**
	 * Token 104 switches to EXPR_COMMENT without a push, and 171 or 172 stay; no token here
	 * returns POP.
	 */
	private static final int extKey(int token) {
		switch (token) {
			case 104:
				return EXPR_COMMENT;
			case 171:
			case 172:
				return EXT_KEY;
		}
		return ERROR;
	}

	/**
	 * Only token 99 is legal, moving to PROC_INST_CONTENT.
	 */
	private static final int processingInstruction(int token) {
		switch (token) {
			case 99:
				return PROC_INST_CONTENT;
		}
		return ERROR;
	}
	
	/**
	 * Token 22 stays and 140 pops.
	 */
	private static final int processingInstructionContent(int token) {
		switch (token) {
			case 22:
				return PROC_INST_CONTENT;
			case 140:
				return POP;
		}
		return ERROR;
	}
	
	/**
	 * Token 21 pops and 22 stays.
	 */
	private static final int cdataSection(int token) {
		switch (token) {
			case 21:
				return POP;
			case 22:
				return CDATA_SECTION;
		}
		return ERROR;
	}
	
	/**
	 * Mirrors aposAttributeContent except for its own tokens: 57 stays here where 56 stays there,
	 * and 25 rather than 24 returns to START_TAG as a plain state change, not a pop. Token 81
	 * pushes DEFAULT with QUOT_ATTR_CONT as the secondary state.
	 */
	private static final int quotAttributeContent(int token) {
		switch (token) {
			case 22:
			case 23:
			case 57:
			case 82:
			case 101:
			case 108:
				return QUOT_ATTR_CONT;
			case 25:
				return START_TAG;
			case 81:
				return PUSH | (QUOT_ATTR_CONT << 8) | DEFAULT;
		}
		return ERROR;
	}
	
	/**
	 * Token 24 switches back to START_TAG without a pop; 81 pushes DEFAULT keeping APOS_ATTR_CONT
	 * as the secondary state.
	 */
	private static final int aposAttributeContent(int token) {
		switch (token) {
			case 22:
			case 23:
			case 56:
			case 82:
			case 101:
			case 108:
				return APOS_ATTR_CONT;
			case 24:
				return START_TAG;
			case 81:
				return PUSH | (APOS_ATTR_CONT << 8) | DEFAULT;
		}	
		return ERROR;
	}
	
	/**
	 * Tokens 27, 104 and 144 stay; 31, 46, 76 and 122 move to OPERATOR and 222 to DEFAULT.
	 */
	private static final int adminQName(int token) {
		switch (token) {
			case 27:
			case 104:
			case 144:
				return ADMIN_QNAME;
			case 31:
			case 46:
			case 76:
			case 122:
				return OPERATOR;
			case 222:
				return DEFAULT;
		}
		return ERROR;
	}
	
	/**
	 * Token 110 is the only way out, to DEFAULT; seven tokens keep WORD_LIST.
	 */
	private static final int wordList(int token) {
		switch (token) {
			case 3:
			case 28:
			case 84:
			case 122:
			case 144:
			case 215:
			case 231:
				return WORD_LIST;
			case 110:
				return DEFAULT;
		}
		return ERROR;
	}
	
	/**
	 * Tokens 27, 144 and 192 stay; 122 and 231 go to OPERATOR; 176, 215 and 222 go to DEFAULT.
	 */
	private static final int admin(int token) {
		switch (token) {
			case 27:
			case 144:
			case 192:
				return ADMIN;
			case 122:
			case 231:
				return OPERATOR;
			case 176:
			case 215:
			case 222:
				return DEFAULT;
		}
		return ERROR;
	}
	
	/**
	 * Token 199 returns bare PUSH (32768), which decodes to secondary and next state DEFAULT, not
	 * UPDATE; 193 or 202 moves to UPDATE_QNAME and 220 to UPDATE_END.
	 */
	private static final int update(int token) {
		switch (token) {
			case 3:
			case 191:
			case 192:
			case 219:
				return UPDATE_NCNAME;
			case 27:
			case 28:
			case 110:
			case 177:
			case 190:
			case 214:
			case 222:
			case 243:
				return DEFAULT;
			case 105:
			case 122:
			case 144:
			case 183:
			case 184:
			case 195:
			case 208:
			case 211:
				return UPDATE;
			case 193:
			case 202:
				return UPDATE_QNAME;
			case 199:
				return PUSH;
			case 220:
				return UPDATE_END;
		}	
		return ERROR;
	}
	
	/**
	 * Token 144 stays; 122 and 215 go to OPERATOR.
	 */
	private static final int updateEnd(int token) {
		switch (token) {
			case 122:
			case 215:
				return OPERATOR;
			case 144:
				return UPDATE_END;
		}
		return ERROR;
	}	
	
	/**
	 * Token 215 returns to UPDATE and 144 stays.
	 */
	private static final int updateNCName(int token) {
		switch (token) {
			case 144:
				return UPDATE_NCNAME;
			case 215:
				return UPDATE;
		}
		return ERROR;
	}
		
	/**
	 * Tokens 104 and 211 return to UPDATE and 144 stays.
	 */
	private static final int updateQName(int token) {
		switch (token) {
			case 104:
			case 211:
				return UPDATE;
			case 144:
				return UPDATE_QNAME;
		}
		return ERROR;
	}
	
	/**
	 * Tokens 55 and 144 stay; the thirteen others listed move to OPERATOR.
	 */
	private static final int prologOptions(int token) {
		switch (token) {
			case 55:
			case 144:
				return PROLOG_OPTIONS;
			case 76:
			case 122:
			case 165:
			case 166:
			case 233:
			case 235:
			case 236:
			case 238:
			case 248:
			case 264:
			case 265:
			case 266:
			case 267:
				return OPERATOR;
		}
		return ERROR;
	}
	
	/**
	 * Tokens 90, 174 and 175 enter SERVICE_NAMESPACE, whose token 215 switches back here; 249
	 * leaves to DEFAULT.
	 */
	private static final int importService(int token) {
		switch (token) {
			case 28:
			case 55:
			case 104:
			case 122:
			case 144:
				return IMPORT_SERVICE;
			case 90:
			case 174:
			case 175:
				return SERVICE_NAMESPACE;
			case 249:
				return DEFAULT;
		}
		return(ERROR);
	}
	
	
	private static final int importServiceNS(int token) {
		switch (token) {
			case 144:
				return SERVICE_NAMESPACE;
			case 215:
				return IMPORT_SERVICE;
		}
		return ERROR;		
	}
	
	/**
	 * Token 81 pushes DEFAULT with OPERATOR as the secondary state rather than FT_DEFAULT, and 105
	 * returns to DEFAULT without a push; 43, 84, 144 and 282 stay.
	 */
	private static final int fullTextDefault(int token) {
		switch (token) {
			case 31:
			case 44:
			case 46:
			case 76:
			case 122:
			case 135:
			case 289:
			case 290:
			case 291:
			case 292:
			case 293:
				return OPERATOR;
			case 43:
			case 84:
			case 144:
			case 282:
				return FT_DEFAULT;
			case 81:
				return PUSH | (OPERATOR << 8) | DEFAULT;
			case 105:
				return DEFAULT;
		}
		return(ERROR);
	}

}
