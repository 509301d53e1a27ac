/*
 * Compares full-text words under case and diacritics rules. An abstract base holds a collator, an
 * optional stemmer and a wildcard flag, and sixteen final nested subclasses each bind equals and
 * startsWith to one comparison method of that collator. Whole words go through equals.
 * equalsWithStemming first uses startsWith to reject a word that does not begin with the query
 * root, then stems the word on demand and compares the stemmed forms with equals.
 * equalsWithWildcards walks a pattern recursively and sends each literal character through equals.
 * useStemming must run before equalsWithStemming, and the stemmer and flag are per-instance state,
 * seen by every holder of the same comparator, the static DEFAULT included.
 */
package com.drabenix.xquery.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.fulltext.collation.DefaultCollator;

abstract public class FTComparator {

	/**
	 * Unique identifier of this comparator instance.
	 */
	private final int m_uniqueId;
	
	/**
	 * Performs every character comparison, and also supplies the identifier, the language and the
	 * stemmer, so two comparators with equal collators differ only in which collator method their
	 * subclass calls.
	 */
	protected final FTCollator m_ftCollator;
	/**
	 * Stays null until useStemming runs; equalsWithStemming asserts that it has been set.
	 */
	private FTStemmer m_ftStemmer;
	/**
	 * Starts false and only useWildcards changes it, to true; no method shown sets it back.
	 */
	private boolean m_isWithWildcards;
	
	/**
	 * Leaves the unique id at -1, the same id the shared DEFAULT instance uses.
	 */
	protected FTComparator( final FTCollator ftCollator ) {
		this( -1, ftCollator );
	}

	protected FTComparator( final int uniqueId, final FTCollator ftCollator ) {
		m_uniqueId = uniqueId;
		m_ftCollator = ftCollator;
	}
	
	final public int getUniqueId() {
		return m_uniqueId;
	}

	/**
	 * Delegated to the collator, so comparators of different case or diacritics classes built on
	 * one collator report the same identifier.
	 */
	final public String getIdentifier() {
		return m_ftCollator.getIdentifier();
	}
	
	/**
	 * Compares the whole of both character ranges under the subclass's case and diacritics rules;
	 * equalsWithStemming and equalsWithWildcards both build on it, the latter with one-character
	 * ranges.
	 */
	abstract public boolean equals( final CharArrayReference left, final CharArrayReference right );
	
	/**
	 * An overload, not an override of Object.equals, so hash-based collections and equals(Object)
	 * callers never reach it. It requires the same concrete subclass and equal collators, and
	 * ignores the unique id, the stemmer and the wildcard flag. A null argument throws
	 * NullPointerException at getClass.
	 */
	final public boolean equals( final FTComparator ftComparator ) {
		return getClass() == ftComparator.getClass() && m_ftCollator.equals( ftComparator.m_ftCollator );
	}

	final public FTCollator getCollator() {
		return m_ftCollator;
	}

	final public FTLanguage getLanguage() {
		return m_ftCollator.getLanguage();
	}

	abstract public int getCaseOption();

	abstract public int getDiacriticsOption();
	
	/**
	 * Takes the stemmer from the collator; calling it again fetches it again and replaces the
	 * stored one.
	 */
	final public void useStemming() {
		m_ftStemmer = m_ftCollator.getStemmer();
	}
	
	final public FTStemmer getStemmer() {
		return m_ftStemmer;
	}
	
	/**
	 * Requires useStemming to have run and the right word to be stemmed already; with assertions
	 * disabled a missing stemmer surfaces only when left needs stemming.
	 */
	final public boolean equalsWithStemming( final Word left, final Word right ) {
		assert( m_ftStemmer != null ) :
			"FTComparator::equalsWithStemming(): no stemmer.";
		assert( right.isStemmed() ) :
			"FTComparator::equalsWithStemming(): right operand should be pre-stemmed.";
		boolean result = false;
		final CharArrayReference left_word = left.getBasis();
		final CharArrayReference right_word = right.getRoot();
		final int lengthRootWord = right_word.length();
		final int lengthLeftWord = left_word.getLength();
		// Rejects cheaply before any stemming. With right root "run", a left word "ran" fails
		// startsWith and "ru" is too short, so both return false at once. "running" passes and
		// goes on to stemming.
		if( lengthLeftWord < lengthRootWord || ! startsWith( left_word, right_word ) ) {
			// quick detection of inequality, either strings are not equals, or
			// strings are not root and derived
		}
		else {
			// strings are equals or root and derived
			if( ! left.isStemmed() ) {
				// if root string not yet stemmed
				left.stem( this, m_ftStemmer );
			}
			// Stems left only when it is not stemmed yet, using this comparator and its stemmer,
			// then compares the two stemmed forms under this comparator's rules. A word already
			// stemmed skips that step on later calls.
			result = this.equals( left.getStemmed(), right.getStemmed() );
		}
		return result;
	}

	/**
	 * Makes the search words patterns, which the match operands compare through
	 * equalsWithWildcards.
	 */
	final public void useWildcards() {
		m_isWithWildcards = true;
	}

	final public boolean isWithWildcards() {
		return m_isWithWildcards;
	}

	/**
	 * Tests whether left, from index l on, matches the pattern right from index r on: "." stands
	 * for any one character, ".?", ".*", ".+" and ".{n,m}" for as many as those allow, "\" takes
	 * the next character as it stands, and other characters compare by this comparator's rules.
	 */
	final public boolean equalsWithWildcards( final CharArrayReference left, final int l,
	                                          final CharArrayReference right, int r ) {
		// Once the pattern is used up, the match holds only if left is used up too; an empty
		// pattern matches only an empty remainder.
		if( r == right.length() )
			return l == left.length();
		// Any character other than '.' is a literal. A backslash moves r to the following
		// character, which is then compared as it stands, so "\." matches only a dot. A backslash
		// at the end of the pattern stays a literal backslash.
		if( right.charAt( r ) != '.' ) {
			if( right.charAt( r ) == '\\' && r + 1 < right.length() )
				r++;
			// Matches one character under this comparator's case and diacritics rules, then
			// recurses on the rest of both sequences; running out of left input gives false.
			return l < left.length()
				&& equals( left.getSubSequence( l, l + 1 ), right.getSubSequence( r, r + 1 ) )
				&& equalsWithWildcards( left, l + 1, right, r + 1 );
		}
		// A bare '.' means exactly one character; these bounds hold when no quantifier follows.
		int minimum = 1;
		int maximum = 1;
		// Steps r past the '.' and looks at the next pattern character. When it is not a
		// quantifier, r already points at it, so it is matched next as an ordinary pattern
		// character. A '.' at the end reads ' ' and leaves r at the pattern length.
		final char quantifier = ( ++r < right.length() ) ? right.charAt( r ) : ' ';
		// Reads a range. For pattern "a.{1,2}c", r is 2 at '{', the comma is at 4 and the brace at
		// 6. The minimum parses from index 3 to 4 as 1, the maximum from 5 to 6 as 2, and r moves
		// to 7, at 'c'. Text that does not parse as integers makes Integer.parseInt throw
		// NumberFormatException instead of returning false.
		if( quantifier == '{' ) {
			final int comma = right.indexOf( ',', r );
			final int brace = right.indexOf( '}', r );
			minimum = Integer.parseInt( right.subSequence( r + 1, comma ).toString() );
			maximum = Integer.parseInt( right.subSequence( comma + 1, brace ).toString() );
			r = brace + 1;
		}
		else if( quantifier == '?' || quantifier == '*' || quantifier == '+' ) {
			// '?' allows zero or one character, '*' zero or more, '+' one or more. The
			// Integer.MAX_VALUE upper bound is cut down by the loop's check against the remaining
			// input length.
			minimum = ( quantifier == '+' ) ? 1 : 0;
			maximum = ( quantifier == '?' ) ? 1 : Integer.MAX_VALUE;
			r++;
		}
		// Tries each count from the minimum upward, shortest first, and stops at the first
		// success. In the "a.{1,2}c" example against "abbc", skipping one character leaves "bc"
		// against "c" and fails, while skipping two leaves "c" and succeeds. A minimum above the
		// maximum runs no iteration.
		for( int k = minimum; k <= maximum && l + k <= left.length(); k++ ) {
			if( equalsWithWildcards( left, l + k, right, r ) )
				return true;
		}
		// No allowed count let the rest of the pattern match, so this branch fails and the caller
		// backtracks.
		return false;
	}

	/**
	 * Tests whether the start of left, over the length of right, matches right.
	 */
	abstract protected boolean startsWith( final CharArrayReference left, final CharArrayReference right );
	
	/**
	 * Compares through the collator's upper-case, without-diacritics methods.
	 */
	public final static class UpperCaseFTComparatorWithoutDiacritics
			extends FTComparator {
		
		public UpperCaseFTComparatorWithoutDiacritics( final FTCollator ftCollator ) {
			super( ftCollator );
		}
		
		public UpperCaseFTComparatorWithoutDiacritics( final int uniqueId, final FTCollator ftCollator ) {
			super( uniqueId, ftCollator  );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsUpperCaseWithoutDiacritics(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}

		/**
		 * Compares only the first right.getLength() characters of left, so left must hold at least
		 * that many. equalsWithStemming checks this before calling.
		 */
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsUpperCaseWithoutDiacritics(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		/**
		 * The upper-case classes return 8, the lower-case ones 4, the case-insensitive ones 1 and
		 * the case-sensitive ones 2.
		 */
		public final int getCaseOption() {
			return 8;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * Compares through the collator's lower-case, without-diacritics methods; its case option is
	 * 4.
	 */
	public final static class LowerCaseFTComparatorWithoutDiacritics
			extends FTComparator {

		public LowerCaseFTComparatorWithoutDiacritics( final FTCollator ftCollator) {
			super( ftCollator );
		}
		
		public LowerCaseFTComparatorWithoutDiacritics( final int uniqueId, final FTCollator ftCollator) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsLowerCaseWithoutDiacritics(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		/**
		 * Prefix test in the same form as the upper-case variant: left's length is replaced by
		 * right's, under the lower-case rule.
		 */
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsLowerCaseWithoutDiacritics(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 4;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * Compares through the collator's ignore-case, without-diacritics methods; its case option is
	 * 1.
	 */
	public final static class CaseInsensitiveFTComparatorWithoutDiacritics
			extends FTComparator {
		
		public CaseInsensitiveFTComparatorWithoutDiacritics( final FTCollator ftCollator ) {
			super( ftCollator );
		}

		public CaseInsensitiveFTComparatorWithoutDiacritics( final int uniqueId, final FTCollator ftCollator ) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsIgnoreCaseWithoutDiacritics(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsIgnoreCaseWithoutDiacritics(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 1;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * Compares through the collator's case-sensitive, without-diacritics methods; its case option
	 * is 2.
	 */
	public final static class CaseSensitiveFTComparatorWithoutDiacritics
			extends FTComparator {
		
		public CaseSensitiveFTComparatorWithoutDiacritics( final FTCollator ftCollator ) {
			super( ftCollator );
		}
		
		public CaseSensitiveFTComparatorWithoutDiacritics( final int uniqueId, final FTCollator ftCollator ) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsWithoutDiacritics(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsWithoutDiacritics(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 2;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * The first of the with-diacritics variants; each one calls the matching with-diacritics
	 * collator method.
	 */
	public final static class UpperCaseFTComparatorWithDiacritics
			extends FTComparator {

		public UpperCaseFTComparatorWithDiacritics( final FTCollator ftCollator) {
			super( ftCollator );
		}
		
		public UpperCaseFTComparatorWithDiacritics( final int uniqueId, final FTCollator ftCollator) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsUpperCaseWithDiacritics(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsUpperCaseWithDiacritics(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 8;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * Compares through the collator's lower-case, with-diacritics methods.
	 */
	public final static class LowerCaseFTComparatorWithDiacritics
			extends FTComparator {

		public LowerCaseFTComparatorWithDiacritics( final FTCollator ftCollator) {
			super( ftCollator );
		}
		
		public LowerCaseFTComparatorWithDiacritics( final int uniqueId, final FTCollator ftCollator) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsLowerCaseWithDiacritics(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsLowerCaseWithDiacritics(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 4;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * Compares through the collator's ignore-case, with-diacritics methods.
	 */
	public final static class CaseInsensitiveFTComparatorWithDiacritics
			extends FTComparator {
		
		public CaseInsensitiveFTComparatorWithDiacritics( final FTCollator ftCollator ) {
			super( ftCollator );
		}

		public CaseInsensitiveFTComparatorWithDiacritics( final int uniqueId, final FTCollator ftCollator ) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsIgnoreCaseWithDiacritics(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsIgnoreCaseWithDiacritics(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 1;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * Compares through the collator's case-sensitive, with-diacritics methods.
	 */
	public final static class CaseSensitiveFTComparatorWithDiacritics
			extends FTComparator {
		
		public CaseSensitiveFTComparatorWithDiacritics( final FTCollator ftCollator ) {
			super( ftCollator );
		}
		
		public CaseSensitiveFTComparatorWithDiacritics( final int uniqueId, final FTCollator ftCollator ) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsWithDiacritics(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsWithDiacritics(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 2;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * The first of the diacritics-sensitive variants; each one calls the matching
	 * diacritics-sensitive collator method.
	 */
	public final static class UpperCaseFTComparatorDiacriticsSensitive
			extends FTComparator {

		public UpperCaseFTComparatorDiacriticsSensitive( final FTCollator ftCollator) {
			super( ftCollator );
		}
		
		public UpperCaseFTComparatorDiacriticsSensitive( final int uniqueId, final FTCollator ftCollator) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsUpperCaseDiacriticsSensitive(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsUpperCaseDiacriticsSensitive(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 8;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * Compares through the collator's lower-case, diacritics-sensitive methods.
	 */
	public final static class LowerCaseFTComparatorDiacriticsSensitive
			extends FTComparator {

		public LowerCaseFTComparatorDiacriticsSensitive( final FTCollator ftCollator) {
			super( ftCollator );
		}
		
		public LowerCaseFTComparatorDiacriticsSensitive( final int uniqueId, final FTCollator ftCollator) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsLowerCaseDiacriticsSensitive(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsLowerCaseDiacriticsSensitive(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 4;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * Compares through the collator's ignore-case, diacritics-sensitive methods.
	 */
	public final static class CaseInsensitiveFTComparatorDiacriticsSensitive
			extends FTComparator {
		
		public CaseInsensitiveFTComparatorDiacriticsSensitive( final FTCollator ftCollator ) {
			super( ftCollator );
		}

		public CaseInsensitiveFTComparatorDiacriticsSensitive( final int uniqueId, final FTCollator ftCollator ) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsIgnoreCaseDiacriticsSensitive(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsIgnoreCaseDiacriticsSensitive(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 1;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * Compares through the collator's case-sensitive, diacritics-sensitive methods.
	 */
	public final static class CaseSensitiveFTComparatorDiacriticsSensitive
			extends FTComparator {
		
		public CaseSensitiveFTComparatorDiacriticsSensitive( final FTCollator ftCollator ) {
			super( ftCollator );
		}
		
		public CaseSensitiveFTComparatorDiacriticsSensitive( final int uniqueId, final FTCollator ftCollator ) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsDiacriticsSensitive(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsDiacriticsSensitive(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 2;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * The first of the diacritics-insensitive variants; each one calls the matching
	 * diacritics-insensitive collator method.
	 */
	public final static class UpperCaseFTComparatorDiacriticsInsensitive
			extends FTComparator {

		public UpperCaseFTComparatorDiacriticsInsensitive( final FTCollator ftCollator) {
			super( ftCollator );
		}
		
		public UpperCaseFTComparatorDiacriticsInsensitive( final int uniqueId, final FTCollator ftCollator) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsUpperCaseDiacriticsInsensitive(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsUpperCaseDiacriticsInsensitive(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 8;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * Compares through the collator's lower-case, diacritics-insensitive methods.
	 */
	public final static class LowerCaseFTComparatorDiacriticsInsensitive
			extends FTComparator {

		public LowerCaseFTComparatorDiacriticsInsensitive( final FTCollator ftCollator) {
			super( ftCollator );
		}
		
		public LowerCaseFTComparatorDiacriticsInsensitive( final int uniqueId, final FTCollator ftCollator) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsLowerCaseDiacriticsInsensitive(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsLowerCaseDiacriticsInsensitive(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 4;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * The class used for DEFAULT: it ignores both case and diacritics through the collator's
	 * matching method.
	 */
	public final static class CaseInsensitiveFTComparatorDiacriticsInsensitive
			extends FTComparator {
		
		public CaseInsensitiveFTComparatorDiacriticsInsensitive( final FTCollator ftCollator ) {
			super( ftCollator );
		}

		public CaseInsensitiveFTComparatorDiacriticsInsensitive( final int uniqueId, final FTCollator ftCollator ) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsIgnoreCaseDiacriticsInsensitive(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsIgnoreCaseDiacriticsInsensitive(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 1;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}
	
	/**
	 * Compares through the collator's case-sensitive, diacritics-insensitive methods.
	 */
	public final static class CaseSensitiveFTComparatorDiacriticsInsensitive
			extends FTComparator {
		
		public CaseSensitiveFTComparatorDiacriticsInsensitive( final FTCollator ftCollator ) {
			super( ftCollator );
		}
		
		public CaseSensitiveFTComparatorDiacriticsInsensitive( final int uniqueId, final FTCollator ftCollator ) {
			super( uniqueId, ftCollator );
		}

		public final boolean equals( final CharArrayReference left, final CharArrayReference right ) {
			return m_ftCollator.equalsDiacriticsInsensitive(
					left.getArray(), left.getOffset(), left.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		protected final boolean startsWith( final CharArrayReference left,
		                                    final CharArrayReference right ) {
			return m_ftCollator.equalsDiacriticsInsensitive(
					left.getArray(), left.getOffset(), right.getLength(),
					right.getArray(), right.getOffset(), right.getLength() );
		}
		
		public final int getCaseOption() {
			return 2;
		}

		public final int getDiacriticsOption() {
			return 128;
		}
	}

	/**
	 * One shared case-insensitive, diacritics-insensitive comparator over the DefaultCollator
	 * singleton, with id -1. Calling useStemming or useWildcards on it changes it for every user
	 * of DEFAULT.
	 */
	public final static FTComparator DEFAULT = new CaseInsensitiveFTComparatorDiacriticsInsensitive(
			-1, DefaultCollator.getInstance() );

}
