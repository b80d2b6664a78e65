/*
 * A single enum instance that owns the named Oracle data sources and the cluster table built from
 * the same configuration. configure must run before any lookup: it creates the LinkCluster, then
 * registers one provider per oracle node under that node's id. findProvider and requestConnect
 * resolve ids against that map, and LinkCluster calls back into requestConnect for each member.
 */
package com.brirazo.orcl123;

import com.brirazo.clstype.JXMLDat;
import com.brirazo.metrics.OrclSpin;
import com.brirazo.orcl123.driver.oracle.OraConnect;
import com.brirazo.orcl123.driver.oracle.OraProvider;
import com.brinotra.AppLinkOut;
import com.brinotra.logger.ServerLogit;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * ORACLE数据库接口封装管理
 * 
 */
public enum OracleLink implements AppLinkOut {
	MANAGER("ORA::数据库控制器");
	////////////////////////////////////////////////
	private OrclSpin 	spiner;
	private LinkCluster	cluster;
	Map<String, OraProvider> providers;
	final String DEFAULT_ID = "default";
	//////////////////////////////////////////
	OracleLink(String func) {
		spiner = new OrclSpin();
		providers = new HashMap<String, OraProvider>();
	}
	//////////////////////////////////////////
	public final OrclSpin getSpiner() {
		return spiner;
	}
	//////////////////////////////////////////
	@Override
	public void configure(JXMLDat config) {
		cluster = new LinkCluster(config, this);
		for(JXMLDat dbmsConf : config.listNodes("oracle")) {
			OraProvider provider = new OraProvider(dbmsConf);
			String provid = provider.getProvId();
			// Providers go into a plain HashMap keyed by id, so a repeated id replaces the earlier
			// provider.
			providers.put(provid, provider.readyService());
			ServerLogit.print("配置成功:"+provider.providerInfo());
		}
	}
	/**
	 * 返回数据库集群管理
	 * @return 集群管理单例
	 */
	public final LinkCluster getCluster() {
		return cluster;
	}
	/**
	 * 获取所有数据源服务ID
	 * @return ID 列表
	 */
	public final String[] fetchNames() {
		String[] arr = new String[0];
		return providers.keySet().toArray(arr);
	}
	/**
	 * 检测指定ID的数据源服务
	 * @param provid 服务ID
	 * @return 是否存在相应服务
	 */
	public boolean hasProvider(String provid) {
		return providers.containsKey(provid);
	}
	//////////////////////////////////////////
	public OraProvider findProvider() {
		return findProvider(DEFAULT_ID);
	}
	//////////////////////////////////////////
	public OraProvider findProvider(String provid) {
		// An id that was never configured raises a RuntimeException naming it. The no-argument
		// findProvider looks up "default".
		if(providers.containsKey(provid))
			return providers.get(provid);
		String errmsg = "指定数据源配置";
		errmsg += "[" + provid + "]没有定义";
		throw new RuntimeException(errmsg);
	}
	//////////////////////////////////////////
	public OraConnect requestConnect(String provid) {
		OraProvider provider = this.findProvider(provid);
		return provider.requestConnect();
	}
	//////////////////////////////////////////
}
