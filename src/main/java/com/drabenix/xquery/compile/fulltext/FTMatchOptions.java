/*
 * Holds the match options of a full-text selection in one int bitmask plus an optional language
 * sequence. The case and diacritics groups each keep a single value, because their setters clear
 * the whole group before setting the new bit. Stemming and wildcards are toggled as independent
 * bits. An FTMatchOption applies itself through modify, which hands it to the selection, and its
 * update writes into these options. merge then fills in a case or language still at its starting
 * value from another set of options.
 */
package com.drabenix.xquery.compile.fulltext;

import com.drabenix.xquery.compile.Sequence;

public class FTMatchOptions
{
	public static final FTMatchOptions DEFAULT = new FTMatchOptions();

	// bitmask settings
	public static final int CASE_INSENSITIVE = 1;
	public static final int CASE_SENSITIVE = 2;
	public static final int LOWER_CASE = 4;
	public static final int UPPER_CASE = 8;
	public static final int WITH_DIACRITICS = 16;
	public static final int WITHOUT_DIACRITICS = 32;
	public static final int DIACRITICS_SENSITIVE = 64;
	public static final int DIACRITICS_INSENSITIVE = 128;
	public static final int WITH_STEMMING = 256;
	public static final int WITHOUT_STEMMING = 512;
	public static final int WITHOUT_THESAURUS = 1024;
	public static final int WITH_DEFAULT_THESAURUS = 2048;
	public static final int WITH_EXPLICIT_THESAURUS = 4096;
	public static final int WITH_WILDCARDS = 8192;

	/**
	 * Starts equal to DEFAULT_OPTIONS, which is 1 | 128 | 512 = 641; isDefault compares against
	 * that value.
	 */
	private int m_options = CASE_INSENSITIVE | DIACRITICS_INSENSITIVE | WITHOUT_STEMMING;
	private Sequence m_language;

	private static final int DEFAULT_OPTIONS = CASE_INSENSITIVE | DIACRITICS_INSENSITIVE | WITHOUT_STEMMING;
	private static final int CASE_MASK = CASE_INSENSITIVE | CASE_SENSITIVE | LOWER_CASE | UPPER_CASE;
	private static final int DIACRITICS_MASK = WITH_DIACRITICS | WITHOUT_DIACRITICS | DIACRITICS_SENSITIVE | DIACRITICS_INSENSITIVE;

	public final void update(FTMatchOption matchOption)
	{
		matchOption.update(this);
	}

	public final int getCaseOption()
	{
		// Keeps only the low four bits, so with the starting value 641 this yields 1,
		// CASE_INSENSITIVE.
		return m_options & CASE_MASK;
	}

	public final void setCaseOption(int option)
	{
		assert option == CASE_INSENSITIVE
				|| option == CASE_SENSITIVE
				|| option == LOWER_CASE
				|| option == UPPER_CASE;

		// Clearing the group first leaves exactly one case bit set: from 641, setting UPPER_CASE
		// gives 640 and then 648.
		m_options &= ~CASE_MASK;
		m_options |= option & CASE_MASK;
	}

	public final int getDiacriticsOption()
	{
		return m_options & DIACRITICS_MASK;
	}

	public final void setDiacriticsOption(int option)
	{
		assert option == WITH_DIACRITICS
				|| option == WITHOUT_DIACRITICS
				|| option == DIACRITICS_SENSITIVE
				|| option == DIACRITICS_INSENSITIVE;

		m_options &= ~DIACRITICS_MASK;
		m_options |= option & DIACRITICS_MASK;
	}

	public final boolean isWithStemming()
	{
		return (m_options & WITH_STEMMING) == WITH_STEMMING;
	}

	public final void enableStemming()
	{
		m_options |= WITH_STEMMING;
	}

	public final void disableStemming()
	{
		m_options &= ~WITH_STEMMING;
	}

	public final boolean isWithWildcards()
	{
		return (m_options & WITH_WILDCARDS) == WITH_WILDCARDS;
	}

	/**
	 * Turns wildcards in the search words on or off.
	 */
	public final void setWildcards(boolean withWildcards)
	{
		m_options = withWildcards ? (m_options | WITH_WILDCARDS) : (m_options & ~WITH_WILDCARDS);
	}

	public final boolean isDefault()
	{
		// True only while the bits still equal the starting value and no language has been set.
		return m_options == DEFAULT_OPTIONS && m_language == null;
	}

	public final Sequence getLanguage()
	{
		return m_language;
	}

	public final void setLanguage(Sequence language)
	{
		m_language = language;
	}
	public final void merge(FTMatchOptions options)
	{
		if (options != null)
		{
			// CASE_INSENSITIVE is also the starting value, so the other options' case is taken
			// even when insensitive was chosen explicitly here.
			if (this.getCaseOption() == CASE_INSENSITIVE)
				this.setCaseOption(options.getCaseOption());
			if (this.getLanguage() == null)
				this.setLanguage(options.getLanguage());
		}
	}

	public static  abstract  class FTMatchOption implements FTModifier
	{
		public final FTSelectionExpression modify(FTSelectionExpression selection)
		{
			selection.update(this);
			return selection;
		}

		public abstract void update(FTMatchOptions options);
	}
}
