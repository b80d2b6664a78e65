/*
 * Callback run by CacheOps.get on a miss, given the key and the cache to fill.
 */
package com.brirazo.clstype.cacher;

@FunctionalInterface
public interface NotFound<T> {
	void ifNotFound(String mykey,CacheOps<T> ops);
}
