package com.drabenix.xquery.plan.physical;

/**
 * A step whose underlying provider can be replaced, for example when it is cached.
 */
public interface ProviderMutator {

	/**
	 * Returns the underlying provider.
	 */
	Provider getProvider();

	/**
	 * Replaces the underlying provider.
	 */
	void setProvider(Provider provider);
}
