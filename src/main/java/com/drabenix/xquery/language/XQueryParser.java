package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.ArgumentVariable;
import com.drabenix.xquery.compile.AttributeExpression;
import com.drabenix.xquery.compile.CastExpression;
import com.drabenix.xquery.compile.ConstructorExpression;
import com.drabenix.xquery.compile.ElementExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.ExternalVariableExpression;
import com.drabenix.xquery.compile.FLWRExpression;
import com.drabenix.xquery.compile.ForExpression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.FunctionDefinition;
import com.drabenix.xquery.compile.IfExpression;
import com.drabenix.xquery.compile.InternalVariable;
import com.drabenix.xquery.compile.KindTestStep;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.NameTestStep;
import com.drabenix.xquery.compile.NamespaceExpression;
import com.drabenix.xquery.compile.NodeList;
import com.drabenix.xquery.compile.OrderByExpression;
import com.drabenix.xquery.compile.PathExpression;
import com.drabenix.xquery.compile.PredicatedExpression;
import com.drabenix.xquery.compile.PrimaryStep;
import com.drabenix.xquery.compile.ProtoNode;
import com.drabenix.xquery.compile.QuantifiedExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.SequenceExpression;
import com.drabenix.xquery.compile.SequenceProperties;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.Step;
import com.drabenix.xquery.compile.StepList;
import com.drabenix.xquery.compile.TextNodeExpression;
import com.drabenix.xquery.compile.TypeswitchClause;
import com.drabenix.xquery.compile.TypeswitchExpression;
import com.drabenix.xquery.compile.ValidateExpression;
import com.drabenix.xquery.compile.VariableExpression;
import com.drabenix.xquery.compile.functions.TIGCreateCollection;
import com.drabenix.xquery.compile.functions.TIGCreateGroup;
import com.drabenix.xquery.compile.types.ElementContext;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ResolvableItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.compile.types.TypeContext;
import com.drabenix.xquery.compile.types.UnresolvedItemType;
import com.drabenix.xquery.compile.types.UnresolvedRefinedItemType;
import com.drabenix.xquery.compile.update.AtomicUpdateExpression;
import com.drabenix.xquery.compile.update.PartialUpdateExpression;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The XQuery parser. It runs the tables that CUP builds from the grammar
 * <code>src/main/cup/XQuery.cup</code> (class <code>XQueryGrammar</code>) on the LALR driver of
 * {@link LALRParser}, and performs each production's semantic action through the grammar's
 * action code. The actions build the expression tree; prolog declarations go to the static
 * context. The result of a parse is the query body as a {@link Sequence}.
 */
public class XQueryParser extends LALRParser {

   /**
    * The name test that matches any name.
    */
   private static final CharArrayReference ANY_NAME = new CharString("*:*");

   /**
    * The text of the step that "//" stands for.
    */
   private static final CharArrayReference DESCENDANT_OR_SELF_NODE = new CharString("descendant-or-self::node()");

   /**
    * The local name of the function that joins the parts of an attribute value.
    */
   private static final CharArrayReference CONCAT = new CharString("concat");

   /**
    * The local names of the functions that turn an enclosed expression into attribute text.
    */
   private static final CharArrayReference STRING = new CharString("string");
   private static final CharArrayReference STRING_JOIN = new CharString("string-join");

   /**
    * The separator of the items of an enclosed expression in attribute text.
    */
   private static final CharArrayReference SPACE = new CharString(" ");

   /**
    * The local name of the variable bound to each item of an enclosed expression in attribute
    * text; it is not an NCName, so no query can name it.
    */
   private static final CharArrayReference ATTRIBUTE_ITEM = new CharString("#attribute-item");

   /**
    * The static context of the query being parsed.
    */
   private final StaticContext m_staticContext;

   /**
    * The generated grammar; it holds the tables and runs the semantic actions.
    */
   private final XQueryGrammar m_grammar;

   /**
    * The handle of the production being reduced, as the grammar's actions read it.
    */
   private final java.util.Stack m_handle = new java.util.Stack();

   /**
    * The update expressions built so far, and the FLWR and if expressions holding them.
    */
   private IdentityHashMap m_updates;

   /**
    * The index of the next external variable; indexes are dense from 0.
    */
   private int m_externalCount;

   /**
    * The nesting depth of the direct element constructor being parsed.
    */
   private int m_elementDepth;

   /**
    * Creates a parser for a query compiled in the given static context.
    *
    * @param sc the static context
    */
   public XQueryParser(StaticContext sc) {
      assert sc != null : "XQueryParser::XQueryParser(): sc is null.";
      m_staticContext = sc;
      m_grammar = new XQueryGrammar();
      m_grammar.m_owner = this;
      // The action code reaches this parser through m_owner, which is set before init_actions. The
      // tables are static fields of XQueryGrammar, so all parsers share them.
      m_grammar.init_actions();
      // Calling initialize again clears the update marks, the external-variable counter and the
      // element depth. Without it, a reused parser would go on numbering externals from the
      // previous query.
      initialize();
   }

   /**
    * Resets the state kept between the actions of one parse.
    */
   public void initialize() {
      // The map is keyed by identity, so two equal-looking expressions are never confused. Each
      // value is its own key, and only containsKey is read.
      m_updates = new IdentityHashMap();
      m_externalCount = 0;
      m_elementDepth = 0;
   }

   /**
    * @see LALRParser#getActionTable()
    */
   protected short[][] getActionTable() {
      return XQueryGrammar._action_table;
   }

   /**
    * @see LALRParser#getReduceTable()
    */
   protected short[][] getReduceTable() {
      return XQueryGrammar._reduce_table;
   }

   /**
    * @see LALRParser#getProductionTable()
    */
   protected short[][] getProductionTable() {
      return XQueryGrammar._production_table;
   }

   /**
    * @see LALRParser#getStartState()
    */
   protected int getStartState() {
      return m_grammar.start_state();
   }

   /**
    * @see LALRParser#getStartProduction()
    */
   protected int getStartProduction() {
      return m_grammar.start_production();
   }

   /**
    * @see LALRParser#getErrorSymbol()
    */
   public int getErrorSymbol() {
      return XQuerySymbols.error;
   }

   /**
    * @see LALRParser#getEOFSymbol()
    */
   public int getEOFSymbol() {
      return XQuerySymbols.EOF;
   }

   /**
    * @see LALRParser#getTokens(CharArrayReference)
    */
   protected TokenModel getTokens(CharArrayReference query) throws TLException {
      TokenModel model = new TokenModel();
      // The lexxer takes the offsets of its sub-sequences as token positions, so it reads a copy
      // whose sub-sequences share its array (an UnsyncStringBuffer's sub-sequences are copies).
      new XQueryLexxer(new CharString(query.getArray(), query.getOffset(), query.getLength())).lexx(model);
      return model;
   }

   /**
    * Performs the semantic action of a production. The handle (and the symbol below it, which
    * empty productions read for their position) is copied from the parser stack for the
    * grammar's action code; terminals carry their Token as value. A TLException of an action is
    * logged here, so that the reduction still goes on with an empty value.
    *
    * @param productionNumber the production
    * @return the symbol of the reduced non-terminal
    * @throws Exception on an error other than a TLException
    */
   protected Symbol performAction(int productionNumber) throws Exception {
      // This copies the handle plus the one symbol below it, so an empty production still finds a
      // position. At the bottom of the stack there is no symbol below, hence the min. A handle of
      // 3 symbols copies 4 symbols when the stack holds at least 4.
      final int handleSize = m_productionTable[productionNumber][1];
      final int count = Math.min(handleSize + 1, m_parserStack.getSize());

      m_handle.clear();
      // Symbols are pushed from deepest to top, so the top of m_handle is the last symbol of the
      // handle, at index size() - 1.
      for (int k = count - 1; k >= 0; k--) {
         Symbol symbol = (Symbol) m_parserStack.peek(k);
         // A shifted token is itself the value of its terminal.
         Object value = symbol instanceof Token ? symbol : symbol.value;
         m_handle.push(new java_cup.runtime.Symbol(symbol.symbol, symbol.m_left, symbol.m_right, value));
      }

      java_cup.runtime.Symbol result;
      try {
         result = m_grammar.do_action(productionNumber, m_grammar, m_handle, m_handle.size() - 1);
      } catch (TLException exception) {
         // A failed action is logged instead of thrown, so the parse goes on and later errors are
         // still reported. Exceptions other than TLException pass through. The result has a null
         // value and zero width at the end of the handle, so no lexical value is set on it below.
         m_staticContext.log(1, exception);
         java_cup.runtime.Symbol top = (java_cup.runtime.Symbol) m_handle.peek();
         result = new java_cup.runtime.Symbol(m_productionTable[productionNumber][0], top.right, top.right, null);
      }

      Object value = result.value;
      // Only a non-empty span gets text. A sequence or step keeps a lexical value its action has
      // already set, as flwor and quantified do. A proto node always takes the span of its
      // production.
      if (result.left < result.right) {
         if (value instanceof Sequence) {
            if (((Sequence) value).getLexicalValue() == null) {
               ((Sequence) value).setLexicalValue(lexical(result.left, result.right));
            }
         } else if (value instanceof Step) {
            if (((Step) value).getLexicalValue() == null) {
               ((Step) value).setLexicalValue(lexical(result.left, result.right));
            }
         } else if (value instanceof ProtoNode) {
            ((ProtoNode) value).setNodeLexicalValue(lexical(result.left, result.right));
         }
      }
      return new Symbol(m_productionTable[productionNumber][0], result.left, result.right, value,
                        result.left, result.right);
   }

   //------------------------------------------------------------------ names and literals

   /**
    * Returns the text of the query between two offsets.
    *
    * @param left the start offset
    * @param right the end offset
    * @return the text
    */
   CharArrayReference lexical(int left, int right) {
      final int length = m_queryReference.length();
      if (right > length) {
         right = length;
      }
      // Out-of-range offsets give empty text instead of an exception. With a query of length 3,
      // lexical(-1, 5) clamps right to 3 and left to 3, and lexical(2, 1) gives the empty text at
      // 1.
      if (left < 0 || left > right) {
         left = right < 0 ? 0 : right;
      }
      return m_queryReference.getSubSequence(left, right < left ? left : right);
   }

   /**
    * Resolves a lexical QName with the prefixes in scope.
    *
    * @param name the lexical QName
    * @param elementContext true to use the default element namespace for an unprefixed name
    * @return the QName
    * @throws TLException if the prefix is not declared
    */
   QName name(CharArrayReference name, boolean elementContext) throws TLException {
      // A colon at index 0 does not separate a prefix, so such a name stays whole as the local
      // name; with no colon, indexOf gives -1. "xs:int" gives prefix "xs" and local name "int".
      final int colon = name.indexOf(':');
      CharArrayReference prefix = colon > 0 ? name.getSubSequence(0, colon) : null;
      CharArrayReference local = colon > 0 ? name.getSubSequence(colon + 1, name.length()) : name;
      return m_staticContext.getNameTable().get(m_staticContext.resolve(prefix, elementContext), local);
   }

   /**
    * Resolves a lexical function name; an unprefixed name is in the default function namespace.
    *
    * @param name the lexical QName
    * @return the QName
    * @throws TLException if the prefix is not declared
    */
   QName functionName(CharArrayReference name) throws TLException {
      final int colon = name.indexOf(':');
      CharArrayReference prefix = colon > 0 ? name.getSubSequence(0, colon) : null;
      CharArrayReference local = colon > 0 ? name.getSubSequence(colon + 1, name.length()) : name;
      return m_staticContext.getNameTable().get(m_staticContext.resolveFunction(prefix), local);
   }

   /**
    * Makes an unresolved name, as name tests and node names keep it until the tree is resolved.
    *
    * @param name the lexical name, which may hold wildcards; null for any name
    * @return the name
    */
   XSQName xsqname(CharArrayReference name) {
      // A null name means any name, written *:*.
      CharArrayReference text = name == null ? ANY_NAME : name;
      return new XSQName(text.getArray(), text.getOffset(), text.getLength());
   }

   /**
    * @param name a lexical QName
    * @return a literal holding the unresolved name
    */
   Sequence qnameLiteral(CharArrayReference name) {
      Sequence literal = new LiteralExpression(xsqname(name));
      literal.setLexicalValue(name);
      return literal;
   }

   /**
    * @param value the text
    * @return a string literal
    */
   Sequence string(CharArrayReference value) {
      return new LiteralExpression(new XSString(value));
   }

   /**
    * @param value the text
    * @return a string literal whose lexical value is the text itself
    */
   Sequence text(CharArrayReference value) {
      Sequence literal = string(value);
      literal.setLexicalValue(value);
      return literal;
   }

   /**
    * @param token an integer literal
    * @return the literal
    */
   Sequence integer(Token token) {
      CharArrayReference text = token.getValue();
      return new LiteralExpression(new XSInteger(text.getArray(), text.getOffset(), text.getLength()));
   }

   /**
    * @param token a decimal literal
    * @return the literal
    * @throws TLException if the literal is not a decimal
    */
   Sequence decimal(Token token) throws TLException {
      XSDecimal value = new XSDecimal();
      value.attach(token.getValue());
      return new LiteralExpression(value);
   }

   /**
    * @param token a double literal
    * @return the literal
    * @throws TLException if the literal is not a double
    */
   Sequence doubleLiteral(Token token) throws TLException {
      XSDouble value = new XSDouble();
      value.attach(token.getValue());
      return new LiteralExpression(value);
   }

   /**
    * @param first some text
    * @param second more text
    * @return both texts joined
    */
   CharArrayReference concat(CharArrayReference first, CharArrayReference second) {
      // The joined text is a new string, not a view on the query, so query offsets do not apply to
      // it.
      return new CharString(first.toString() + second.toString());
   }

   /**
    * @param entity a predefined entity reference, such as "&amp;amp;", or its character
    * @return the character it stands for
    */
   String entity(CharArrayReference entity) {
      String text = entity.toString();
      // Text shorter than two characters, or not starting with &, is already the character.
      if (text.length() < 2 || text.charAt(0) != '&') {
         return text;
      }
      // Matching is by prefix, so a reference maps the same with or without its semicolon: "&amp;"
      // and "&amp" both give "&". Any other reference is returned unchanged.
      if (text.startsWith("&amp")) {
         return "&";
      } else if (text.startsWith("&lt")) {
         return "<";
      } else if (text.startsWith("&gt")) {
         return ">";
      } else if (text.startsWith("&quot")) {
         return "\"";
      } else if (text.startsWith("&apos")) {
         return "'";
      }
      return text;
   }

   /**
    * @param type a sequence type, or null
    * @return the type, or item()* if it is null
    */
   SequenceType orAny(SequenceType type) {
      // A missing type means item()*, which matches any sequence.
      return type == null ? new SequenceType(Item.ITEM, SequenceType.ZERO_OR_MORE) : type;
   }

   /**
    * @param sequence a sequence, or null
    * @return the sequence, or the empty sequence if it is null
    */
   Sequence orEmpty(Sequence sequence) {
      return sequence == null ? Expression.EMPTY : sequence;
   }

   //------------------------------------------------------------------ prolog

   /**
    * Binds the prefix of a schema or module import.
    *
    * @param prefix the prefix, NULL_REFERENCE for no prefix, or null for the default element
    * namespace
    * @param uri the target namespace
    * @throws TLException if the binding is not allowed
    */
   void importPrefix(CharArrayReference prefix, CharArrayReference uri) throws TLException {
      // There are three cases: null sets the default element namespace, NULL_REFERENCE binds
      // nothing, and any other value binds the prefix. NULL_REFERENCE is compared by identity.
      if (prefix == null) {
         m_staticContext.setDefaultElementNamespace(uri);
      } else if (prefix != CharArrayReference.NULL_REFERENCE) {
         m_staticContext.addPrefixMapping(prefix, uri);
      }
   }

   /**
    * Declares a global variable bound to an expression.
    *
    * @param name the lexical variable name
    * @param type the declared type, or null
    * @param value the bound expression
    * @throws TLException if the declaration is not allowed
    */
   void declareVariable(CharArrayReference name, SequenceType type, Sequence value) throws TLException {
      // A declared type wraps the value in a treat expression, so the bound value is checked
      // against that type.
      Sequence bound = type == null ? value : new CastExpression(CastExpression.TREAT, type, value, value.getLexicalValue());
      m_staticContext.setGlobalBinding(new InternalVariable(name(name, false), bound));
   }

   /**
    * Declares an external global variable.
    *
    * @param name the lexical variable name
    * @param type the declared type, or null
    * @throws TLException if the declaration is not allowed
    */
   void declareExternal(CharArrayReference name, SequenceType type) throws TLException {
      // The index is taken before the increment, so external variables get 0, 1, 2 in declaration
      // order.
      m_staticContext.setGlobalBinding(new ExternalVariableExpression(name(name, false), orAny(type), m_externalCount++));
   }

   /**
    * Declares a function, or adds an overload to a function of the same name.
    *
    * @param name the lexical function name
    * @param parameters the ArgumentVariables
    * @param returnType the declared return type, or null
    * @param body the function body
    * @throws TLException if the declaration is not allowed
    */
   void declareFunction(CharArrayReference name, ArrayList parameters, SequenceType returnType, Sequence body) throws TLException {
      QName qName = functionName(name);
      SequenceType returns = orAny(returnType);
      FunctionDefinition definition = m_staticContext.getFunctionDefinition(qName);
      // A second declaration of the same name adds an overload to the existing definition rather
      // than replacing it.
      if (definition != null) {
         definition.overload(returns, (ArgumentVariable[]) parameters.toArray(new ArgumentVariable[parameters.size()]), body);
      } else {
         m_staticContext.addFunctionDefinition(new FunctionDefinition(qName, parameters, body, returns));
      }
   }

   //------------------------------------------------------------------ expressions

   /**
    * @param expressions the expressions of a comma list
    * @return the only expression, a chain of updates when all are node updates, or a sequence
    *         expression of them all
    */
   Sequence sequence(ArrayList expressions) {
      // The list must hold at least one expression. A single expression is returned as it is,
      // without a sequence around it.
      if (expressions.size() == 1) {
         return (Sequence) expressions.get(0);
      }
      // One expression that is not a node update makes the whole list an ordinary sequence, even
      // when the others are updates.
      for (int i = 0; i < expressions.size(); i++) {
         if (!(expressions.get(i) instanceof PartialUpdateExpression)) {
            return new SequenceExpression(expressions);
         }
      }
      // A list of node updates is one complex update: the updates are chained after the first.
      PartialUpdateExpression first = (PartialUpdateExpression) expressions.get(0);
      for (int i = 1; i < expressions.size(); i++) {
         // The first update object is reused as the result. The later ones survive only through
         // their appended atomic updates: for u1, u2, u3 the result is u1 with u2 and then u3
         // chained.
         first.getAtomicUpdateExpression().append(((PartialUpdateExpression) expressions.get(i)).getAtomicUpdateExpression());
      }
      return first;
   }

   /**
    * Chains the for and let clauses of a FLWOR expression and sets its where, order by and
    * return parts.
    *
    * @param clauses the FLWRExpressions of the clauses
    * @param where the where expression, or null
    * @param orderBy the first order specification, or null
    * @param result the return expression
    * @param lexical the text of the whole expression
    * @return the FLWOR expression
    */
   Sequence flwor(ArrayList clauses, Sequence where, OrderByExpression orderBy, Sequence result, CharArrayReference lexical) {
      // The first clause is the outermost one and is returned, so clauses must hold at least one.
      FLWRExpression first = (FLWRExpression) clauses.get(0);
      first.setLexicalValue(lexical);
      for (int i = 1; i < clauses.size(); i++) {
         // Each later clause is handed to the first clause's setReturnExpression in source order.
         // The return expression is handed over last, after where and order by.
         first.setReturnExpression((Sequence) clauses.get(i));
      }
      if (where != null) {
         first.setWhereExpression(where);
      }
      if (orderBy != null) {
         first.setOrderByExpression(orderBy);
      }
      first.setReturnExpression(result);
      // This relies on bottom-up reduction: the return expression was reduced first, so its update
      // mark is already in the map. When the mark is there, every clause is marked, and the first
      // clause is registered so an enclosing FLWOR or if sees it.
      if (m_updates.containsKey(result)) {
         for (int i = 0; i < clauses.size(); i++) {
            ((FLWRExpression) clauses.get(i)).setUpdate(true);
         }
         m_updates.put(first, first);
      }
      return first;
   }

   /**
    * @param orderBy the first order specification
    * @param stable true for a stable order by
    */
   void stable(OrderByExpression orderBy, boolean stable) {
      orderBy.setIsStable(stable);
   }

   /**
    * Nests the bindings of a quantified expression.
    *
    * @param isSome true for some, false for every
    * @param bindings the QuantifiedExpressions of the bindings
    * @param satisfies the test
    * @param lexical the text of the whole expression
    * @return the outermost quantified expression
    */
   Sequence quantified(boolean isSome, ArrayList bindings, Sequence satisfies, CharArrayReference lexical) {
      Sequence result = satisfies;
      // Bindings nest from the last one inward. For "some $a in A, $b in B satisfies S", $b's
      // binding takes S, $a's binding takes $b's, and $a's is returned. Every binding gets the
      // same quantifier.
      for (int i = bindings.size() - 1; i >= 0; i--) {
         QuantifiedExpression binding = (QuantifiedExpression) bindings.get(i);
         binding.setQuantifier(isSome);
         binding.setSatisfies(result);
         result = binding;
      }
      // With no bindings, this would set the text on the satisfies expression itself.
      result.setLexicalValue(lexical);
      return result;
   }

   /**
    * Builds a typeswitch. The default clause is the last clause; it may bind a variable.
    *
    * @param operand the switched expression
    * @param clauses the case clauses
    * @param variable the variable of the default clause, or null
    * @param defaultValue the expression of the default clause
    * @return the typeswitch
    */
   Sequence typeswitch(Sequence operand, ArrayList clauses, QName variable, Sequence defaultValue) {
      // The default clause matches item()*, so it catches every value. It is appended after all
      // case clauses.
      clauses.add(new TypeswitchClause(orAny(null), defaultValue, variable));
      return new TypeswitchExpression(operand, clauses);
   }

   /**
    * @param test the condition
    * @param success the then branch
    * @param failure the else branch
    * @return the conditional, marked as an update if a branch is one
    */
   Sequence ifExpression(Sequence test, Sequence success, Sequence failure) {
      IfExpression result = new IfExpression(test, success, failure);
      // If either branch is an update, the conditional is one too. It is registered so enclosing
      // expressions see it.
      if (m_updates.containsKey(success) || m_updates.containsKey(failure)) {
         result.setUpdate(true);
         m_updates.put(result, result);
      }
      return result;
   }

   /**
    * @param validate the validate expression
    * @param operand the validated expression
    * @param lexical the text of the whole expression
    * @return the validate expression
    */
   Sequence validate(ValidateExpression validate, Sequence operand, CharArrayReference lexical) {
      validate.setValidate(operand);
      validate.setLexicalValue(lexical);
      return validate;
   }

   /**
    * Starts a schema context path.
    *
    * @param isType true if the path starts with a global type
    * @param name the first name, or null
    * @return the path: a Boolean (isType) followed by the names
    */
   ArrayList contextPath(Boolean isType, CharArrayReference name) {
      // Index 0 always holds the Boolean, and any names start at index 1, as validateContext and
      // nodeTest read them.
      ArrayList path = new ArrayList();
      path.add(isType);
      if (name != null) {
         path.add(name);
      }
      return path;
   }

   /**
    * @param name a name followed by a slash
    * @return the name alone
    */
   CharArrayReference stripSlash(CharArrayReference name) {
      int end = name.length();
      // This drops the trailing slash and any whitespace around it, so "a / " gives "a". A name
      // made only of slashes gives empty text.
      while (end > 0 && (name.charAt(end - 1) == '/' || CharacterClasses.isWhitespace(name.charAt(end - 1)))) {
         end--;
      }
      return name.getSubSequence(0, end);
   }

   /**
    * @param path a schema context path
    * @return a validate expression with that context
    */
   ValidateExpression validateContext(ArrayList path) {
      boolean isType = ((Boolean) path.get(0)).booleanValue();
      ArrayList context = new ArrayList();
      for (int i = 1; i < path.size(); i++) {
         XSQName step = xsqname((CharArrayReference) path.get(i));
         // Only the first name can be a type context, and only when the path starts with a type.
         // The path [true, T, a] gives TypeContext(T), ElementContext(a).
         context.add(i == 1 && isType ? (Object) new TypeContext(step) : new ElementContext(step));
      }
      ValidateExpression result = new ValidateExpression(false, context);
      result.setIsType(isType);
      return result;
   }

   /**
    * Builds an element or attribute test.
    *
    * @param nodeType 1 for elements, 2 for attributes
    * @param arguments the name (an XSQName, or a schema context path), the type name or null,
    * and whether the element is nillable
    * @return the test
    */
   ResolvableItemType nodeTest(int nodeType, Object[] arguments) {
      if (arguments[0] instanceof ArrayList) {
         ArrayList path = (ArrayList) arguments[0];
         boolean isType = ((Boolean) path.get(0)).booleanValue();
         ArrayList refinement = new ArrayList();
         for (int i = 1; i < path.size(); i++) {
            XSQName step = xsqname((CharArrayReference) path.get(i));
            refinement.add(i == 1 && isType ? (Object) new TypeContext(step) : new ElementContext(step));
         }
         // The node name is the last name of the path, and the whole path, last name included, is
         // the refinement.
         return new UnresolvedRefinedItemType(nodeType, xsqname((CharArrayReference) path.get(path.size() - 1)), refinement);
      }
      XSQName name = (XSQName) arguments[0];
      // The nillable flag in arguments[2] is read only when a type name is given.
      if (arguments[1] == null) {
         return new UnresolvedItemType(nodeType, name);
      }
      return new UnresolvedItemType(nodeType, name, xsqname((CharArrayReference) arguments[1]),
                                    ((Boolean) arguments[2]).booleanValue());
   }

   /**
    * @return the step descendant-or-self::node()
    */
   Step descendantOrSelf() {
      Step step = new KindTestStep(AxisTypes.DESCENDANT_OR_SELF, SimpleNode.NODE, null);
      step.setLexicalValue(DESCENDANT_OR_SELF_NODE);
      return step;
   }

   /**
    * @param axis the axis
    * @param test a kind test (ResolvableItemType) or a name test (XSQName)
    * @param predicates the predicates, or null
    * @return the step
    */
   Step step(int axis, Object test, ArrayList predicates) {
      if (test instanceof ResolvableItemType) {
         return new KindTestStep(axis, (ResolvableItemType) test, predicates);
      }
      return new NameTestStep(axis, (XSQName) test, predicates);
   }

   /**
    * Builds a relative path. A single filter step is its primary expression, with its
    * predicates if it has any; a leading filter step becomes the base of the path.
    *
    * @param steps the steps
    * @param left the start offset of the path
    * @param right the end offset of the path
    * @return the expression
    */
   Sequence relativePath(StepList steps, int left, int right) {
      // A path of one filter step is not a path. It gives its primary expression, wrapped only if
      // that step has predicates.
      if (steps.getSize() == 1 && steps.getFirst().getStepKind() == PrimaryStep.STEP_ID) {
         Step step = steps.getFirst();
         Sequence base = step.extractBase();
         ArrayList predicates = step.getPredicates();
         return predicates == null ? base : new PredicatedExpression(lexical(left, right), base, predicates, false);
      }
      PathExpression path = new PathExpression(steps, PathExpression.RELATIVE);
      path.extractBase();
      return path;
   }

   /**
    * @param name the lexical function name
    * @param arguments the arguments
    * @param left the start offset of the call
    * @param right the end offset of the call
    * @return the function call
    * @throws TLException if the prefix is not declared
    */
   Sequence functionCall(CharArrayReference name, ArrayList arguments, int left, int right) throws TLException {
      return new FunctionCallExpression(functionName(name), arguments, lexical(left, right));
   }

   /**
    * @param expression the expression of a transform
    * @return the expression, told it is a transform; as a transform updates a copy, it is no
    *         update of the expressions around it
    */
   Sequence transform(Sequence expression) {
      // Removing the mark keeps a transform from making an enclosing FLWOR or if into an update.
      // The transform itself is still told it updates.
      expression.tell(SequenceProperties.IS_TRANSFORM_UPDATE);
      m_updates.remove(expression);
      return expression;
   }

   /**
    * @param type the XQueryUpdate kind of the update
    * @param target the target nodes
    * @param content the new content
    * @param lexical the text of the update
    * @return the update expression
    */
   Sequence update(int type, Sequence target, Sequence content, CharArrayReference lexical) {
      AtomicUpdateExpression update = new AtomicUpdateExpression(type, target, content);
      update.setLexicalValue(lexical);
      Sequence result = new PartialUpdateExpression(update);
      // The mark lets flwor, ifExpression and transform find this update.
      m_updates.put(result, result);
      return result;
   }

   /**
    * Builds an administration statement: a call of its tig: function.
    *
    * @param function the name of the function
    * @param argument the name the statement acts on, passed as a string, or null for none
    * @param left the start offset of the statement
    * @param right the end offset of the statement
    * @return the function call
    */
   Sequence admin(QName function, CharArrayReference argument, int left, int right) {
      ArrayList arguments = new ArrayList();
      // A null argument gives a call with no arguments.
      if (argument != null) {
         arguments.add(text(argument));
      }
      return new FunctionCallExpression(function, arguments, lexical(left, right));
   }

   /**
    * @param localName the local name of a tig: function
    * @return the name of the function
    */
   QName tig(String localName) {
      return new QName(Namespaces.TIG_URI, new CharString(localName));
   }

   /**
    * Builds "create group name [with comment]", a call of tig:create-group(name, comment), or
    * "create collection name under database [using URI dataSource] [based on ...] [with
    * configuration]", a call of tig:create-collection(dataSource, name, database, (),
    * configuration) or of the create-collection-based-on function of its source.
    *
    * @param kind the CREATE_QNAME token, whose value is the word after "create"
    * @param name the name of the group or collection
    * @param database the database of a collection, or null for a group
    * @param dataSource the data source of a collection, or null for a group
    * @param source the function and its last arguments, as CollectionSource gives them, or null
    * @param with the comment of a group or the configuration of a collection
    * @param left the start offset of the statement
    * @param right the end offset of the statement
    * @return the function call
    * @throws ParseException if the word does not name what the statement creates
    */
   Sequence create(Token kind, CharArrayReference name, CharArrayReference database, Sequence dataSource,
                   ArrayList source, Sequence with, int left, int right)
      throws ParseException {
      // The word after "create" must fit the clauses found. "group" is allowed only without a
      // database and "collection" only with one; any other mix is a syntax error at the word.
      String word = kind.getValue().toString();
      ArrayList arguments = new ArrayList();
      QName function;
      if (database == null && word.equals("group")) {
         function = TIGCreateGroup.NAME;
         arguments.add(text(name));
         arguments.add(with);
      } else if (database != null && word.equals("collection")) {
         // remove(0) takes the function off the caller's list, leaving only the trailing
         // arguments. For a schema, source [f, sample, root] gives f(dataSource, name, database,
         // (), with, sample, root).
         function = source == null ? TIGCreateCollection.NAME : (QName) source.remove(0);
         arguments.add(dataSource);
         arguments.add(text(name));
         arguments.add(text(database));
         arguments.add(Expression.EMPTY);
         arguments.add(with);
         if (source != null) {
            arguments.addAll(source);
         }
      } else {
         ParseException e = ParseException.invalidToken("create", "TERMINAL", word, kind.getTypeName(),
                                                        kind.getLineNumber() + 1, kind.getLineOffset() + 1);
         // The offsets mark the word itself, not the whole statement.
         e.setLexicalOffsets(kind.m_left, kind.m_right);
         throw e;
      }
      return new FunctionCallExpression(function, arguments, lexical(left, right));
   }

   /**
    * @param kind "xml", "dtd" or "schema": what a collection is based on
    * @param sample the sample document, DTD or schema
    * @param root the root element's name of a schema, or null
    * @return the create-collection-based-on function, then its arguments after the configuration
    */
   ArrayList source(String kind, Sequence sample, Sequence root) {
      ArrayList source = new ArrayList();
      // For example, kind "xml" gives tig:create-collection-based-on-xml.
      source.add(tig("create-collection-based-on-" + kind));
      source.add(sample);
      if (root != null) {
         source.add(root);
      }
      return source;
   }

   /**
    * Builds "create|alter|drop data source prefix:name [with configuration]", a call of
    * tig:create-data-source(name, adapter, configuration, ()), tig:alter-data-source(adapter,
    * name, configuration, ()) or tig:drop-data-source(adapter, name): the prefix names the URI of
    * the data source's adapter.
    *
    * @param verb "create", "alter" or "drop"
    * @param name the lexical QName of the data source
    * @param configuration the configuration, or null for "drop"
    * @param left the start offset of the statement
    * @param right the end offset of the statement
    * @return the function call
    * @throws TLException if the prefix is not declared
    */
   Sequence dataSource(String verb, CharArrayReference name, Sequence configuration, int left, int right)
      throws TLException {
      QName resolved = name(name, false);
      // A name without a namespace gives NULL_REFERENCE as the adapter text.
      CharArrayReference adapter = resolved.getNamespaceURI() == null ?
         CharArrayReference.NULL_REFERENCE : resolved.getNamespaceURI();
      ArrayList arguments = new ArrayList();
      arguments.add(text(adapter));
      // For create, the name goes before the adapter: (name, adapter, configuration, ()). For
      // alter, it stays after the adapter. Drop has no configuration and gets only (adapter,
      // name).
      arguments.add(verb.equals("create") ? 0 : 1, text(resolved.getLocalName()));
      if (configuration != null) {
         arguments.add(configuration);
         arguments.add(Expression.EMPTY);
      }
      return new FunctionCallExpression(tig(verb + "-data-source"), arguments, lexical(left, right));
   }

   //------------------------------------------------------------------ constructors

   /**
    * A computed constructor's name given as a string literal is the name itself.
    *
    * @param name the name expression of a computed constructor
    * @return the name as an unresolved QName literal if it is a string literal, else the name
    * expression
    */
   Sequence nodeName(Sequence name) {
      // Only a literal of type id 48 is read as a lexical name. Its text is trimmed, so " a:b "
      // names a:b. The new literal keeps the lexical text of the original.
      if (name instanceof LiteralExpression && ((LiteralExpression) name).getValue().getTypeId() == 48) {
         Sequence result = qnameLiteral(Strings.trim(((LiteralExpression) name).getValue()));
         result.setLexicalValue(name.getLexicalValue());
         return result;
      }
      return name;
   }

   /**
    * @param node a node built by a computed constructor
    * @return the constructor
    */
   Sequence computed(Sequence node) {
      return new ConstructorExpression(new ProtoNode[] {(ProtoNode) node}, false);
   }

   /**
    * @param node a directly constructed comment or processing instruction
    * @return the constructor
    */
   Sequence direct(Sequence node) {
      return new ConstructorExpression(new ProtoNode[] {(ProtoNode) node}, true);
   }

   /**
    * @param nodes the nodes of a direct element, in document order
    * @return the constructor
    */
   Sequence direct(NodeList nodes) {
      ProtoNode[] list = new ProtoNode[nodes.getSize()];
      for (int i = 0; i < list.length; i++) {
         list[i] = nodes.getExpressionAt(i);
      }
      return new ConstructorExpression(list, true);
   }

   /**
    * Notes the start of a direct element constructor.
    */
   void enterElement() {
      // Each call must be matched by one call of element(), which decrements the depth;
      // attribute() reads the depth between the two.
      m_elementDepth++;
   }

   /**
    * Checks that an end tag closes the element its start tag opened.
    *
    * @param start the name token of the start tag
    * @param end the name token of the end tag
    * @throws ParseException if the names differ
    */
   void endTag(Token start, Token end) throws ParseException {
      // Names are compared as written, so <x:a>...</y:a> fails even when x and y bind the same
      // namespace.
      if (!start.getValue().toString().equals(end.getValue().toString())) {
         ParseException e = ParseException.invalidToken(start.getValue().toString(), start.getTypeName(),
                                                         end.getValue().toString(), end.getTypeName(),
                                                         end.getLineNumber() + 1, end.getLineOffset() + 1);
         e.setLexicalOffsets(end.m_left, end.m_right);
         throw e;
      }
   }

   /**
    * Builds the nodes of a direct element: the element itself at depth 0, then its attributes
    * and its content one level deeper, in document order.
    *
    * @param name the lexical element name
    * @param attributes the attribute nodes
    * @param content the content: text (CharArrayReference for character data, String for
    * decoded characters), child elements (NodeList) and other nodes (ProtoNode)
    * @return the nodes
    */
   NodeList element(CharArrayReference name, NodeList attributes, ArrayList content) {
      // Decrementing first gives the depth at which this element's attributes bound their prefixes
      // (m_elementDepth - 1 in attribute()). Exactly those bindings are unwound here.
      m_elementDepth--;
      m_staticContext.unwindActiveNamespaces(m_elementDepth);
      NodeList nodes = new NodeList();
      ElementExpression element = new ElementExpression(qnameLiteral(name), null);
      // Depths are relative to this element: the element node is 0, and its attributes and direct
      // content are 1. A child's nodes are shifted by one when the child is nested here, so a
      // grandchild's element node ends at 2.
      element.setDepth(0);
      // The validation messages name the element by its lexical value.
      element.setLexicalValue(name);
      nodes.addExpression(element);
      nodes.appendList(attributes);
      if (content != null) {
         StringBuffer text = null;
         boolean boundary = true;
         for (int i = 0; i < content.size(); i++) {
            Object part = content.get(i);
            // Adjacent character data and decoded characters merge into one text node.
            if (part instanceof CharArrayReference || part instanceof String) {
               if (text == null) {
                  text = new StringBuffer();
               }
               String value = part.toString();
               text.append(value);
               // A run stays boundary whitespace only while all its parts are undecoded
               // whitespace. A decoded character, even a space from a character reference, keeps
               // the run.
               if (boundary && (part instanceof String || !isWhitespace(value))) {
                  boundary = false;
               }
            } else {
               // Each child closes the text run before it, and that run may be null.
               addText(nodes, text, boundary);
               text = null;
               boundary = true;
               if (part instanceof NodeList) {
                  NodeList children = (NodeList) part;
                  for (int j = 0; j < children.getSize(); j++) {
                     ProtoNode child = children.getExpressionAt(j);
                     child.setDepth(child.getDepth() + 1);
                  }
                  nodes.appendList(children);
               } else {
                  ProtoNode node = (ProtoNode) part;
                  node.setDepth(1);
                  nodes.addExpression(node);
               }
            }
         }
         // This adds the text that follows the last child.
         addText(nodes, text, boundary);
      }
      return nodes;
   }

   /**
    * Adds a text node, unless the text is boundary whitespace that is stripped.
    */
   private void addText(NodeList nodes, StringBuffer text, boolean boundary) {
      // An empty run never makes a node. Boundary whitespace is dropped only when the static
      // context strips it; otherwise it is kept.
      if (text == null || text.length() == 0 || (boundary && m_staticContext.getXMLSpace() == StaticContext.STRIP)) {
         return;
      }
      CharArrayReference value = new CharString(text.toString());
      TextNodeExpression node = new TextNodeExpression(text(value));
      node.setDepth(1);
      node.setLexicalValue(value);
      nodes.addExpression(node);
   }

   /**
    * @return true if the text is all whitespace
    */
   private static boolean isWhitespace(String text) {
      for (int i = 0; i < text.length(); i++) {
         if (!CharacterClasses.isWhitespace(text.charAt(i))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Adds a direct attribute to its element's nodes. A namespace declaration attribute binds its
    * prefix for the element instead, and adds the element's namespace node.
    *
    * @param nodes the attribute nodes of the element
    * @param name the lexical attribute name
    * @param parts the parts of the value: String text and Sequence enclosed expressions
    * @param lexical the text of the attribute
    */
   void attribute(NodeList nodes, CharArrayReference name, ArrayList parts, CharArrayReference lexical) {
      String text = name.toString();
      // Namespace declarations are not attributes: they bind a prefix and add a namespace node
      // instead.
      if (text.equals("xmlns") || text.startsWith("xmlns:")) {
         StringBuffer uri = new StringBuffer();
         for (int i = 0; i < parts.size(); i++) {
            uri.append(parts.get(i).toString());
         }
         // The prefix is empty for the default namespace.
         CharArrayReference prefix = name.getSubSequence(text.length() > 6 ? 6 : 5, name.length());
         // The binding is made at the element's own depth, which element() unwinds when the
         // element closes.
         m_staticContext.addActiveNamespace(prefix, new CharString(uri.toString()), m_elementDepth - 1);
         // The element also gets the namespace node, which the namespace functions read and which
         // binds the prefix for the element and its content.
         NamespaceExpression namespace = new NamespaceExpression(qnameLiteral(prefix), text(new CharString(uri.toString())));
         namespace.setDepth(1);
         namespace.setLexicalValue(lexical);
         nodes.addExpression(namespace);
         return;
      }
      AttributeExpression attribute = new AttributeExpression(qnameLiteral(name), attributeValue(parts, lexical));
      attribute.setDepth(1);
      attribute.setLexicalValue(lexical);
      nodes.addExpression(attribute);
   }

   /**
    * Builds the value of a direct attribute: text parts become string literals, and several
    * parts are joined with fn:concat, each enclosed expression as its items' strings joined with
    * spaces.
    */
   private Sequence attributeValue(ArrayList parts, CharArrayReference lexical) {
      ArrayList values = new ArrayList();
      StringBuffer text = null;
      for (int i = 0; i < parts.size(); i++) {
         Object part = parts.get(i);
         if (part instanceof String) {
            if (text == null) {
               text = new StringBuffer();
            }
            text.append((String) part);
         } else {
            if (text != null) {
               values.add(text(new CharString(text.toString())));
               text = null;
            }
            values.add(joinedStrings((Sequence) part));
         }
      }
      // An empty value still gives one empty string literal, so a="" becomes "" with no concat
      // call.
      if (text != null || values.isEmpty()) {
         values.add(text(new CharString(text == null ? "" : text.toString())));
      }
      // A single part is used as it is. a="x{$e}y" becomes concat("x", joined $e, "y").
      if (values.size() == 1) {
         return (Sequence) values.get(0);
      }
      return new FunctionCallExpression(function(CONCAT), values, lexical);
   }

   /**
    * Builds fn:string-join(for $v in expression return fn:string($v), " "): the string an
    * enclosed expression gives in an attribute value or as a computed attribute's content.
    */
   Sequence joinedStrings(Sequence expression) {
      CharArrayReference lexical = expression.getLexicalValue();
      // Every enclosed expression binds this same variable name. The name is in the local
      // namespace and cannot be written in a query.
      QName variable = m_staticContext.getNameTable().get(Namespaces.LOCAL_URI, ATTRIBUTE_ITEM);
      Sequence item = new VariableExpression(variable);
      item.setLexicalValue(lexical);
      ArrayList argument = new ArrayList();
      argument.add(item);
      // This is for $v in expression return fn:string($v).
      ForExpression items = new ForExpression(variable, expression);
      items.setReturnExpression(new FunctionCallExpression(function(STRING), argument, lexical));
      items.setLexicalValue(lexical);
      ArrayList arguments = new ArrayList();
      arguments.add(items);
      arguments.add(text(SPACE));
      // Items are joined with one space, so (1, 2) gives "1 2", and an empty sequence gives the
      // empty string.
      return new FunctionCallExpression(function(STRING_JOIN), arguments, lexical);
   }

   /**
    * @param localName the local name of a built-in function
    * @return the name of the function
    */
   private QName function(CharArrayReference localName) {
      // Built-in functions are named in the fn namespace directly, so a default function namespace
      // declared in the query does not affect them.
      return m_staticContext.getNameTable().get(Namespaces.FN_URI, localName);
   }
}
