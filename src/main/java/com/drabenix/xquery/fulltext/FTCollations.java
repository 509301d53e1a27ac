/*
 * Resolves a collation identifier to the full-text collator registered for it. The static table
 * holds one entry, the codepoint collation mapped to the default collator. getDefaultCollator
 * bypasses the table entirely.
 */
package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Collation;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.fulltext.collation.DefaultCollator;

import java.util.HashMap;
import java.util.Map;

public final class FTCollations {
    public static final FTCollator getDefaultCollator() {
        return DefaultCollator.getInstance();
        }

    public static final FTCollator getCollator(
        final QueryRuntime pRuntime,
        final CharArrayReference pCollation) throws TLException {

        // An unknown identifier is reported as an invalid collation URI, and null is returned if
        // that report comes back.
        final FTCollator result = (FTCollator)COLLATORS.get(pCollation);
        if (result == null)
            pRuntime.error(
                StaticException.invalidCollationUri(pCollation.toString()));

        return result;
        }

	private static final Map COLLATORS = new HashMap();

	static {
		COLLATORS.put(Collation.CODEPOINT, DefaultCollator.getInstance());
		}

	private FTCollations() {
		}
	}
