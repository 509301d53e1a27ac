package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.error.XqException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.StaticContext;

import java.util.Iterator;

/**
 * Abstract implementation of a look-ahead LR parser for XQuery.
 *
 */
public abstract class
LALRParser
implements LanguageParser {
   /**
    * Rows shorter than this are scanned in a line; longer ones are searched by binary search.
    */
   private static final int SEARCH_THRESHOLD = 20;
   /**
    * Number of tokens read into the lookahead queue during error recovery.
    */
   protected static final int ERROR_SYNC_SIZE = 3;

   protected boolean m_doneParsing;
   protected int m_topOfStack;
   protected Iterator m_tokens;
   protected Stack m_parserStack;
   protected Symbol m_current;
   protected short m_actionTable[][];
   protected short m_reduceTable[][];
   protected short m_productionTable[][];

   // Error recovery stuff.
   protected Symbol m_lookahead[];
   protected int m_lookaheadPosition;

   protected CharArrayReference m_queryReference;
   
   /**
	 * Getter for the generated action table.
	 *
	 * @return action table
	 *
	 */
   protected abstract short[][] getActionTable();

   /**
	 * Getter for the generated reduce table.
	 *
	 * @return reduce table
	 *
	 */
   protected abstract short[][] getReduceTable();

   /**
	 * Getter for the generated production table.
	 *
	 * @return production table
	 *
	 */
   protected abstract short[][] getProductionTable();

   /**
	 * Getter for the generated start state.
	 *
	 * @return start state
	 *
	 */
   protected abstract int getStartState();

   /**
	 * Getter for the generated start production.
	 *
	 * @return production ID
	 *
	 */
   protected abstract int getStartProduction();

   /**
	 * Getter for the generated error symbol.
	 *
	 * @return error symbol ID
	 *
	 */
   public abstract int getErrorSymbol();

   /**
	 * Attempt to perform the specified production action.
	 *
	 * @param productionNumber index of the production action
	 *
	 * @return new parser symbol
	 *
	 * @throws Exception on processing semantic errors.
	 *
	 */
   protected abstract Symbol performAction(int productionNumber) throws Exception;

   /**
	 * Getter for the EOF symbol ID
	 *
	 * @return EOF symbol ID
	 *
	 */
   public abstract int getEOFSymbol();

   /**
	 * Getter for the number of tokens to shift onto the parser stack prior to error recovery.
	 *
	 * @return number of tokens in recovery vector
	 *
	 */
   protected int getErrorSyncSize() {
      return ERROR_SYNC_SIZE;
   }

   /**
	 * Return the next token in the token model.
	 *
	 * @return next token in the token model
	 *
	 */
   public Token nextSymbol() {
   	return ((Token)this.m_tokens.next());
   }

   /**
	 * Tokenize the query and return a token model.
	 *
	 * @param query the query
	 *
	 * @return tokenized version of the query.
	 *
	 */
   protected abstract TokenModel getTokens(CharArrayReference query) throws TLException;

   /**
    * Tables are fetched by calling subclass methods during construction, so those getters must not
    * depend on subclass fields set in its constructor.
    */
   public LALRParser() {
      this.m_doneParsing = false;
      this.m_parserStack = new Stack();

      this.m_actionTable = this.getActionTable();
      this.m_reduceTable = this.getReduceTable();
      this.m_productionTable = this.getProductionTable();
   }

   public void initialize() {
   }

   public void destroy() {
   }

   private TokenModel m_tokenModel = null;
   
   /**
	 * Parse the query.
	 *
	 * @param query the query
	 *
	 * @return parser result.
	 *
	 * @throws TLException on error.
	 *
	 */
   public final Object parse(CharArrayReference query) throws TLException {
      this.m_tokenModel = this.getTokens(query);
      return this.parse(query, this.m_tokenModel);
   }

   /**
	 * Parse the token model.
	 *
	 * @param query is the query.
	 * @param tokenModel is the model.
	 *
	 * @return parser result.
	 *
	 * @throws TLException on error.
	 *
	 */
   public final Object parse(CharArrayReference query, TokenModel tokenModel) throws TLException {
      assert query != null : "LALRParser::parse(): query is null.";
      assert tokenModel != null : "LALRParser::parse(): tokenModel is null.";

      // A copy is kept so later changes to the caller's reference do not affect the stored query.
      this.m_queryReference = query.copy(true);

      Object result;
      Symbol lhs = null;
      this.m_tokens = tokenModel.iterator();
      this.m_tokenModel = tokenModel;

      Token lastSymbol = null;
      Token currentSymbol = this.nextSymbol();

      StaticContext sc = StaticContext.getInstance();

      this.m_parserStack.clear();
      // The bottom symbol carries the start state; reductions below it would leave peek with
      // nothing to read.
      this.m_parserStack.push(new Symbol(0, this.getStartState()));
      this.m_topOfStack = 0;
      this.m_doneParsing = false;

      // ON BEGINNING TO PARSE
      while (!this.m_doneParsing) {
         int currentAction = this.getAction(((Symbol) this.m_parserStack.peek()).parseState, currentSymbol.symbol);

         if (currentAction > 0) {
            // Action codes are offset by one: a positive n shifts into state n - 1, and a negative
            // n reduces by production -n - 1, so 0 can mean error.
            currentSymbol.parseState = currentAction - 1;
            this.m_parserStack.push(currentSymbol);
            this.m_topOfStack++;
            lastSymbol = currentSymbol;
            currentSymbol = this.nextSymbol();

            // Parsing ends once the iterator yields null after a shift; the result is the last
            // reduced symbol.
            if (currentSymbol == null) {
               this.m_doneParsing = true;
            }
         } else if (currentAction < 0) {
            int noProduction = -currentAction - 1;

            try {
               lhs = this.performAction(noProduction);
            } catch (TLException tlException) {
            	// Errors from semantic actions are logged and parsing stops.
            	sc.log(1, tlException);
            	return null;
            } catch (Exception exception) {
            	if (sc.getErrorCount() > 0) {
            	}
            	XqException e = QueryException.queryTerminated(exception);
            	e.setLexicalOffsets(currentSymbol.m_left, currentSymbol.m_right);
            	sc.log(1, e);
            	return null;
            }

            // Each production row stores the left-hand symbol at index 0 and the handle length at
            // index 1.
            short lhsSymbolNumber = this.m_productionTable[noProduction][0];
            short handleSize = this.m_productionTable[noProduction][1];
            for (int i = 0; i < handleSize; i++) {
               this.m_parserStack.pop();
               this.m_topOfStack--;
            }
            // The goto state is looked up from the state exposed after popping the handle.
            currentAction = this.getReduce(((Symbol) this.m_parserStack.peek()).parseState, lhsSymbolNumber);

            lhs.parseState = currentAction;

            this.m_parserStack.push(lhs);
            this.m_topOfStack++;
         } else if (currentAction == 0) {
            this.m_current = currentSymbol;

            try {
               if (this.recoverError()) {
                  lhs = (Symbol) this.m_parserStack.peek();
                  currentSymbol = (Token) this.m_current;
                  if (currentSymbol == null) {
                     this.m_doneParsing = true;
                  }
               } else {
                  if (lastSymbol == null) {
                  	this.markTokenError(currentSymbol);
                  	throw ParseException.invalidStart(((CharSequence) currentSymbol.getValue()).toString(), currentSymbol.getTypeName(), currentSymbol.getLineNumber()+1, currentSymbol.getLineOffset()+1);
                  } else if ( currentSymbol.symbol == this.getEOFSymbol()) {
                  	XqException e = ParseException.invalidEnd(((CharSequence) lastSymbol.getValue()).toString(), lastSymbol.getTypeName(), lastSymbol.getLineNumber()+1, lastSymbol.getLineOffset()+1);
                  	e.setLexicalOffsets(lastSymbol.m_left, lastSymbol.m_right);
                  	sc.log(1, e);
                  	// At end of input the error is logged and parsing stops.
                  	return null;
                  }
      					this.markTokenError(currentSymbol);
                  XqException e = ParseException.invalidToken(((CharSequence) lastSymbol.getValue()).toString(), lastSymbol.getTypeName(), ((CharSequence) currentSymbol.getValue()).toString(), currentSymbol.getTypeName(), currentSymbol.getLineNumber()+1, currentSymbol.getLineOffset()+1);
                  e.setLexicalOffsets(currentSymbol.m_left, currentSymbol.m_right);
              		StaticContext.getInstance().log(1, e);
              		return null;
               }
            } catch (TLException tlException) {
            	sc.log(1, tlException);
            	return null;
            } catch (Exception exception) {
            	if (sc.getErrorCount() > 0) {
            	}
            	XqException e = QueryException.queryTerminated(exception);
            	e.setLexicalOffsets(currentSymbol.m_left, currentSymbol.m_right);
            	sc.log(1, e);
            	return null;
            }
         }
      }

      result = lhs.value;
   	return result;
   }

   private void markTokenError(Token token) {
   	// Every category of the bad token is overwritten with the value 13.
   	for ( int i=0; i<token.m_categories.length; i++) {
   		token.m_categories[i] = 13;
   	}
   }
   
   /**
	 * Method to perform a table-search for a parser action.
	 *
	 * @param parseState current parse state
	 * @param currentSymbol current symbol
	 *
	 * @return parser action
	 *
	 */
   protected final short getAction(int parseState, int currentSymbol) {
      short row[] = this.m_actionTable[parseState];

      // Short rows hold tag/action pairs, and a tag of -1 is a wildcard matching any symbol.
      if (row.length < SEARCH_THRESHOLD) {
         for (int i = 0; i < row.length; i++) {
            // The loop step and this i++ together move two entries per pass, leaving i on the
            // action of the pair.
            short tag = row[i++];

            if ((tag == currentSymbol) || (tag == -1)) {
               return row[i];
            }
         }
      } else {
         int first = 0;
         // Long rows hold sorted pairs and one trailing default, so with 7 entries there are 3
         // pairs and last is 2.
         int last = ((row.length - 1) >> 1) - 1;

         while (first <= last) {
            int i = (first + last) >> 1;
            int i2 = i << 1;
            if (currentSymbol == row[i2]) {
               return row[i2 + 1];
            } else if (currentSymbol > row[i2]) {
               first = i + 1;
            } else {
               last = i - 1;
            }
         }

         // the last entry holds the default action
         return row[row.length - 1];
      }

      return 0;
   }

   /**
	 * Method to perform a table-search for a parser reduction.
	 *
	 * @param parseState current parse state
	 * @param currentSymbol current symbol
	 *
	 * @return parser reduction
	 *
	 */
   protected final short getReduce(int parseState, int currentSymbol) {
      short row[] = this.m_reduceTable[parseState];

      // A missing row and a missing match both give -1.
      if (row == null) {
         return -1;
      }

      for (int i = 0; i < row.length; i++) {
         short tag = row[i++];

         if ((tag == currentSymbol) || (tag == -1)) {
            return row[i];
         }
      }

      return -1;
   }

   /**
	 * Build a parser table from a packed character array split over several strings.
	 *
	 * @param strings is the packed table.
	 *
	 * @return parser table, or null if the packed data is malformed.
	 *
	 */
   protected static short[][] unpackFromStrings(String strings[]) {
      int length = 0;
      for (int i = 0; i < strings.length; i++) {
         length += strings[i].length();
      }

      char[] core = new char[length];
      length = 0;
      for (int i = 0; i < strings.length; i++) {
         int l = strings[i].length();
         strings[i].getChars(0, l, core, length);
         length += l;
      }

      int p;
      // The first two chars hold the row count as high and low 16 bits; each row then starts with
      // its length in the same two-char form.
      int size = (core[0] << 16) | core[1];
      
      short[][] table = new short[size][];
      try {
      	for (int i = 0, c = 2; i < size; i++) {
		        // Java evaluates left to right, so the first c++ reads the high half.
		        p = (core[c++] << 16) | core[c++];
		        table[i] = new short[p];
		        for (int j = 0; j < p; j++) {
		           // Chars are cast to short, so values above 32767 become negative, as negative
		           // actions need.
		           table[i][j] = (short) core[c++];
		        }
	   		}
      } catch (Throwable e) {
      	// Any malformed input, including running past the array, gives null instead of a thrown
      	// error.
      	e.printStackTrace();
      	return null;
      }

      return (table);
   }

    // Error Recovery Section
    //
    //  On an error the parse stack is popped until a state is found that can shift the
    // error symbol.  Then ERROR_SYNC_SIZE tokens are read into a lookahead queue and the
    // parser tries to reach an accept state on a virtual stack.  While this fails, the
    // queue is advanced by one token until the end of input is reached.  On success the
    // lookahead tokens are parsed on the real stack.
   
   private boolean recoverError() throws Exception {
      boolean retVal = false;

      // STEP 2: pop the parse stack into an error state if it exists
      if (this.findRecoveryConfig()) {
         // STEP 3: set up the lookahead queue
         {
            // Fills the queue starting from the token that caused the error.
            this.readLookahead();

            // STEP 4: Fast Forward
            //           Attempt to reach an accept state with the lookahead tokens.
            //           If this fails, drop one token and try again until end of file.
            retVal = true;
            // Each failed attempt drops the oldest token and reads one more; recovery fails once
            // the first queued token is EOF.
            while (!this.tryParseAhead()) // program in fast forward mode
            {
               // check for illegal end of file...
               if (this.m_lookahead[0].symbol == this.getEOFSymbol())
               {
                  retVal = false;
                  break;
               }

               this.restartLookahead();
            }

            if (retVal) {
               this.parseLookahead();
            }
         }
      }

      return retVal;
   }

   // STEP 3 TOP: this goes down the parse stack until a state is found that can shift
   //             the error symbol.
   //             current token is not used (doesn't prompt token read)
   protected boolean findRecoveryConfig() {
      // Left and right are read before popping, and left moves down with each pop so the error
      // span covers the discarded symbols.
      int right = ((Symbol) this.m_parserStack.peek()).right;
      int left = ((Symbol) this.m_parserStack.peek()).left;

      do {
         if (this.shiftUnderError()) {
            short action = this.getAction(((Symbol) this.m_parserStack.peek()).parseState,
					 this.getErrorSymbol());

            // This error symbol is built but never pushed, so the stack stays at the state that
            // can shift the error symbol.
            Symbol error = new Symbol(this.getErrorSymbol(), left, right);
            error.parseState = action - 1;
            error.usedByParser = true;
            return true;
         }

         left = ((Symbol) this.m_parserStack.pop()).left;
      } while (!this.m_parserStack.isEmpty());

      return false;
   }

   // STEP 4 TOP
   private void readLookahead() throws Exception {
      // The queue length comes from getErrorSyncSize, so subclasses can resize it.
      this.m_lookahead = new Symbol[this.getErrorSyncSize()];

      for (int i = 0; i < this.m_lookahead.length; i++) {
         this.m_lookahead[i] = this.m_current;
         this.m_current = this.nextSymbol();
      }

      this.m_lookaheadPosition = 0;
   }

   private Symbol currentErrorToken() {
      // Returns null once the queue is used up, and callers read .symbol from it directly.
      return (this.m_lookaheadPosition < this.m_lookahead.length) ? this.m_lookahead[this.m_lookaheadPosition]
				  : null;
   }

   // STEP 3 Service function for Step 3
   private final boolean shiftUnderError() {
      return (this.getAction(((Symbol) this.m_parserStack.peek()).parseState, this.getErrorSymbol())
		  > 0);
   }

   // STEP 5 TOP
   private void restartLookahead() throws Exception {
      for (int i = 1; i < this.m_lookahead.length; i++) {
         this.m_lookahead[i - 1] = this.m_lookahead[i];
      }

      this.m_lookahead[this.m_lookahead.length - 1] = this.m_current;
      this.m_current = this.nextSymbol();
      this.m_lookaheadPosition = 0;
   }

   // STEP 4 service routine
   //    An attempt is made to reach an accept state.  If the accept state is reached, true is
   // returned; running out of lookahead tokens or an error returns false.
   //    m_current is not used, m_lookahead is used.
   private boolean tryParseAhead() throws Exception {
      // Trial parsing runs on a virtual copy so failed attempts leave the real stack as it was.
      VirtualParseStack vstack = new VirtualParseStack(this.m_parserStack);

      while (true) {
         int action = this.getAction(vstack.getTopOfStack(), this.currentErrorToken().symbol);

         // if it is a shift??
         if (action > 0) {
            // shift the token onto vstack
            vstack.push(action - 1);

            // Using up the queue before accepting counts as failure.
            if (++this.m_lookaheadPosition >= this.m_lookahead.length) {
               return false;
            }
         }

         // if it a reduce
         else if (action < 0) {
            int noProduction = -action - 1;

            // if it is accept
            if (noProduction == this.getStartProduction()) {
               return true;
            }

            short lhsSymbol = this.m_productionTable[noProduction][0];
            short handleSize = this.m_productionTable[noProduction][1];

            while (handleSize-- > 0) {
               vstack.pop();
            }

            action = this.getReduce(vstack.getTopOfStack(), lhsSymbol);
            vstack.push(action);
         }

         // if its error
         else {
            return false;
         }
      }
   }

   private void parseLookahead() throws Exception {
      Symbol lhs = null;

      this.m_lookaheadPosition = 0;

      while (!this.m_doneParsing) {
         int action = this.getAction(((Symbol) this.m_parserStack.peek()).parseState,
					       this.currentErrorToken().symbol);

         // if it is a shift??
         if (action > 0) {
            // shift the token onto the parser stack
            Symbol current = this.currentErrorToken();
            current.parseState = action - 1;
            current.usedByParser = true;
            this.m_parserStack.push(current);

            // Parsing the queued tokens for real stops once the queue runs out, and normal parsing
            // resumes with m_current.
            if (++this.m_lookaheadPosition >= this.m_lookahead.length) {
               return;
            }
         }

         // if it a reduce
         else if (action < 0) {
            int noProduction = -action - 1;
            lhs = this.performAction(noProduction);

            short lhsSymbol = this.m_productionTable[noProduction][0];
            short handleSize = this.m_productionTable[noProduction][1];

            while (handleSize-- > 0) {
               this.m_parserStack.pop();
            }

            action = this.getReduce(((Symbol) this.m_parserStack.peek()).parseState, lhsSymbol);

            lhs.parseState = action;
            lhs.usedByParser = true;
            this.m_parserStack.push(lhs);
         }
         // if two errors in a row
         else {
            // A second error right after recovery ends parsing, since reportFatalError always
            // throws.
            this.reportFatalError("Syntax error", lhs);

            return;
         }
      }
   }

   /**
	 * Report an unrecoverable error and stop parsing.
	 *
	 * @param message is the error message.
	 * @param info is the offending token.
	 *
	 * @throws Exception always.
	 *
	 */
   protected void reportFatalError(String message, Object info) throws Exception {
      // The flag is set before reporting so nothing can resume parsing after the throw.
      this.m_doneParsing = true;
      this.reportError(message, info);

      throw new Exception("Can't recover from previous error(s).");
   }

   /**
	 * Report an error. Does nothing by default.
	 *
	 * @param message is the error message.
	 * @param info is the offending token.
	 *
	 */
   protected void reportError(String message, Object info) {
   }

   /**
    * Getter for the Token Model.
    *
    * @return Token Model object
    *
    */
   public final TokenModel getTokenModel() {
      return this.m_tokenModel;
   }

   /**
	 * Load the specified class by name.
	 *
	 * @param className fully qualified class name
	 *
	 * @return class
	 *
	 */
   static Class loadClass(String className) {
      try {
      	return Class.forName(className);
      } catch (ClassNotFoundException e) {
      	// A missing class is rethrown as an Error, so callers do not have to declare it.
      	throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
