/*
 * Stand-in for the naming server that NSLookup reports to and fetches from (an in-house server,
 * not a published product). POST /naming/report keeps each Alpha server's report
 * (RPCCenter.getReport) by its host; POST /naming/fetch answers, from those reports only, the
 * hosts, versions and topology in the JSON that FindBase.update reads. A host tests "OK" while its
 * last report is younger than the ttl, "Miss" after that.
 *
 *     java -cp ... com.brinotra.rpcjson.naming.NamingServer [port=20010] [ttl-seconds=15]
 */
package com.brinotra.rpcjson.naming;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class NamingServer
{
	// the stand-in's start: a restarted stand-in makes the clients drop what they had
	private final long						clear = System.currentTimeMillis();
	private final long						ttl;
	private final Map<String, JSONObject>	reports = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, Long>			arrived = new ConcurrentHashMap<String, Long>();
	private final HttpServer				server;
	
	public NamingServer(int port, long ttl) throws IOException
	{
		this.ttl = ttl;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/naming/report", this::report);
		this.server.createContext("/naming/fetch", this::fetch);
		this.server.start();
		System.out.println("naming stand-in on 127.0.0.1:" + port + ", ttl " + ttl + " ms");
	}
	
	public void stop()
	{
		this.server.stop(0);
	}
	
	void report(HttpExchange ex) throws IOException
	{
		JSONObject		rpt = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String			host = rpt == null ? null : rpt.getString("host");
		
		if ( host == null || host.trim().isEmpty() )
		{
			answer(ex, 400, "no host");
			return;
		}
		reports.put(host, rpt);
		arrived.put(host, System.currentTimeMillis());
		System.out.println("report from " + host + ": api=" + rpt.getString("api") + " table=" + rpt.getJSONArray("table").size()
			+ " stats=" + rpt.getJSONArray("stats"));
		answer(ex, 200, "ok");
	}
	
	void fetch(HttpExchange ex) throws IOException
	{
		answer(ex, 200, naming());
	}
	
	/** {clear, hosts:[{host,api,last,test}], verns:[{name,vern:[..]}], topos:[{name,vern,host:[..]}]} */
	String naming()
	{
		long							now = System.currentTimeMillis();
		JSONArray						hosts = new JSONArray();
		Map<String, Set<String>>		verns = new TreeMap<String, Set<String>>();
		Map<String, Set<String>>		topos = new TreeMap<String, Set<String>>();
		
		for (String host : new TreeMap<String, JSONObject>(reports).keySet())
		{
			JSONObject		rpt = reports.get(host);
			JSONObject		item = new JSONObject();
			item.put("host", host);
			item.put("api", rpt.getString("api"));
			item.put("last", rpt.getLongValue("time"));
			item.put("test", now - arrived.get(host) <= ttl ? "OK" : "Miss");
			hosts.add(item);
			
			JSONArray		table = rpt.getJSONArray("table");
			for (int i = 0; table != null && i < table.size(); i++)
			{
				String			name = table.getJSONObject(i).getString("name");
				for (String vern : table.getJSONObject(i).getJSONArray("vern").toJavaList(String.class))
				{
					verns.computeIfAbsent(name, k -> new LinkedHashSet<String>()).add(vern);
					topos.computeIfAbsent(name + "/" + vern, k -> new LinkedHashSet<String>()).add(host);
				}
			}
		}
		
		JSONObject		root = new JSONObject();
		JSONArray		vlist = new JSONArray();
		JSONArray		tlist = new JSONArray();
		for (Map.Entry<String, Set<String>> e : verns.entrySet())
		{
			JSONObject		item = new JSONObject();
			item.put("name", e.getKey());
			item.put("vern", e.getValue());
			vlist.add(item);
			for (String vern : e.getValue())
			{
				JSONObject		topo = new JSONObject();
				topo.put("name", e.getKey());
				topo.put("vern", vern);
				topo.put("host", topos.get(e.getKey() + "/" + vern));
				tlist.add(topo);
			}
		}
		root.put("clear", clear);
		root.put("hosts", hosts);
		root.put("verns", vlist);
		root.put("topos", tlist);
		return root.toJSONString();
	}
	
	static void answer(HttpExchange ex, int code, String body) throws IOException
	{
		byte[]		bits = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bits.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(bits);
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		int			port = args.length > 0 ? Integer.parseInt(args[0]) : 20010;
		long		ttl = args.length > 1 ? Long.parseLong(args[1]) * 1000 : 15000;
		new NamingServer(port, ttl);
	}
}
