/*
 * Wraps an FTCollator that is chosen while the query runs: every comparison, language, stemmer and
 * identifier call goes to a replaceable delegate. The delegate starts as the shared
 * DefaultCollator and is swapped by bind when the operand index matches the one given at
 * construction. An empty operand, or a value FTLanguages cannot resolve, leaves the default
 * collator in place; the unresolved case first reports an unknown-language error to the query
 * runtime. Comparison results therefore depend on which bind call last matched.
 */
package com.drabenix.xquery.fulltext.collation;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryFullTextException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTCollator;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FTStemmer;
import com.drabenix.xquery.fulltext.language.FTLanguages;

public class DynamicCollator implements FTCollator {

	public DynamicCollator(
		QueryRuntime queryRuntime,
		int dynamicOperandIndex) {
		super();
		m_queryRuntime = queryRuntime;
		m_dynamicOperandIndex = dynamicOperandIndex;
		// Until bind matches, the default collator answers every call, so comparisons made before
		// binding behave like DefaultCollator.
		m_delegate = DefaultCollator.getInstance();
	}

	public final boolean isDynamic() {
		// Always true, marking this collator as one whose delegate is set by bind.
		return true;
	}

	public final String getIdentifier() {
		// Answers from whichever collator is currently bound; with the default delegate this
		// returns null.
		return m_delegate.getIdentifier();
	}

	public final FTLanguage getLanguage() {
		return m_delegate.getLanguage();
	}

	public final FTStemmer getStemmer() {
		return m_delegate.getStemmer();
	}

	public final boolean equalsDiacriticsInsensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		// Each comparison passes its six arguments on unchanged, so length checks, offsets and
		// folding rules are those of the current delegate.
		return m_delegate.equalsDiacriticsInsensitive(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsIgnoreCaseDiacriticsInsensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsIgnoreCaseDiacriticsInsensitive(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsLowerCaseDiacriticsInsensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsLowerCaseDiacriticsInsensitive(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsUpperCaseDiacriticsInsensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsUpperCaseDiacriticsInsensitive(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsDiacriticsSensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsDiacriticsSensitive(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsIgnoreCaseDiacriticsSensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsIgnoreCaseDiacriticsSensitive(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsLowerCaseDiacriticsSensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsLowerCaseDiacriticsSensitive(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsUpperCaseDiacriticsSensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsUpperCaseDiacriticsSensitive(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsWithDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsWithDiacritics(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsIgnoreCaseWithDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsIgnoreCaseWithDiacritics(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsLowerCaseWithDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsLowerCaseWithDiacritics(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsUpperCaseWithDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsUpperCaseWithDiacritics(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsWithoutDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsWithoutDiacritics(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsIgnoreCaseWithoutDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsIgnoreCaseWithoutDiacritics(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsLowerCaseWithoutDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsLowerCaseWithoutDiacritics(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsUpperCaseWithoutDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		return m_delegate.equalsUpperCaseWithoutDiacritics(left, loffset, llength, right, roffset, rlength);
	}

	/**
	 *
	 * Bind the dynamic parameter for this <code>DynamicCollator</code> to <code>operand</code>.
	 *
	 * @param operandIndex The operand index for this <code>DynamicCollator</code>.
	 * @param operand A <code>TypedValue</code> representing the dynamic collation parameter.
	 * @return Return <code>true</code> if the dynamic parameter was bound to the <code>operand</code>; otherwise return false.
	 * Return false if the <code>operandIndex</code> is not the dynamic collation parameter index.  Otherwise, set the bound
	 * collator to <code>operand</code> and return <code>true</code>.
	 * @throws TLException If an error occurs binding the <code>operand</code> to this dynamic collation parameter.
	 *
	 */

	public final boolean bind(
		int operandIndex,
		TypedValue operand) throws TLException {
		// Only an index equal to the one given at construction binds; any other index returns
		// false and leaves the delegate as it was, e.g. constructed with 2, bind(1, v) returns
		// false.
		boolean result = m_dynamicOperandIndex == operandIndex;
		if (result) {
			// An empty operand resets the delegate to the default collator, undoing any earlier
			// binding.
			if (operand.isEmpty()) {
				m_delegate = DefaultCollator.getInstance();
			} else {
				// FTLanguages resolves the operand to a collator, and a null result means no
				// collator is known for it.
				m_delegate = FTLanguages.getCollator(operand);
				if (m_delegate == null) {
          // The reported error names the operand's text, obtained by casting it to CharSequence.
          m_queryRuntime.error( XQueryFullTextException.unknownLanguage(((CharSequence)operand).toString(),""));
					// If error returns, the delegate is reset to the default so later calls do not
					// use the null result.
					m_delegate = DefaultCollator.getInstance();
        }
			}
		}
		// Returns true whenever the index matched, including when it fell back to the default
		// collator.
		return result;
	}

	/**
	 * Used only to report the unknown-language error during bind.
	 */
	private final QueryRuntime m_queryRuntime;

	private int m_dynamicOperandIndex;

	/**
	 * Replaced by bind and read by every forwarding method at call time, so a later bind changes
	 * the outcome of later comparisons.
	 */
	private FTCollator m_delegate;
}
