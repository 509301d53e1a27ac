package com.drabenix.xquery.fulltext.language;

import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTCollator;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.collation.DefaultCollator;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class used to populate all of the available language options
 * implementations.  This class is currently hard-coded with all of the
 * language options it supports.
 */

final public class FTLanguages {
  private FTLanguages() {}

  /**
   * Returns the FTCollator implementation requested, or null if there
   * is no such implementation available.
   * @param language Name of the collator or language supported by the requested
   *                 collator.  The collator or language name is not
   *                 case sensitive.
   * @return An instance of the requested collator, or null if this class
   *         contains no such instance.
   */
  public final static FTCollator getCollator(CharSequence language) {
    // Make sure the given language string is all lower case.
    UnsyncStringBuffer lowerCase = null;
    // Kept so the prefix before the first upper-case character can be copied from the original
    // input once language points at the buffer.
    final CharSequence originalLanguage = language;

    // A new buffer is made only when an upper-case character appears. For "En-US" the buffer
    // becomes "en-us", while "english" is looked up as given.
    for (int i = 0, n = language.length(); i < n; i++) {
      final char testChar = originalLanguage.charAt(i);
      if (Character.isUpperCase(testChar)) {
        if (lowerCase == null) {
          lowerCase = new UnsyncStringBuffer(n);
          lowerCase.append((Object) originalLanguage.subSequence(0, i));
          language = lowerCase;
        }
        // Every character after the first upper-case one must be appended, or the lookup key would
        // be cut short.
        lowerCase.append(Character.toLowerCase(testChar));
      } else if (lowerCase != null) lowerCase.append(testChar);
    }

    // Determine the collator.
    return (FTCollator) LANGUAGES.get(language);
  }

  /**
   * Returns the default instance of the FTCollator referenced by the given
   * unique identifier, or null if no implementation has been registered
   * against that identifier.
   * @param uid Unique identifier for the requested FTCollator.
   * @return An instance of the requested collator, or null if this class
   *         doesn't provide it.
   */
  public final static FTCollator getCollator(int uid) {
    // Only id 0 (DefaultCollator) is known; BasicLatin.UNIQUE_ID is also 0.
    switch (uid) {
      case 0:  return DefaultCollator.getInstance();
    }
    return null;
  }

  /**
   * Returns the language associated with the given language name.
   * @param language Name of the language who's FTLanguage object should
   *                 be returned.
   * @return FTLanguage object associated with the given language
   *         name, or null if no such language is supported by this
   *         implementation.
   */
  public static final FTLanguage getLanguage(final CharSequence language) {
    FTLanguage lang = null;
    FTCollator col = getCollator(language);
    if (col != null) lang = col.getLanguage();
    return lang;
  }

  private static final void register(final String language, FTCollator coll) {
    // Keys are CharString, so a lookup succeeds only if CharString's equals and hashCode match the
    // CharSequence passed to getCollator.
    LANGUAGES.put(new CharString(language), coll);
  }

  /**
   * Filled only by the static block, so all lookups read the same entries after class
   * initialization.
   */
  private static final Map LANGUAGES = new HashMap();

  // Public constants.
  public static final String ENGLISH = "english";

  static {
    // Register the languages recognized by this implementation.
    register(ENGLISH,    DefaultCollator.getInstance());
    // The empty name and "none" both map to the default collator, so an unset language still finds
    // one.
    register("",         DefaultCollator.getInstance());
    register("none",     DefaultCollator.getInstance());
    register("en",       DefaultCollator.getInstance());
    // Both the hyphen and underscore forms are listed because lookup does no further normalization
    // beyond lower-casing.
    register("en-us",    DefaultCollator.getInstance());
    register("en_us",    DefaultCollator.getInstance());
  }
}
