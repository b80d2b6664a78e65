/*
 * Typed wrapper over a Jodd cache keyed by strings, adding a lookup with a loader callback and
 * setters that treat null as removal.
 */
package com.brirazo.clstype.cacher;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jodd.cache.Cache;

public class CacheOps<T> {
	private Cache<String, T> inner;
	CacheOps(Cache<String, T> refer) {
		inner = refer;
	}
	public T get(String mykey) {
		return inner.get(mykey);
	}
	/**
	 * On a miss the callback runs once with this wrapper so it can store a value; the retry passes
	 * null, so it only reads and may still return null.
	 */
	public T get(NotFound<T> find,String mykey) {
		if(find == null) {
			return get(mykey);
		}else {
			if(inner.get(mykey) != null) {
				return get(mykey);
			}else {
				find.ifNotFound(mykey,this);	
				return get(null,mykey);
			}
		}
	}
	public synchronized T set(String mykey,T value) {
		T old = inner.get(mykey);
		// A null value removes the key and an equal value skips the put; the old value is returned
		// in every case.
		if(value == null) {
			inner.remove(mykey);
		}else {
			if(value.equals(old)) {
				//TODO,value值没有修改
			}else {
				inner.put(mykey, value);
			}
		}
		return old;
	}
	public synchronized T set(String mykey,T value,long tmout) {
		T old = inner.get(mykey);
		if(value == null) {
			inner.remove(mykey);
		}else {
			if(value.equals(old)) {
				//TODO,value值没有修改
			}else {
				inner.put(mykey, value,tmout);
			}
		}
		return old;
	}
	public int size() {
		return inner.size();
	}
	public void clear() {
		inner.clear();
	}
	public List<T> list(){
		return list(null);
	}
	public List<T> list(List<T> list){
		if(list == null) {
			list = new LinkedList<T>();
		}
		Iterator<T> itr = inner.iterator();
		while(itr.hasNext()) {
			list.add(itr.next());
		}
		return list;
	}
}
