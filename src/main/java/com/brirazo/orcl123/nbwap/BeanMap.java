/*
 * Converts one DataRow into an object of type T.
 */
package com.brirazo.orcl123.nbwap;

public interface BeanMap<T> {
	
	public abstract T mapRow(DataRow row);
}
