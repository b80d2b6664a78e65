/*
 * Keeps a process-wide registry that maps a name to a CacheOps wrapping a Jodd LRU, LFU or FIFO
 * cache of at most MAX_SIZE entries. A cache must be created with one of the new methods before
 * getCache can find it; looking up an unknown name logs the registry contents and throws. Creation
 * uses a check, a lock on the enum class and a second check, so concurrent calls with one name
 * build a single cache. Later calls with that name are ignored, even if they ask for another
 * policy or TTL.
 */
package com.brirazo.clstype.cacher;

import com.brirazo.ShareLogit;
import com.brirazo.toolkits.ViewUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jodd.cache.Cache;
import jodd.cache.FIFOCache;
import jodd.cache.LFUCache;
import jodd.cache.LRUCache;

public enum CacheJDS {
CACHED("Jodd共享内存缓冲区");
	/**
	 * A concurrent map, so lookups made outside the lock see entries put by the creators.
	 */
	Map<String,CacheOps<?>> caches = new ConcurrentHashMap<String,CacheOps<?>>();
	static final int MAX_SIZE = 1000;
	CacheJDS(String un) {
	}		
	public static final <T> CacheOps<T> getCache(Class<T> cls) {
		return getCache(cls.getName());
	}
	public static final <T> CacheOps<T> getCache(String id) {
		if(!CACHED.caches.containsKey(id)) {
		{
			StringBuffer logmsg = new StringBuffer("引用缓存");
			logmsg.append("[" + id + "]没有定义:");
			logmsg.append(ViewUtil.print(CACHED.caches));				
			ShareLogit.error(logmsg.toString());
			throw new RuntimeException(logmsg.toString());
		}				
		}
		// The cast is unchecked because the element type is not recorded, so asking with a type
		// other than the one the cache holds fails only where a value is later used as T.
		return (CacheOps<T>) CACHED.caches.get(id);
	}
	public static final <T> void newLRU(String id,int ttl,Class<T> cls) {
		if(!CACHED.caches.containsKey(id)) {
			synchronized (CacheJDS.class) { 
			if(!CACHED.caches.containsKey(id)) {
			{
				StringBuffer logmsg = new StringBuffer("创建");
				logmsg.append("LRU缓存对象[" + id);
				// The class argument only appears in this log text; it does not limit what the
				// cache stores.
				logmsg.append("," + cls.getName());
				logmsg.append(",TTL=").append(ttl);
				logmsg.append(",jodd.cache.LRUCache");
				ShareLogit.print(logmsg.append("]"));
			}
			@SuppressWarnings("unchecked")
			Cache<String, T> cache = new LRUCache(MAX_SIZE,ttl);
			CACHED.caches.put(id, new CacheOps(cache));
			}
			}
		}
	}
	
	public static final <T> void newLFU(String id,int ttl,Class<T> cls) {
		if(!CACHED.caches.containsKey(id)) {
			synchronized (CacheJDS.class) { 
			if(!CACHED.caches.containsKey(id)) {
			{
				StringBuffer logmsg = new StringBuffer("创建");
				logmsg.append("LFU缓存对象[" + id);
				logmsg.append("," + cls.getName());
				logmsg.append(",TTL=").append(ttl);
				logmsg.append(",jodd.cache.LFUCache");
				ShareLogit.print(logmsg.append("]"));
			}
			@SuppressWarnings("unchecked")
			Cache<String, T> cache = new LFUCache(MAX_SIZE,ttl);
			CACHED.caches.put(id, new CacheOps(cache));
			}
			}
		}
	}
	
	public static final <T> void newFIFO(String id,int ttl,Class<T> cls ) {
		if(!CACHED.caches.containsKey(id)) {
			synchronized (CacheJDS.class) { 
			if(!CACHED.caches.containsKey(id)) {
				{
					StringBuffer logmsg = new StringBuffer("创建");
					logmsg.append("FIFO缓存对象[" + id);
					logmsg.append("," + cls.getName());
					logmsg.append(",TTL=").append(ttl);
					logmsg.append(",jodd.cache.FIFOCache");
					ShareLogit.print(logmsg.append("]"));
				}
				@SuppressWarnings("unchecked")
				Cache<String, T> cache = new FIFOCache(MAX_SIZE,ttl);
				CACHED.caches.put(id, new CacheOps(cache));
			}
			}
		}
	}
	
	public static final <T> void newLRU(String name) {
		// Name-only overloads default to TTL 0 and log String as the type.
		newLRU(name,0,String.class);
	}
	
	public static final <T> void newLFU(String name) {
		newLFU(name,0,String.class);
	}
	
	public static final <T> void newFIFO(String name) {
		newFIFO(name,0,String.class);
	}
	
	
	
	public static final <T> void newLRU(Class<T> id) {
		newLRU(id.getName(),0,id);
	}
	
	public static final <T> void newLFU(Class<T> id) {
		newLFU(id.getName(),0,id);
	}
	
	public static final <T> void newFIFO(Class<T> id) {
		newFIFO(id.getName(),0,id);
	}
	
	
	public static final <T> void newLRU(Class<T> id,int ttl) {
		newLRU(id.getName(),ttl,id);
	}	
	public static final <T> void newLFU(Class<T> id,int ttl) {
		newLFU(id.getName(),ttl,id);
	}
	public static final <T> void newFIFO(Class<T> id,int ttl) {
		newFIFO(id.getName(),ttl,id);
	}
	public static final <T> void newLRU(String name,Class<T> id) {
		newLRU(name,0,id);
	}
	
	public static final <T> void newLFU(String name,Class<T> id) {
		newLFU(name,0,id);
	}
	
	public static final <T> void newFIFO(String name,Class<T> id) {
		newFIFO(name,0,id);
	}
}
