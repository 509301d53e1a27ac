package com.drabenix.xquery.compile.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.fulltext.FTUtility;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.fulltext.FullTextOperand;
import com.drabenix.xquery.plan.physical.sequence.SequenceBegin;
import com.drabenix.xquery.plan.physical.sequence.SequenceEnd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is designed for the Full Text match expressions that have not
 * been parsed/"broken up." For example, inputting the value
 * "love art poetry" recognizes that each of the words within the input
 * string should be evaluated with the ftcontainsOp.
 *
 */
public class FTMatchPhraseExpression extends FTSelectionExpression
{
	public static final int CLASS_ID = Expression.getUniqueClassId();

	public static final int ANY = 0;
	public static final int ALL = 1;
	public static final int PHRASE = 2;
	public static final int ANY_WORD = 3;
	public static final int ALL_WORD = 4;

	private final int m_anyAllOption;

	public FTMatchPhraseExpression(CharArrayReference stringLexical, String anyAllOption, Sequence expr)
	{
		super(stringLexical, expr);

		m_anyAllOption = interpretAnyAllOption(anyAllOption);
	}

	public FTMatchPhraseExpression(CharArrayReference stringLexical, Sequence expr)
	{
		this(stringLexical, null, expr);
	}

	public FTMatchPhraseExpression(FTMatchPhraseExpression cloneMe)
	{
		super(cloneMe);

		m_anyAllOption = cloneMe.m_anyAllOption;
	}

	public final int getClassId()
	{
		return CLASS_ID;
	}

	public Sequence simplify() throws TLException
	{
		// Account for match words separated by whitespace (i.e. "Rising sun" to
		// represent "Rising" and "sun"). If we find an operand with
		// multiple associated tokens, split that operand into N different
		// operands.

		Operand last = null;
		// Each operand's sequence is simplified. When the result holds several items, the operand
		// is replaced by one new operand per item, in order, spliced between last and
		// operand.m_next.
		for (Operand operand = m_headOperand; operand != null; operand = operand.m_next)
		{
			Sequence sequence = operand.m_sequence.simplify();
			final int wordCount = sequence.getCount();
			if (wordCount > 1)
			{
				Operand head = new Operand(sequence.itemAt(0));
				Operand tail = head;

				for (int i = 1; i < wordCount; ++i) {
					tail.m_next = new Operand(sequence.itemAt(i));
					tail = tail.m_next;
				}
				tail.m_next = operand.m_next;

				if (operand == m_headOperand)
				{
					m_headOperand = head;
				}
				else
				{
					assert last != null : "FTMatchPhraseExpression::simplify(): if we're not at the head, where are we?";
					last.m_next = head;
				}

				if (operand == m_tailOperand)
				{
					m_tailOperand = tail;
				}
				// Jump to the new tail so that the loop continues after it and later splices
				// link from the live list.
				operand = tail;
			}

			// Make sure that each token is recognized as an xs:string, and not some unrecognized type.
			sequence.callFnData();
			SequenceType sequenceType = sequence.getSequenceType();
			if (!sequenceType.matches(ImmutableSequenceType.STRING_STAR) && !sequenceType.isUntyped())
				StaticContext.getInstance().error(TypeException.ftWordsNotString(sequence.getLexicalValue().toString(), getContainsLexical().toString(), sequenceType.toString()));
			// last must point to the live operand, which after a split is the spliced tail. The
			// next splice links from last.m_next.
			last = operand;
		}

		return super.simplify();
	}

	public final Sequence copy()
	{
		return new FTMatchPhraseExpression(this);
	}

	public final void implTranslateOperands(UnsyncStringBuffer matchTopology, List extractionOperands, ComparatorSet comparatorSet, ExecutionPlan executionPlan, Provider contextProvider) throws TLException
	{
		int comparatorKey = comparatorSet.getCurrentComparator();

		// Static operands are literals, so words are extracted at compile time. Otherwise, the
		// operands are evaluated at run time and the any/all option is passed on with them.
		if (allOperandsAreStatic())
		{
			int statementCount;

			switch (m_anyAllOption)
			{
				case PHRASE:
					encodeAllAsPhrase(matchTopology, comparatorKey);
					break;

				case ANY_WORD:
				case ALL_WORD:
					statementCount = encodePhrasesAsIndividualWords(matchTopology, comparatorKey);
					// With only one statement there is nothing to combine, so no FTOr or FTAnd is
					// encoded.
					if (statementCount > 1)
					{
						if (m_anyAllOption == ANY_WORD)
						{
							FTOperandFactory.encodeFTOr(matchTopology, statementCount);
						}
						else // (m_anyAllOption == ALL_WORD)
						{
							FTOperandFactory.encodeFTAnd(matchTopology, statementCount);
						}
					}
					break;

				case ANY:
				case ALL:
				default:  // should never happen
					statementCount = this.encodePhrases(matchTopology, comparatorKey);
					if (statementCount > 1)
					{
						if (m_anyAllOption == ANY)
						{
							FTOperandFactory.encodeFTOr(matchTopology, statementCount);
						}
						else // (m_anyAllOption == ALL)
						{
							FTOperandFactory.encodeFTAnd(matchTopology, statementCount);
						}
					}
					break;
			}
		}
		else // at least one operand is dynamic
		{
			final Provider operand;

			// Several operands are gathered into one sequence through a begin/end pair, so the
			// runtime sees a single full-text operand.
			if (m_headOperand.m_next != null)
			{
				// more than one operand; we need to define the begin/end here
				assert executionPlan != null : "SequenceExpression::translateSequence(): executionPlan is null.";

				SequenceBegin begin = new SequenceBegin(getLexicalValue(), getSequenceType());

				executionPlan.add(begin);

				for (Operand current = m_headOperand; current != null; current = current.m_next)
				{
					executionPlan.add(begin.add(current.m_sequence.translate(executionPlan, contextProvider)));
				}

				SequenceEnd end = begin.getEnd();

				executionPlan.add(end);

				operand = end;
			}
			else
			{
				operand = m_headOperand.m_sequence.translate(executionPlan, contextProvider);
			}

			FullTextOperand fullTextOperand = new FullTextOperand(extractionOperands.size(), operand);

			extractionOperands.add(fullTextOperand);
			executionPlan.add(fullTextOperand);

			FTOperandFactory.encodeDynamicOperand(matchTopology, fullTextOperand.getIndex(), m_anyAllOption, comparatorKey);
		}
	}

	protected boolean translateOperandsDirectly()
	{
		return false;
	}

	private final int encodePhrases(UnsyncStringBuffer matchTopology, int comparatorKey)
	{
		int statementCount = 0;
		final StaticContext staticContext = StaticContext.getInstance();

		for (Operand operand = m_headOperand; operand != null; operand = operand.m_next)
		{
			Sequence operandSequence = operand.m_sequence;

			// parse the matchstring contents for individual words

			CharArrayReference[] words = FTUtility.extractWords(staticContext, ((LiteralExpression)operandSequence).getValue(), isWithWildcards());
			if (words.length > 1) // more than one word?
			{
				// if it is multi-word, encode it as a phrase
				FTOperandFactory.encodePhraseMatch(matchTopology, words, comparatorKey);
			}
			else // single word
			{
				// This assumes that extractWords returns at least one word. An empty array would
				// throw ArrayIndexOutOfBoundsException here.
				FTOperandFactory.encodeWordMatch(matchTopology, words[0], comparatorKey);
			}

			++statementCount;
		}

		return statementCount;
	}

	/**
	 * Words from every operand are joined into one phrase. For example, "a b" and "c" give the
	 * phrase a b c.
	 */
	private final void encodeAllAsPhrase(UnsyncStringBuffer matchTopology, int comparatorKey)
	{
		List allWords = new ArrayList();
		StaticContext staticContext = StaticContext.getInstance();

		for (Operand operand = m_headOperand; operand != null; operand = operand.m_next)
		{
			Sequence operandSequence = operand.m_sequence;

			// parse the matchstring contents for individual words
			FTUtility.extractWords(staticContext, allWords, ((LiteralExpression)operandSequence).getValue(), isWithWildcards());
		}

		FTOperandFactory.encodePhraseMatch(matchTopology, (CharArrayReference[])allWords.toArray(new CharArrayReference[allWords.size()]), comparatorKey);
	}

	private final int encodePhrasesAsIndividualWords(UnsyncStringBuffer matchTopology, int comparatorKey)
	{
		int statementCount = 0;
		final StaticContext staticContext = StaticContext.getInstance();
		List words = new ArrayList();

		for (Operand operand = m_headOperand; operand != null; operand = operand.m_next)
		{
			Sequence operandSequence = operand.m_sequence;

			// parse the matchstring contents for individual words
			FTUtility.extractWords(staticContext, words, ((LiteralExpression)operandSequence).getValue(), isWithWildcards());

			for (Iterator it = words.iterator(); it.hasNext();)
			{
				CharArrayReference word = (CharArrayReference)it.next();
				FTOperandFactory.encodeWordMatch(matchTopology, word, comparatorKey);
				++statementCount;
			}

			// wipe out the contents of the ArrayList
			words.clear();
		}

		return statementCount;
	}

	/**
	 * This uses reference comparison (==), so it matches only the interned literal constants. An
	 * equal string built at run time falls through to ANY, with only an assert failing when
	 * assertions are on.
	 */
	public static final int interpretAnyAllOption(String anyAllOption)
	{
		if (anyAllOption == "all")
		{
			return ALL;
		}
		else if (anyAllOption == "phrase")
		{
			return PHRASE;
		}
		else if (anyAllOption == "any word")
		{
			return ANY_WORD;
		}
		else if (anyAllOption == "all word")
		{
			return ALL_WORD;
		}

		assert anyAllOption == null || anyAllOption == "any" : "FTSelectionExpression::interpretAnyAllOption(): constant provided did not originate from FTOptions.";

		return ANY;
	} // end of interpretAnyAllOption()

	private final boolean allOperandsAreStatic()
	{
		boolean result = true;

		// The loop stops at the first dynamic operand.
		for (Operand operand = m_headOperand; result && operand != null; operand = operand.m_next)
		{
			result = operand.m_sequence.isStatic();
		}

		return result;
	}
}
