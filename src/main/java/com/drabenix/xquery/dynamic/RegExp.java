package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.regexp.RegularMatchState;
import com.drabenix.util.regexp.ReplacementPattern;
import com.drabenix.util.regexp.compile.CompileException;
import com.drabenix.validation.facets.simple.XSDInt;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.DynamicException;

/**
 * Static helpers behind fn:matches and fn:replace: matching, replacement, and compiling patterns,
 * flags and replacement strings. This class is never instantiated.
 */
public final class RegExp
{
    /**************************************************************************\
     *                          Interface Functions                           *
    \**************************************************************************/

    /**
     *  fn:matches($input as xs:string?, $pattern as xs:string) as xs:boolean
     *
     *  Returns true if the input string matches the regular expression
     *  supplied as pattern; otherwise returns false.
     *
     * @param  input      The xs:string? to check to see if it matches the
     *                    regular expression.
     * @param  expression The compiled regular expression that the input is
     *                    to be compared against.
     *
     * @return xs:boolean value that indicates if the input string matches
     *         the regular expression.
     */
    public final static XSBoolean matches
    ( XSString input
    , RegularExpression expression
    )
    {
        assert input != null
        : "RegExp::matches(): input is null.";
        assert expression != null
        : "RegExp::matches(): expression is null.";
        assert expression.isCompiled()
        : "RegExp::matches(): expression is not compiled.";

        // An empty input is matched as the null reference. This lets patterns that accept the
        // empty string still match an empty sequence.
        return expression.matchSubString(input.isEmpty()
                                         ? CharArrayReference.NULL_REFERENCE
                                         : input)
               ? XSBoolean.TRUE
               : XSBoolean.FALSE;
    } // end matches(XSString,RegularExpression)

    /**
     *  fn:replace as xs:string
     *
     *  The function returns the xs:string that is obtained by replacing each
     *  non-overlapping substring of $input that matches the given $pattern with
     *  an occurrence of the $replacement string.
     *
     *  The $replacement string can contain references to captured substrings in
     *  "$" notation - "\" can also be used to escape these and other special
     *  characters.
     *
     * @param  result             Reference to receive the result.
     * @param  input              The xs:string to search.
     * @param  regularMatchState  The state that receives the match positions.
     * @param  regularExpression  The compiled regular expression that the
     *                            input is to be compared against.
     * @param  replacementPattern The pattern used to build the replacement.
     *
     * @return A reference to the result object.
     */
    public final static XSString replace
    ( XSString result
    , XSString input
    , RegularMatchState regularMatchState
    , RegularExpression regularExpression
    , ReplacementPattern replacementPattern
    )
    {
        assert result != null
        : "RegExp::replace(): result is null.";
        assert input != null
        : "RegExp::replace(): input is null.";
        assert regularExpression != null
        : "RegExp::replace(): regularExpression is null.";
        assert regularExpression.isCompiled()
        : "RegExp::replace(): regularExpression is not compiled.";
        assert replacementPattern != null
        : "RegExp::replace(): replacementPattern is null.";

        // The pattern reads its captured groups from this match state, so it must be targeted
        // before any replace() call.
        replacementPattern.target(regularMatchState);
        // Each pass copies the text between the previous match end and the next match start, and
        // then the replacement. A match that ends where it began would make no progress;
        // checkMatchEmpty exists to rule out such patterns.
        int inputLength = input.length();

        // Each following match starts at the end index of the previous one.
        //
        for( int endIndex = 0
           ; endIndex < inputLength
             &&
             regularExpression.matchSubString(regularMatchState,input,endIndex,inputLength)
           ; endIndex = regularMatchState.getEndIndex()
           )
        {
            // Move the text up to the start of the match and then the
            // replacement into the pattern.
            //
            replacementPattern.append
            ( input
            , endIndex
            , regularMatchState.getStartIndex() - endIndex
            );

            replacementPattern.replace();
        }

        // construct() builds the final string, with the text after the last match.
        result.attach(replacementPattern.construct());
        return result;
    } // end replace(XSString,XSString,RegularMatchState,RegularExpression,ReplacementPattern)

    /**
     *  fn:replace($input, $pattern, $replacement) as xs:string, run by the
     *  query: the same as the call with empty flags.
     *
     * @param  result      Reference to receive the result.
     * @param  input       The xs:string to search.
     * @param  pattern     The regular expression.
     * @param  replacement The replacement string.
     *
     * @return A reference to the result object.
     */
    public final static XSString replace
    ( XSString result
    , XSString input
    , XSString pattern
    , XSString replacement
    )
    throws TLException
    {
        return replace(result,input,pattern,replacement,new XSString());
    } // end replace(XSString,XSString,XSString,XSString)

    /**
     *  fn:replace($input, $pattern, $replacement, $flags) as xs:string, run by
     *  the query: the pattern, flags and replacement are compiled on each call
     *  and reported to the running query's dynamic context.
     *
     * @param  result      Reference to receive the result.
     * @param  input       The xs:string to search.
     * @param  pattern     The regular expression.
     * @param  replacement The replacement string.
     * @param  flags       The flags of the regular expression.
     *
     * @return A reference to the result object.
     */
    public final static XSString replace
    ( XSString result
    , XSString input
    , XSString pattern
    , XSString replacement
    , XSString flags
    )
    throws TLException
    {
        QueryRuntime queryRuntime = DynamicContext.getInstance();
        RegularExpression regularExpression = compile("fn:replace",queryRuntime,pattern,flags);
        checkMatchEmpty("fn:replace",queryRuntime,regularExpression);
        return replace
        ( result
        , input
        , new RegularMatchState()
        , regularExpression
        , createReplacementPattern("fn:replace",queryRuntime,replacement)
        );
    } // end replace(XSString,XSString,XSString,XSString,XSString)

    /**
     *  Compile a regular expression and if there is a compilation error then
     *  a dynamic exception will be reported to the query runtime.
     *
     * @param  functionCall  The name of the function that is calling this
     *                       class to compile the regular expression.
     * @param  queryRuntime  The runtime data for this query used to report
     *                       errors.
     * @param  pattern       The regular expression to compile.
     * @param  flags         Option flags to be applied to the regular
     *                       expression engine.
     *
     * @return A regular expression that is compiled with the supplied
     *         flags.
     */
    public final static RegularExpression compile
    ( String functionCall
    , QueryRuntime queryRuntime
    , CharArrayReference pattern
    , CharArrayReference flags
    )
    throws TLException
    {
        assert functionCall != null
        : "RegExp::compile(): functionCall is null.";
        assert queryRuntime != null
        : "RegExp::compile(): queryRuntime is null.";
        assert pattern != null
        : "RegExp::compile(): pattern is null.";
        assert flags != null
        : "RegExp::compile(): flags is not compiled.";

        RegularExpression expression = new RegularExpression(pattern);
        try
        {
            // Flags are parsed before compiling. An invalid flag is reported through the runtime,
            // using the flags' own error rather than the pattern error.
            expression.compile(parseFlags(functionCall,queryRuntime,flags));
        }
        catch( CompileException compileException )
        {
            // The error is reported to the runtime, and thrown even where the runtime accepts it:
            // an uncompiled expression cannot be used.
            TLException error = DynamicException.invalidPattern
              ( pattern.toString()
              , functionCall
              , compileException.getAnnotatedForm()
              );
            queryRuntime.error(error);
            throw error;
        }
        return expression;
    } // end compile(String,QueryRuntime,CharArrayReference,CharArrayReference)

    /**
     *  Parse the flags supplied to a call to a function that requires regular
     *  expression parsing such as fn:matches.
     *
     * @param  functionCall  The name of the function that is calling this
     *                       parseFlags method.
     * @param  queryRuntime  The runtime data for the current query.
     * @param  flags         The sequence of characters representing the flags
     *                       that are to be parsed.
     *
     * @return The integer value of the parsed flags.
     */
    public final static int parseFlags
    ( String functionCall
    , QueryRuntime queryRuntime
    , CharArrayReference flags
    )
    throws TLException
    {
        assert functionCall != null
        : "RegExp::parseFlags(): functionCall is null.";
        assert queryRuntime != null
        : "RegExp::parseFlags(): queryRuntime is null.";
        assert flags != null
        : "RegExp::parseFlags(): flags is null.";
        
        // The base value 16 is always set; each known flag letter ORs in its own bit on top of it.
        // For example, "im" gives 16|4|2 = 22.
        int accumulatedFlags = 16;
        // Repeating a flag letter has no further effect, and an empty flags string yields just 16.
        for( int f = 0, flagsLen = flags.length()
           ; f < flagsLen
           ; ++f
           )
        {
            switch( flags.charAt(f) )
            {
                case 's':
                    accumulatedFlags|=1;
                    break;
                case 'm':
                    accumulatedFlags|=2;
                    break;
                case 'i':
                    accumulatedFlags|=4;
                    break;
                case 'x':
                    accumulatedFlags|=8;
                    break;
                default:
                    // Any character other than s, m, i or x is reported, naming the whole flags
                    // string.
                    queryRuntime.error
                    ( DynamicException.invalidPatternFlags
                      ( flags.toString()
                      , functionCall
                      )
                    );
            }
        }
        return accumulatedFlags;
    } // end parseFlags(String,QueryRuntime,CharArrayReference)

    /**
     *  Parse a replacement pattern finding components that need to be
     *  dynamically interpreted when replacing the matched input with the
     *  replacement expression.  For more information on how the replace
     *  method uses the replacement pattern to create a replacement string
     *  look at the ReplacementPattern class.
     *
     * @param  functionCall The name of the function that is calling this
     *                      createReplacementPattern method.
     * @param  queryRuntime The runtime data for the current query.
     * @param  replacement  The sequence of characters representing the
     *                      replacement expression that is to be parsed.
     *
     * @return The ReplacementPattern object that will be used by the
     *         replace method.
     */
    public final static ReplacementPattern createReplacementPattern
    ( String functionCall
    , QueryRuntime queryRuntime
    , CharArrayReference replacement
    )
    throws TLException
    {
        assert functionCall != null
        : "RegExp::createReplacementPattern(): functionCall is null.";
        assert queryRuntime != null
        : "RegExp::createReplacementPattern(): queryRuntime is null.";
        assert replacement != null
        : "RegExp::createReplacementPattern(): replacement is null.";
        
        ReplacementPattern pattern = new ReplacementPattern();
        char cChar
        ,    pChar;
        int  start = 0
        ,    end = replacement.length()
        ;

        // Text between escapes is added as static ranges. A "$n" reference becomes a dynamic part
        // holding the group number.
        for( int r = 0; r < end; ++r )
        {
            cChar = replacement.charAt(r);

            if( cChar == '\\' )
            {
                // Add everything from start up to the backslash to the
                // static portion of the replacement pattern.
                pattern.addStatic(replacement,start,r);
                // The next character must be a backslash or dollar sign; it
                // is then added as another static range.
                if( ++r < end )
                {
                    pChar = cChar;
                    cChar = replacement.charAt(r);
                    if( cChar == '\\' || cChar == '$' )
                    {
                        // Only the escaped character is added, so "\\$" contributes a literal "$".
                        pattern.addStatic(replacement,r,r+1);
                        start = r + 1;
                    }
                    else
                    {
                        queryRuntime.error
                        ( DynamicException.replacementPatternMismatch
                          ( replacement.toString()
                          , functionCall
                          , pChar
                          , cChar
                          )
                        );
                    }
                }
                else
                {
                    // A backslash as the last character has nothing to escape, so it is reported
                    // as truncated.
                    queryRuntime.error
                    ( DynamicException.replacementPatternTruncated
                      ( replacement.toString()
                      , functionCall
                      , cChar
                      )
                    );
                }
            }
            else if( cChar == '$' )
            {
                pattern.addStatic(replacement,start,r);
                if( ++r < end )
                {
                    cChar = replacement.charAt(r);
                    // A "$" must be followed by at least one digit. "$12" takes every digit that
                    // follows, giving group 12 rather than group 1 followed by a literal "2".
                    if( CharacterClasses.isDigit(cChar) )
                    {
                        // Scan until the character is not a digit
                        int sidx = r - 1;
                        while( ++r < end
                               && CharacterClasses.isDigit(replacement.charAt(r))
                             )
                        {
                        }

                        // The digits follow the '$' at sidx; the text resumes at r.
                        pattern.addDynamic
                        (XSDInt.parseInt(replacement,sidx+1,r-sidx-1));
                        start = r;
                        --r;
                    }
                    else
                    {
                        queryRuntime.error
                        ( DynamicException.replacementPatternMismatch
                          ( replacement.toString()
                          , functionCall
                          , '$'
                          , cChar
                          )
                        );
                    }
                }
                else
                {
                    // A trailing "$" with no digits after it is reported as truncated.
                    queryRuntime.error
                    ( DynamicException.replacementPatternTruncated
                      ( replacement.toString()
                      , functionCall
                      , cChar
                      )
                    );
                }
            }
        }
        pattern.addStatic(replacement,start,end);
        return pattern;
    } // end createReplacementPattern(String,QueryRuntime,CharArrayReference)
    
    /**
     *  Determine if the expression can be matched to the empty string.
     *
     * @param  functionCall     The name of the function that is calling this
     *                          checkMatchEmpty method.
     * @param  queryRuntime     The runtime data for the current query.
     *
     * @param  regularExpression  The compiled regular expression that is to
     *                          be checked for a match to empty.
     */
    public final static void checkMatchEmpty
    ( String functionCall
    , QueryRuntime queryRuntime
    , RegularExpression regularExpression
    )
    throws TLException
    {
        assert functionCall != null
        : "RegExp::checkMatchEmpty(): functionCall is null.";
        assert queryRuntime != null
        : "RegExp::checkMatchEmpty(): queryRuntime is null.";
        assert regularExpression != null
        : "RegExp::checkMatchEmpty(): regularExpression is null.";
    
        // Matching against the null (empty) reference shows whether the pattern accepts a
        // zero-length string. Such patterns are reported and thrown, as no match could advance.
        if( regularExpression.match(CharArrayReference.NULL_REFERENCE) )
        {
            TLException error = DynamicException.emptyMatchPattern
              ( regularExpression.toString()
              , functionCall
              );
            queryRuntime.error(error);
            throw error;
        }
    } // end checkMatchEmpty(String,QueryRuntime,RegularExpression)
    
    /**
     *  Construct a regular expression utility class.  Not publicly accessible as
     *  the only methods in this class are static.
     */
    private RegExp()
    {
    } // end RegExp()

} // end class RegExp
