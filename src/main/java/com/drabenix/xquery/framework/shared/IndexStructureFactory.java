package com.drabenix.xquery.framework.shared;

import com.drabenix.error.TLException;
import com.drabenix.xquery.framework.CollectionStatistics;

/**
 * Creates the indexes of one kind for the <code>IndexRegistry</code>.
 */
public interface IndexStructureFactory {

	/**
	 * Creates an index.
	 */
	IndexStructure create() throws TLException;

	/**
	 * Estimates the memory an index over the collection would use, in bytes.
	 *
	 * @param statistics The statistics of the collection.
	 * @param identifier The identity of the index.
	 */
	long estimateSizeInMemory(CollectionStatistics statistics, String identifier);
}
