/*
 * Holds the one naming-lookup manager: the naming server list, client credentials, the shared
 * FindBase and FindAlpha, and a cache of generated proxies. Servers come from configure or
 * setServer. doFetch and forceFlush pull naming data from each server's /naming/fetch into
 * FindBase, and doReport posts data to /naming/report on each server. lookup builds one cglib
 * proxy per service name and version, backed by a HelpProxy that shares this FindBase; alphaFinder
 * supplies the caller that HelpProxy sends requests through.
 */
package com.brinotra.rpcjson.lookup;

import com.brirazo.clstype.JXMLDat;
import com.brirazo.toolkits.sunjvm.JOption;
import com.brinotra.Configuable;
import com.brinotra.logger.ServerLogit;
import com.brinotra.rpcjson.Protocal;
import com.brinotra.rpcjson.toolkits.RPCHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jodd.http.HttpRequest;
import jodd.http.HttpResponse;
import jodd.util.StringUtil;

import org.springframework.cglib.proxy.Enhancer;

public enum NSLookup implements Configuable{
	MANAGER("LOOKUP::命名服务发现");
	NSLookup(String un){}
	/**
	 * Copied into each HelpProxy when its proxy is created, so later changes do not reach proxies
	 * already cached.
	 */
	private String					client = "client";
	private String					passwd = "passwd";
	private FindBase				base = new FindBase();
	private List<String>			servers = new LinkedList<>();
	private Map<String,Object> 		prxymap=new ConcurrentHashMap<>();
	private FindAlpha				falpha = new FindAlpha(base);
	public static FindBase getBase(){
		return MANAGER.base ;
	}
	final
	public String	getClient(){
		return this.client ;
	}
	final
	public String	getPasswd(){
		return this.passwd ;
	}
	public void	setClient(String client){
		this.client = client ;
	}
	public void	setPasswd(String passwd){
		this.passwd = passwd ;
	}
	/**
	 * Asks every server in list order and applies each non-blank reply to base; time goes out as
	 * the remote query value.
	 */
	public void	doFetch(long time){
		for(String	 server : this.servers){
			String		url = "http://"+server ;
						url+= "/naming/fetch";
						url+= "?remote="+time ;
			HttpRequest	req = HttpRequest.post(url) ;
			HttpResponse res = null ;
			// An unreachable server is logged and the next one in the list is asked.
			try{ res = req.send(); }catch(RuntimeException ex){
				ServerLogit.error("qry["+ex.getMessage()+"]地址:"+url); continue;
			}
			if(res.statusCode() == 200){
				String		body =res.bodyText();
				if(StringUtil.isNotBlank(body)){
					this.base.update(body);
				}
			}
			else{
				ServerLogit.error("qry[code="+res.statusCode()+"]地址:"+url);
			}
		}
	}
	public void doReport(String	data){
		if(StringUtil.isNotBlank(data)){
			for(String	 server : this.servers){
				String		url = "http:" ;
							url+= "//"+server ;
							url+= "/naming/report";
				HttpRequest req = HttpRequest.post(url) ;
						req = req.bodyText(data);
						HttpResponse res = null ;
						try{ res = req  .send(); }catch(RuntimeException ex){
							ServerLogit.error("rpt["+ex.getMessage()+"]地址:"+url); continue;
						}
						if(res.statusCode() != 200){
							ServerLogit.error("rpt[code="+res.statusCode()+"]地址:"+url);
						}
			}
		}
	}
	/**
	 * Unlike doFetch, a send failure is not caught here and reaches the caller, setServer
	 * included.
	 */
	static
	public void forceFlush(String server){
		
		String		url = "http:" ;
					url+= "//"+server;
					url+= "/naming/fetch";
					url+= "?remote=0";
		HttpRequest	req = HttpRequest.post(url) ;
		HttpResponse res = req.send();
		if(res.statusCode() == 200){
			String		body =res.bodyText();
			if(StringUtil.isNotBlank(body)){
				MANAGER.base.update(body);
				
			}
		}
		else{
			ServerLogit.error("qry[code="+res.statusCode()+"]地址:"+url);
		}
	}
	public static FindAlpha alphaFinder(){
		return MANAGER .falpha ;
	}
	public static final void setServer(String nshost){
		MANAGER.addServer(nshost);
		// The fetch runs even when the server was already listed, since addServer skips duplicates
		// silently.
		NSLookup .forceFlush(nshost);
	}
	public static final void setDebug(String	address){
		MANAGER.base .setDebug(address);
	}
	public void addServer(String nshost){
		// Blank names and duplicates are ignored.
		if(StringUtil.isNotBlank(nshost)&&!servers.contains(nshost)){
			this.servers.add(nshost);
		}
	}
	public static final<T> T lookup(Class<T> itype){
		Protocal p = RPCHelper.getProto(itype);
		// The version comes from the interface's Protocal annotation.
		return lookup(itype,p.vern());
	}
	public static final<T> T lookup(Class<T> itype,String vern){
		return MANAGER.proxy0(itype,vern);
	}
	@SuppressWarnings("unchecked")
	private final<T> T proxy0(Class<T> itype,String vern){
		Protocal	p   = RPCHelper.getProto(itype);
		String		name= p.name ();
		String		itfkey = name+"/"+vern;
		// Checked again under the lock so that only one proxy is built per key; the
		// ConcurrentHashMap lets readers outside the lock see it once stored.
		if(!prxymap.containsKey(itfkey)){
			synchronized(NSLookup.class){
				if(!prxymap.containsKey(itfkey)){
					HelpProxy	helper = null ;
								helper = new HelpProxy(this.base);
							helper.setItftype(itype);
							helper.setClient(this.client);
							helper.setPasswd(this.passwd);
							helper.setService(name);
							helper.setVersion(vern);
					Enhancer	enhance=new Enhancer();
							enhance.setCallback(helper);
							enhance.setSuperclass(itype);
					Object	 	proxy = enhance.create();
					prxymap.put(itfkey,proxy);
				}
			}
		}
		return (T)prxymap.get(itfkey);
	}
	/**
	 * The naming servers come from the setting rpcjson.naming.servers (-D or environment):
	 * host:port, several separated by commas.
	 */
	@Override
	public void configure(JXMLDat config) {
		String		list = JOption.OPTION.getEnv("rpcjson.naming.servers");
		if(StringUtil.isNotBlank(list)){
			// Entries are trimmed, e.g. "a:80, b:81" adds "a:80" and "b:81".
			for(String server : StringUtil.split(list, ",")){
				this.addServer(server.trim());
			}
		}
	}
}
