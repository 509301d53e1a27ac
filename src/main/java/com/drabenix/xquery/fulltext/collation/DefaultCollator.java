/*
 * Compares two char ranges for equality under different case and diacritic rules for full-text
 * matching. Each method takes an array, offset and length for both sides. Every comparison first
 * requires equal lengths, then walks both ranges in step and stops at the first pair of chars that
 * fails that method's test. Diacritic handling relies on FTUtility.normalizeDiacritic and case
 * handling on Character.toLowerCase and toUpperCase, applied one char at a time. A shared instance
 * built on BasicLatin is available from getInstance, and the language given to the constructor
 * supplies the stemmer.
 */
package com.drabenix.xquery.fulltext.collation;

import com.drabenix.xquery.fulltext.FTCollator;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FTStemmer;
import com.drabenix.xquery.fulltext.FTUtility;
import com.drabenix.xquery.fulltext.language.BasicLatin;

/**
 * Its only field is the final language, so a single instance can serve any number of comparisons.
 */
public class DefaultCollator implements FTCollator {

	/**
	 *
	 * Creates an instance of this <code>FTCollator</code>.
	 *
	 */
	public DefaultCollator(
		FTLanguage ftLanguage) {
		super();
		// The language is stored as given with no null check; getStemmer dereferences it, so a
		// null language makes getStemmer throw a NullPointerException.
		m_ftLanguage = ftLanguage;
	}

	public final boolean isDynamic() {
		// Reports a fixed collation, unlike DynamicCollator, which returns true and swaps its
		// delegate when bind succeeds.
		return false;
	}

	public String getIdentifier() {
		// No identifier is supplied, and DynamicCollator passes this null through while it
		// delegates here.
		return null;
	}

	public FTLanguage getLanguage() {
		return m_ftLanguage;
	}

	public FTStemmer getStemmer() {
		return m_ftLanguage.getStemmer();
	}

	public final boolean equalsDiacriticsInsensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		// Lengths are compared first, so ranges of different length fail without reading either
		// array, e.g. llength 3 against rlength 4 returns false; two empty ranges return true
		// because the loop never runs.
		boolean result = llength == rlength;
		if (result) {
			// llength becomes the exclusive end index of the left range, e.g. loffset 2 and
			// llength 3 give 5, so indices 2, 3 and 4 are visited while roffset advances in step;
			// every comparison below converts the length the same way.
			llength += loffset;
			while (loffset < llength) {
				// A pair fails only when the raw chars differ and their normalized forms also
				// differ; identical chars pass without being normalized.
				if (left[loffset] != right[roffset] &&
					FTUtility.normalizeDiacritic(left[loffset]) != FTUtility.normalizeDiacritic(right[roffset])) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsIgnoreCaseDiacriticsInsensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				// A pair passes if any one of three tests matches: identical raw chars, equal
				// lower-cased chars, or equal lower-cased normalized chars.
				if (left[loffset] != right[roffset] &&
					Character.toLowerCase(left[loffset]) != Character.toLowerCase(right[roffset]) &&
					Character.toLowerCase(FTUtility.normalizeDiacritic(left[loffset])) != Character.toLowerCase( FTUtility.normalizeDiacritic(right[roffset]))) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsLowerCaseDiacriticsInsensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				// Only the right char is lower-cased, so left text must already be in lower case
				// to match, e.g. left 'a' matches right 'A'; on the second test the right char is
				// normalized before it is lower-cased, while the left char is only normalized.
				if (left[loffset] != Character.toLowerCase(right[roffset]) &&
					FTUtility.normalizeDiacritic(left[loffset]) !=  Character.toLowerCase( FTUtility.normalizeDiacritic(right[roffset]))) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsUpperCaseDiacriticsInsensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				// Unlike the lower-case variant, the right char is upper-cased before it is
				// normalized, and the left char is only normalized.
				if (left[loffset] != Character.toUpperCase(right[roffset]) &&
					FTUtility.normalizeDiacritic(left[loffset]) != FTUtility.normalizeDiacritic(Character.toUpperCase(right[roffset]))) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsDiacriticsSensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				// Exact char-by-char equality with no case or diacritic folding.
				if (left[loffset] != right[roffset]) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsIgnoreCaseDiacriticsSensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				// Case is folded on both sides with Character.toLowerCase, but diacritics are
				// compared as they stand.
				if (left[loffset] != right[roffset] &&
					Character.toLowerCase(left[loffset]) != Character.toLowerCase(right[roffset])) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsLowerCaseDiacriticsSensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				// Only the right char is lower-cased, so left text must already be in lower case,
				// e.g. left 'b' matches right 'B'.
				if (left[loffset] != Character.toLowerCase(right[roffset])) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsUpperCaseDiacriticsSensitive(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				// Only the right char is upper-cased, e.g. left 'B' matches right 'b'.
				if (left[loffset] != Character.toUpperCase(right[roffset])) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsWithDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		char lchar;
		char rchar;
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				// Both chars are normalized before comparing, and any pair whose normalized forms
				// differ fails.
				lchar = FTUtility.normalizeDiacritic(left[loffset]);
				rchar = FTUtility.normalizeDiacritic(right[roffset]);
				if (lchar != rchar || lchar != left[loffset] && left[loffset] == rchar) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsIgnoreCaseWithDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		// Forwards its arguments unchanged, so for every input it returns the same result as
		// equalsIgnoreCaseDiacriticsInsensitive.
		return equalsIgnoreCaseDiacriticsInsensitive(left, loffset, llength, right, roffset, rlength);
	}

	public final boolean equalsLowerCaseWithDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		char lchar;
		char rchar1;
		char rchar2;
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				lchar = FTUtility.normalizeDiacritic(left[loffset]);
				// The right char is lower-cased and then normalized, while the left char is
				// normalized with no case change, so left text is expected in lower case.
				rchar1 = Character.toLowerCase(right[roffset]);
				rchar2 = FTUtility.normalizeDiacritic( rchar1);
				// rchar2 is the lower-cased right char with its diacritic normalized, so both
				// sides are normalized.
				if (lchar != rchar2 || lchar != left[loffset] && left[loffset] == rchar2) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsUpperCaseWithDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		char lchar;
		char rchar1;
		char rchar2;
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				lchar = FTUtility.normalizeDiacritic(left[loffset]);
				// The right char is upper-cased and then normalized, while the left char is only
				// normalized.
				rchar1 = Character.toUpperCase(right[roffset]);
				rchar2 = FTUtility.normalizeDiacritic( rchar1);
				// rchar2 is the upper-cased right char with its diacritic normalized, so both
				// sides are normalized.
				if (lchar != rchar2 || lchar != left[loffset] && left[loffset] == rchar2) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsWithoutDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		char lchar;
		char rchar;
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				lchar = left[loffset];
				rchar = right[roffset];
				// A pair passes only when the chars are identical and normalizeDiacritic maps the
				// right char to itself, so a char that normalization changes fails even against an
				// identical char.
				if (lchar != rchar || lchar != FTUtility.normalizeDiacritic(rchar)) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsIgnoreCaseWithoutDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		char lchar;
		char rchar;
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				lchar = Character.toLowerCase(left[loffset]);
				rchar = Character.toLowerCase(right[roffset]);
				// A pair is rejected only when the inner test also finds the lower-cased chars
				// different, e.g. 'A' against 'a' passes because both lower-case to 'a'.
				if (lchar != rchar || lchar != FTUtility.normalizeDiacritic(right[roffset])) {
					if( 
				       Character.toLowerCase(left[loffset]) != Character.toLowerCase(right[roffset])
				    ) {
						result = false;
						break;
					}
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsLowerCaseWithoutDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		char lchar;
		char rchar;
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				lchar = left[loffset];
				rchar = Character.toLowerCase(right[roffset]);
				// The right char is lower-cased, and it must then equal the left char and be left
				// unchanged by normalizeDiacritic, e.g. left 'x' passes against right 'X' when
				// normalization keeps 'x'.
				if (lchar != rchar || lchar != FTUtility.normalizeDiacritic(rchar)) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public final boolean equalsUpperCaseWithoutDiacritics(
		char[] left,
		int loffset,
		int llength,
		char[] right,
		int roffset,
		int rlength) {
		char lchar;
		char rchar;
		boolean result = llength == rlength;
		if (result) {
			llength += loffset;
			while (loffset < llength) {
				lchar = left[loffset];
				rchar = Character.toUpperCase(right[roffset]);
				// Same rule as the lower-case variant, with Character.toUpperCase applied to the
				// right char.
				if (lchar != rchar || lchar != FTUtility.normalizeDiacritic(rchar)) {
					result = false;
					break;
				}
				loffset++;
				roffset++;
			}
		}
		return result;
	}

	public static final DefaultCollator getInstance() {
		// Returns the one shared instance created when the class is initialized.
		return INSTANCE;
	}

	/**
	 * Built once from BasicLatin.getInstance(), so the default collator's language and stemmer
	 * come from BasicLatin.
	 */
	private static final DefaultCollator INSTANCE = new DefaultCollator(BasicLatin.getInstance());

	private final FTLanguage m_ftLanguage;
}
