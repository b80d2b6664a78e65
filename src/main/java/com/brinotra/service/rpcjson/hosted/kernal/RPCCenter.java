/*
 * Holds the process-wide RPC registry and runs each call against it. Spring bean definitions reach
 * addProcess through the RPCListener that the constructor registers. addProcess registers each RPC
 * interface through addService and maps its name plus the provider version to one RPCProcess.
 * doProcess authenticates against the credentials from addSecure, resolves the RPCProcess by
 * service and version, and invokes the method through MethodAccess on the Spring bean of the
 * implementation type, counting requests, successes, failures, responses and timings in statsmap.
 * getReport renders the registry and the method statistics as JSON.
 */
package com.brinotra.service.rpcjson.hosted.kernal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brirazo.clstype.JXMLDat;
import com.brirazo.metrics.XRPCSpin.CallStats;
import com.brirazo.toolkits.StrsUtil;
import com.brirazo.toolkits.special.JSpring;
import com.brirazo.xspring.SpringON;
import com.brinotra.Configuable;
import com.brinotra.logger.ServerLogit;
import com.brinotra.logger.SocketLogit;
import com.brinotra.rpcjson.Protocal;
import com.brinotra.rpcjson.Provider;
import com.brinotra.rpcjson.toolkits.RPCHelper;
import com.esotericsoftware.reflectasm.MethodAccess;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jodd.util.StringUtil;

/**
 * RPC服务缓存
 */
public enum RPCCenter implements Configuable
{
	CENTER("RPC::综合服务管理");

	// 配置状态
	AtomicBoolean config;

	// RPC提交地址
	private String pattern;

	// RPC监听地址
	private String address;

	// 用户认证
	Map<String, String> secures = new HashMap<String, String>();

	// 服务合约
	Map<Class<?>, String> services = new HashMap<Class<?>, String>();
	
	// 接口请求
	Map<String, MetaProto> itfmetas = new HashMap<String, MetaProto>();

	// 业务处理表：<ServiceVern:RPCProcess>
	Map<String, RPCProcess> prochash = new HashMap<String, RPCProcess>();

	// 版本信息
	Map<String, List<String>> versions = new HashMap<String, List<String>>();

	// 调用统计，名称/*，名称/版本/方法
	Map<String, CallStats> statsmap = new ConcurrentHashMap<String, CallStats>();

	// 监听器机制
	RPCCenter(String msg)
	{
		// A fresh flag is false, so compareAndSet always succeeds here, and the listener is added
		// once, when the constant is created.
		config = new AtomicBoolean(false);
		if (config.compareAndSet(false, true)) {
			SpringON.addListener(new RPCListener());
		}
	}
	
	/** 获取调用报告 **/
	public final String getReport()
	{
		JSONArray table = new JSONArray();
		JSONArray stats = new JSONArray();
		JSONObject result = new JSONObject();

		// 当前环境
		long time = System.currentTimeMillis();

		// JSON结构打印
		result.put("api", this.getPattern());
		result.put("time", time);
		result.put("host", this.getAddress());
		result.put("table", table);
		result.put("stats", stats);

		// 统计服务
		for (Class<?> itf: services.keySet()) {
			JSONArray list = new JSONArray();
			JSONObject item = new JSONObject();
			table.add(item);
			item.put("itf", itf.getName());
			item.put("vern", list);
			item.put("name", services.get(itf));
			item.put("sign", RPCHelper.itfSign(itf));
			String name = services.get(itf);
			// addService creates a versions list together with each services entry, so this lookup
			// finds at least an empty list.
			for (String vern: versions.get(name)) {
				list.add(vern);
			}
		}

		// 统计统计
		for (String part: statsmap.keySet()) {
			String[] strs = StrsUtil.split(part, "/");
			CallStats call = statsmap.get(part);
			if (part.endsWith("/*") == false) {
				JSONObject item = new JSONObject();
				stats.add(item);
				item.put("name", strs[0].trim());
				item.put("vern", strs[1].trim());
				item.put("mthd", strs[2].trim());
				item.put("stat", call.getStat());
			}
		}

		return result.toJSONString();
	}

	/** 配置启动 **/
	public void configure(final JXMLDat config)
	{

	}

	/** 获取RPC地址 **/
	public final String getPattern()
	{
		return pattern;
	}

	/** 获取当前地址 **/
	public final String getAddress()
	{
		return address;
	}

	/** 设置提交地址 **/
	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	/** 设置请求地址 **/
	public void setAddress(String address)
	{
		this.address = address;
	}

	/** 添加安全规定 **/
	public final void addSecure(String client, String passwd)
	{
		secures.put(client, passwd);
		ServerLogit.info("[RPC]添加安全:Cli=" + client);
	}

	/** 添加操作接口 **/
	public void addService(Class<?> itf)
	{
		// @>协议
		Protocal p = null;

		if (RPCHelper.isRPCInf(itf)) {
			p = RPCHelper.getProto(itf);
			// An interface is registered once; a later call for the same class leaves its
			// MetaProto, its version list and its service counter untouched.
			if (services.containsKey(itf) == false) {
				// 合同定义空缺
				MetaProto proto = null;
				services.put(itf, p.name());
				proto = new MetaProto(itf);
				itfmetas.put(p.name(), proto);

				List<String> vlist = new LinkedList<String>();
				versions.put(p.name(), vlist);

				// 加入服务统计表
				statsmap.put(p.name() + "/*", new CallStats());

				ServerLogit.info("[RPC]添加接口:" + itf.getName() + "->" + p.name() + ":" + p.vern());
			}
		}
	}

	/** 添加接口实现 **/
	public void addProcess(final Class<?> impl)
	{
		// @>协议、服务
		Protocal p = null;
		Provider d = null;

		// 注册进程调用
		if (RPCHelper.isRPCImpl(impl)) {
			Class<?>[] itfs = null;
			d = RPCHelper.getProvd(impl);
			// One RPCProcess is shared by every RPC interface this class implements.
			RPCProcess process = new RPCProcess();
			process.setImplType(impl);
			process.setVersion(d.vern());
			itfs = RPCHelper.rpcInfs(impl);
			// 遍例接口
			for (Class<?> itf: itfs) {
				// 登记接口
				addService(itf);
				// 1.通过Inf的@Proto得到的name和vern...
				p = RPCHelper.getProto(itf);
				// The key is the trimmed name, then "/", then the trimmed version, such as
				// "frame/1.0"; getProcess builds the same form from a request.
				String key = p.name().trim();
				key = key + "/" + d.vern().trim();
				// The first class registered for a name and version keeps the slot; a later class
				// with the same key is not stored, though its version is still listed below.
				if (prochash.containsKey(key) == false) {
					// 保存关系
					prochash.put(key, process);

					// 加入方法
					statsmap.put(key + "/*", new CallStats());
				}

				// 加入版本
				List<String> vernlist = versions.get(p.name());
				// addService above creates this list when it registers the interface; the contains
				// check lists each version once.
				if (vernlist.contains(d.vern()) == false)
					vernlist.add(d.vern());
				ServerLogit.info("[RPC]添加实现:" + p.name() + ":" + d.vern() + "->" + itf.getName());
			}
		}
	}

	/** 获取接口结构 **/
	public static MetaProto getItfMeta(String itf)
	{
		RPCCenter center = CENTER;
		// 找到RPC服务
		return center.itfmetas.get(itf);
	}

	/** 查询服务实现 **/
	public final static RPCProcess getProcess(String service, String version)
	{
		String key = service + "/" + version;
		RPCCenter center = CENTER;
		// 找到RPC服务
		return center.prochash.get(key);
	}

	/** 检查安全与认证 **/
	public final static boolean checkSecure(String client, String passwd)
	{
		// An empty client or password is accepted only when no credentials are configured;
		// otherwise the client must exist with an equal password. With table {"ops":"pw"},
		// ("ops","pw") passes, while ("ops","x") and ("","") fail; with an empty table, any named
		// client is refused.
		RPCCenter center = CENTER;

		// 客户端用户名
		if (StringUtil.isEmpty(client))
			return center.secures.isEmpty();

		// 客户端密码
		if (StringUtil.isEmpty(passwd))
			return center.secures.isEmpty();

		// 检查用户名
		if (center.secures.containsKey(client) == false)
			return false;

		// 判断密码
		String inner = center.secures.get(client);

		// 是否一致
		return passwd.equals(inner);
	}

	public static boolean isServiceExists(final String service)
	{
		RPCCenter center = CENTER;
		return center.itfmetas.containsKey(service);
	}

	/** 处理请求 **/
	public final void doProcess(ReqWapper request, ResWapper response)
	{
		// start is taken first, so the recorded duration includes doStart, logging,
		// authentication, lookups and the call itself.
		long start = System.nanoTime(), over = 0;
		CallStats stat0 = null; // 服务级 -- name/*
		CallStats stat1 = null; // 版本级统计 -- name/vern/*
		CallStats stat2 = null; // 方法级统计 -- name/vern/method

		try {
			// 开始执行
			response.doStart();
			// 输出日志
			reportRequest(request);

			// 用户名
			String client = request.getClient();
			// 密码
			String passwd = request.getPasswd();
			// 执行方法
			String method = request.getMethod();
			// 实现版本号
			String version = request.getVersion();
			// 服务名称
			String service = request.getService();

			// 检查用户密码
			if (checkSecure(client, passwd) == false) {
				String err = "用户[" + client + "]认证失败";
				throw new RuntimeException(err.trim());
			}

			// 检查服务是否存在
			if (isServiceExists(service) == false) {
				String err = "服务[" + service + "]未定义";
				throw new RuntimeException(err.trim());
			}

			// 统计信息
			stat0 = statsmap.get(service + "/*");
			if (stat0 != null) {
				stat0.getReq().incrementAndGet();
			}

			// 业务服务
			Class<?> implType = null;
			MethodAccess accessor = null;
			// A known service with no provider for the requested version fails here, after stat0
			// has counted the request, so it counts as a service-level failure.
			RPCProcess processor = getProcess(service, version);
			if (processor == null) {
				String err = "服务[" + service + "@" + version + ")]未定义";
				throw new RuntimeException(err.trim());
			}

			// 服务映射
			int mindex = -1;
			Object[] argsList = null;
			Class<?>[] argsType = null;
			Object object = null; // 实例
			argsList = request.getParam();
			argsType = request.getTypes();
			accessor = processor.getAccessor();
			implType = processor.getImplType();

			// 版本级统计
			String xkey = service + "/";
			// The version counter is only looked up here; it exists when addProcess stored the
			// same "name/version" key.
			stat1 = statsmap.get(xkey + version + "/*");
			// 方法级统计
			xkey = xkey + version + "/" + method;
			if (statsmap.containsKey(xkey) == false) {
				// Method counters are created on first use; the lock around the second check stops
				// two threads from each putting a fresh CallStats, which would lose the counts
				// recorded in the first.
				synchronized (statsmap) {
					if (statsmap.containsKey(xkey) == false) {
						statsmap.put(xkey, new CallStats());
					}
				}
			}

			stat2 = statsmap.get(xkey);
			if (stat1 != null) {
				stat1.getReq().incrementAndGet();
			}
			if (stat2 != null) {
				stat2.getReq().incrementAndGet();
			}

			// 获取实例
			object = JSpring.sgetBean(implType);
			// The index is chosen by method name and argument types, so overloads such as the one-
			// and two-argument callBean are told apart; the result goes into response.rtn.
			mindex = accessor.getIndex(method, argsType);
			response.rtn = accessor.invoke(object, mindex, argsList);
			// 处理成功
			if (stat0 != null) {
				stat0.getSucc().incrementAndGet();
			}

			if (stat1 != null) {
				stat1.getSucc().incrementAndGet();
			}

			if (stat2 != null) {
				stat2.getSucc().incrementAndGet();
				// Duration in nanoseconds is recorded only for successful calls and only when it
				// is positive.
				over = System.nanoTime() - start;
				if (over > 0) {
					stat2.getRing().update(over);
				}
			}
		}
		catch (Throwable throwed) {
			// 异常捕捉
			response.setCause(throwed);

			// 通用日志
			StringBuffer logmsg = new StringBuffer("执行");
			logmsg.append("[" + request.getCall());
			logmsg.append("," + request.getService());
			logmsg.append("." + request.getMethod());
			logmsg.append("," + request.getVersion());
			ServerLogit.error(logmsg.append("]"), throwed);

			// Failures are counted only once stat0 is set, so calls rejected by authentication or
			// by an unknown service are logged and returned as a cause but leave every counter
			// unchanged.
			if (stat0 != null) {
				stat0.getFail().incrementAndGet();
				if (stat1 != null) {
					stat1.getFail().incrementAndGet();
				}
				if (stat2 != null) {
					stat2.getFail().incrementAndGet();
				}
			}
		}
		finally {
			// 执行结束
			response.doFinish();
			// 输出日志
			reportResponse(response);

			// This runs after both success and failure, so res counts every call that reached the
			// service counter; doFinish and reportResponse also run for rejected calls.
			if (stat0 != null) {
				stat0.getRes().incrementAndGet();
				if (stat1 != null) {
					stat1.getRes().incrementAndGet();
				}
				if (stat2 != null) {
					stat2.getRes().incrementAndGet();
				}
			}
		}
	}

	/** 报告请求 **/
	static void reportRequest(ReqWapper request)
	{
		SocketLogit.info(request.toString());
	}
	
	/** 报告请求响应 **/
	static void reportResponse(ResWapper response)
	{
		SocketLogit.info(response.toString());
	}
}
