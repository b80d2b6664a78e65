/*
 * Maps cluster group names to ordered lists of data source ids from configuration and runs queries
 * against them through the OracleLink manager. queryCluster visits the members one after another.
 * queryCluster2 queries the first member on the calling thread and the rest on a cached thread
 * pool. queryStrategy picks a single member from a chooser's value. Each path requests a
 * connection by id, queries it and releases it in finally; the multi-member variants append every
 * member's rows into one MultiResult.
 */
package com.brirazo.orcl123;

import com.brirazo.clstype.JXMLDat;
import com.brirazo.clstype.JXMLList;
import com.brirazo.orcl123.core.SQLAction;
import com.brirazo.orcl123.driver.oracle.OraConnect;
import com.brinotra.logger.ServerLogit;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * 数据源集群, 用于执行集群SQL
 * 每张业务表都需要维护所有集群成员数据
 * 
 */
public class LinkCluster {
	private OracleLink	manager;
	private ExecutorService execute;
	/**
	 * Group name to data source ids in configuration order; only the constructor fills it.
	 */
	Map<String,List<String>> clshash;
	/**
	 * 构造方法(配置器解析完毕一次性使用)
	 * @param config 根节点(配置文件对象DOM操作封装)
	 * @param manager 数据源管理器单例
	 */
	LinkCluster(JXMLDat config, OracleLink manager) {
		this.manager = manager;
		execute = Executors.newCachedThreadPool();
		clshash = new HashMap<String, List<String>>();
		JXMLList clsList = config.listNodes("cluster");
		for(int idx=0;idx<clsList.size();idx++) {
			JXMLDat clsConf = clsList.getXML(idx);
			String group = clsConf.strAttr("@group");
			// A repeated group name replaces the earlier list, so the last cluster element with
			// that name wins.
			clshash.put(group, new LinkedList<String>());
			for(JXMLDat item : clsConf.listNodes("refer")) {
				String refora = item.strAttr("@ref");
				clshash.get(group).add(refora);
				StringBuffer logmsg = new StringBuffer("配置ORA");
				logmsg.append("集群设置:");
				logmsg.append("分组{");
				logmsg.append(group);
				logmsg.append("} = > ");
				logmsg.append(refora);
				ServerLogit.print(logmsg);
			}
		}
	}
	/**
	 * 检测分组配置是否存在
	 * @param group 分组名
	 * @return 存在返回true
	 */
	public boolean existGroup(String group) {
		return clshash.containsKey(group);
	}
	/**
	 * 数据库集群SQL查询
	 * @param group 分组名
	 * @param query SQL语句字符串
	 * @return 返回多数据源合并结果对象
	 */
	public MultiResult queryCluster(String group,String query) {
		OraConnect connect = null;
		MultiResult merged = new MultiResult();
		// The group must be configured (see existGroup); otherwise clshash.get returns null and
		// the loop throws NullPointerException. An exception from any member propagates and skips
		// the members after it.
		for(String oraid : clshash.get(group)) {
			try {
				// Resetting to null keeps finally from releasing the previous member's connection
				// again when requestConnect throws.
				connect = null;
				connect = manager.requestConnect(oraid);
				merged.mergeResult(false, connect.query(query));
			} finally {
				if(connect!=null) 
					connect.release();
			}
		}
		return merged;
	}
	/**
	 * 数据库集群SQL查询
	 * @param group 分组名
	 * @param query 用户自定义SQL操作对象
	 * @return 返回多数据源合并结果对象
	 */
	public MultiResult queryCluster(String group,SQLAction query) {
		OraConnect connect = null;
		MultiResult merged = new MultiResult();
		for(String oraid : clshash.get(group)) {
			try {
				connect = null;
				connect = manager.requestConnect(oraid);
				merged.mergeResult(false, connect.query(query));
			} finally {
				if(connect!=null) 
					connect.release();
			}
		}
		return merged;
	}
	/**
	 * 数据库集群SQL查询(多线程并行执行)
	 * @param group 分组名
	 * @param query SQL语句字符串
	 * @return 返回多数据源合并结果对象
	 */
	public MultiResult queryCluster2(String group,String query) {
		int size = clshash.get(group).size();
		// A single member gains nothing from threads, so the sequential version runs; an empty
		// group also goes there and yields an empty result.
		if(clshash.get(group).size()<=1) {
			return queryCluster(group, query);
		}
		OraConnect connect = null;
		List<String> oralist = clshash.get(group);
		// The latch counts every member, including the first one run on this thread, so await
		// returns only after all of them have finished, whether or not they succeeded.
		final CountDownLatch watchor = new CountDownLatch(size);
		final MultiResult merged = new MultiResult();
		for(int idx=1;idx<=size-1;idx++) {
			final String oranext = oralist.get(idx);
			// A task's exception stays in the Future that submit returns, which is not kept, so
			// that member's rows are just absent. countDown in finally still lets await return.
			execute.submit(new Runnable() {
				public void run() {
					OraConnect connect = null;
					try {
						connect = manager.requestConnect(oranext);
						QueryResult result = connect.query(query);
						// mergeResult changes shared lists, so every merge, including the caller's
						// own, locks on merged.
						synchronized(merged) {
							merged.mergeResult(false, result);
						}
					} finally {
						watchor.countDown();
						if(connect!=null)
							connect.release();
					}
				}
			});
		}
		String oraone = oralist.get(0);
		try {
			connect = manager.requestConnect(oraone);
			QueryResult result = connect.query(query);
			synchronized(merged) {
				merged.mergeResult(false, result);
			}
		} finally {
			watchor.countDown();
			if(connect!=null)
				connect.release();
		}
		try {
			// On interrupt the flag is restored and the rows merged so far are returned.
			watchor.await();
		} catch(InterruptedException e) { Thread.currentThread().interrupt(); }
		return merged;
	}
	/**
	 * 数据库集群SQL查询(多线程并行执行)
	 * @param group 分组名
	 * @param query 用户自定义SQL操作对象
	 * @return 返回多数据源合并结果对象
	 */
	public MultiResult queryCluster2(String group,SQLAction query) {
		// Same flow as the String overload, with the SQLAction passed to each member's query.
		int size = clshash.get(group).size();
		if(clshash.get(group).size()<=1) {
			return queryCluster(group, query);
		}
		OraConnect connect = null;
		List<String> oralist = clshash.get(group);
		final CountDownLatch watchor = new CountDownLatch(size);
		final MultiResult merged = new MultiResult();
		for(int idx=1;idx<=size-1;idx++) {
			final String oranext = oralist.get(idx);
			execute.submit(new Runnable() {
				public void run() {
					OraConnect connect = null;
					try {
						connect = manager.requestConnect(oranext);
						QueryResult result = connect.query(query);
						synchronized(merged) {
							merged.mergeResult(false, result);
						}
					} finally {
						watchor.countDown();
						if(connect!=null)
							connect.release();
					}
				}
			});
		}
		String oraone = oralist.get(0);
		try {
			connect = manager.requestConnect(oraone);
			QueryResult result = connect.query(query);
			synchronized(merged) {
				merged.mergeResult(false, result);
			}
		} finally {
			watchor.countDown();
			if(connect!=null)
				connect.release();
		}
		try {
			watchor.await();
		} catch(InterruptedException e) { Thread.currentThread().interrupt(); }
		return merged;
	}
	/**
	 * 根据选择策略从集群中某个服务器返回查询结果
	 * @param group 集群分组名
	 * @param query SQL查询字符串
	 * @param chooser 集群节点选择器
	 * @param conds 选则方法参数,根据实现确定参数
	 * @return 返回选择服务器的查询结果
	 */
	public QueryResult queryStrategy(String group,
		String query, DSChooser chooser, String ...conds) {
		int index = chooser.choose(conds); 
		OraConnect connect = null;
		List<String> sidlist = clshash.get(group);
		// floorMod keeps negative chooser values in range: choose returning -7 with 3 members
		// gives 2, where % would give -1. An empty group makes floorMod throw ArithmeticException.
		int oraidx = Math.floorMod(index, sidlist.size());
		try {
			String oraid = sidlist.get(oraidx);
			connect = manager.requestConnect(oraid);
			return connect.query(query);
		} finally {
			if(connect!=null) connect.release();
		}
	}
	/**
	 * 根据选择策略从集群中某个服务器返回查询结果
	 * @param group 集群分组名
	 * @param query 用户自定义SQL操作对象
	 * @param chooser 集群节点选择器
	 * @param conds 选则方法参数,根据实现确定参数
	 * @return 返回选择服务器的查询结果
	 */
	public QueryResult queryStrategy(String group,
		SQLAction query, DSChooser chooser, String ...conds) {
		int index = chooser.choose(conds); 
		OraConnect connect = null;
		List<String> sidlist = clshash.get(group);
		int oraidx = Math.floorMod(index, sidlist.size());
		try {
			String oraid = sidlist.get(oraidx);
			connect = manager.requestConnect(oraid);
			return connect.query(query);
		} finally {
			if(connect!=null) connect.release();
		}
	}				
}
