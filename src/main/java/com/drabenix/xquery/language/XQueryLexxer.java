/*
 * Turns an XQuery text held in a character array into a flat list of tokens in a TokenModel, using
 * a state table to decide which token each spelling may become. The private lexx loop walks the
 * offsets once. It sends each punctuation character to a handle method and lets whitespace,
 * letters and digits fall to common code. Each identifier it matches is left in m_accumulator for
 * processAccumulatedChars to resolve on the next pass. Words that might start a longer keyword are
 * parked in m_previousToken while m_lookback is true; a later word or symbol may fold into them
 * through NAME_MAP, and otherwise processPreviousToken flushes them as keywords or plain names.
 * Handlers usually call processTransition before adding a token; it moves m_currentState and the
 * m_stateStack of pushed states, and on an illegal symbol it adds an ERROR token and starts
 * errorRecover, which reruns a second scanner from that point.
 */
package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.error.XqException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.IntStack;
import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.CharReferenceDecoder;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.language.tokens.CompoundToken;
import com.drabenix.xquery.language.tokens.DecimalToken;
import com.drabenix.xquery.language.tokens.DoubleToken;
import com.drabenix.xquery.language.tokens.IdentifierToken;
import com.drabenix.xquery.language.tokens.IntegerToken;

import java.util.HashMap;

/**
 * X Query LL(k) lexical scanner
 *
 */
public class XQueryLexxer extends AbstractLexxer
{
    /**
     * The start suffixes leave out the '<' that comes before them, and the entity names below
     * leave out the '&', because matchPattern is called on the offset of that first character and
     * compares the text after it.
     */
    private static final CharArrayReference   CDATA_START_SUFFIX            = new CharString("![CDATA[");
    private static final CharArrayReference   CDATA_END_SUFFIX              = new CharString("]]>");
    private static final CharArrayReference   XML_COMMENT_START_SUFFIX      = new CharString("!--");
    private static final CharArrayReference   XML_COMMENT_END_SUFFIX        = new CharString("-->");
    private static final CharArrayReference   GT_LITERAL                    = new CharString("gt;");
    private static final CharArrayReference   LT_LITERAL                    = new CharString("lt;");
    private static final CharArrayReference   AMP_LITERAL                   = new CharString("amp;");
    private static final CharArrayReference   QUOT_LITERAL                  = new CharString("quot;");
    private static final CharArrayReference   APOS_LITERAL                  = new CharString("apos;");

    /**
     * Maps each keyword spelling, the token's value, to a shared Token. Lookups pass views of the
     * query text that may span several words and the whitespace between them, so a hit on a
     * multi-word spelling is how compound keywords are found. How a view matches a stored value
     * depends on NormalizedCompareCharArraySequence's comparison.
     */
    private static final HashMap              NAME_MAP              = new HashMap(XQueryTokens.NAME_TOKEN_PAIRS.length);
    /**
     * Maps a symbol id, boxed as an Integer, back to its token, so processTransition and
     * errorRecover can name a symbol in a message.
     */
    private static final HashMap              SYMBOL_MAP            = new HashMap(XQueryTokens.SYMBOL_TOKEN_PAIRS.length);

    /**
     * Matched right after a '{' to spot an old-style '{-- ... --}' comment.
     */
    private static final CharArrayReference   OLD_EXPR_COMMENT  = new CharString("--");
    /**
     * Words that, right after a token of type RPAR_AS, make processIdentifierNoLookback split that
     * token into ')' and an AS_FIRST or AS_LAST token.
     */
    private static final CharArrayReference   FIRST  = new CharString("first");
    private static final CharArrayReference   LAST  = new CharString("last");

    /**
     * A recovery run that reaches the end of the query with fewer tokens than this logs an
     * unrecoverable error.
     */
    private static final int                  MIN_ERROR_TOKEN_COUNT = 3;
    /**
     * A recovery run returns early once its throwaway model holds this many tokens, which bounds
     * how far ahead recovery looks.
     */
    private static final int                  MAX_ERROR_TOKEN_COUNT = 15;

    // Static initializations
    //
    static {
        // Keyed by getValue(), the spelling, so views over the query text can find keywords.
        for (int i = 0; i < XQueryTokens.NAME_TOKEN_PAIRS.length; i++) {
            NAME_MAP.put(((Token)XQueryTokens.NAME_TOKEN_PAIRS[i]).getValue(), XQueryTokens.NAME_TOKEN_PAIRS[i]);
        }
        // Keyed by the boxed type, the form processTransition and errorRecover look up.
        for (int i = 0; i < XQueryTokens.SYMBOL_TOKEN_PAIRS.length; i++) {
            SYMBOL_MAP.put(new Integer(((Token)XQueryTokens.SYMBOL_TOKEN_PAIRS[i]).getType()),
                           XQueryTokens.SYMBOL_TOKEN_PAIRS[i]);
        }
    }

    // Newline sequence in use; defaults to the system line separator
    private CharString                        NEWLINE               = new CharString(System.getProperty("line.separator"));
    /**
     * A lone line feed, used as NEWLINE when lexx is asked for system-independent newlines; the
     * whitespace code also counts it as a line break when NEWLINE is some other separator.
     */
    private static final CharString           SYS_IND_NEWLINE       = new CharString(new char [] { '\n' });

    // Current lexical scanner state
    private int                           m_currentState;
    /**
     * States pushed by transitions; a pop transition restores the top one, and reset empties the
     * stack.
     */
    private IntStack                      m_stateStack      = new IntStack();
    /**
     * View over the query array that marks the identifier matchIdentifier just found. A non-zero
     * length tells the main loop to resolve it before reading anything else, and the loop resets
     * it once it has been resolved.
     */
    private NormalizedCompareCharArraySequence m_accumulator;

    // Scanner state for handling of attribute content
    private UnsyncStringBuffer                 m_sharedStringBuffer;
    /**
     * Reusable view retargeted over a span of the query only for a NAME_MAP lookup and reset right
     * afterwards, so lookups need not build a new key.
     */
    private NormalizedCompareCharArraySequence m_sharedNormalizedStringBuffer;

    // Previous token is both an accumulator and an indicator that there may be additional lookback processing
    private CompoundToken                 m_previousToken;
    /**
     * Length of the query; offsets at or past it are beyond the text.
     */
    private int                           m_length;
    /**
     * True while m_previousToken holds a token that may still combine with what follows.
     * processPreviousToken clears it first thing, so the downgrades it calls do not flush again.
     */
    private boolean                       m_lookback;
    /**
     * Set when whitespace is crossed during lookback; handleColon and handleLeftParen then skip
     * combinations that need the parts to touch, and processPreviousToken uses it to decide
     * whether a whitespace part is emitted.
     */
    private boolean                       m_lookbackWS;
    /**
     * Latched by processTransition once the state reaches FUNCDEF, and cleared by handleLeftBrace,
     * which then starts the function body from DEFAULT.
     */
    private boolean                       m_functionDef;

    /**
     * True while a recovery run is active, either inside errorRecover or in a scanner started with
     * errorRecovery set; errorRecover then rethrows instead of starting another recovery.
     */
    private boolean                       m_errorRecovering;
    /**
     * Second scanner over the same statement, created on first use and reused for every recovery
     * attempt.
     */
    private XQueryLexxer                  m_errorLexxer;
    /**
     * Chooses in processTransition between adding an ERROR token and recovering, and failing at
     * once with a fatal message; the constructor sets it true.
     */
    private boolean                       m_attemptRecover;

    /**
     * Zero-based line of the current offset; messages add 1 to it.
     */
    private int                           m_currentLine;
    /**
     * Offset where the current line begins; columns are computed relative to it.
     */
    private int                           m_currentLineStart;

    /**
     * This is used to disambiguate "as", since it can be a clause op or part of a function name. We
     * only care about the former when it is in a rename expression.
     */
    private boolean                       m_inRename;

    /**
     * Constructor
     *
     * @param query the query to lexx
     */
    public XQueryLexxer(final CharArrayReference query)
    {
        // The superclass sets m_statement, which the two views made below wrap.
        super(query);
        m_length           = query.length();
        m_currentState     = XQueryStates.DEFAULT;

        // An empty compound that holds the pending lookback token; it is reset and reused instead
        // of being replaced.
        m_previousToken    = new CompoundToken();
        // Both views start empty over the query array and are later retargeted to spans of it.
        m_accumulator      = new NormalizedCompareCharArraySequence(m_statement.getArray(),0,0);
        m_sharedNormalizedStringBuffer = new NormalizedCompareCharArraySequence(m_statement.getArray(),0,0);
        m_sharedStringBuffer = new UnsyncStringBuffer();
        m_attemptRecover     = true;

        m_currentLine      = 0;
        // Lines are counted from 0 here and again at the start of each public lexx run.
        m_currentLineStart = 0;
    }

    /**
     * Breaks the query into tokens, using the system line separator as newline.
     *
     * @param tokenModel the token model that needs to be filled up with the data
     * @throws TLException on a lexical error
     */
    public void lexx(final TokenModel tokenModel) throws TLException
    {
        lexx(tokenModel, false);
    }

    /**
     * Breaks the query into tokens.
     *
     * @param tokenModel the token model that needs to be filled up with the data
     * @param sysIndependentNewlineChar if true, '\n' is used as the newline character
     *  instead of the system line separator
     *
     * @throws TLException on a lexical error
     */
    public void lexx(final TokenModel tokenModel, boolean sysIndependentNewlineChar) throws TLException
    {
        // The switch to a line feed stays on this instance, since NEWLINE is not set back on later
        // calls.
        if (sysIndependentNewlineChar)
            NEWLINE = SYS_IND_NEWLINE;
        // A staged statement lexxes again with the same lexxer, so counting restarts at line 0.
        m_currentLine      = 0;
        m_currentLineStart = 0;
        // Starts the main loop at offset 0 in the state numbered 0, as an ordinary run rather than
        // a recovery attempt.
        lexx(tokenModel, 0, 0, false);
    }

    /**
     * Breaks the given query into tokens.
     *
     * @param tokenModel the token model implementation used to store lexxed information
     * @param query the query to lexx
     * @throws TLException on a lexical error
     */
    public void lexx(final TokenModel tokenModel, final CharArrayReference query) throws TLException
    {
        // Clears states, lookback and any identifier left by an earlier run before the statement
        // is swapped.
        reset();
        m_statement        = query;
        m_length           = query.length();
        // The views are rebuilt because the old ones point into the previous query's array.
        m_accumulator      = new NormalizedCompareCharArraySequence(m_statement.getArray(),0,0);
        m_sharedNormalizedStringBuffer = new NormalizedCompareCharArraySequence(m_statement.getArray(),0,0);
        // Goes through lexx(TokenModel), so line counters restart and the newline choice is
        // handled as for a first run.
        lexx(tokenModel);
    }

    /**
     * The main loop for the lexical scanner.
     *
     * @param tokenModel the token model implementation used to store lexxed information
     * @param curOffset the offset to start at
     * @param state the scanner state to start in
     * @param errorRecovery true when this run is an error recovery attempt
     * @throws TLException on a lexical error
     */
    private void lexx(final TokenModel tokenModel, int curOffset, int state, boolean errorRecovery)
            throws TLException
    {
        // Runs the whole scan from curOffset in the given state; it is used both for a normal run
        // and, through errorRecover, for a recovery attempt on a second scanner.
        int offset = curOffset;
        m_errorRecovering = errorRecovery;
        m_currentState  = state;

        char next = 0;
        // The loop runs one step past the end while an identifier is still held, so a name that
        // ends the query is resolved. For 'abc', matchIdentifier leaves offset at 2, the increment
        // moves it to 3, and that extra pass handles the accumulator and then breaks.
        for (; offset < m_length || m_accumulator.length() > 0; offset++) {
            // next(offset-1) yields the character at offset, the convention every handler below
            // follows.
            next = next(offset-1);
            // A recovery run only needs to look a limited distance ahead
            if (m_errorRecovering && tokenModel.getSize() >= MAX_ERROR_TOKEN_COUNT && !m_lookback && next != '*') {
                reset();
                return;
            }

            final int accumulatorLength = m_accumulator.length();
            if (accumulatorLength > 0) {
                // processAccumulatedChars may move the offset, for instance when
                // downgradeIdentifier takes a following '(' into a QNAME_LPAR token, so next is
                // reread only in that case.
                final int tmpOffset = processAccumulatedChars(tokenModel, offset, next);
                if (offset != tmpOffset) {
                    offset = tmpOffset;
                    next = next(offset-1);
                }

                // The identifier is used up here whether it became a token or a pending lookback
                // token, so it is never resolved twice.
                m_accumulator.reset();
                // A name at the very end of the query leaves nothing more to dispatch.
                if (offset >= m_length) {
                    break;
                }
            }
            // Element and attribute content is raw text, so it is gathered before the punctuation
            // switch. Each helper returns the offset of the character that ended the text, and
            // that character then goes through the switch below.
            if (m_currentState == XQueryStates.ELEMENT_CONTENT) {
                offset = handleElementContent(tokenModel, offset, next);
                next = next(offset-1);
            }
            else if (m_currentState == XQueryStates.QUOT_ATTR_CONT) {
                offset = handleQuoteAttributeContent(tokenModel, offset, next);
                next = next(offset-1);
            }
            else if (m_currentState == XQueryStates.APOS_ATTR_CONT) {
                offset = handleApostropheAttributeContent(tokenModel, offset, next);
                next = next(offset-1);
            }

            // Handle the currently non-accumulated single-character options for token delimiter
            //
            if (offset >= m_length) {
                // Leaves the decision to the loop condition, which also lets a held identifier get
                // its extra pass.
                continue;
            }
            // Each handler returns the offset of the last character it used; the loop increment
            // then moves past it. For '<=' the handler returns the offset of '=', so scanning
            // resumes after it.
            switch (next) {
            case '!':
                offset = handleExclamation(next, tokenModel, offset);
                break;
            case '"':
                offset = handleDoubleQuote(tokenModel, offset);
                break;
            case '$':
                offset = handleDollar(next, tokenModel, offset);
                break;
            case '&':
                offset = handleAmpersand(next, tokenModel, offset);
                break;
            case '\'':
                offset = handleSingleQuote(tokenModel, offset);
                break;
            case '(':
                offset = handleLeftParen(next,tokenModel,offset);
                break;
            case ')':
                offset = handleRightParen(next, tokenModel, offset);
                break;
            case '*':
                offset = handleAsterisk(next, tokenModel, offset);
                break;
            case '+':
                offset = handlePlus(next, tokenModel, offset);
                break;
            case ',':
                offset = handleComma(next, tokenModel, offset);
                break;
            case '-':
                offset = handleMinus(next, tokenModel, offset);
                break;
            case '.':
                offset = handlePeriod(next, tokenModel, offset);
                break;
            case '/':
                offset = handleSlash(next, tokenModel, offset);
                break;
            case ':':
                offset = handleColon(next, tokenModel, offset);
                break;
            case ';':
                offset = handleSemiColon(next, tokenModel, offset);
                break;
            case '<':
                offset = handleLessThan(next, tokenModel, offset);
                break;
            case '=':
                offset = handleEqual(next, tokenModel, offset);
                break;
            case '>':
                offset = handleGreaterThan(next, tokenModel, offset);
                break;
            case '?':
                offset = handleQuestionMark(next, tokenModel, offset);
                break;
            case '@':
                offset = handleAt(next, tokenModel, offset);
                break;
            case '[':
                offset = handleLeftBracket(next, tokenModel, offset);
                break;
            case ']':
                offset = handleRightBracket(next, tokenModel, offset);
                break;
            case '{':
                offset = handleLeftBrace(next, tokenModel, offset);
                break;
            case '|':
                offset = handlePipe(next, tokenModel, offset);
                break;
            case '}':
                offset = handleRightBrace(next, tokenModel, offset);
                break;
            default:
                // Common handling: Whitespace
                if (CharacterClasses.isWhitespace(next)) {
                    // The run starts here; its line and line start are saved so an S token reports
                    // where the run began rather than where it ended.
                    int startingOffset = offset;
                    final int startingLine = m_currentLine;
                    final int startingLineOffset = m_currentLineStart;

                    // Track line numbers while skipping the whitespace run
                    if (next == NEWLINE.charAt(0) &&
                       matchPattern(offset-1, NEWLINE)) {
                        // A separator of several characters, such as a carriage return and line
                        // feed pair, is counted as one break, and offset moves to its last
                        // character.
                        m_currentLine++;
                        m_currentLineStart = offset+NEWLINE.getLength();
                        offset += NEWLINE.getLength()-1;
                    } else if (next == SYS_IND_NEWLINE.charAt(0)) {
                        // A line feed still counts as a break when NEWLINE is a different
                        // separator.
                        m_currentLine++;
                        m_currentLineStart = offset+SYS_IND_NEWLINE.getLength();
                    }

                    // Scans ahead one character at a time; c is the character after offset, so the
                    // run ends with offset on its last whitespace character.
                    char c = next(offset);
                    while (c != 0 && CharacterClasses.isWhitespace(c)) {
                        if (c == NEWLINE.charAt(0) && matchPattern(offset, NEWLINE)) {
                            m_currentLine++;
                            // The extra 1 accounts for c sitting one past offset.
                            m_currentLineStart = offset+NEWLINE.getLength() + 1;
                            offset += NEWLINE.getLength() - 1;
                        } else if (c == SYS_IND_NEWLINE.charAt(0)) {
                            m_currentLine++;
                            m_currentLineStart = offset+SYS_IND_NEWLINE.getLength();
                        }
                        offset++;
                        c = next(offset);
                    }

                    // Outside start and end tags, and unless the pending token has type -75 or
                    // -76, whitespace adds no token where symbol 144 is legal; where it is not,
                    // the run becomes character content if symbol 22 is legal, or is logged.
                    if (m_currentState != XQueryStates.START_TAG
                            && m_currentState != XQueryStates.END_TAG
                            && m_previousToken.getType() != -75
                            && m_previousToken.getType() != -76) {
                        if (!XQueryStateTable.isLegalToken(144, m_currentState)) {
                            if (XQueryStateTable.isLegalToken(22, m_currentState)) {
                                // whitespace is character content here
                                final Token whitespace = XQueryTokens.CHAR;
                                // The token spans the whole run, from startingOffset through
                                // offset.
                                whitespace.value = m_statement.getSubSequence(startingOffset, offset+1);
                                processTransition(whitespace.getType(), startingOffset, tokenModel);
                                add(tokenModel, whitespace, m_statement.getSubSequence(startingOffset, offset+1), startingOffset, m_currentLine, m_currentLineStart);
                            } else {
                                final StaticContext staticContext = StaticContext.getInstance();
                                // Logged rather than thrown, so scanning goes on past the
                                // whitespace.
                                staticContext.log(2,LexxException.illegalWhitespace(offset+1));
                            }
                        }
                    } else if (m_lookback) {
                        // Recorded as another index on the pending compound; later handlers and
                        // processPreviousToken read the parts back by index, so the whitespace
                        // keeps its slot between the keyword and a following name.
                        m_previousToken.addTokenIndex(startingOffset,offset-startingOffset+1,m_currentLine,m_currentLineStart);
                    } else {
                        // In a tag, or after a pending -75 or -76 token with lookback off, the run
                        // becomes an S token positioned where it began.
                        processTransition(144, startingOffset, tokenModel);
                        final Token whitespace = XQueryTokens.S;
                        add(tokenModel, whitespace, m_statement.getSubSequence(startingOffset, offset+1), startingOffset, startingLine, startingLineOffset);
                    }
                    // Tells later combination checks that the parts of the pending token are
                    // separated.
                    if (m_lookback) m_lookbackWS = true;
                }
                // Common handling: Identifier
                else if (Character.isLetter(next) || next == 0x5f) { // letter or '_'
                    // Only marks the name in m_accumulator; it is resolved when the loop visits
                    // the character after it.
                    offset = matchIdentifier(offset);
                }
                // Common handling: Number
                else if (Character.isDigit(next)) {
                    // Numbers become tokens at once, unlike names, and the method returns the
                    // offset of the last digit.
                    offset = matchNumberPattern(next,tokenModel,offset);
                } else {
                    // Any other character starts error recovery, and the character itself is
                    // passed as the symbol to look up.
                    errorRecover(offset,next);
                }
                break;
            }
        }
        // A token still pending at the end is flushed before EOF so no keyword or name is lost.
        if (m_previousToken.isSet())
            processPreviousToken(m_previousToken, next, tokenModel);
        reset();
        // EOF is placed at the query length after reset has cleared lookback and the state stack.
        add(tokenModel, Token.EOF, m_length, m_currentLine, m_currentLineStart);
        // A recovery run that found fewer than three tokens before the end counts as
        // unrecoverable.
        if (m_errorRecovering && tokenModel.getSize() < MIN_ERROR_TOKEN_COUNT) {
            final StaticContext sc = StaticContext.getInstance();
            sc.log(1,LexxException.unrecoverable());
        }
    }

    /**
     * Each of the three id accessors here returns 0.
     */
    public int getNumberId()
    {
        return 0;
    }

    public int getLiteralId()
    {
        return 0;
    }

    public int getIdentifierId()
    {
        return 0;
    }

    /**
     * Reads '<' in all its roles: the '<<' and '<=' operators, an end-tag opener, a processing
     * instruction, an XML comment, a CDATA section, a start-tag opener or a plain less-than.
     * Two-character forms are tried before the single character, and the comment, CDATA and
     * instruction bodies are read to their end here and go out as CHAR tokens between start and
     * end tokens.
     */
    private int handleLessThan(final char next, final TokenModel tokenModel, int offset)
            throws TLException
    {
        // A pending lookback token is flushed first, since nothing here joins with it.
        processPreviousToken(m_previousToken, next, tokenModel);

        // '<<' | '<=' | '</' | '<?pi?>' | '<!--comment-->' | '<![CDATA[sec]]>' | '<'
        if (XQueryStateTable.isLegalToken(87, m_currentState)
                && match(offset, '<') ) {
            processTransition(87, offset, tokenModel);
            add(tokenModel, XQueryTokens.LT_LT, offset, m_currentLine, m_currentLineStart);
            offset++;
        } else if (XQueryStateTable.isLegalToken(85, m_currentState)
                    && match(offset, '=') ) {
            processTransition(85, offset, tokenModel);
            add(tokenModel, XQueryTokens.LT_EQUALS, offset, m_currentLine, m_currentLineStart);
            offset++;
        } else if (match(offset, '/')) {
            // For '</' processTransition does the legality check itself, adding an ERROR token and
            // starting recovery when symbol 54 is not legal.
            processTransition(54, offset, tokenModel);
            add(tokenModel, XQueryTokens.END_TAG_OPEN, offset, m_currentLine, m_currentLineStart);
            offset++;
        } else {
            if (XQueryStateTable.isLegalToken(141, m_currentState)
                    && match(offset, '?') ) {
                processTransition(141, offset, tokenModel);
                add(tokenModel, XQueryTokens.XML_PI_START, offset, m_currentLine, m_currentLineStart);
                // Kept for messages, which report it one-based.
                final int PIStart = offset;
                offset++;
                // The character after '?' is checked; XML does not allow whitespace there, so a
                // run of it is logged and skipped.
                if (CharacterClasses.isWhitespace(next(offset))) {
                    // XML prohibits whitespace immediately after <?
                    final StaticContext staticContext = StaticContext.getInstance();
                    staticContext.log(2,StaticException.invalidPiWhitespace(PIStart+1));
                    offset++;
                    while (CharacterClasses.isWhitespace(next(offset))) {
                        // don't add a Token for adjacent whitespace
                        offset++;
                    }
                }
                // The target begins one past this offset, after the '?' or after the last skipped
                // whitespace.
                final int PITargetStartOffset = offset;
                int targetEnd = 0;
                boolean targetAdded = false;
                char nextChar;
                // nextChar is the character after offset. For '<?abc x?>' at 0, the target 'abc'
                // is taken from 2 up to 5 when the space at 5 is seen, the text 'x' runs from
                // targetEnd+2, that is 6, up to 7, and the method returns 8, the '>'.
                for (; ; offset++) {
                    nextChar = next(offset);
                    if (CharacterClasses.isWhitespace(nextChar)) {
                        if (!targetAdded) {
                            processTransition(99, offset, tokenModel);
                            // PI_TARGET is cloned because each target token carries its own value.
                            final Token pi = (IdentifierToken)XQueryTokens.PI_TARGET.clone();
                            final CharArrayReference target = m_statement.getSubSequence(PITargetStartOffset+1, offset+1);
                            if (!identifierIsNCName(target) || target.length() == 0) {
                                // The PI target must be a non-empty NCName
                                final StaticContext staticContext = StaticContext.getInstance();
                                staticContext.log(2,StaticException.invalidPiTarget(PIStart+1));
                            }
                            pi.value = target;
                            add(tokenModel, pi, m_statement.getSubSequence(PITargetStartOffset+1, offset+1), PITargetStartOffset+1, m_currentLine, m_currentLineStart);
                            targetAdded = true;
                            // targetEnd will be used if this is truly the end of the target
                            targetEnd = offset;
                        } // else allow all whitespace to be skipped over
                    } else if (nextChar == '?' && next(offset+1) == '>') {
                        // Reaching '?>' before any whitespace means the whole span is the target
                        // and no content token is added.
                        if (!targetAdded) {
                            // the PI has only a target
                            processTransition(99, offset, tokenModel);
                            final Token pi = (IdentifierToken)XQueryTokens.PI_TARGET.clone();
                            final CharArrayReference target = m_statement.getSubSequence(PITargetStartOffset+1, offset+1);
                            if (!identifierIsNCName(target) || target.length() == 0) {
                                final StaticContext staticContext = StaticContext.getInstance();
                                staticContext.log(2,StaticException.invalidPiTarget(PIStart+1));
                            }
                            pi.value = target;
                            add(tokenModel, pi, m_statement.getSubSequence(PITargetStartOffset+1, offset+1), PITargetStartOffset+1, m_currentLine, m_currentLineStart);
                        } else {
                            // Content starts right after the first separating whitespace, so any
                            // further whitespace stays in it, and ends just before the '?'.
                            processTransition(22, offset, tokenModel);
                            final Token pi = (IdentifierToken)XQueryTokens.CHAR.clone();
                            add(tokenModel, pi, m_statement.getSubSequence(targetEnd+2, offset+1), targetEnd+2, m_currentLine, m_currentLineStart);
                        }
                        // The end token is placed at the '?', and adding 2 leaves the returned
                        // offset on the '>'.
                        processTransition(140, offset+1, tokenModel);
                        add(tokenModel, XQueryTokens.XML_PI_END, offset+1, m_currentLine, m_currentLineStart);
                        offset+=2;
                        return offset;
                    } else if (nextChar == '\0') {
                        // Running out of text inside the instruction is logged at level 1.
                        final StaticContext staticContext = StaticContext.getInstance();
                        staticContext.log(1,StaticException.prematureTerminationInPi(PIStart+1));
                    }
                } // for
            }
            // Taken only where the state allows a comment or a CDATA start and '!' follows; if
            // neither spelling matches, the '<' is still read plainly at the end of this branch.
            if ((XQueryStateTable.isLegalToken(139, m_currentState)
                        || XQueryStateTable.isLegalToken(20, m_currentState))
                    && match(offset, '!') ) {
                // The comment spelling is tested only where symbol 139 is legal, and the CDATA
                // spelling below only where symbol 20 is.
                if (matchPattern(offset, XML_COMMENT_START_SUFFIX)
                        && XQueryStateTable.isLegalToken(139, m_currentState)) {
                    processTransition(139, offset, tokenModel);
                    add(tokenModel, XQueryTokens.XML_COMMENT_START, offset, m_currentLine, m_currentLineStart);
                    // Leaves offset on the last '-' of '<!--', so the body starts one past it.
                    offset+=XML_COMMENT_START_SUFFIX.length();
                    final int startOffset = offset;
                    // For '<!--hi-->' at 0 the body 'hi' spans 4 to 6, the end token is placed at
                    // 6, and the method returns 8, the final '>'. The first '-->' ends the
                    // comment.
                    for (; ; offset++) { // Comment parsing loop
                        final char nextChar = next(offset);
                        if (nextChar == '-' && matchPattern(offset, XML_COMMENT_END_SUFFIX)) {
                            processTransition(22, offset, tokenModel);
                            final Token comment = (IdentifierToken)XQueryTokens.CHAR.clone();
                            comment.value = m_statement.getSubSequence(startOffset+1, offset+1);
                            add(tokenModel, comment, m_statement.getSubSequence(startOffset+1, offset+1), startOffset+1, m_currentLine, m_currentLineStart);
                            processTransition(138, offset+1, tokenModel);
                            add(tokenModel, XQueryTokens.XML_COMMENT_END, offset+1, m_currentLine, m_currentLineStart);
                            offset+=XML_COMMENT_END_SUFFIX.length();
                            return offset;
                        } else if (nextChar == '\0') {
                            final StaticContext staticContext = StaticContext.getInstance();
                            staticContext.log(1,StaticException.prematureTerminationInComment(startOffset+1));
                        }
                    } // for
                }
                if (matchPattern(offset, CDATA_START_SUFFIX)
                        && XQueryStateTable.isLegalToken(20, m_currentState)) {
                    processTransition(20, offset, tokenModel);
                    add(tokenModel, XQueryTokens.CDATA_SECTION_START, offset, m_currentLine, m_currentLineStart);
                    // Leaves offset on the '[' that ends '<![CDATA[', so the section text starts
                    // one past it.
                    offset+=CDATA_START_SUFFIX.length();
                    final int cdataStartIndex = offset;
                    for (; ; offset++) { // CDATA parsing loop
                        final char nextChar = next(offset);
                        // The section ends at the first ']]>'; its text goes out as a CHAR token
                        // without entity decoding.
                        if (nextChar == ']' && matchPattern(offset, CDATA_END_SUFFIX)) {
                            processTransition(22, offset, tokenModel);
                            final Token comment = (IdentifierToken)XQueryTokens.CHAR.clone();
                            comment.value = m_statement.getSubSequence(cdataStartIndex+1, offset+1);
                            add(tokenModel, comment, m_statement.getSubSequence(cdataStartIndex+1, offset+1), cdataStartIndex+1, m_currentLine, m_currentLineStart);
                            processTransition(21, offset+1, tokenModel);
                            add(tokenModel, XQueryTokens.CDATA_SECTION_END, offset+1, m_currentLine, m_currentLineStart);
                            offset+=CDATA_END_SUFFIX.length();
                            return offset;
                        } else if (nextChar == '\0') {
                            final StaticContext staticContext = StaticContext.getInstance();
                            staticContext.log(1,StaticException.prematureTerminationInCData(cdataStartIndex+1));
                        }
                    } // for
                }
                // A plain '<' opens a start tag when its transition lands in START_TAG, and is a
                // less-than operator otherwise; START_TAG_OPEN is cloned, while the shared LT
                // token is added as it is.
                if (processTransition(86, offset, tokenModel)) {
                    if (m_currentState == XQueryStates.START_TAG) {
                        add(tokenModel, (Token)XQueryTokens.START_TAG_OPEN.clone(), offset, m_currentLine, m_currentLineStart);
                    } else {
                        add(tokenModel, XQueryTokens.LT, offset, m_currentLine, m_currentLineStart);
                    }
                }
            } else {
                // The same choice for a '<' that is not followed by '!'.
                if (processTransition(86, offset, tokenModel)) {
                    if (m_currentState == XQueryStates.START_TAG) {
                        add(tokenModel, (Token)XQueryTokens.START_TAG_OPEN.clone(), offset, m_currentLine, m_currentLineStart);
                    } else {
                        add(tokenModel, XQueryTokens.LT, offset, m_currentLine, m_currentLineStart);
                    }
                }
            }
        }
        return offset;
    }

    /**
     * '-->' ends an XML comment only where symbol 138 is legal; any other '-' is MINUS after the
     * pending token is flushed.
     */
    private int handleMinus(final char next, final TokenModel tokenModel, int offset)
            throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);

        if (XQueryStateTable.isLegalToken(138, m_currentState)
            && matchPattern(offset, XML_COMMENT_END_SUFFIX)) {
            processTransition(138, offset, tokenModel);
            add(tokenModel, XQueryTokens.XML_COMMENT_END, offset, m_currentLine, m_currentLineStart);
            offset+=XML_COMMENT_END_SUFFIX.length();
        } else if (processTransition(88, offset, tokenModel)) {
            add(tokenModel, XQueryTokens.MINUS, offset, m_currentLine, m_currentLineStart);
        }
        return offset;
    }

    /**
     * Lets '{' finish a pending construct before it is read alone. Each lookback case folds the
     * held keyword, and for some a name, into one token ending in '{' that spans from the first
     * part through the brace, then clears lookback. Only when none applies is the pending token
     * flushed and the brace read as '{--' comment, '{{' escape or LBRACE.
     */
    private int handleLeftBrace(final char next, final TokenModel tokenModel, int offset)
            throws TLException
    {
        // '{' | '{{'
        //
        if (m_lookback) {
            // Try clauses with lookback
            final int previousType = m_previousToken.getType();
            if (previousType == -139) {
                final int validateOffset = m_previousToken.getOffset(0);
                // The transition is made at the offset of the first part, so any error points at
                // the keyword rather than the brace.
                processTransition(227, validateOffset, tokenModel);
                final Token token = (Token)XQueryTokens.TRANSFORM_LBRACE.clone();
                m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                token.set(m_previousToken, m_previousToken.getValue());
                // The last two offsets give the lexical span, from the keyword through the brace.
                add(tokenModel, token, validateOffset, m_currentLine, m_currentLineStart, validateOffset, offset+1);
                resetLookback();
                return offset;
            }
            // Index 0 is the keyword and index 2 the name; index 1, the whitespace between them,
            // is left out of the new token's parts.
            if (previousType == -29 && XQueryStateTable.isLegalToken(49, m_currentState)) {
                final int elementOffset = m_previousToken.getOffset(0);
                final int elementLength = m_previousToken.getLength(0);
                final int qnameOffset = m_previousToken.getOffset(2);
                final int qnameLength = m_previousToken.getLength(2);
                processTransition(49, elementOffset, tokenModel);
                final Token iToken = (IdentifierToken)XQueryTokens.ELEMENT_QNAME_LBRACE.clone();
                // The new token gets three parts, keyword, name and brace, with the brace's column
                // taken from the current line start; its value is the name alone.
                iToken.set(m_previousToken, m_statement.getSubSequence(qnameOffset, qnameOffset+qnameLength),
                        new int [] {elementOffset, qnameOffset, offset},new int [] {elementLength, qnameLength, 1},
                        new int [] {m_previousToken.getLine(0), m_previousToken.getLine(2), m_currentLine},
                        new int [] {m_previousToken.getLineOffset(0), m_previousToken.getLineOffset(2), offset - m_currentLineStart});
                add(tokenModel, iToken, elementOffset, m_currentLine, m_currentLineStart, elementOffset, offset+1);
                resetLookback();
                return offset;
            }
            // The same layout for -28, with the name read at index 2.
            if (previousType == -28 && XQueryStateTable.isLegalToken(9, m_currentState)) {
                final int attributeOffset = m_previousToken.getOffset(0);
                processTransition(9, attributeOffset, tokenModel);
                final Token iToken = (IdentifierToken)XQueryTokens.ATTRIBUTE_QNAME_LBRACE.clone();
                iToken.set(m_previousToken, m_statement.getSubSequence(m_previousToken.getOffset(2), m_previousToken.getOffset(2)+m_previousToken.getLength(2)),
                        new int [] {m_previousToken.getOffset(0), m_previousToken.getOffset(2), offset},new int [] {m_previousToken.getLength(0), m_previousToken.getLength(2), 1},
                        new int [] {m_previousToken.getLine(0), m_previousToken.getLine(2), m_currentLine},
                        new int [] {m_previousToken.getLineOffset(0), m_previousToken.getLineOffset(2), offset - m_currentLineStart});
                add(tokenModel, iToken, attributeOffset, m_currentLine, m_currentLineStart, attributeOffset, offset+1);
                resetLookback();
                return offset;
            }
            // Here the name sits at index 1, directly after the keyword.
            if (previousType == -115 && XQueryStateTable.isLegalToken(251, m_currentState)) {
                final int namespaceOffset = m_previousToken.getOffset(0);
                processTransition(251, namespaceOffset, tokenModel);
                final Token iToken = (IdentifierToken)XQueryTokens.NAMESPACE_NCNAME_LBRACE.clone();
                iToken.set(m_previousToken, m_statement.getSubSequence(m_previousToken.getOffset(1), m_previousToken.getOffset(1)+m_previousToken.getLength(1)),
                        new int [] {m_previousToken.getOffset(0), m_previousToken.getOffset(1), offset},new int [] {m_previousToken.getLength(0), m_previousToken.getLength(1), 1},
                        new int [] {m_previousToken.getLine(0), m_previousToken.getLine(1), m_currentLine},
                        new int [] {m_previousToken.getLineOffset(0), m_previousToken.getLineOffset(1), offset - m_currentLineStart});
                add(tokenModel, iToken, namespaceOffset, m_currentLine, m_currentLineStart, namespaceOffset, offset+1);
                resetLookback();
                return offset;
            }
            // The brace is appended as a further part and all parts are copied across; the value
            // is the name at index 1.
            if (previousType == -117 && XQueryStateTable.isLegalToken(253, m_currentState)) {
                final int piOffset = m_previousToken.getOffset(0);
                processTransition(253, piOffset, tokenModel);
                final Token iToken = (IdentifierToken)XQueryTokens.PI_NCNAME_LBRACE.clone();
                m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                iToken.set(m_previousToken, m_statement.getSubSequence(m_previousToken.getOffset(1), m_previousToken.getOffset(1)+m_previousToken.getLength(1)));
                add(tokenModel, iToken, piOffset, m_currentLine, m_currentLineStart, piOffset, offset+1);
                resetLookback();
                return offset;
            }
            // The value is the string content that matchQuote recorded at index 1.
            if (previousType == -127 && XQueryStateTable.isLegalToken(272, m_currentState)) {
                final int binaryOffset = m_previousToken.getOffset(0);
                processTransition(272, binaryOffset, tokenModel);
                final Token iToken = (IdentifierToken)XQueryTokens.BINARY_STRING_LITERAL_LBRACE.clone();
                m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                iToken.set(m_previousToken, m_statement.getSubSequence(m_previousToken.getOffset(1), m_previousToken.getOffset(1)+m_previousToken.getLength(1)));
                add(tokenModel, iToken, binaryOffset, m_currentLine, m_currentLineStart, binaryOffset, offset+1);
                resetLookback();
                return offset;
            }
            // The remaining single-keyword cases keep the pending value and add the brace as the
            // last part.
            if (m_previousToken.getType() == -113 && XQueryStateTable.isLegalToken(42, m_currentState)) {
                final int documentOffset = m_previousToken.getOffset(0);
                processTransition(42, documentOffset, tokenModel);
                final Token token = (Token)XQueryTokens.DOCUMENT_LBRACE.clone();
                m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                token.set(m_previousToken, m_previousToken.getValue());
                add(tokenModel, token, documentOffset, m_currentLine, m_currentLineStart, documentOffset, offset+1);
                resetLookback();
                return offset;
            }
            if (m_previousToken.getType() == -81 && XQueryStateTable.isLegalToken(252, m_currentState)) {
                final int piOffset = m_previousToken.getOffset(0);
                processTransition(252, piOffset, tokenModel);
                final Token token = (Token)XQueryTokens.PI_LBRACE.clone();
                m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                token.set(m_previousToken, m_previousToken.getValue());
                add(tokenModel, token, piOffset, m_currentLine, m_currentLineStart, piOffset, offset+1);
                resetLookback();
                return offset;
            }
            if (m_previousToken.getType() == 267 && XQueryStateTable.isLegalToken(124, m_currentState)) {
                final int textOffset = m_previousToken.getOffset(0);
                processTransition(124, textOffset, tokenModel);
                final Token token = (Token)XQueryTokens.TEXT_LBRACE.clone();
                m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                token.set(m_previousToken, m_previousToken.getValue());
                add(tokenModel, token, textOffset, m_currentLine, m_currentLineStart, textOffset, offset+1);
                resetLookback();
                return offset;
            }
            if (m_previousToken.getType() == -54 && XQueryStateTable.isLegalToken(133, m_currentState)) {
                final int validateOffset = m_previousToken.getOffset(0);
                processTransition(133, validateOffset, tokenModel);
                final Token token = (Token)XQueryTokens.VALIDATE_LBRACE.clone();
                m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                token.set(m_previousToken, m_previousToken.getValue());
                add(tokenModel, token, validateOffset, m_currentLine, m_currentLineStart, validateOffset, offset+1);
                resetLookback();
                return offset;
            }
            if (m_previousToken.getType() == -130 && XQueryStateTable.isLegalToken(134, m_currentState)) {
                final int validateOffset = m_previousToken.getOffset(0);
                processTransition(134, validateOffset, tokenModel);
                final Token token = (Token)XQueryTokens.VALIDATE_IMPLICIT_LBRACE.clone();
                m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                token.set(m_previousToken, m_previousToken.getValue());
                add(tokenModel, token, validateOffset, m_currentLine, m_currentLineStart, validateOffset, offset+1);
                resetLookback();
                return offset;
            }
            // Keyword immediately followed by '{'
            final int previousOffset = m_previousToken.getPosition();
            // Looks up the text from the pending token through the brace, so a keyword whose
            // spelling includes its '{' is found; a miss or an illegal type falls through to the
            // plain flush below.
            m_sharedNormalizedStringBuffer.retarget(previousOffset, offset - previousOffset + 1);
            final Token token = (Token)NAME_MAP.get(m_sharedNormalizedStringBuffer);
            m_sharedNormalizedStringBuffer.reset();
            if (token != null) {
                final int type = token.getType();
                if (XQueryStateTable.isLegalToken(type, m_currentState) && processTransition(type, previousOffset, tokenModel)) {
                    m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                    token.set(m_previousToken, m_previousToken.getValue());
                    add(tokenModel, token, offset, m_currentLine, m_currentLineStart, m_previousToken.getPosition(), offset+1);
                    resetLookback();
                    return offset;
                }
            }
        } // Lookback

        // No combination applied, so the pending token goes out by itself before the brace is
        // read.
        processPreviousToken(m_previousToken, next, tokenModel);

        if (matchPattern(offset,OLD_EXPR_COMMENT)) {
            // Old-style '{-- ... --}' comment: no longer supported, but still skipped
            final int startOffset = offset;
            final StaticContext sc = StaticContext.getInstance();
            // Logged at level 4 with a one-based line and column, and the comment is still
            // skipped.
            sc.log(4,StaticException.oldStyleXQueryComment(m_currentLine+1,
                    startOffset-m_currentLineStart+1));
            // The comment is bracketed by the transitions for symbols 167 and 168, the same pair
            // used for '(:' comments.
            processTransition(167, offset, tokenModel);
            offset += OLD_EXPR_COMMENT.length();
            char c;
            // Checks the characters after offset for '--}'. For '{--a--}' at 0, offset starts at
            // 2, the close is found with offset at 3, and adding 3 returns 6, the '}'.
            for (; ;) {
                offset++;
                c = next(offset);
                if (c == '\0') {
                    sc.log(1,StaticException.prematureTerminationInComment(startOffset+1));
                } else if (c == '-' && next(offset+1) == '-' && next(offset+2) == '}') {
                    break;
                }
            }
            offset+=3;
            processTransition(168, offset, tokenModel);
        } else if (match(offset, '{')) {
            // '{{'
            //
            offset++;
            // The escape transition and token are placed at the second brace, which is also the
            // offset returned.
            if (processTransition(82, offset, tokenModel)) {
                add(tokenModel, XQueryTokens.LCURLY_BRACE_ESCAPE, offset, m_currentLine, m_currentLineStart);
            }
        } else {
            // A function body starts from the initial state
            if (m_functionDef) {
                // Cleared first so only the body's opening brace resets the state.
                m_functionDef = false;
                m_currentState = XQueryStates.DEFAULT;
            }
            // A lone '{' becomes LBRACE if its transition for symbol 81 succeeds.
            if (processTransition(81, offset, tokenModel)) {
                add(tokenModel, XQueryTokens.LBRACE, offset, m_currentLine, m_currentLineStart);
            }
        }
        return offset;
    }

    /**
     * '?>' ends a processing instruction where symbol 140 is legal; otherwise the '?' becomes
     * QMARK after the pending token is flushed.
     */
    private int handleQuestionMark(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);

        if (XQueryStateTable.isLegalToken(140, m_currentState)
                && match(offset, '>')) {
            // The end token is placed at the '>', the offset this method returns.
            offset++;
            processTransition(140, offset, tokenModel);
            add(tokenModel, XQueryTokens.XML_PI_END, offset, m_currentLine, m_currentLineStart);
        } else if (processTransition(103,offset,tokenModel)) {
            add(tokenModel, XQueryTokens.QMARK, offset, m_currentLine, m_currentLineStart);
        }
        return offset;
    }

    /**
     * Resolves ':' against a pending token. After a held '*' it forms '*:', after a word it may
     * complete a spelling that ends in '::' or ':', and otherwise it can only start ':='. Anything
     * else goes to error recovery.
     */
    private int handleColon(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        // A pending '*' before ":=" ends a sequence type, so it is emitted and ":=" follows it.
        if (m_lookback && m_previousToken.getType() == 117 && match(offset, '=')) {
            processPreviousToken(m_previousToken, next, tokenModel);
        }
        if (m_lookback) {
            Token token = null;

            // The pending '*' is turned in place into STAR_COLON and stays pending, so a following
            // name or '*' can complete it; the '*' keeps its position and line data.
            if (m_previousToken.getType() == 117) {
                // '*:'
                //
                final int tempOffset = m_previousToken.getPosition();
                m_previousToken.set(XQueryTokens.STAR_COLON,m_previousToken.getLineNumber(),m_previousToken.getLineOffset());
                m_previousToken.setPosition(tempOffset);
                // The '*' and ':' touch, so no whitespace is carried into the combined token.
                m_lookbackWS = false;
            } else {
                // ':' | '::' | ':='
                //
                if (match(offset,':')) {
                    // Tries the spelling through both colons first, unless whitespace was crossed;
                    // on a miss, offset steps back to the first colon and the spelling through one
                    // colon is tried. For 'child::x' with 'child' at 0, the first key covers 0 to
                    // 6.
                    offset++;
                    if (!m_lookbackWS) {
                        m_sharedNormalizedStringBuffer.retarget(m_previousToken.getPosition(), offset - m_previousToken.getPosition() + 1);
                        token = (Token)NAME_MAP.get(m_sharedNormalizedStringBuffer);
                    }
                    if (token == null) {
                        offset--;
                        m_sharedNormalizedStringBuffer.retarget(m_previousToken.getPosition(), offset - m_previousToken.getPosition() + 1);
                        token = (Token)NAME_MAP.get(m_sharedNormalizedStringBuffer);
                    }
                    m_sharedNormalizedStringBuffer.reset();
                    // A keyword legal here is emitted at the pending token's position, and
                    // lookback ends.
                    if (token != null && XQueryStateTable.isLegalToken(token.getType(), m_currentState) ) {
                        processTransition(token.getType(),offset,tokenModel);
                        add(tokenModel, token, m_previousToken.getPosition(), m_currentLine, m_currentLineStart);
                        resetLookback();
                    } else {
                        processPreviousToken(m_previousToken, next, tokenModel);
                        if (match(offset, '=') && XQueryStateTable.isLegalToken(27, m_currentState)) {
                            processTransition(27, offset, tokenModel);
                            add(tokenModel, token, offset, m_currentLine, m_currentLineStart);
                        } else {
                            errorRecover(offset,next);
                        }
                    }
                } else {
                    // The length passed here is the span from the pending token up to the colon.
                    m_sharedNormalizedStringBuffer.retarget(m_previousToken.getPosition(), offset - m_previousToken.getPosition());
                    token = (Token)NAME_MAP.get(m_sharedNormalizedStringBuffer);
                    m_sharedNormalizedStringBuffer.reset();
                    if (token != null) {
                        // May be NCNAME : NCNAME or KEYWORD :
                        token.setPosition(m_previousToken.getPosition());
                        if (processTransition(token.getType(),offset,tokenModel)) {
                            add(tokenModel, token, offset, m_currentLine, m_currentLineStart);
                            resetLookback();
                        }
                    } else {
                        processPreviousToken(m_previousToken, next, tokenModel);
                        if (match(offset, '=') && XQueryStateTable.isLegalToken(27, m_currentState)) {
                            // Moves to '=' so the ':=' token, positioned back at the colon, ends
                            // on the right character.
                            offset++;
                            processTransition(27, offset, tokenModel);
                            token = (Token)XQueryTokens.COLON_EQUALS.clone();
                            token.setPosition(offset-1);
                            add(tokenModel, token, offset, m_currentLine, m_currentLineStart);
                        } else {
                            errorRecover(offset,next);
                        }
                    } // Not QName or keyword
                } // not '::'
            }
        } else { // lookback
            // With nothing pending only ':=' is valid here.
            if (match(offset, '=') && XQueryStateTable.isLegalToken(27, m_currentState)) {
                offset++;
                processTransition(27, offset, tokenModel);
                add(tokenModel, XQueryTokens.COLON_EQUALS, offset-1, m_currentLine, m_currentLineStart);
            } else {
                errorRecover(offset,next);
            }
        }
        return offset;
    }

    /**
     * Chooses among 'prefix:*', '*:*', a '*' held back for lookback, and a plain '*'.
     */
    private int handleAsterisk(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        Token tempToken;
        tempToken = tokenModel.isEmpty() ? null : tokenModel.getLastToken();
        // A last token of type 104 whose value ends in ':' is a prefix waiting for its local part;
        // where symbol 91 is legal, the '*' replaces it with one NCNAME_COLON_STAR token spanning
        // from the prefix through the '*'.
        if (tempToken != null
                && (tempToken.getType() == 104)
                && (tempToken.getValue().charAt(tempToken.getValue().length()-1) == ':')
                && XQueryStateTable.isLegalToken(91, m_currentState)) {
            // 'prefix:*' replaces the preceding 'prefix:' token
            final int lastTokenInListPosition = tokenModel.getLastToken().getPosition();
            // For 'p:*' with the prefix at 0 and '*' at 2, the view covers 0 through 2.
            m_sharedNormalizedStringBuffer.retarget(lastTokenInListPosition, offset - lastTokenInListPosition + 1);
            final Token iToken = (Token)XQueryTokens.NCNAME_COLON_STAR.clone();
            iToken.value
                = new NormalizedCompareCharArraySequence(m_statement.getArray(),
                                       m_sharedNormalizedStringBuffer.getOffset(),
                                       m_sharedNormalizedStringBuffer.getLength());
            m_sharedNormalizedStringBuffer.reset();

            iToken.setPosition(lastTokenInListPosition);

            // setLastToken overwrites the prefix token in the model instead of adding a new one,
            // and no transition is made for the change.
            setLastToken(
                         tokenModel,
                         iToken,
                         lastTokenInListPosition,
                         m_currentLine,
                         m_currentLineStart);

            resetLookback();
        } else if (m_lookback && (m_previousToken.getType() == -17)
            && XQueryStateTable.isLegalToken(119, m_currentState)) {
            // A pending token of type -17 followed by '*' becomes STAR_COLON_STAR, positioned at
            // the pending token.
            processTransition(119, offset, tokenModel);
            final Token token = (Token)XQueryTokens.STAR_COLON_STAR.clone();
            token.setPosition(m_previousToken.getPosition());
            add(tokenModel, token, m_previousToken.getPosition(), m_currentLine, m_currentLineStart);
            resetLookback();
        } else {
            processPreviousToken(m_previousToken, next, tokenModel);
            // Where symbol 118 is legal the '*' is held back so a following ':' can extend it;
            // setAbs stores its column as the distance from the line start.
            if (XQueryStateTable.isLegalToken(118, m_currentState)) {
                m_previousToken.setAbs(XQueryTokens.STAR,m_currentLine,offset-m_currentLineStart);
                m_previousToken.setPosition(offset);
                m_lookback = true;
            } else if (processTransition(117, offset, tokenModel)) {
                add(tokenModel, XQueryTokens.STAR, offset, m_currentLine, m_currentLineStart);
            }
        }
        return offset;
    }

    /**
     * In KINDTEST or SCHEMA_CONTEXT_STEP, a pending name of type -128 or -129 and the '/' are
     * folded into one slash token. Elsewhere the pending token is flushed and the '/' is read as
     * '//', '/>' or '/'.
     */
    private int handleSlash(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        if (m_lookback
                && (m_currentState == XQueryStates.KINDTEST
                || m_currentState == XQueryStates.SCHEMA_CONTEXT_STEP)
                && (m_previousToken.getType() == -128
                    || m_previousToken.getType() == -129)) {
            int originalOffset = m_previousToken.getOffset(0);
            IdentifierToken iToken;
            if (m_previousToken.getType() == -128) {
                iToken = (IdentifierToken)XQueryTokens.SCHEMA_GLOBAL_CONTEXT_SLASH.clone();
            } else {
                iToken =  (IdentifierToken)XQueryTokens.SCHEMA_CONTEXT_STEP_SLASH.clone();
            }
            // The transition uses the combined token's own type, at the name's offset.
            processTransition(iToken.getType(), originalOffset, tokenModel);
            // The value is the name alone, while the lexical span runs through the slash.
            iToken.value = m_statement.getSubSequence(originalOffset, originalOffset+m_previousToken.getLength(0));
            iToken.setPosition(originalOffset);
            add(tokenModel, iToken, originalOffset, m_currentLine, m_currentLineStart, originalOffset, offset+1);
            resetLookback();
        } else {
            processPreviousToken(m_previousToken,next,tokenModel);
            // '//' is tried before '/>' and '/', each two-character form only where its symbol is
            // legal; offset then ends on the second character.
            if (match(offset, '/') && XQueryStateTable.isLegalToken(114, m_currentState)) {
                processTransition(114,offset,tokenModel);
                add(tokenModel, XQueryTokens.SLASH_SLASH, offset, m_currentLine, m_currentLineStart);
                offset++;
            } else if (match(offset, '>') && XQueryStateTable.isLegalToken(52, m_currentState)) {
                processTransition(52, offset, tokenModel);
                add(tokenModel, XQueryTokens.EMPTY_TAG_CLOSE, offset, m_currentLine, m_currentLineStart);
                offset++;
            } else if (processTransition(113,offset,tokenModel)) {
                add(tokenModel, XQueryTokens.SLASH, offset, m_currentLine, m_currentLineStart);
            }
        }
        return offset;
    }

    /**
     * In a start tag and elsewhere alike, '=' goes through symbol 55 and becomes EQUALS after the
     * pending token is flushed.
     */
    private int handleEqual(final char next, final TokenModel tokenModel, int offset)
            throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);
        if (m_currentState == XQueryStates.START_TAG) {
            if (processTransition(55, offset, tokenModel)) {
                add(tokenModel, XQueryTokens.EQUALS, offset, m_currentLine, m_currentLineStart);
            }
        } else {
            if (processTransition(55, offset, tokenModel)) {
                add(tokenModel, XQueryTokens.EQUALS, offset, m_currentLine, m_currentLineStart);
            }
        }
        return offset;
    }

    /**
     * Two-character forms come first; a lone '>' then closes a start tag, closes an end tag or is
     * a greater-than operator, depending on the current state.
     */
    private int handleGreaterThan(final char next, final TokenModel tokenModel, int offset)
            throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);

        if (match(offset, '>') && XQueryStateTable.isLegalToken(69, m_currentState)) {
            processTransition(69, offset, tokenModel);
            add(tokenModel, XQueryTokens.GT_GT, offset, m_currentLine, m_currentLineStart);
            offset++;
        } else if (match(offset, '=') && XQueryStateTable.isLegalToken(68, m_currentState)) {
            processTransition(68, offset, tokenModel);
            add(tokenModel, XQueryTokens.GT_EQUALS, offset, m_currentLine, m_currentLineStart);
            offset++;
        } else if (m_currentState == XQueryStates.START_TAG) {
            if (processTransition(67, offset, tokenModel)) {
                add(tokenModel, XQueryTokens.START_TAG_CLOSE, offset, m_currentLine, m_currentLineStart);
            }
        } else if (m_currentState == XQueryStates.END_TAG) {
            if (processTransition(67, offset, tokenModel)) {
                add(tokenModel, XQueryTokens.END_TAG_CLOSE, offset, m_currentLine, m_currentLineStart);
            }
        } else {
            if (processTransition(67, offset, tokenModel)) {
                add(tokenModel, XQueryTokens.GT, offset, m_currentLine, m_currentLineStart);
            }
        }
        return offset;
    }

    /**
     * A '+' flushes any pending token and becomes PLUS if its transition succeeds; on failure
     * processTransition records the error and nothing else is added.
     */
    private int handlePlus(final char next, final TokenModel tokenModel, int offset)
            throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);
        if (processTransition(100, offset, tokenModel)) {
            add(tokenModel, XQueryTokens.PLUS, offset, m_currentLine, m_currentLineStart);
        }
        return offset;
    }

    /**
     * '||' is tried before '|', and only where symbol 280 is legal.
     */
    private int handlePipe(final char next, final TokenModel tokenModel, int offset)
            throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);

        if (XQueryStateTable.isLegalToken(280, m_currentState)
                && match(offset, '|') ) {
            processTransition(280, offset, tokenModel);
            add(tokenModel, XQueryTokens.VBAR_VBAR, offset, m_currentLine, m_currentLineStart);
            offset++;
        } else if (processTransition(136,offset,tokenModel)) {
            add(tokenModel, XQueryTokens.VBAR, offset, m_currentLine, m_currentLineStart);
        }
        return offset;
    }

    /**
     * With a pending token, '(' may complete a keyword spelled with its parenthesis, turn the
     * pending name into a function-call QNAME_LPAR, or fall back to the plain reading. With
     * nothing pending it starts an expression comment or becomes LPAR.
     */
    private int handleLeftParen(final char next, final TokenModel tokenModel, int offset)
            throws TLException
    {
        if (m_lookback) {
            final int previousOffset = m_previousToken.getPosition();
            // The key runs from the pending token's start through the '(', including any
            // whitespace between them.
            m_sharedNormalizedStringBuffer.retarget(m_previousToken.getPosition(), offset - previousOffset + 1);

            Token token = (Token)NAME_MAP.get(m_sharedNormalizedStringBuffer);
            m_sharedNormalizedStringBuffer.reset();
            // A combined spelling that can itself be extended stays pending, with the '(' added as
            // another part, and lookback stays on.
            if (token != null && isLookbackToken(token.getType())) {
                // Keep looking ahead with the combined token
                m_previousToken.setValue(token.getValue());
                m_previousToken.setType(token.getType(), token.getTypeName());
                m_previousToken.addTokenIndex(offset, XQueryTokens.LPAR.getValue().getLength(), m_currentLine, m_currentLineStart);
                m_lookback = true;
            } else {
                // A combined keyword legal here is emitted, spanning from its first part through
                // the '('.
                if (token != null && XQueryStateTable.isLegalToken(token.getType(), m_currentState) ) {
                    processTransition(token.getType(),previousOffset,tokenModel);
                    m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                    token.set(m_previousToken, token.getValue());
                    add(tokenModel, token, previousOffset, m_currentLine, m_currentLineStart, m_previousToken.getOffset(0), offset+1);
                    resetLookback();
                } else if ((m_previousToken.getType() == -78
                        || m_previousToken.getType() == 192
                        || (m_previousToken.getType() == 217 && !m_lookbackWS))
                        && XQueryStateTable.isLegalToken(105, m_currentState)) {
                    // Pending types -78 and 192, and 217 when no whitespace came between, become a
                    // function-call token carrying the pending value, if symbol 105 is legal.
                    token = (Token)XQueryTokens.QNAME_LPAR.clone();
                    token.value = m_previousToken.getValue();
                    token.setPosition(m_previousToken.getPosition());
                    processTransition(token.getType(),offset,tokenModel);
                    add(tokenModel, token, offset, m_currentLine, m_currentLineStart);
                    resetLookback();
                } else {
                    // From here on the '(' stands alone.
                    processPreviousToken(m_previousToken, next, tokenModel);

                    CharArrayReference lastValue;
                    // downgradeIdentifier may already have taken this '(' into a QNAME_LPAR; the
                    // last token's end is its position plus its lexical length minus 1, and if
                    // that reaches offset the character is skipped.
                    final Token prevToken = tokenModel.getLastToken();
                    if (prevToken!=null){
                        lastValue = prevToken.getLexicalValue();
                        int prevTokenEnd = prevToken.getPosition()+ lastValue.getLength()-1;
                        // The '(' was already consumed by the previous token
                        if(prevTokenEnd >= offset){
                            return offset;
                        }
                    }

                    // '(:' starts a comment; a second ':' selects the '(::' form, which only '::)'
                    // closes.
                    if(next(offset) ==':') {
                        // Expression comment '(:' or '(::'
                        final int startingOffset = offset;
                        int type;
                        if(next(offset+1) ==':') {
                            type = 169;
                            processTransition(type,offset,tokenModel);
                            offset+=2;
                        } else {
                            type = 167;
                            processTransition(type,offset,tokenModel);
                            offset++;
                        }

                        // Like the non-lookback path below, this scan counts newlines.
                        for (;;) {
                            // c is the character after offset. For '(:x:)' at 0 the closing ':' is
                            // found with offset at 2, and the method returns 4, the ')'.
                            final char c = next(offset);
                            // Running out of text inside the comment is logged at level 1.
                            if (c == '\0') {
                                StaticContext sc = StaticContext.getInstance();
                                sc.log(1,StaticException.prematureTerminationInComment(startingOffset+1));
                            }
                            if (c == NEWLINE.charAt(0)
                                    && matchPattern(offset, NEWLINE)) {
                                m_currentLine++;
                                m_currentLineStart = offset+NEWLINE.getLength();
                                offset += NEWLINE.getLength()-1;
                            }
                            if (c == ':') {
                                // Each form accepts only its own closer, so ':)' inside a '(::'
                                // comment does not end it.
                                if (type == 169 && next(offset+1) == ':' && next(offset+2) == ')') {
                                    processTransition(170,offset,tokenModel);
                                    offset+=3;
                                    return offset;
                                } else if (type == 167 && next(offset+1) == ')') {
                                    processTransition(168,offset,tokenModel);
                                    offset+=2;
                                    return offset;
                                }
                            }
                            offset++;
                        }
                    } else {
                        // A plain '(' whose transition succeeds gets a fresh LPAR clone positioned
                        // here.
                        if (processTransition(84,offset,tokenModel)) {
                            Token lparToken = (Token)XQueryTokens.LPAR.clone();
                            lparToken.setPosition(offset);
                            add(tokenModel, lparToken, offset, m_currentLine, m_currentLineStart);
                        }
                    }
                }
            }
        } else {
            // The same comment scan as above, for the case with nothing pending.
            int type;
            if(next(offset) ==':') {
                // Expression comment '(:' or '(::'
                final int startingOffset = offset;
                if(next(offset+1) ==':') {
                    type = 169;
                    processTransition(type,offset,tokenModel);
                    offset+=2;
                } else {
                    type = 167;
                    processTransition(type,offset,tokenModel);
                    offset++;
                }

                for (;;) {
                    final char c = next(offset);
                    if (c == '\0') {
                        StaticContext sc = StaticContext.getInstance();
                        sc.log(1,StaticException.prematureTerminationInComment(startingOffset+1));
                    }
                    if (c == NEWLINE.charAt(0)
                            && matchPattern(offset, NEWLINE)) {
                        m_currentLine++;
                        m_currentLineStart = offset+NEWLINE.getLength();
                        offset += NEWLINE.getLength()-1;
                    }
                    if (c == ':') {
                        if (type == 169 && next(offset+1) == ':' && next(offset+2) == ')') {
                            processTransition(170,offset,tokenModel);
                            offset+=3;
                            return offset;
                        } else if (type == 167 && next(offset+1) == ')') {
                            processTransition(168,offset,tokenModel);
                            offset+=2;
                            return offset;
                        }
                    }
                    offset++;
                }
            } else {
                if (processTransition(84,offset,tokenModel)) {
                    final Token token = (Token)XQueryTokens.LPAR.clone();
                    token.setPosition(offset);
                    add(tokenModel, token, offset, m_currentLine, m_currentLineStart);
                }
            }
        }

        return offset;
    }

    /**
     * A ')' can close a pending keyword spelled with its parentheses. Otherwise it is held back
     * itself, so a following word can still join it into a compound token such as the RPAR_AS that
     * processAccumulatedChars and processIdentifierNoLookback check for.
     */
    private int handleRightParen(final char next, final TokenModel tokenModel, int offset)
            throws TLException
    {
        if (m_lookback) {
            m_sharedNormalizedStringBuffer.retarget(
                    m_previousToken.getPosition(),
                    offset - m_previousToken.getPosition() + 1);

            Token token = (Token)NAME_MAP.get(m_sharedNormalizedStringBuffer);
            m_sharedNormalizedStringBuffer.reset();
            if (token != null
                && XQueryStateTable.isLegalToken(token.getType(), m_currentState)) {
                // The combined token spans from the pending start through this ')'.
                final int previousOffset =m_previousToken.getPosition();
                m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                token.set(m_previousToken, token.getValue());
                if (processTransition(token.getType(),previousOffset,tokenModel)) {
                    add(tokenModel, token, previousOffset, m_currentLine, m_currentLineStart, previousOffset, offset+1);
                    resetLookback();
                }
            } else {
                // The old pending token is flushed before the ')' takes its place.
                processPreviousToken(m_previousToken, next, tokenModel);
                token = (Token)XQueryTokens.RPAR.clone();
                token.setPosition(offset);
                m_lookback = true;
                m_previousToken.set(token,m_currentLine,m_currentLineStart);
            }
        } else {
            // ')' may start a composite token, so keep it for lookback
            final Token token = (Token)XQueryTokens.RPAR.clone();
            token.setPosition(offset);
            m_previousToken.set(token,m_currentLine,m_currentLineStart);
            m_lookback = true;
        }
        return offset;
    }

    /**
     * '@' flushes any pending token and becomes AT if the transition for symbol 5 succeeds.
     */
    private int handleAt(final char next, final TokenModel tokenModel, int offset)
            throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);
        if (processTransition(5, offset, tokenModel)) {
            add(tokenModel, XQueryTokens.AT, offset, m_currentLine, m_currentLineStart);
        }
        return offset;
    }

    /**
     * '[' flushes any pending token and goes out as LBRAC.
     */
    private int handleLeftBracket(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);
        processTransition(80, offset, tokenModel);
        add(tokenModel, XQueryTokens.LBRAC, offset, m_currentLine, m_currentLineStart);
        return offset;
    }

    /**
     * ']]>' closes a CDATA section where symbol 21 is legal; otherwise the ']' becomes RBRAC.
     */
    private int handleRightBracket(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);
        if (matchPattern(offset, CDATA_END_SUFFIX)
                && XQueryStateTable.isLegalToken(21, m_currentState)) {
            offset+=CDATA_END_SUFFIX.length();
            processTransition(21, offset, tokenModel);
            add(tokenModel, XQueryTokens.CDATA_SECTION_END, offset, m_currentLine, m_currentLineStart);
        } else {
            processTransition(106, offset, tokenModel);
            add(tokenModel, XQueryTokens.RBRAC, offset, m_currentLine, m_currentLineStart);
        }
        return offset;
    }

    /**
     * '}}' is an escaped brace where symbol 108 is legal. A single '}' goes out as RBRACE through
     * symbol 107, the one symbol processTransition reports with an ERROR token when no pushed
     * state is left to pop.
     */
    private int handleRightBrace(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);
        if (match(offset, '}') && XQueryStateTable.isLegalToken(108, m_currentState)) {
            // '}}'
            processTransition(108, offset, tokenModel);
            add(tokenModel, XQueryTokens.RCURLY_BRACE_ESCAPE, offset, m_currentLine, m_currentLineStart);
            offset++;
        } else {
            processTransition(107, offset, tokenModel);
            add(tokenModel, XQueryTokens.RBRACE, offset, m_currentLine, m_currentLineStart);
        }
        return offset;
    }

    /**
     * ';' flushes any pending token and goes out as SEMI_COLON.
     */
    private int handleSemiColon(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);
        processTransition(249, offset, tokenModel);
        add(tokenModel, XQueryTokens.SEMI_COLON, offset, m_currentLine, m_currentLineStart);
        return offset;
    }

    /**
     * ',' flushes any pending token and goes out as COMMA.
     */
    private int handleComma(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);
        processTransition(28, offset, tokenModel);
        add(tokenModel, XQueryTokens.COMMA, offset, m_currentLine, m_currentLineStart);
        return offset;
    }

    /**
     * '..' where legal, then '.'; where neither is legal but symbol 22 is, the dot is character
     * content carrying DOT's spelling.
     */
    private int handlePeriod(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);
        if(match(offset, '.') && XQueryStateTable.isLegalToken(45, m_currentState)) {
            // '..'
            if (processTransition(45, offset, tokenModel)) {
                add(tokenModel, XQueryTokens.DOT_DOT, offset, m_currentLine, m_currentLineStart);
            }
            offset++;
        } else if (XQueryStateTable.isLegalToken(44, m_currentState)) {
            if (processTransition(44, offset, tokenModel)) {
                add(tokenModel, XQueryTokens.DOT, offset, m_currentLine, m_currentLineStart);
            }
        } else if (processTransition(22, offset, tokenModel)) {
            // '.' as character content
            final Token iToken = (Token)XQueryTokens.CHAR.clone();
            iToken.value = XQueryTokens.DOT.getValue();
            iToken.setPosition(offset);
            add(tokenModel, iToken, offset, m_currentLine, m_currentLineStart);
        }
        return offset;
    }

    /**
     * Folds '$' into a preceding binding keyword, first from a pending lookback token, then from
     * the last token already in the model, and otherwise adds a plain DOLLAR.
     */
    private int handleDollar(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        if (m_lookback) {
            // Try clauses with lookback
            if (m_previousToken.getType() == -55
                    && XQueryStateTable.isLegalToken(60, m_currentState)) {
                // Each case returns even when the transition fails, so the '$' is not read twice;
                // the combined token spans from the keyword to the '$'.
                if (processTransition(60,offset,tokenModel)) {
                    // 'for $'
                    final Token token = (Token)XQueryTokens.FOR_DOLLAR.clone();
                    m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                    token.set(m_previousToken, token.getValue());
                    add(tokenModel, token, m_previousToken.getPosition(), m_currentLine, m_currentLineStart, m_previousToken.getPosition(), offset+1);
                    resetLookback();
                }
                return offset;
            }
            if (m_previousToken.getType() == -57
                    && XQueryStateTable.isLegalToken(83, m_currentState)) {
                if (processTransition(83,offset,tokenModel)) {
                    // 'let $'
                    final Token token = (Token)XQueryTokens.LET_DOLLAR.clone();
                    m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                    token.set(m_previousToken, token.getValue());
                    add(tokenModel, token, m_previousToken.getPosition(), m_currentLine, m_currentLineStart, m_previousToken.getPosition(), offset+1);
                    resetLookback();
                }
                return offset;
            }
            if (m_previousToken.getType() == -58
                    && XQueryStateTable.isLegalToken(115, m_currentState)) {
                if (processTransition(115,offset,tokenModel)) {
                    // 'some $'
                    final Token token = (Token)XQueryTokens.SOME_DOLLAR.clone();
                    m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                    token.set(m_previousToken, token.getValue());
                    add(tokenModel, token, m_previousToken.getPosition(), m_currentLine, m_currentLineStart, m_previousToken.getPosition(), offset+1);
                    resetLookback();
                }
                return offset;
            }
            if (m_previousToken.getType() == -59
                    && XQueryStateTable.isLegalToken(58, m_currentState)) {
                if (processTransition(58,offset,tokenModel)) {
                    // 'every $'
                    final Token token = (Token)XQueryTokens.EVERY_DOLLAR.clone();
                    m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                    token.set(m_previousToken, token.getValue());
                    add(tokenModel, token, m_previousToken.getPosition(), m_currentLine, m_currentLineStart, m_previousToken.getPosition(), offset+1);
                    resetLookback();
                }
                return offset;
            }
            if (m_previousToken.getType() == -84
                    && XQueryStateTable.isLegalToken(148, m_currentState)) {
                if (processTransition(148,offset,tokenModel)) {
                    // 'declare variable $'
                    final Token token = (Token)XQueryTokens.DECLARE_VARIABLE_DOLLAR.clone();
                    m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                    token.set(m_previousToken, token.getValue());
                    add(tokenModel, token, m_previousToken.getPosition(), m_currentLine, m_currentLineStart, m_previousToken.getPosition(), offset+1);
                    resetLookback();
                }
                return offset;
            }
        } // Try lookback

        // A pending token that did not fold is emitted first; the token it became, now the model's
        // last token, is then compared by its spelling.
        if (m_previousToken.isSet()) { // Try regular clauses
            processPreviousToken(m_previousToken, next, tokenModel);
            final Token lastToken = tokenModel.getLastToken();
            if (lastToken != null) {
                Token token;
                // The value is matched against FOR, LET, SOME and EVERY, each only where its
                // combined symbol is legal.
                if (lastToken.getValue().equals(XQueryTokens.FOR.getValue())
                        && XQueryStateTable.isLegalToken(60, m_currentState)) {
                    token = (Token)XQueryTokens.FOR_DOLLAR.clone();
                } else if (lastToken.getValue().equals(XQueryTokens.LET.getValue())
                    && XQueryStateTable.isLegalToken(83, m_currentState)) {
                    token = (Token)XQueryTokens.LET_DOLLAR.clone();
                } else if (lastToken.getValue().equals(XQueryTokens.SOME.getValue())
                    && XQueryStateTable.isLegalToken(115, m_currentState)) {
                    token = (Token)XQueryTokens.SOME_DOLLAR.clone();
                } else if (lastToken.getValue().equals(XQueryTokens.EVERY.getValue())
                    && XQueryStateTable.isLegalToken(58, m_currentState)) {
                    token = (Token)XQueryTokens.EVERY_DOLLAR.clone();
                } else {
                    token = null;
                }

                if (token != null) {
                    // Merge the keyword already in the model with the '$'
                    if (processTransition(token.getType(),offset, tokenModel)) {
                        // The keyword token is copied into the compound and the '$' is added;
                        // setLastToken then puts the combined token in place of the keyword,
                        // keeping the keyword's position and line data.
                        m_previousToken.set(lastToken,lastToken.getLineNumber(),lastToken.getLineOffset());
                        m_previousToken.addTokenIndex(offset, 1, m_currentLine, m_currentLineStart);
                        token.set(m_previousToken, token.getValue());
                        setLastToken(tokenModel,
                                     token,
                                     lastToken.getPosition(),
                                     lastToken.getLineNumber(),
                                     lastToken.getLineOffset(),
                                     lastToken.getPosition(), offset+1);
                        resetLookback();
                    }
                    return offset;
                } else {
                    // Not a binding keyword, so a plain '$' follows it.
                    if (processTransition(43, offset,tokenModel)) {
                        add(tokenModel, XQueryTokens.DOLLAR, offset, m_currentLine, m_currentLineStart);
                    }
                }
            }
        } else {
            // Nothing pending, so the '$' is plain.
            if (processTransition(43, offset,tokenModel)) {
                add(tokenModel, XQueryTokens.DOLLAR, offset, m_currentLine, m_currentLineStart);
            }
        }
        return offset;
    }

    /**
     * A '"' may be a doubled quote inside attribute content, may open or close an attribute value
     * in a tag, or may start a string literal, which matchQuote reads from the next character.
     */
    private int handleDoubleQuote(final TokenModel tokenModel, int offset)
        throws TLException
    {
        if (match(offset, '"') && XQueryStateTable.isLegalToken(57, m_currentState)) {
            // '""'
            processTransition(57, offset, tokenModel);
            add(tokenModel, XQueryTokens.ESCAPE_QUOTE, offset, m_currentLine, m_currentLineStart);
            offset++;
        } else if (m_currentState == XQueryStates.START_TAG) {
            // '"'
            processTransition(95, offset, tokenModel);
            add(tokenModel, XQueryTokens.OPEN_QUOTE, offset, m_currentLine, m_currentLineStart);
        } else if (m_currentState == XQueryStates.QUOT_ATTR_CONT) {
            processTransition(25, offset, tokenModel);
            add(tokenModel, XQueryTokens.CLOSE_QUOTE, offset, m_currentLine, m_currentLineStart);
        } else {
            // matchQuote returns the closing quote's offset, so scanning resumes after it.
            offset = matchQuote('"', tokenModel, offset+1);
        }
        return offset;
    }

    /**
     * The apostrophe counterpart of handleDoubleQuote: doubled apostrophe, attribute value
     * delimiter, or the start of a string literal.
     */
    private int handleSingleQuote(final TokenModel tokenModel, int offset)
        throws TLException
    {
        if (match(offset, '\'') && XQueryStateTable.isLegalToken(56, m_currentState)) {
            // '\'\''
            processTransition(56, offset, tokenModel);
            add(tokenModel, XQueryTokens.ESCAPE_APOS, offset, m_currentLine, m_currentLineStart);
            offset++;
        } else if (m_currentState == XQueryStates.START_TAG) {
            // '\''
            if (processTransition(94, offset, tokenModel)) {
                add(tokenModel, XQueryTokens.OPEN_APOS, offset, m_currentLine, m_currentLineStart);
            }
        } else if (m_currentState == XQueryStates.APOS_ATTR_CONT) {
            processTransition(24, offset, tokenModel);
            add(tokenModel, XQueryTokens.CLOSE_APOS, offset, m_currentLine, m_currentLineStart);
        } else {
            offset = matchQuote('\'', tokenModel, offset+1);
        }
        return offset;
    }

    /**
     * '!=' is tried first, then '!' where symbol 282 is legal; a '!' fitting neither goes to error
     * recovery.
     */
    private int handleExclamation(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);
        if (match(offset, '=') && XQueryStateTable.isLegalToken(93, m_currentState)) {
            // '!='
            processTransition(93, offset, tokenModel);
            add(tokenModel, XQueryTokens.NOT_EQUALS, offset, m_currentLine, m_currentLineStart);
            offset++;
        } else if (XQueryStateTable.isLegalToken(282,m_currentState)) {
            // '!'
            processTransition(282, offset, tokenModel);
            add(tokenModel, XQueryTokens.BANG, offset, m_currentLine, m_currentLineStart);
        } else {
            errorRecover(offset,next);
        }
        return offset;
    }

    /**
     * '&&' where legal, or the spelled entity '&amp;' as a predefined entity reference; any other
     * '&' here starts error recovery.
     */
    private int handleAmpersand(final char next, final TokenModel tokenModel, int offset)
        throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);
        if (XQueryStateTable.isLegalToken(281,m_currentState)
                && match(offset, '&') ) {
            processTransition(281, offset, tokenModel);
            add(tokenModel, XQueryTokens.AMP_AMP, offset, m_currentLine, m_currentLineStart);
            offset++;
        } else if (matchPattern(offset, AMP_LITERAL)
                && XQueryStateTable.isLegalToken(101, m_currentState)) {
            processTransition(101, offset, tokenModel);
            // The shared PREDEFINED_ENTITY_REF token is added with the raw text, not with the
            // decoded character.
            final Token token = XQueryTokens.PREDEFINED_ENTITY_REF;
            // The offset is advanced inside the argument list: the subsequence runs from '&'
            // through ';' of "&amp;", and add receives the advanced offset.
            add(tokenModel, token, m_statement.getSubSequence(offset, (offset += AMP_LITERAL.getLength())+1), offset, m_currentLine, m_currentLineStart);
        } else {
            errorRecover(offset,next);
        }
        return offset;
    }

    /**
     * Emits the name that follows a pending type-193 token as one CREATE_QNAME token positioned at
     * that token's first part, with the name as value, then clears the accumulator and lookback.
     */
    private void processCreateQName(final TokenModel tokenModel)
        throws TLException
    {
        final int originalOffset = m_previousToken.getOffset(0);
        final IdentifierToken iToken = (IdentifierToken)XQueryTokens.CREATE_QNAME.clone();
        processTransition(iToken.getType(), originalOffset, tokenModel);
        // A fresh view is made, since m_accumulator is reset right after.
        iToken.value
            = new NormalizedCompareCharArraySequence(m_accumulator.getArray(), m_accumulator.getOffset(), m_accumulator.getLength());
        iToken.setPosition(originalOffset);
        add(tokenModel, iToken, originalOffset, m_currentLine, m_currentLineStart);
        m_accumulator.reset();
        resetLookback();
    }

    /**
     * Decides whether a pending 'as' belongs to a rename. It must follow a rename keyword, and if
     * the last token is a variable name, that name must not be one just bound by 'for $', 'let $',
     * 'some $' or 'every $', nor come after a comma or case and '$'. For '... for $x as' the token
     * before VAR_NAME is FOR_DOLLAR, so the answer is false. A true answer clears m_inRename, so
     * one 'as' per rename is taken.
     */
    private boolean isValidUpdateAs(final TokenModel tokenModel)
    {
        boolean isValidUpdateAs = true;
        if (m_inRename) {
            final int tokenCount = tokenModel.getSize();
            // With two tokens or fewer, or a last token other than VAR_NAME, the 'as' is accepted.
            if (tokenCount > 2
                    && tokenModel.getLastToken().getType() == XQueryTokens.VAR_NAME.getType()) {
                // "for $" is one token before the name; a comma or case is followed by '$'.
                int oneBack = tokenModel.getTokenAt(tokenCount-2).getType();
                int twoBack = tokenModel.getTokenAt(tokenCount-3).getType();
                if (oneBack == XQueryTokens.FOR_DOLLAR.getType()
                    || oneBack == XQueryTokens.LET_DOLLAR.getType()
                    || oneBack == XQueryTokens.SOME_DOLLAR.getType()
                    || oneBack == XQueryTokens.EVERY_DOLLAR.getType()) {
                    // a bound variable, not the renamed expression
                    isValidUpdateAs = false;
                } else if (twoBack == XQueryTokens.COMMA.getType()
                    || twoBack == XQueryTokens.CASE.getType()) {
                    isValidUpdateAs = false;
                }
            }
        } else {
            isValidUpdateAs = false;
        }

        if (isValidUpdateAs) {
            m_inRename = false;
        }
        return isValidUpdateAs;
    }

    /**
     * Emits 'as' and the following name as one UPDATE_AS_QNAME token positioned at the 'as', with
     * the name as its value, then clears the accumulator and lookback.
     */
    private void processUpdateAsQName(final TokenModel tokenModel)
        throws TLException
    {
        final int originalOffset = m_previousToken.getOffset(0);
        final IdentifierToken iToken = (IdentifierToken)XQueryTokens.UPDATE_AS_QNAME.clone();
        processTransition(iToken.getType(), originalOffset, tokenModel);
        iToken.value
            = new NormalizedCompareCharArraySequence(m_accumulator.getArray(), m_accumulator.getOffset(), m_accumulator.getLength());
        iToken.setPosition(originalOffset);
        add(tokenModel, iToken, originalOffset, m_currentLine, m_currentLineStart);
        // The token spans "as" and the name, so it ends where the name ends.
        tokenModel.getLastToken().m_right = m_accumulator.getOffset() + m_accumulator.getLength();
        m_accumulator.reset();
        resetLookback();
    }

    /**
     * Builds '*:name' from the pending token's start up to offset, which is one past the name; for
     * '*:foo' at 0 the value is the text from 0 to 5. The transition uses symbol 118 at the start.
     */
    private void processStarColonNCName( final TokenModel tokenModel, final int offset)
        throws TLException
    {
        final Token iToken = (IdentifierToken)XQueryTokens.STAR_COLON_NCNAME.clone();
        final int originalOffset = m_previousToken.getPosition();
        iToken.value = m_statement.getSubSequence(originalOffset,offset);
        iToken.setPosition(originalOffset);
        processTransition(118, originalOffset, tokenModel);
        add(tokenModel,
            iToken,
            originalOffset,
            m_currentLine,
            m_currentLineStart);
        resetLookback();
    }

    /**
     * Retypes the pending keyword as ELEMENT_QNAME and adds the name as its last part, with a
     * value from the first part through the name. Lookback stays on, so a following '{' can fold
     * it in handleLeftBrace, and processPreviousToken splits it again otherwise.
     */
    private void processElementQName()
    {
        m_previousToken.setType(XQueryTokens.ELEMENT_QNAME.getType(),XQueryTokens.ELEMENT_QNAME.getTypeName());
        final int lparOffset = m_previousToken.getOffset(0);
        final int anchorOffset = m_accumulator.getOffset();
        final int anchorLength = m_accumulator.getLength();

        m_previousToken.addTokenIndex(anchorOffset, anchorLength, m_currentLine, m_currentLineStart);
        m_previousToken.setValue(
                m_statement.getSubSequence(lparOffset, anchorOffset+anchorLength));

        // The whitespace before the name is now a recorded part, so the flag is cleared.
        m_lookbackWS = false;
        m_accumulator.reset();
    }

    /**
     * Same as processElementQName, with the PI_NCNAME type.
     */
    private void processPINCname()
    {
        m_previousToken.setType(XQueryTokens.PI_NCNAME.getType(),XQueryTokens.PI_NCNAME.getTypeName());
        final int lparOffset = m_previousToken.getOffset(0);
        final int anchorOffset = m_accumulator.getOffset();
        final int anchorLength = m_accumulator.getLength();

        m_previousToken.addTokenIndex(anchorOffset, anchorLength, m_currentLine, m_currentLineStart);
        m_previousToken.setValue(
                m_statement.getSubSequence(lparOffset, anchorOffset+anchorLength));

        m_lookbackWS = false;
        m_accumulator.reset();
    }

    /**
     * Same as processElementQName, with the ATTRIBUTE_QNAME type.
     */
    private void processAttributeQName()
    {
        m_previousToken.setType(XQueryTokens.ATTRIBUTE_QNAME.getType(),XQueryTokens.ATTRIBUTE_QNAME.getTypeName());
        final int tempOffset = m_accumulator.getOffset();
        final int tempLength = m_accumulator.getLength();

        m_previousToken.addTokenIndex(tempOffset, tempLength, m_currentLine, m_currentLineStart);
        m_previousToken.setValue(
                m_statement.getSubSequence(m_previousToken.getOffset(0), tempOffset+tempLength));

        m_lookbackWS = false;
        m_accumulator.reset();
    }

    /**
     * Same as processElementQName, with the NAMESPACE_NCNAME type.
     */
    private void processNamespaceNCName()
    {
        m_previousToken.setType(XQueryTokens.NAMESPACE_NCNAME.getType(),XQueryTokens.NAMESPACE_NCNAME.getTypeName());
        final int tempOffset = m_accumulator.getOffset();
        final int tempLength = m_accumulator.getLength();

        m_previousToken.addTokenIndex(tempOffset, tempLength, m_currentLine, m_currentLineStart);
        m_previousToken.setValue(
                m_statement.getSubSequence(m_previousToken.getOffset(0), tempOffset+tempLength));

        m_lookbackWS = false;
        m_accumulator.reset();
    }

    /**
     * Emits the accumulated name as VAR_NAME, the name after a '$' token, with the transition for
     * symbol 135 at the current offset.
     */
    private void processVarname(final TokenModel tokenModel, final int offset)
        throws TLException
    {
        processTransition(135,offset,tokenModel);
        final Token tempToken = (Token)XQueryTokens.VAR_NAME.clone();
        final int startOffset = m_accumulator.getOffset();
        final int endOffset = m_accumulator.length() + startOffset;
        tempToken.value = m_statement.getSubSequence(startOffset,endOffset);
        tempToken.setPosition(startOffset);
        add(tokenModel, tempToken, startOffset, m_currentLine, m_currentLineStart);
        resetLookback();
    }

    /**
     * Resolves a word when nothing is pending. A keyword either waits as a lookback token or is
     * emitted if legal; 'first' or 'last' right after RPAR_AS splits that token; any other word is
     * downgraded to a name or character token.
     */
    private int processIdentifierNoLookback(final TokenModel tokenModel, int offset, char next)
        throws TLException
    {
        Token tempToken =
            (Token)NAME_MAP.get(
                new NormalizedCompareCharArraySequence(m_statement.getArray(),m_accumulator.getOffset(),m_accumulator.getLength()));
        if (tempToken != null) {
            // A keyword: privatize the token from the map
            tempToken = (Token)tempToken.clone();

            final int tempOffset = m_accumulator.getOffset();
            tempToken.setPosition(tempOffset);
            m_previousToken.set(tempToken,m_currentLine,m_currentLineStart);
            final int type = m_previousToken.getType();
            // Keywords that may start a longer spelling wait in m_previousToken instead of going
            // out.
            if (isLookbackToken(type)) {
                m_lookback = true;
            } else {
                // Not ambiguous
                if (XQueryStateTable.isLegalToken(type, m_currentState) ) {
                    processTransition(type,tempOffset,tokenModel);
                    add(tokenModel, m_previousToken, tempOffset, m_currentLine, m_currentLineStart);
                    // Once a rename keyword sets m_inRename, it stays on until isValidUpdateAs
                    // accepts an 'as' or reset clears it.
                    m_inRename = (type == XQueryTokens.RENAME.getType()
                            || m_inRename);
                } else {
                    offset = downgradeIdentifier(tokenModel, next, m_accumulator, offset);

                    next = next(offset-1);
                }
                resetLookback();
            }
        } else if (
                (m_accumulator.equals(FIRST) || m_accumulator.equals(LAST))) {
            if (!tokenModel.isEmpty() && tokenModel.getLastToken().getType() == XQueryTokens.RPAR_AS.getType()) {
                // ') as first' / ') as last': split the ')' back out of the previous token
                final Token last = tokenModel.getLastToken();
                // RPAR_AS's first part becomes a standalone RPAR in its place, and its 'as' part
                // joins the word into AS_FIRST or AS_LAST spanning from 'as' through the word.
                final Token rpar = (Token)XQueryTokens.RPAR.clone();
                final Token update_loc = m_accumulator.equals(FIRST)?(Token)XQueryTokens.AS_FIRST.clone()
                                                                    : (Token)XQueryTokens.AS_LAST.clone();
                rpar.setLine(last.getLine(0));
                rpar.setLineOffset(last.getLineOffset(0));
                rpar.setPosition(last.getOffset(0));
                tokenModel.setLastToken(rpar);
                m_previousToken.reset();
                m_previousToken.setPosition(last.getOffset(1));
                m_previousToken.addTokenIndex(last.getOffset(1), last.getLength(1),
                                              last.getLine(1), last.getLineOffset(1));
                m_previousToken.addTokenIndex(m_accumulator.getOffset(), m_accumulator.getLength(), m_currentLine, m_currentLineStart);
                update_loc.set(m_previousToken, m_statement.getSubSequence(m_previousToken.getPosition(), m_accumulator.getOffset()+m_accumulator.getLength()));
                add(tokenModel, update_loc, update_loc.getPosition(), m_currentLine, m_currentLineStart);
                // The state is set directly here, not through a transition.
                m_currentState = XQueryStates.OPERATOR;
                m_accumulator.reset();
                resetLookback();
            } else {
                // 'first' or 'last' without RPAR_AS before it are ordinary names.
                offset = downgradeIdentifier(tokenModel, next, m_accumulator, offset);
                next = next(offset-1);
                resetLookback();
            }
        } else {
            offset = downgradeIdentifier(tokenModel, next, m_accumulator, offset);
            next = next(offset-1);
            resetLookback();
        }
        return offset;
    }

    /**
     * Resolves the word just matched and returns the offset the main loop continues from. With a
     * pending token it tries the special pairs first, then looks up the text from the pending
     * start to the word's end in NAME_MAP, where a hit may stay pending, be emitted or be split.
     * With nothing pending, schema names in KINDTEST and SCHEMA_CONTEXT_STEP are parked for
     * handleSlash, names right after a '$' token become VAR_NAME, and the rest go to
     * processIdentifierNoLookback.
     */
    private int processAccumulatedChars(final TokenModel tokenModel, int offset, final char next)
        throws TLException
    {
        if (m_lookback) {
            Token token;
            final int previousType = m_previousToken.getType();
            int compositeTokenType;
            if (previousType == -17
                && XQueryStateTable.isLegalToken(118, m_currentState)
                && identifierIsNCName(m_accumulator)) {
                processStarColonNCName(tokenModel, offset);
            } else if (previousType == -75
                && XQueryStateTable.isLegalToken(49, m_currentState)
                && identifierIsQName(m_accumulator)) {
                processElementQName();
            } else if (previousType == -81
                    && XQueryStateTable.isLegalToken(253, m_currentState)
                    && identifierIsNCName(m_accumulator)) {
                processPINCname();
            } else if (previousType == -76
                    && XQueryStateTable.isLegalToken(9, m_currentState)) {
                processAttributeQName();
            } else if (previousType == 90
                    && identifierIsNCName(m_accumulator)
                    && XQueryStateTable.isLegalToken(251, m_currentState)) {
                processNamespaceNCName();
            } else {
                // The span covers the pending token, any whitespace, and the word, so a keyword of
                // two or more words can be found.
                m_sharedNormalizedStringBuffer.retarget(m_previousToken.getPosition(), m_accumulator.getOffset()+m_accumulator.getLength()-m_previousToken.getPosition());
                token = (Token)NAME_MAP.get(m_sharedNormalizedStringBuffer);
                m_sharedNormalizedStringBuffer.reset();
                // XQuery multi-word keywords are recognized as composite tokens if they exist
                if (token != null) {
                    compositeTokenType = token.getType();
                    // A hit that can itself be extended replaces the pending type and value and
                    // gains the word as a part; lookback continues.
                    if (isLookbackToken(compositeTokenType)) {
                        m_previousToken.setValue(token.getValue());
                        m_previousToken.setType(token.getType(), token.getTypeName());
                        m_previousToken.addTokenIndex(m_accumulator.getOffset(), m_accumulator.getLength(), m_currentLine, m_currentLineStart);
                        m_lookbackWS = false;
                    } else if (m_inRename && compositeTokenType == XQueryTokens.RPAR_AS.getType()) {
                        offset = processPreviousAndNext(tokenModel, offset, next);
                    } else if (XQueryStateTable.isLegalToken(compositeTokenType, m_currentState) ) {
                        processTransition(compositeTokenType,m_previousToken.getPosition(),tokenModel);
                        m_previousToken.addTokenIndex(m_accumulator.getOffset(), m_accumulator.getLength(), m_currentLine, m_currentLineStart);
                        token.set(m_previousToken, token.getValue());
                        add(tokenModel, token, m_previousToken.getPosition(), m_currentLine, m_currentLineStart, m_previousToken.getOffset(0), offset);
                        resetLookback();
                    } else {
                        // An illegal combination is undone the same way: the pending token is
                        // flushed, then the word is read by itself.
                        offset = processPreviousAndNext(tokenModel, offset, next);
                    }
                } else if (previousType == 193
                    && identifierIsQName(m_accumulator)
                    && XQueryStateTable.isLegalToken(198, m_currentState)) {
                    processCreateQName(tokenModel);
                } else if (previousType == 3
                        && identifierIsQName(m_accumulator)
                        && XQueryStateTable.isLegalToken(229, m_currentState)
                        && isValidUpdateAs(tokenModel)) {
                    // Looks past whitespace after the name without moving offset; if a '('
                    // follows, the name is taken as a function call, the pending token is retyped
                    // UPDATE_AS, and both are flushed separately.
                    int currentOffset = offset-1;
                    char c = next(currentOffset);
                    while (CharacterClasses.isWhitespace(c)) {
                        currentOffset++;
                        c = next(currentOffset);
                    }
                    if (c == '(' && next(currentOffset) != ':') { // QName followed by '('
                        m_previousToken.setType(XQueryTokens.UPDATE_AS.getType(),XQueryTokens.UPDATE_AS.getTypeName());
                        offset = processPreviousAndNext(tokenModel, offset, next);
                        return offset;
                    }
                    processUpdateAsQName(tokenModel);
                    return offset;
                } else {
                    offset = processPreviousAndNext(tokenModel, offset, next);
                }
            }

        } else {
            // Lookahead not yet set
            if (m_currentState == XQueryStates.KINDTEST && identifierIsQName(m_accumulator)) {
                // In a kind test the word 'type' becomes a pending TYPE token; any other QName
                // becomes a pending SCHEMA_GLOBAL_CONTEXT_QNAME that handleSlash may fold with a
                // following '/'.
                if (m_accumulator.equals(XQueryTokens.TYPE.getValue())) {
                    final Token token = (Token)XQueryTokens.TYPE.clone();
                    token.setPosition(m_accumulator.getOffset());
                    m_previousToken.set(token, m_currentLine, m_currentLineStart);
                } else {
                    final IdentifierToken iToken = (IdentifierToken)XQueryTokens.SCHEMA_GLOBAL_CONTEXT_QNAME;
                    iToken.value = m_accumulator.copy(true);
                    iToken.setPosition(m_accumulator.getOffset());
                    m_previousToken.set(iToken, m_currentLine, m_currentLineStart);
                }
                m_lookback = true;
            } else if (m_currentState == XQueryStates.SCHEMA_CONTEXT_STEP && identifierIsQName(m_accumulator)) {
                final IdentifierToken iToken = (IdentifierToken)XQueryTokens.SCHEMA_CONTEXT_STEP_QNAME;
                iToken.value = m_accumulator.copy(true);
                iToken.setPosition(m_accumulator.getOffset());
                m_previousToken.set(iToken, m_currentLine, m_currentLineStart);
                m_lookback = true;
            } else if (!tokenModel.isEmpty()) {
                final int lastToken = tokenModel.getLastToken().getType();
                // These ids are the ones handleDollar passes to processTransition for its '$'
                // forms; 148 also needs the word to be a QName.
                if (lastToken == 43 || lastToken == 60
                        || lastToken == 83 || lastToken == 115
                        || lastToken == 58
                        || (lastToken == 148 && identifierIsQName(m_accumulator))) {
                    // Name following a '$'
                    processVarname(tokenModel, offset);
                } else {
                    offset = processIdentifierNoLookback(tokenModel, offset, next);
                }
            } else {
                offset = processIdentifierNoLookback(tokenModel, offset, next);
            }
        }

        return offset;
    }

    /**
     * Flushes the pending token, then reads the accumulated word alone: a keyword that may be
     * extended becomes the new pending token, a legal keyword is emitted, and anything else is
     * downgraded.
     */
    private int processPreviousAndNext(final TokenModel tokenModel, int offset, final char next)
        throws TLException
    {
        processPreviousToken(m_previousToken, next, tokenModel);

        // Here the accumulator itself is the lookup key.
        Token tempToken = (Token)NAME_MAP.get(m_accumulator);
        if (tempToken != null) {
            tempToken = (Token)tempToken.clone();
            tempToken.setPosition(m_accumulator.getOffset());
            m_previousToken.set(tempToken, m_currentLine, m_currentLineStart);
            final int tokenType = m_previousToken.getType();
            if (isLookbackToken(tokenType)) {
                m_lookback = true;
            } else {
                // Not ambiguous
                if (XQueryStateTable.isLegalToken(tokenType, m_currentState) ) {
                    final int tempOffset = m_previousToken.getPosition();
                    processTransition(tokenType,tempOffset,tokenModel);
                    add(tokenModel, m_previousToken, tempOffset, m_currentLine, m_currentLineStart);
                    m_inRename = (tokenType == XQueryTokens.RENAME.getType()
                            || m_inRename);
                } else {
                    offset = downgradeIdentifier(tokenModel, next, m_accumulator, offset);
                }
                resetLookback();
            }
        } else {
            offset = downgradeIdentifier(tokenModel, next, m_accumulator, offset);
            resetLookback();
        }
        return offset;
    }

    /**
     * Clears both lookback flags and empties the pending compound.
     */
    private void resetLookback()
    {
        m_lookback = false;
        m_lookbackWS = false;
        m_previousToken.reset();
    }

    /**
     * Returns to what a fresh run needs: an empty state stack, DEFAULT state, no identifier,
     * nothing pending and no rename in progress. Line counters are not touched here; the public
     * lexx resets them.
     */
    private final void reset()
    {
        while (!m_stateStack.isEmpty()) {
            m_stateStack.pop();
        }
        // Restore the current states
        //
        m_currentState = XQueryStates.DEFAULT;
        m_accumulator.reset();
        resetLookback();
        m_inRename = false;
    }

    /**
     * Checks that symbol is legal in the current state and applies its transition. An illegal
     * symbol adds a one-character ERROR token at offset, runs errorRecover and returns false; with
     * recovery off it reports a fatal error naming the symbol and the previous token. A legal one
     * pops or pushes states, moves on and returns true, and callers that test the result add their
     * token only then.
     */
    private boolean processTransition(final int symbol, final int offset,
            final TokenModel tokenModel) throws TLException
    {
        if (!XQueryStateTable.isLegalToken(symbol,m_currentState)) {
            if (m_attemptRecover) {
                Token error = (Token)XQueryTokens.ERROR.clone();
                error.value = m_statement.getSubSequence(offset, offset+1);
                add(tokenModel, error, offset, m_currentLine, m_currentLineStart, offset, offset+1);
                errorRecover(offset,symbol);
                return false;
            } else {
                final StaticContext sc = StaticContext.getInstance();
                final Token previous = tokenModel.getLastToken();
                String name;
                // Symbols 22 and 215 get fixed names in the message; the others take the type name
                // from SYMBOL_MAP.
                if (symbol == 22) {
                    name="QName/NCName/Char";
                } else if (symbol == 215) {
                    name="QName/NCName";
                } else {
                    name=((Token)SYMBOL_MAP.get(new Integer(symbol))).getTypeName();
                }
                sc.fatal(StaticException.invalidTokenSequence(
                    name,
                    previous.getTypeName(),
                    previous.getValue().toString(),
                    m_currentLine+1,
                    m_currentLineStart-1));
            }
        }
        final Transition transition = XQueryStateTable.getTransition(symbol, m_currentState);

        // On a pop with nothing pushed, symbol 107 gets an ERROR token and a message with line and
        // column; other symbols are logged unless they are 110 or 111.
        if (transition.m_pop) {
            if (m_stateStack.isEmpty()) {
                final StaticContext sc = StaticContext.getInstance();
                if (symbol == 107) {
                    final Token error = (Token)XQueryTokens.ERROR.clone();
                    error.value = m_statement.getSubSequence(offset, offset+1);
                    add(tokenModel, error, offset, m_currentLine, m_currentLineStart, offset, offset+1);
                    XqException xqexception =
                        StaticException.lexxingStatesConsumedOnRbrace(
                            offset,
                            m_currentLine+1,
                            offset-m_currentLineStart+1);
                    xqexception.setLexicalOffsets(offset, offset+1);
                    sc.log(1,xqexception);
                } else if (symbol != 110
                        && symbol != 111) {
                    sc.log(1,StaticException.lexxingStatesConsumed(offset+1));
                }
            }
            m_currentState = m_stateStack.pop();
        } else {
            // m_pushState is pushed before DEFAULT, so when both are pushed DEFAULT is popped
            // first and m_pushState after it.
            if (transition.m_push)
            {
                m_stateStack.push(transition.m_pushState);
            }
            if (transition.m_xDefault)
            {
                m_stateStack.push(XQueryStates.DEFAULT);
            }
            m_currentState = transition.m_nextState;
        }
        // The flag latches: leaving FUNCDEF does not clear it, only handleLeftBrace does.
        m_functionDef = (m_currentState == XQueryStates.FUNCDEF) || m_functionDef;

        return true;
    }

    /**
     * Marks in m_accumulator the run of letters, digits, '_', '-', '.' and ':' starting at offset,
     * and returns the offset of its last character; no token is made here. A '::' ends the run
     * before its first colon, so for 'a::b' at 0 only 'a' is marked and 0 is returned. In
     * XML_COMMENT or EXPR_COMMENT the run also stops at a '--' followed by '>' or '}'.
     */
    protected int matchIdentifier(int offset)
    {
        char next;
        final int length = m_length;

        final int startingOffset = offset;
        // The caller has already checked the first character; from here next is the character at
        // offset.
        next = m_statement.charAt(offset);
        while (offset < length && (Character.isLetterOrDigit(next)
                || next == 0x5f // '_'
                || next == 0x2d // '-'
                || next == 0x2e // '.'
                || next == 0x3a)) { // ':'
            if (next == ':') {
                final char nextChar = next(offset);
                if (nextChar == ':') {
                    break;
                }
            }
            if (next == '-') {
                final char nextChar = next(offset);
                if (nextChar == '-') {
                    final char nextNextChar = next(offset+1);

                    // Stop before a '-->' or '--}' that closes a comment
                    if ((m_currentState == XQueryStates.XML_COMMENT
                            && nextNextChar == '>')
                            || (m_currentState == XQueryStates.EXPR_COMMENT
                                && nextNextChar == '}')) {
                        offset--;
                        break;
                    }
                }
            }
            next = next(offset);
            offset++;
        }
        // The loop stops one past the run, hence the step back before the view is set.
        offset--;
        m_accumulator.retarget(startingOffset,offset - startingOffset + 1);
        return offset;
    }

    /**
     * Reads a string literal whose opening quote is at offset-1, building the decoded text in
     * m_sharedStringBuffer: a doubled quote adds one quote, '&' goes through matchEntity, and a
     * newline is copied as written. At the closing quote it picks the token by state and pending
     * token and returns the closing quote's offset. For '"ab"' at 0 the text is 'ab', the token
     * spans 0 to 4, and 3 is returned.
     */
    protected int matchQuote(final char quoteType,
                final TokenModel tokenModel,
                int offset)
    throws TLException
    {
        char next;
        final int position = offset - 1;
        final int line = m_currentLine;
        final int lineStart = m_currentLineStart;

        // next starts as the first character inside the quotes.
        next = next(offset-1);
        while (offset < m_length) {
            if (next == quoteType) {
                char nextNext = next(offset);
                if (nextNext == quoteType) { // Escaped
                    m_sharedStringBuffer.append(next);
                    offset++;
                } else {
                    // In a namespace declaration the literal is a STRING_LITERAL, after the
                    // pending token is flushed.
                    if (m_currentState == XQueryStates.NAMESPACE_DECL) {
                        processPreviousToken(m_previousToken, next, tokenModel);
                        processTransition(122, offset, tokenModel);
                        add(tokenModel,
                            XQueryTokens.STRING_LITERAL,
                            new NormalizedCompareCharArraySequence(m_sharedStringBuffer.toString()),
                            position,
                            line,
                            lineStart,
                            position,
                            offset+1);
                    }
                    else if (m_lookback && m_previousToken.getType() == 6
                            && XQueryStateTable.isLegalToken(7, m_currentState)) {
                        // After a pending token of type 6 the literal becomes AT_STRING_LITERAL,
                        // spanning from that token through the closing quote.
                        processTransition(7, offset, tokenModel);
                        add(tokenModel,
                            XQueryTokens.AT_STRING_LITERAL,
                            new NormalizedCompareCharArraySequence(m_sharedStringBuffer.toString()),
                            m_previousToken.getPosition(),
                            line,
                            lineStart,
                            m_previousToken.getPosition(),
                            offset+1);
                        resetLookback();
                    } else if (m_lookback && m_previousToken.getType() == -86
                            && XQueryStateTable.isLegalToken(146, m_currentState)) {
                        // A pending -86 token takes the literal as a further part and goes out as
                        // a copy retyped 146.
                        processTransition(146, offset, tokenModel);
                        m_previousToken.addTokenIndex(
                            position,
                            offset - position,
                            line, lineStart);
                        m_previousToken.setType(146, XQueryTokens.XQUERY_VERSION_STRING_LITERAL.getTypeName());
                        add(tokenModel, (Token)m_previousToken.clone(),
                            new NormalizedCompareCharArraySequence(m_sharedStringBuffer.toString()),
                            m_previousToken.getPosition(),
                            line,
                            lineStart,
                            m_previousToken.getPosition(),
                            offset+1);
                        resetLookback();
                    } else if (m_lookback && m_previousToken.getType() == -90
                            && XQueryStateTable.isLegalToken(272, m_currentState)) {
                        // A pending -90 token is not emitted yet: it takes the literal's text as
                        // value, is retyped -127 and records the content as a part, so
                        // handleLeftBrace can fold a following '{' or processPreviousToken can
                        // split it. For '"ab"' at 0 that part starts at 1 with length 2.
                        m_previousToken.setValue(new NormalizedCompareCharArraySequence(m_sharedStringBuffer.toString()));
                        m_previousToken.setType(-127, "binary StringLiteral");
                        m_previousToken.addTokenIndex(
                            position+1,
                            offset - position-1,
                            m_currentLine, m_currentLineStart);
                    } else {
                        processPreviousToken(m_previousToken, next, tokenModel);
                        processTransition(122, offset, tokenModel);
                        add(tokenModel, XQueryTokens.STRING_LITERAL, m_sharedStringBuffer.copy(false), position, line, lineStart, position, offset+1);
                    }
                    // Cleared so the next literal starts empty; the unterminated path below clears
                    // it too.
                    m_sharedStringBuffer.clear();
                    return offset;
                }
            } else if (next == '&') {
                offset = matchEntity(offset, m_sharedStringBuffer);
            } else if (next == NEWLINE.charAt(0) &&
                    matchPattern(offset-1, NEWLINE)) {
                final int newlineOffset = offset;
                m_currentLine++;
                m_currentLineStart = offset+NEWLINE.getLength();
                offset += NEWLINE.getLength()-1;
                // The newline is stored as written, and line counting moves on.
                m_sharedStringBuffer.append((Object)m_statement.subSequence(newlineOffset, offset+1));
            } else {
                m_sharedStringBuffer.append(next);
            }
            next = next(offset);
            offset++;
        }
        // No closing quote
        m_sharedStringBuffer.clear();
        // With no closing quote, the text from the opening quote on becomes an ERROR token and an
        // unmatched-quote message is logged at level 1.
        Token error = (Token)XQueryTokens.ERROR.clone();
        error.value = m_statement.getSubSequence(position, offset);
        add(tokenModel, error, position, m_currentLine, m_currentLineStart, position, offset);
        final StaticContext sc = StaticContext.getInstance();
        sc.log(1,LexxException.unmatchedQuote(position+1));
        return offset;
    }

    /**
     * Reads digits with at most one '.', allowed only before any exponent, and at most one 'e' or
     * 'E' with an optional sign; which of these appear decides between integer, decimal and
     * double. For '1.5e-3' at 0 the loop stops at 6 and steps back to 5, giving a six-character
     * double. Right after a '$' token, where symbol 143 is legal, a plain integer is a stream
     * number instead.
     */
    protected int matchNumberPattern(final char current, final TokenModel tokenModel, int offset)
        throws TLException
    {
        char next = current;
        final int position = offset;

        boolean bDecimalSeen = false;
        boolean bDoubleSeen  = false;
        while (offset < m_length) {   // Pull chars from inputstream
            if (Character.isDigit(next)) {
                ; // No action
            } else if (next  == '.' && !bDecimalSeen && !bDoubleSeen) {
                bDecimalSeen = true;
            } else if ((next == 'E' || next == 'e') && !bDoubleSeen) {
                bDoubleSeen = true;
                // The sign is skipped by advancing offset, so the next character read is the first
                // exponent digit.
                if (offset+1 < m_length) {
                    final char nextNext = m_statement.charAt(offset+1);
                    if (nextNext == '-' || nextNext == '+') {
                        offset++;
                    }
                }
            } else {
                break;
            }
            next = next(offset);
            offset++;
        }
        offset--;

        int lastTokenType = -1;
        if(!tokenModel.isEmpty()) {
            lastTokenType = tokenModel.getLastToken().getType();
        }

        // The ids are those handleDollar uses for its '$' forms.
        if (!tokenModel.isEmpty()
                 && (lastTokenType == 43
                     || lastTokenType == 60
                     || lastTokenType == 83
                     || lastTokenType == 115
                     || lastTokenType == 58)
                 && !bDoubleSeen && !bDecimalSeen
                 && XQueryStateTable.isLegalToken(143, m_currentState)) {
            // '$' followed by a stream number
            final int streamNum = Integer.parseInt(m_statement.getSubSequence(position, offset+1).toString());
            // Stream 0 is logged at level 2 and then added as an ERROR token with the digits as
            // its value.
            if (streamNum == 0) {
                StaticContext.getInstance().log(2,StaticException.illegalStreamZero());
            }
            processTransition(143, position, tokenModel);
            add(tokenModel,
                (streamNum == 0)?XQueryTokens.ERROR:XQueryTokens.STREAM_REF,
                new NormalizedCompareCharArraySequence(m_statement.getArray(),position,offset-position+1),position, m_currentLine, m_currentLineStart);
        } else {
            // The pending token is flushed only for an ordinary number, which then goes out as a
            // fresh token with its text as value.
            processPreviousToken(m_previousToken, next, tokenModel);
            final NormalizedCompareCharArraySequence value = new NormalizedCompareCharArraySequence(m_statement.getArray(), position, offset - position + 1);
            if (bDoubleSeen) {
                // Try double
                if (XQueryStateTable.isLegalToken(46, m_currentState)) {
                    processTransition(46, offset, tokenModel);
                    add(tokenModel, new DoubleToken(46, value, 0), value, position,  m_currentLine, m_currentLineStart);
                } else {
                    // Where this kind of number is not legal, it is downgraded like a name,
                    // becoming a name or character token according to the state.
                    downgradeIdentifier(tokenModel, next, value, position);
                }
            } else if (bDecimalSeen) {
                // Try decimal
                if (XQueryStateTable.isLegalToken(31, m_currentState)) {
                    processTransition(31, offset, tokenModel);
                    add(tokenModel, new DecimalToken(31, value, 0), value,position, m_currentLine, m_currentLineStart);
                } else {
                    downgradeIdentifier(tokenModel, next, value, position);
                }
            } else {
                // Try Integer
                if (XQueryStateTable.isLegalToken(76, m_currentState)) {
                    processTransition(76, offset, tokenModel);
                    add(tokenModel,
                        new IntegerToken(76, value, 0),
                        value,
                        position,
                        m_currentLine,
                        m_currentLineStart);
                } else {
                    downgradeIdentifier(tokenModel, next, value, position);
                }
            }
        }

        return offset;
    }

    /**
     * True for every negative type and for each positive type listed; these may still join what
     * follows, so they are held back instead of emitted.
     */
    private static final boolean isLookbackToken(final int symbol)
    {
        if (symbol < 0) return true;
        switch (symbol) {
        case 3:
        case 6:
        case 17:
        case 34:
        case 43:
        case 90:
        case 103:
        case 104:
        case 106:
        case 110:
        case 117:
        case 172:
        case 187:
        case 193:
        case 200:
        case 202:
        case 212:
        case 214:
        case 215:
        case 217:
        case 222:
        case 267:
        case 289:
        case 290:
            return true;
        default:
            return false;
        }
    }

    /**
     * Emits a held token once nothing more will join it. Compound types are split back into their
     * parts by index; a name part becomes a keyword where keywordOrDowngrade finds one legal, or a
     * name through downgradeIdentifier, and a whitespace part becomes an S token only in start or
     * end tags. Single keywords are emitted when legal and downgraded otherwise. m_lookback is
     * cleared first, so the downgrades called here do not flush again.
     */
    private void processPreviousToken(final CompoundToken token, final char next, final TokenModel tokenModel)
        throws TLException
    {
        if (!token.isSet()) {
            m_lookback = false;
            m_lookbackWS = false;
        } else {
            m_lookback = false;
            int type = token.getType();
            switch (type) {
            case -127: {
                // Flush the keyword and the string as separate identifiers
                final int binaryOffset = token.getOffset(0);
                final int binaryLength = token.getLength(0);
                final CharArrayReference binaryValue = m_statement.getSubSequence(binaryOffset, binaryOffset+binaryLength);
                final int stringOffset = token.getOffset(1);
                final int stringLength = token.getLength(1);
                final CharArrayReference stringValue = m_statement.getSubSequence(stringOffset, stringOffset+stringLength);
                // Reset before the downgrades, so the pending compound is empty while they run.
                token.reset();
                downgradeIdentifier(tokenModel, next, binaryValue, binaryOffset);
                downgradeIdentifier(tokenModel, next, stringValue, stringOffset);
                break;
            }
            case -117: {
                final int piOffset = token.getOffset(0);
                final int piLength = token.getLength(0);
                final CharArrayReference piValue = m_statement.getSubSequence(piOffset, piOffset+piLength);
                final int ncnameOffset = token.getOffset(1);
                final int ncnameLength = token.getLength(1);
                final CharArrayReference ncnameValue = m_statement.getSubSequence(ncnameOffset, ncnameOffset+ncnameLength);
                token.reset();
                downgradeIdentifier(tokenModel, next, piValue, piOffset);
                keywordOrDowngrade(tokenModel, next, ncnameValue, ncnameOffset);
                break;
            }
            case -115: {
                final int namespaceOffset = token.getOffset(0);
                final int namespaceLength = token.getLength(0);
                final CharArrayReference namespaceValue = m_statement.getSubSequence(namespaceOffset, namespaceOffset+namespaceLength);
                final int ncnameOffset = token.getOffset(1);
                final int ncnameLength = token.getLength(1);
                final CharArrayReference ncnameValue = m_statement.getSubSequence(ncnameOffset, ncnameOffset+ncnameLength);
                token.reset();
                downgradeIdentifier(tokenModel, next, namespaceValue, namespaceOffset);
                keywordOrDowngrade(tokenModel, next, ncnameValue, ncnameOffset);
                break;
            }
            case -87: {
                // With symbol 105 legal the pair stays one function-call token; otherwise it is
                // split into a QName and a '('.
                if (XQueryStateTable.isLegalToken(105, m_currentState)) {
                    final int position = token.getPosition();
                    processTransition(105, position, tokenModel);
                    final Token qnameLpar = XQueryTokens.QNAME_LPAR;
                    final int emptyOffset = token.getOffset(0);
                    final int emptyLength = token.getLength(0);
                    final int lparOffset = token.getOffset(1);
                    final int lparLength = token.getLength(1);
                    qnameLpar.set(token, m_statement.getSubSequence(emptyOffset, emptyOffset+emptyLength));
                    add(tokenModel, qnameLpar, position, m_currentLine, m_currentLineStart, emptyOffset, lparOffset+lparLength);
                    break;
                }
                // Split into a QName and a '('
                final int emptyOffset = token.getOffset(0);
                final int emptyLength = token.getLength(0);
                final CharArrayReference emptyValue = m_statement.getSubSequence(emptyOffset, emptyOffset+emptyLength);
                processTransition(104, emptyOffset, tokenModel);
                final Token qname = XQueryTokens.QNAME;
                add(tokenModel, qname, emptyValue, emptyOffset, m_currentLine, m_currentLineStart);
                final int lparOffset = token.getOffset(1);
                final int lparLength = token.getLength(1);
                final CharArrayReference lparValue = m_statement.getSubSequence(lparOffset, lparOffset+lparLength);
                processTransition(84, lparOffset, tokenModel);
                final Token lpar = XQueryTokens.LPAR;
                add(tokenModel, lpar, lparValue, lparOffset, m_currentLine, m_currentLineStart);
                break;
            }
            case -84: {
                final int defineOffset = token.getOffset(0);
                final int defineLength = token.getLength(0);
                final CharArrayReference defineValue = m_statement.getSubSequence(defineOffset, defineOffset+defineLength);
                final int varOffset = token.getOffset(1);
                final int varLength = token.getLength(1);
                final CharArrayReference varValue = m_statement.getSubSequence(varOffset, varOffset+varLength);
                token.reset();
                downgradeIdentifier(tokenModel, next, defineValue, defineOffset);
                downgradeIdentifier(tokenModel, next, varValue, varOffset);
                break;
            }
            case -53: {
                final int stableOffset = token.getOffset(0);
                final int stableLength = token.getLength(0);
                final CharArrayReference stableValue = m_statement.getSubSequence(stableOffset, stableOffset+stableLength);
                final int wsOffset = token.getOffset(1);
                final int wsLength = token.getLength(1);
                final CharArrayReference wsValue = m_statement.getSubSequence(wsOffset, wsOffset+wsLength);
                final int orderOffset = token.getOffset(2);
                final int orderLength = token.getLength(2);
                final CharArrayReference orderValue = m_statement.getSubSequence(orderOffset, orderOffset+orderLength);
                token.reset();
                downgradeIdentifier(tokenModel, next, stableValue, stableOffset);
                // Whitespace between the parts becomes a token only inside start or end tags;
                // elsewhere it is dropped.
                if (m_currentState == XQueryStates.START_TAG || m_currentState == XQueryStates.END_TAG) {
                    processTransition(144, wsOffset, tokenModel);
                    add(tokenModel, XQueryTokens.S, wsValue, wsOffset, m_currentLine, m_currentLineStart, wsOffset, wsOffset+wsLength);
                }
                downgradeIdentifier(tokenModel, next, orderValue, orderOffset);
                break;
            }
            case -29: {
                // Flush the element keyword, whitespace and QName
                final int elementOffset = token.getOffset(0);
                final int elementLength = token.getLength(0);
                final CharArrayReference elementValue = m_statement.getSubSequence(elementOffset, elementOffset+elementLength);
                final int wsOffset = token.getOffset(1);
                final int wsLength = token.getLength(1);
                final CharArrayReference wsValue = m_statement.getSubSequence(wsOffset, wsOffset+wsLength);
                final int qnameOffset = token.getOffset(2);
                final int qnameLength = token.getLength(2);
                final CharArrayReference qnameValue = m_statement.getSubSequence(qnameOffset, qnameOffset+qnameLength);
                token.reset();
                downgradeIdentifier(tokenModel, next, elementValue, elementOffset);
                if (m_currentState == XQueryStates.START_TAG || m_currentState == XQueryStates.END_TAG) {
                    processTransition(144, wsOffset, tokenModel);
                    add(tokenModel, XQueryTokens.S, wsValue, wsOffset, m_currentLine, m_currentLineStart, wsOffset, wsOffset+wsLength);
                }
                // The name part is emitted as a keyword when one legal here has that spelling, the
                // same rule keywordOrDowngrade applies.
                final Token secondToken = (Token)NAME_MAP.get(qnameValue);
                if (secondToken != null && XQueryStateTable.isLegalToken(secondToken.getType(), m_currentState)) {
                    processTransition(secondToken.getType(), qnameOffset, tokenModel);
                    addAbs(tokenModel, secondToken, qnameOffset, m_currentLine, qnameOffset - m_currentLineStart);
                    break;
                }
                downgradeIdentifier(tokenModel, next, qnameValue, qnameOffset);
                break;
            }
            case -28: {
                final int attributeOffset = token.getOffset(0);
                final int attributeLength = token.getLength(0);
                final CharArrayReference attributeValue = m_statement.getSubSequence(attributeOffset, attributeOffset+attributeLength);
                final int qNameOffset = token.getOffset(2);
                final int qNameLength = token.getLength(2);
                final CharArrayReference qNameValue = m_statement.getSubSequence(qNameOffset, qNameOffset+qNameLength);
                token.reset();
                downgradeIdentifier(tokenModel, next, attributeValue, attributeOffset);
                keywordOrDowngrade(tokenModel, next, qNameValue, qNameOffset);
                break;
            }
            case 3:
            case 6:
            case 17:
            case 26:
            case 34:
            case 90:
            case 104:
            case 110:
            case 113:
            case 114:
            case 117:
            case 192:
            case 193:
            case 200:
            case 202:
            case 212:
            case 214:
            case 215:
            case 217:
            case 222:
            case 228:
            case 267:
            case 289:
            case 290: {
                if (XQueryStateTable.isLegalToken(type, m_currentState)) {
                    // A pending 'as' that isValidUpdateAs accepts is retyped 228 before its
                    // transition.
                    if (type == XQueryTokens.AS.getType()
                        && isValidUpdateAs(tokenModel)) {
                        type = 228;
                        token.setType(228,token.getTypeName());
                    }
                    final int position = token.getPosition();
                    processTransition(type,position,tokenModel);
                    // addAbs keeps the line and column the token had when it was held.
                    addAbs(tokenModel, token, position, token.getLineNumber(), token.getLineOffset());
                    break;
                }
                // A keyword not legal here is read as a name instead.
                token.reset();
                downgradeIdentifier(tokenModel, next, new CharArraySequence(m_statement.getArray(),token.getPosition(),token.getValue().getLength()), token.getPosition());
                break;
            }
            // Type 187 is emitted spanning to the end of its second part when legal; otherwise
            // nothing is added for it.
            case 187:
                if (XQueryStateTable.isLegalToken(type, m_currentState)) {
                    final int position = token.getPosition();
                    final int onOffset = token.getOffset(1);
                    final int onLength = token.getLength(1);
                    processTransition(type,position,tokenModel);
                    add(tokenModel, token, position, m_currentLine, m_currentLineStart, position, onOffset + onLength);
                }
                break;
            default: {
                // Flush as an identifier, followed by any whitespace seen during lookback
                int wsOffset = 0;
                int wsLength = 0;
                final int valueLength = token.getLength(0);
                final int tokenLineOffset = token.getLineOffset();
                final int tokenLineNumber = token.getLineNumber();
                // The whitespace part is kept only when it was recorded during lookback and the
                // state is START_TAG.
                if (m_lookbackWS
                    && (m_currentState == XQueryStates.START_TAG
                    || m_currentState == XQueryStates.START_TAG)) {
                    wsOffset = token.getOffset(1);
                    wsLength = token.getLength(1);
                }
                token.reset();
                // process pre-WS token
                downgradeIdentifier(tokenModel, next, new CharArraySequence(m_statement.getArray(),token.getPosition(),token.getValue().getLength()), token.getPosition());
                // process WS
                if (m_lookbackWS
                    && (m_currentState == XQueryStates.START_TAG
                    || m_currentState == XQueryStates.START_TAG)) {
                    processTransition(144, wsOffset, tokenModel);
                    final IdentifierToken whitespace = (IdentifierToken)XQueryTokens.S.clone();
                    // The whitespace token's column is placed right after the name, from the
                    // name's column plus its length.
                    whitespace.setLineOffset(tokenLineOffset+valueLength);
                    whitespace.value = m_statement.getSubSequence(wsOffset, wsOffset+wsLength);
                    addAbs(tokenModel, whitespace, wsOffset, tokenLineNumber, whitespace.getLineOffset());
                }
                break;
            }
            } // Switch
            // Whatever the type, lookback ends here.
            resetLookback();
        } // Has previous token
    } // Process

    /**
     * The name after a keyword held for lookback: as for -29, a keyword legal here (such as
     * return after a step named attribute) stays a keyword; anything else is downgraded.
     */
    private void keywordOrDowngrade(final TokenModel tokenModel, final char next, final CharArrayReference value, final int offset)
        throws TLException
    {
        final Token token = (Token)NAME_MAP.get(value);
        if (token != null && XQueryStateTable.isLegalToken(token.getType(), m_currentState)) {
            processTransition(token.getType(), offset, tokenModel);
            // The column is taken relative to the current line start.
            addAbs(tokenModel, token, offset, m_currentLine, offset - m_currentLineStart);
            return;
        }
        downgradeIdentifier(tokenModel, next, value, offset);
    }

    /**
     * Downgrades an identifier into a QName, NCName or Char token, depending on what
     * is legal in the current state and what the characters qualify as.
     */
    private int downgradeIdentifier(final TokenModel tokenModel, final char next, final CharArrayReference bufValue, int offset)
        throws TLException
    {
        // Returns the offset to continue from, which moves only when a following '(' is taken into
        // a QNAME_LPAR token.
        final int bufOffset = bufValue.getOffset();
        final int bufLength = bufValue.getLength();
        int newLexicalEnd = -1;

        // A held token goes out first so tokens stay in text order.
        if (m_lookback) {
            processPreviousToken(m_previousToken, next, tokenModel);
        }
        char c = '\0';
        IdentifierToken iToken;

        if (m_currentState == XQueryStates.NAMESPACE_DECL
                && identifierIsNCName(bufValue)) {
            iToken = (IdentifierToken)XQueryTokens.NCNAME.clone();
        } else if (m_currentState == XQueryStates.FUNCDEF
                && identifierIsQName(bufValue)) {
            iToken = (IdentifierToken)XQueryTokens.QNAME.clone();
        } else if (XQueryStateTable.isLegalToken(104, m_currentState)
                && identifierIsQName(bufValue)) {
            if (XQueryStateTable.isLegalToken(105, m_currentState)) {
                // Look past whitespace for a '(' making this a function call
                int tempLine = m_currentLine;
                int tempLineOffset = m_currentLineStart;
                // The look-ahead starts right after the span and counts newlines into local
                // copies, which are committed only if the '(' is taken. For 'foo (' at 0 the '('
                // is found at 4, the token gets parts at 0 and 4, and 5 is returned.
                int tempOffset = bufOffset+bufLength;

                c = next(tempOffset-1);
                while (CharacterClasses.isWhitespace(c)) {
                    if (c == NEWLINE.charAt(0)
                        && matchPattern(tempOffset-1, NEWLINE)) {
                        tempLine++;
                        tempLineOffset = tempOffset+NEWLINE.getLength();
                        tempOffset += NEWLINE.getLength();
                    } else {
                        tempOffset++;
                    }
                    c = next(tempOffset-1);
                }

                // A '(' that opens a '(:' comment does not make a call here.
                if (c == '(' && next(tempOffset) != ':') {
                    iToken = (IdentifierToken)XQueryTokens.QNAME_LPAR.clone();
                    iToken.setMultiTokenInfo(new int[] { bufOffset, tempOffset},
                                             new int[] { bufLength, 1},
                                             new int[] { m_currentLine, tempLine },
                                             new int[] { m_currentLineStart, tempLineOffset } );
                    // The returned offset is one past the '(', and the lexical end matches it.
                    offset = tempOffset+1;
                    newLexicalEnd = offset;
                    m_currentLine = tempLine;
                    m_currentLineStart = tempLineOffset;
                } else {
                    iToken = (IdentifierToken)XQueryTokens.QNAME.clone();
                }
            } else {
                iToken = (IdentifierToken)XQueryTokens.QNAME.clone();
            }
        } else if (XQueryStateTable.isLegalToken(105, m_currentState)
                && identifierIsQName(bufValue)) {
            int tempLine = m_currentLine;
            int tempLineOffset = m_currentLineStart;
            // This look-ahead starts from the caller's offset rather than the span's end, and does
            // not test for '(:'.
            int tempOffset = offset;

            c = next(tempOffset-1);
            while (CharacterClasses.isWhitespace(c)) {
                if (c == NEWLINE.charAt(0)
                        && matchPattern(tempOffset-1, NEWLINE)) {
                    tempLine++;
                    tempLineOffset = tempOffset+NEWLINE.getLength();
                    tempOffset += NEWLINE.getLength();
                } else {
                    tempOffset++;
                }
                c = next(tempOffset-1);
            }

            if (c == '(') {
                iToken = (IdentifierToken)XQueryTokens.QNAME_LPAR.clone();
                iToken.setMultiTokenInfo(new int[] { bufOffset, tempOffset},
                        new int[] { bufLength, 1},
                        new int[] { m_currentLine, tempLine },
                        new int[] { m_currentLineStart, tempLineOffset } );
                offset = tempOffset+1;
                newLexicalEnd = offset;
                m_currentLine = tempLine;
                m_currentLineStart = tempLineOffset;
            } else {
                iToken = (IdentifierToken)XQueryTokens.QNAME.clone();
            }
        } else if (!XQueryStateTable.isLegalToken(215, m_currentState)
                || !identifierIsNCName(bufValue)) {
            // Each character is checked; one that isXQueryChar rejects is logged with a copy of
            // the query marked around offset, and the span still becomes a CHAR token.
            final int valueLength = bufValue.length();
            for (int i = 0; i < valueLength; i++) {
                final char charC = bufValue.charAt(i);
                if (!CharacterClasses.isXQueryChar(charC)) {
                    final StaticContext sc = StaticContext.getInstance();
                    final UnsyncStringBuffer unsyncStringBuffer
                        = new UnsyncStringBuffer(m_statement.getArray().length+8);
                    unsyncStringBuffer.append(m_statement.getArray(),0,offset);
                    unsyncStringBuffer.append(">>> ");
                    unsyncStringBuffer.append(charC);
                    unsyncStringBuffer.append(" <<<");
                    unsyncStringBuffer.append(m_statement.getArray(),offset+1,m_statement.getArray().length-offset-1);
                    sc.log(1, LexxException.unknownCharacter(unsyncStringBuffer.toString()));
                }
            }
            iToken = (IdentifierToken)XQueryTokens.CHAR.clone();
        } else {
            iToken = (IdentifierToken)XQueryTokens.NCNAME.clone();
        }

        // The value is a new view of the span over its own array.
        iToken.value = new NormalizedCompareCharArraySequence(bufValue.getArray(),bufOffset,bufLength);
        iToken.setPosition(bufOffset);

        processTransition(iToken.getType(),offset,tokenModel);
        // The lexical end is the span's end, or one past the '(' when a call was found.
        add(tokenModel, iToken, bufOffset, m_currentLine, m_currentLineStart, bufOffset, (newLexicalEnd==-1)?bufOffset+bufLength:newLexicalEnd);
        return offset;
    }

    /**
     * Accepts a name-start character followed by name characters with at most one colon, where the
     * character after the colon must also be a name start. 'a:b' passes, 'a::b' fails at the
     * second colon, 'a:1' fails at the '1', and 'a:' passes because nothing follows the colon.
     */
    private boolean identifierIsQName(final CharArrayReference identifier)
    {
        final int length = identifier.length();
        char c;

        boolean colonSeen = false;
        boolean prevColon = false;
        if (length > 0 && !CharacterClasses.isLegalNameStart(identifier.charAt(0))) {
            return false;
        } else {
            for (int i = 1; i < length; i++) {
                c = identifier.charAt(i);

                if (c == ':') {
                    if (colonSeen) {
                        return false;
                    }
                    colonSeen = true;
                    prevColon=true;
                } else if (prevColon) {
                    // The local part must start with a name start character
                    if (!CharacterClasses.isLegalNameStart(c)) {
                        return false;
                    }
                    prevColon=false;
                }
                else if (!CharacterClasses.isNameCharacter(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Like identifierIsQName, except that any colon after the first character fails.
     */
    private boolean identifierIsNCName(final CharArrayReference identifier)
    {
        final int length = identifier.length();
        char c;
        if (length > 0 && !CharacterClasses.isLegalNameStart(identifier.charAt(0))) {
            return false;
        } else {
            for (int i = 1; i < length; i++) {
                c = identifier.charAt(i);
                if (!CharacterClasses.isNameCharacter(c)) {
                    return false;
                } else if (c == ':') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Callers pass either a symbol id or the offending character widened to int, and both are
     * looked up as ids; a miss gives '<unknown char>' with length 1, a hit gives the type name and
     * the spelling's length. The message then goes to the other errorRecover.
     */
    private final void errorRecover(final int offset, final int symbol)
    throws TLException {
        final Token token;
        String name;
        int length;

        token = (Token)SYMBOL_MAP.get(new Integer(symbol));
        if (token == null) {
            name = "<unknown char>";
            length = 1;
        } else {
            name = token.getTypeName();
            final CharArrayReference value = token.getValue();
            length = value != null ? value.getLength() : 1;
        }

        // Column and line are one-based.
        final XqException xqe =
                    StaticException.generalLexxException(
                        name, offset-m_currentLineStart+1, m_currentLine+1);

        xqe.setLexicalOffsets(offset,length);
        errorRecover(offset,(StaticException)xqe);
    }

    /**
     * Logs the error at level 2, then runs m_errorLexxer over a throwaway model from the character
     * after offset in the current state. If that run throws, each state reachable from the current
     * one is tried from offset itself, and the first that scans through becomes the current state;
     * if none does, the error is logged again at level 1. The recovery tokens are discarded, so
     * only the state may change.
     */
    private final void errorRecover(final int offset, final StaticException se)
    throws TLException {
        // A failure inside a recovery run is thrown so the outer errorRecover's catch can move on
        // to its next candidate state.
        if (m_errorRecovering) {
            // Outer recovery in effect, rethrow the inner
            // recovery-related error rather than the original
            throw se;
        }
        m_errorRecovering = true;
        final StaticContext staticContext = StaticContext.getInstance();
        staticContext.log(2,se);

        // Created once and reused; it works on this scanner's statement.
        if (m_errorLexxer == null) {
            m_errorLexxer = new XQueryLexxer(m_statement);
        }

        final TokenModel errorTokenList = new TokenModel();

        try {
            // Continue at this state
            m_errorLexxer.lexx(errorTokenList,offset+1,m_currentState,true);
        } catch (StaticException se1) {
            // Fall back to transitions out of this state
            final int[] nextStates = XQueryStateTable.getNextStates(m_currentState);
            errorTokenList.clear();
            for (int i = 0; i < nextStates.length; i++) {
                try {
                    m_errorLexxer.lexx(errorTokenList,offset,nextStates[i],true);
                    m_currentState = nextStates[i];
                    return;
                } catch (StaticException se2) {
                    continue;
                }
            }
            // Attempt failed, log the original error
            final StaticContext sc = StaticContext.getInstance();
            sc.log(1,se);
        } finally {
            // Cleared whichever way the attempts end.
            m_errorRecovering = false;
        }
    }

    /**
     * Gathers element text from offset up to the next '<', a lone '{' or the end, and returns the
     * offset of that stopping character so the main switch reads it. '{{' and '}}' add one brace,
     * a lone '}' is logged and skipped, and newlines are kept as written. A reference ends the
     * text so far as a CHAR token and goes out as a separate CHAR_REF token holding the decoded
     * text.
     */
    private final int handleElementContent(final TokenModel tokenModel, int offset, char next)
    throws TLException
    {
        // Collect the next span of consecutive XML element content
        int startingOffset = offset;
        final int startingLine = m_currentLine;
        final int startingLineOffset = m_currentLineStart;
        CharArrayReference value;
        Token charToken;
        while (next != '\0' && next != '<') {  // END
            if (next == '{') {  // ESCAPED ('{{')
                if (match(offset, '{')) {
                    m_sharedStringBuffer.append('{');
                    offset++;
                } else {
                    break;
                }
            } else if (next == '}') {  // ESCAPED ('}}')
                if (match(offset, '}')) {
                    offset++;
                    m_sharedStringBuffer.append('}');
                } else {
                    final StaticContext staticContext = StaticContext.getInstance();
                    staticContext.log(2,LexxException.illegalElementContent(m_currentLine+1,offset-m_currentLineStart+1));
                }
            } else if (next == '&') {
                // Flush the text so far, then add the entity reference
                if (offset != startingOffset) {
                    // Text gathered before the '&' is flushed first so tokens keep text order.
                    processTransition(22, startingOffset, tokenModel);
                    add(tokenModel, XQueryTokens.CHAR, m_sharedStringBuffer.copy(true), startingOffset, startingLine, startingLineOffset, startingOffset,offset);
                }
                m_sharedStringBuffer.clear();
                offset = matchEntity(offset, m_sharedStringBuffer);
                // An unknown entity appends nothing, so no CHAR_REF is added for it.
                if (m_sharedStringBuffer.getLength() > 0) {
                    processTransition(23, startingOffset, tokenModel);
                    add(tokenModel, XQueryTokens.CHAR_REF, m_sharedStringBuffer.copy(true), startingOffset, startingLine, startingLineOffset, startingOffset,offset);
                    m_sharedStringBuffer.clear();
                }
                // The next text run starts after the reference's ';'.
                startingOffset = offset+1;
            } else if (next == NEWLINE.charAt(0) &&
                    matchPattern(offset-1, NEWLINE)) {
                m_sharedStringBuffer.append(
                        (Object)m_statement.subSequence(offset, offset+NEWLINE.length()));

                m_currentLine++;
                m_currentLineStart = offset+NEWLINE.getLength();
                offset += NEWLINE.getLength()-1;
            } else {
                m_sharedStringBuffer.append(next);
            }
            next = next(offset);
            offset++;
        }
        // Any trailing text is XML character data
        if (m_sharedStringBuffer.length() > 0) {
            value = m_sharedStringBuffer.copy(true);
            m_sharedStringBuffer.clear();
            processTransition(22, startingOffset, tokenModel);
            charToken = XQueryTokens.CHAR;
            add(tokenModel, charToken, value, startingOffset, startingLine, startingLineOffset, startingOffset,offset);
        }
        return offset;
    }

    /**
     * Gathers a double-quoted attribute value from offset up to its closing quote, a lone '{' or
     * the end, and returns the offset of the stopping character. A doubled quote and '{{' add one
     * character, '}}' adds one brace, references are decoded, and newlines, tabs and carriage
     * returns become spaces.
     */
    private final int handleQuoteAttributeContent(final TokenModel tokenModel, int offset, char next)
    throws TLException
    {
        // Collect the next span of consecutive attribute content
        final int startingOffset = offset;
        final int startingLine = m_currentLine;
        final int startingLineOffset = m_currentLineStart;
        Token charToken;
        while (next != '\0') {
            if (next == '"') {   // END: '""'
                if (match(offset, '"')) {
                    m_sharedStringBuffer.append(next);
                    offset++;
                } else {
                    break;
                }
            } else if (next == '{' || next == '}' && match(offset, '}')) {  // END ('{{'), ESCAPED ('}}')
                // Because && binds tighter than ||, this branch takes every '{' but a '}' only
                // when another '}' follows; a lone '{' ends the text, and a lone '}' falls to the
                // plain-text branch.
                if (match(offset, next)) {
                    m_sharedStringBuffer.append(next);
                    offset++;
                } else {
                    break;
                }
            } else if (next == '&') {
                offset = matchEntity(offset, m_sharedStringBuffer);
            } else if (next == NEWLINE.charAt(0) &&
                    matchPattern(offset-1, NEWLINE)) {
                m_currentLine++;
                m_currentLineStart = offset+NEWLINE.getLength();
                offset += NEWLINE.getLength()-1;
                // A newline written in an attribute value becomes a space.
                m_sharedStringBuffer.append(' ');
            } else {
                // So do a tab and a carriage return; characters from references stay as they are.
                m_sharedStringBuffer.append(next == '\t' || next == '\r' ? ' ' : next);
            }
            next = next(offset);
            offset++;
        }

        // Any text is Char sequences, and also any matched entities come out through
        // the pattern matching as undifferentiated chars at this point

        if (startingOffset != offset) {
            // The token carries the decoded text and spans the raw characters from startingOffset
            // up to the stopping character.
            processTransition(22, startingOffset, tokenModel);
            charToken = XQueryTokens.CHAR;
            add(tokenModel, charToken, m_sharedStringBuffer.copy(false), startingOffset, startingLine, startingLineOffset, startingOffset,offset);
        }
        m_sharedStringBuffer.clear();
        return offset;
    }

    /**
     * The apostrophe counterpart of handleQuoteAttributeContent, ending at an apostrophe that is
     * not doubled.
     */
    private final int handleApostropheAttributeContent(final TokenModel tokenModel, int offset, char next)
    throws TLException
    {
        // Collect the next span of consecutive attribute content
        final int startingOffset = offset;
        final int startingLine = m_currentLine;
        final int startingLineOffset = m_currentLineStart;
        Token charToken;
        while (next != '\0') {
            if (next == '\'') {  // '\'\''
                if (match(offset, '\'')) {
                    m_sharedStringBuffer.append(next);
                    offset++;
                } else {
                    break;
                }
            } else if (next == '{' || next == '}' && match(offset, '}')) {  // END ('{{'), ESCAPED ('}}')
                if (match(offset, next)) {
                    m_sharedStringBuffer.append(next);
                    offset++;
                } else {
                    break;
                }
            } else if (next == '&') {
                offset = matchEntity(offset, m_sharedStringBuffer);
            } else if (next == NEWLINE.charAt(0) &&
                    matchPattern(offset-1, NEWLINE)) {
                m_currentLine++;
                m_currentLineStart = offset+NEWLINE.getLength();
                offset += NEWLINE.getLength()-1;
                // A newline written in an attribute value becomes a space.
                m_sharedStringBuffer.append(' ');
            } else {
                // So do a tab and a carriage return; characters from references stay as they are.
                m_sharedStringBuffer.append(next == '\t' || next == '\r' ? ' ' : next);
            }
            next = next(offset);
            offset++;
        }

        // Any text is Char sequences, and also any matched entities come out through
        // the pattern matching as undifferentiated chars at this point

        if (startingOffset != offset) {
            processTransition(22, startingOffset, tokenModel);
            charToken = XQueryTokens.CHAR;
            add(tokenModel, charToken, m_sharedStringBuffer.copy(false), startingOffset, startingLine, startingLineOffset, startingOffset,offset);
        }
        m_sharedStringBuffer.clear();
        return offset;
    }

    /**
     * Decodes the reference whose '&' is at offset into the buffer and returns the offset of its
     * ';'. The five predefined names are tried first, then '&#' with hex or decimal digits, which
     * CharReferenceDecoder converts. For '&lt;' at 0 the result is 3; for '&#x41;' at 0 the digits
     * end at 4, the reference text runs from 0 to 6, and 5 is returned. An unknown name or a bad
     * digit is logged and offset comes back unchanged, so only the '&' is consumed.
     */
    private int matchEntity(int offset, final UnsyncStringBuffer unsyncStringBuffer)
             throws TLException {
        // One past the '&', used for the column in messages.
        final int originalOffset = offset+1;
        if (matchPattern(offset, GT_LITERAL)) {
            unsyncStringBuffer.append('>');
            offset+=GT_LITERAL.length();
        } else if (matchPattern(offset, AMP_LITERAL)) {
            unsyncStringBuffer.append('&');
            offset+=AMP_LITERAL.length();
        } else if (matchPattern(offset, QUOT_LITERAL)) {
            unsyncStringBuffer.append('"');
            offset+=QUOT_LITERAL.length();
        } else if (matchPattern(offset, APOS_LITERAL)) {
            unsyncStringBuffer.append('\'');
            offset+=APOS_LITERAL.length();
        } else if (matchPattern(offset, LT_LITERAL)) {
            unsyncStringBuffer.append('<');
            offset+=LT_LITERAL.length();
        } else if(match(offset, '#')) {
            // Character reference: '&#x...;' or '&#...;'
            int current = offset+1;
            char c;
            if (match(current, 'x')) {
                current++;
                c = next(current);
                // An invalid digit is logged and ends the reference, as an unknown entity does.
                while (c != ';') {
                    if (CharacterClasses.isHexidecimalCharacter(c)) {
                        current++;
                        c = next(current);
                    } else {
                        final StaticContext staticContext = StaticContext.getInstance();
                        staticContext.log(2,LexxException.illegalElementContent(m_currentLine+1,originalOffset-m_currentLineStart));
                        return offset;
                    }
                }
            } else {
                c = next(current);
                while (c != ';') {
                    if (c >= '0' && c <= '9') {
                        current++;
                        c = next(current);
                    } else {
                        final StaticContext staticContext = StaticContext.getInstance();
                        staticContext.log(2,LexxException.illegalElementContent(m_currentLine+1,originalOffset-m_currentLineStart));
                        return offset;
                    }
                }
            }
            // current is on the last digit, so current+2 ends the text just after the ';'.
            final CharArrayReference charRef = m_statement.getSubSequence(offset, current+2);
            unsyncStringBuffer.append(
                    CharReferenceDecoder.convertRefsToLiterals(charRef));
            current++;
            // Leaves offset on the ';'.
            offset = current;
        } else {
            // Illegal entity
            final StaticContext staticContext = StaticContext.getInstance();
            staticContext.log(2,LexxException.illegalElementContent(m_currentLine+1,originalOffset-m_currentLineStart));
        }
        return offset;
    }
}
