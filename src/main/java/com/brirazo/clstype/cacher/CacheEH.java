/*
 * Holds one Ehcache CacheManager, built from the classpath resource /ehcache-test.xml when the
 * enum constant is created, and registers named in-memory caches in it with LRU, LFU or FIFO
 * eviction. Each creator checks for the name, locks on the enum class, checks again, then builds a
 * cache of at most MAX_SIZE entries and adds it. Callers fetch the cache back with getCache by the
 * same name. The Class overloads use the class's full name as the cache name.
 */
package com.brirazo.clstype.cacher;

import com.brirazo.ShareLogit;

import java.net.URL;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.store.FifoPolicy;
import net.sf.ehcache.store.LfuPolicy;
import net.sf.ehcache.store.LruPolicy;
import net.sf.ehcache.store.Policy;

public enum CacheEH {
CACHED("EHCache共享内存缓冲区");
	private CacheManager ehm = null;
	/**
	 * Upper bound on entries held in memory by each cache created here.
	 */
	static final int MAX_SIZE = 1000;	
	String path = "/ehcache-test.xml";
	CacheEH(String un) {
		{
			URL url =this.getClass().getResource(path);
			ehm = CacheManager.create(url);
		}
	}
	public static final Cache getCache(String id) {
		// Ehcache returns null for a name that was never added, so callers must create the cache
		// first.
		return CACHED.ehm.getCache(id);
	}
	public static final void newLRU(String id,int ttl) {
		CacheManager ehm = CACHED.ehm;
		// The unlocked check skips the lock once the cache exists; the second check inside the
		// lock stops two threads that both saw it missing from adding it twice.
		if (ehm.getCache(id) == null) {
			synchronized (CacheEH.class) {
				if (ehm.getCache(id) == null) {
				{
					StringBuffer logmsg = new StringBuffer("创建");
					logmsg.append("LRU缓存对象[" + id);
					logmsg.append(",TTL=").append(ttl);
					logmsg.append(",ehcache.LRUCache");
					ShareLogit.print(logmsg.append("]"));
				}
				Policy policy = new LruPolicy();
				// Arguments are name, in-memory limit, no disk overflow, not eternal, time to live
				// and time to idle, so idle time is twice the TTL: ttl 30 gives 30 and 60.
				Cache xcache = new Cache(id, MAX_SIZE, false, false,ttl, (2 * ttl));
				CACHED.ehm.addCache(xcache);
				xcache.setMemoryStoreEvictionPolicy(policy);
				}
			}
		}
	}
	public static final void newLFU(String id,int ttl) {
		CacheManager ehm = CACHED.ehm;
		if (ehm.getCache(id) == null) {
			synchronized (CacheEH.class) {
				if (ehm.getCache(id) == null) {
				{
					StringBuffer logmsg = new StringBuffer("创建");
					logmsg.append("LFU缓存对象[" + id);
					logmsg.append(",TTL=").append(ttl);
					logmsg.append(",ehcache.LFUCache");
					ShareLogit.print(logmsg.append("]"));
				}
				Policy policy = new LfuPolicy();
				Cache xcache = new Cache(id, MAX_SIZE, false, false,ttl, (2 * ttl));
				CACHED.ehm.addCache(xcache);
				xcache.setMemoryStoreEvictionPolicy(policy);			
				}
			}
		}
	}
	public static final void newFIFO(String id,int ttl) {
		CacheManager ehm = CACHED.ehm;
		if (ehm.getCache(id) == null) {
			synchronized (CacheEH.class) {
				if (ehm.getCache(id) == null) {
				{
					StringBuffer logmsg = new StringBuffer("创建");
					logmsg.append("FIFO缓存对象[" + id);
					logmsg.append(",TTL=").append(ttl);
					logmsg.append(",ehcache.FIFOCache");
					ShareLogit.print(logmsg.append("]"));
				}
				Policy policy = new FifoPolicy();
				Cache xcache = new Cache(id, MAX_SIZE, false, false, ttl, (2 * ttl));
				CACHED.ehm.addCache(xcache);
				xcache.setMemoryStoreEvictionPolicy(policy);			
				}
			}
		}
	}
	public static final <T> void newLRU(Class<T> id) {
		newLRU(id.getName(),0);
	}
	public static final <T> void newLFU(Class<T> id) {
		newLFU(id.getName(),0);
	}
	public static final <T> void newFIFO(Class<T> id) {
		newFIFO(id.getName(),0);
	}
	public static final <T> void newLRU(Class<T> id,int ttl) {
		newLRU(id.getName(),ttl);
	}
	public static final <T> void newLFU(Class<T> id,int ttl) {
		newLFU(id.getName(),ttl);
	}
	public static final <T> void newFIFO(Class<T> id,int ttl) {
		newFIFO(id.getName(),ttl);
	}
}
