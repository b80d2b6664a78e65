/*
 * Keeps a single registry of annotated handler methods, split by message format, and dispatches
 * requests to them. configure registers the framework class first, then every configured handler
 * class. registFunction stores one BusiMethod per key, built as lowercase hex trade, "@" and
 * version. The processFunction overloads rebuild that key, invoke the method statically or through
 * a shared instance, and write an error code into the response on failure or lookup miss.
 */
package com.brinotra.service.tcpnetty.funcmgr;

import com.brirazo.clstype.JSONDat;
import com.brirazo.clstype.JXMLDat;
import com.brirazo.clstype.tagging.process.VersionOp;
import com.brirazo.toolkits.CallUtil;
import com.brirazo.toolkits.sunjvm.JOption;
import com.brinotra.Configuable;
import com.brinotra.FrmwkCode;
import com.brinotra.action.ActionHeader;
import com.brinotra.action.ActionMessage;
import com.brinotra.logger.ServerLogit;
import com.brinotra.service.tcpnetty.preconf.FrmwkBin;
import com.esotericsoftware.reflectasm.MethodAccess;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

/**
 * [业务方法:BusiCenter]业务处理器
 * @Class Name BusiCenter
 */
public enum BusiCenter implements Configuable {

	/**
	 * 业务处理器
	 */
	CENTER("CENTER::消息处理器中央核心");

	/**
	 * @param un 描述
	 */
	private BusiCenter(String un) {}
	
	/**
	 * 注册功能(按消息格式区分)
	 * @type Map<String,BusiMethod>
	 */
	private Map<String, BusiMethod> binFuncMap  = new HashMap<String, BusiMethod>();
	/**
	 * Same key scheme as binFuncMap, for XML and JSON handlers. A duplicate key replaces the
	 * earlier entry.
	 */
	private Map<String, BusiMethod> xmlFuncMap  = new HashMap<String, BusiMethod>();
	private Map<String, BusiMethod> jsonFuncMap = new HashMap<String, BusiMethod>();

	/**
	 * 忽略注解
	 * @type Class<Deprecated>
	 */
    Class<Deprecated> IGNORE = Deprecated.class;

	/**
	 * 查找注解
	 * @type Class<BusiAction>
	 */
	Class<BusiAction> FINDER = BusiAction.class;
	
	/**
	 * 配置功能
	 * @see Configuable#configure(JXMLDat)
	 */
	@Override
	public void configure(JXMLDat config) {
		// 注册框架业务方法
		List<Class<?>> frmwk_list = new LinkedList<Class<?>>();
		// Registered before configured suites, so a configured handler with the same key
		// overwrites the framework one.
		frmwk_list.add(FrmwkBin.class);
		for(Class<?> frmwk_class : frmwk_list) {
			this.registFunction(frmwk_class);
		}
		// 注册配置的业务处理器
		for(JXMLDat topconf : config.listNodes("suite")) {
			String basepkg = topconf.strAttr("@base");
			for(JXMLDat actconf : topconf.listNodes("handler")) {
				String clazz = actconf.strAttr("@class");
				// 为当前业务添加前缀路径
				if(StringUtil.isNotBlank(basepkg)) {
					// The base is joined with no separator. For example, "com.x.biz." plus "Pay"
					// gives "com.x.biz.Pay", so the base must end with a dot.
					clazz = basepkg.trim() + clazz;
				}
				// 加载业务执行类
				StringBuffer logmsg = new StringBuffer();
				// Size reports only binary registrations so far, not XML or JSON.
				int size = this.binFuncMap.size();
				logmsg.append("开始分析实现[BusiCenter");
				logmsg.append(",Size=").append(size);
				logmsg.append("]" + clazz).append("..");
				ServerLogit.print(logmsg.toString());
				try {
					// A load or registration failure is logged together with the java.library.path
					// value, and the loop continues with the next handler.
					Class<?> impl = CallUtil.loadClass(clazz);
					this.registFunction(impl);
				} catch (Throwable throwed) {
					StringBuffer logmsg1 = new StringBuffer();
					logmsg1.append("添加业务处理器[");
					logmsg1.append(clazz).append("]");
					JOption OPTS = JOption.OPTION;
					String propkey = "java.library.path";
					String classpath = OPTS.getEnv(propkey);
					logmsg1.append("没有在[" + classpath + "]找到");
					ServerLogit.error(logmsg1.toString(), throwed);
				}
			}
		}
	}
	
	/**
	 * 注册处理器
	 * @param clazz 注册业务处理器
	 */
	public void registFunction(Class<?> clazz) {
		MethodAccess access = null;
		BusiAction   action = null;
		Object      object  = null;
		// The accessor is built for the class even when all its methods are static. Static
		// registrations get null instead.
		access = MethodAccess.get(clazz);
		for(Method method : clazz.getDeclaredMethods()) {
			int modify = method.getModifiers();
			// 如果方法被 @Deprecated 标记,那么忽略交易编码注册一环
			if(method.isAnnotationPresent(IGNORE)) {
				continue;
			}
			action = method.getAnnotation(FINDER);
			// Only public methods carrying @BusiAction are registered. @Deprecated ones are
			// skipped even when annotated.
			if((action == null) || (!Modifier.isPublic(modify))) {
				continue;
			}
			// Trade -1 makes the overload fall back to the annotation's trade value.
			if(Modifier.isStatic(modify)) {
				this.registFunction(-1, method);
			} else {
				// One instance is created lazily on the first non-static method and shared by all
				// of that class's methods. If creation returns null, those methods are not
				// registered.
				if(object == null) {
					object = CallUtil.newIns(clazz);
				}
				if(object != null) {
					this.registFunction(-1, method, object, access);
				}
			}
		}
	}

	/**
	 * 注册方法
	 * @param method 方法
	 */
	public void registFunction(Method method) {
		this.registFunction(-1, method);
	}

	/**
	 * 注册方法<br>
	 * @param trade  交易编号
	 * @param method 方法
	 */
	public void registFunction(int trade, Method method) {
		this.registFunction(trade, method, null, null);
	}

	/**
	 * 注册方法<br>
	 * @param trade  交易编号
	 * @param method 方法
	 * @param object 方法所属实例,静态方法为null
	 * @param access 方法调用器,静态方法为null
	 */
	public void registFunction(int trade, Method method, Object object, MethodAccess access) {
		int    mtrade  = trade;
		String strvern = "1.0.0";
		BusiAction mconfig = method.getAnnotation(BusiAction.class);
		if(mconfig == null) {
			return;
		}
		Class<?> clazz = method.getDeclaringClass();
		// A trade of 0 or below defers to the annotation, whose default is -1. That gives key
		// "ffffffff" because toHexString prints the two's complement.
		if(mtrade <= 0) {
			mtrade  = mconfig.trade();
		}
		// The version defaults to "1.0.0" unless a version tag is present on the method.
		if(VersionOp.has(method)) {
			strvern = VersionOp.get(method);
		}
		DataFormat format = mconfig.format();
		String type = format.toString();
		String hexc = Integer.toHexString(mtrade);
		String xkey = hexc + "@" + strvern;
		Map<String, BusiMethod> setFuncMap = null;
		// The format string is matched case-insensitively against the three DataFormat names to
		// pick the target map.
		if("bin".equalsIgnoreCase(type)) {
			setFuncMap = this.binFuncMap;
		} else if("xml".equalsIgnoreCase(type)) {
			setFuncMap = this.xmlFuncMap;
		} else if("json".equalsIgnoreCase(type)) {
			setFuncMap = this.jsonFuncMap;
		}
		
		if(setFuncMap != null) {
			// The previous entry is fetched before put only to choose between the "added" and
			// "updated" log text.
			BusiMethod oldf = setFuncMap.get(xkey);
			String code = String.valueOf(mtrade);
			if(mconfig != null) {
				BusiMethod function = new BusiMethod();
				// The entry is put in the map before its fields are filled.
				setFuncMap.put(xkey, function);
				int length = method.getParameterTypes().length;
				String cname = clazz.getName();
				String mname = method.getName();
				function.ordered = mconfig.order();
				function.asynced = mconfig.async();
				function.tradex  = hexc.toUpperCase();
				// pcount drives dispatch. Only handlers with 0, 1 or 2 parameters are called, and
				// these receive nothing, the request, or request and response.
				function.pcount   = length;
				function.method   = method;
				function.version  = strvern;
				function.mobject  = object;
				function.maccess  = access;
				// 构造注册消息
				StringBuffer logmsg = new StringBuffer();
				String vern = strvern.trim();
				if(oldf == null) {
					logmsg.append("添加功能成功[");
				} else {
					logmsg.append("更新功能成功[");
				}
				logmsg.append(code).append(",");
				logmsg.append(hexc).append(",");
				logmsg.append(type).append(",");
				logmsg.append(vern).append("],");
				logmsg.append(cname).append(".");
				logmsg.append(mname).append("()");
				ServerLogit.print(logmsg.toString());
			}
		}
	}

	/**
	 * 调用消息Java实体对象
	 * @param  trade    交易编号
	 * @param  request  请求Java实体对象
	 * @param  response 响应Java实体对象
	 */
	public void processFunction(String trade, JXMLDat request, JXMLDat response) {
		processFunction(trade, "1.0.0", request, response);
	}

	/**
	 * 调用消息JSON实体对象
	 * @param  trade    交易编号
	 * @param  request  请求JSON实体对象
	 * @param  response 响应JSON实体对象
	 */
	public void processFunction(String trade, JSONDat request, JSONDat response) {
		processFunction(trade, "1.0.0", request, response);
	}

	/**
	 * 调用消息Java实体对象
	 * @param  trade    交易编号
	 * @param  vernno   交易版本
	 * @param  request  请求Java实体对象
	 * @param  response 响应Java实体对象
	 */
	public void processFunction(String trade, String vernno, JXMLDat request, JXMLDat response) {
		BusiMethod access = null;
		// trade is used verbatim, so callers must pass the lowercase hex form that registration
		// produced, such as "ff", not "255".
		String mykey = trade + "@" + vernno;
		if(xmlFuncMap.containsKey(mykey)) {
			access = xmlFuncMap.get(mykey);
			// 以业务方法名命名当前线程
			String thname = access.method.getName();
			// The thread name is set to the handler method name and is not restored afterwards.
			Thread.currentThread().setName(thname);
			// 业务处理
			try {
				// A null accessor marks a static registration, invoked by reflection with a null
				// receiver. Otherwise the shared instance is called through MethodAccess.
				if(access.maccess == null) {
					if(access.pcount == 0) {
						access.method.invoke(null);
					} else if(access.pcount == 1) {
						access.method.invoke(null, request);
					} else if(access.pcount == 2) {
						access.method.invoke(null, request, response);
					}
				} else {
					Object mobject = access.mobject;
					// The method index is looked up by name and parameter types on every call.
					int    mindex  = access.maccess.getIndex(access.method.getName(), access.method.getParameterTypes());
					if(access.pcount == 0) {
						access.maccess.invoke(mobject, mindex);
					} else if(access.pcount == 1) {
						access.maccess.invoke(mobject, mindex, request);
					} else if(access.pcount == 2) {
						access.maccess.invoke(mobject, mindex, request, response);
					}
				}
			} catch (Throwable throwed) {
				// 交易失败
				if(!response.hasPath("head")) {
					// Adds a head node only if the response lacks one, then sets errno to ERR_FUNC
					// and errmsg on it. Any exception from the handler or the invocation lands
					// here.
					response.addNode("head");
				}
				JXMLDat head = response.getNode("head");
				int errno = FrmwkCode.ERR_FUNC;
				String errmsg = FrmwkCode.errnoExplain(errno);
				head.setAttr("errno",  errno);
				head.setAttr("errmsg", errmsg);
				StringBuffer logmsg = new StringBuffer("执行业务[");
				logmsg.append(trade).append(",V=");
				logmsg.append(vernno).append("]出现异常");
				ServerLogit.error(logmsg, throwed);
			}
		} else {
			// On a key miss, the head's errno is set to NO_FUNC and no handler runs.
			if(!response.hasPath("head")) {
				response.addNode("head");
			}
			JXMLDat head = response.getNode("head");
			int errno = FrmwkCode.NO_FUNC;
			String errmsg = FrmwkCode.errnoExplain(errno);
			head.setAttr("errno",  errno);
			head.setAttr("errmsg", errmsg);
			StringBuffer logmsg = new StringBuffer("处理器[");
			logmsg.append(trade).append(",V=");
			logmsg.append(vernno).append("]没有定义");
			ServerLogit.error(logmsg.toString());
		}
	}

	/**
	 * 调用消息JSON实体对象
	 * @param  trade    交易编号
	 * @param  vernno   交易版本
	 * @param  request  请求JSON实体对象
	 * @param  response 响应JSON实体对象
	 */
	public void processFunction(String trade, String vernno, JSONDat request, JSONDat response) {
		BusiMethod access = null;
		String mykey = trade + "@" + vernno;
		if(this.jsonFuncMap.containsKey(mykey)) {
			access = this.jsonFuncMap.get(mykey);
			// 以业务方法名命名当前线程
			String thname = access.method.getName();
			Thread.currentThread().setName(thname);
			// 业务处理
			try {
				if(access.maccess == null) {
					if(access.pcount == 0) {
						access.method.invoke(null);
					} else if(access.pcount == 1) {
						access.method.invoke(null, request);
					} else if(access.pcount == 2) {
						access.method.invoke(null, request, response);
					}
				} else {
					Object mobject = access.mobject;
					int    mindex  = access.maccess.getIndex(access.method.getName(), access.method.getParameterTypes());
					if(access.pcount == 0) {
						access.maccess.invoke(mobject, mindex);
					} else if(access.pcount == 1) {
						access.maccess.invoke(mobject, mindex, request);
					} else if(access.pcount == 2) {
						access.maccess.invoke(mobject, mindex, request, response);
					}
				}
			} catch (Throwable throwed) {
				// 交易失败
				JSONDat head = null;
				// Unlike the XML path, head is obtained with newNode with no existence check.
				head = response.newNode("head");
				int errno = FrmwkCode.ERR_FUNC;
				String errmsg = FrmwkCode.errnoExplain(errno);
				head.setValue("errno",  errno);
				head.setValue("errmsg", errmsg);
				StringBuffer logmsg = new StringBuffer("执行业务[");
				logmsg.append(trade).append(",V=");
				logmsg.append(vernno).append("]出现异常");
				ServerLogit.error(logmsg, throwed);
			}
		} else {
			JSONDat head = response.newNode("head");
			int errno = FrmwkCode.NO_FUNC;
			String errmsg = FrmwkCode.errnoExplain(errno);
			head.setValue("errno",  errno);
			head.setValue("errmsg", errmsg);
			StringBuffer logmsg = new StringBuffer("处理器[");
			logmsg.append(trade).append(",V=");
			logmsg.append(vernno).append("]没有定义");
			ServerLogit.error(logmsg.toString());
		}
	}

	/**
	 * 调用消息主调流程
	 * @param  request  请求消息
	 * @param  response 响应消息
	 */
	public void processFunction(ActionMessage request, ActionMessage response) {
		ActionHeader header = request.getHeader();
		BusiMethod access = null;
		int trade = header.getTradeNo();
		String idx  = header.getTradeIdx();
		String vern = header.getTradeVern();
		// 交易调用键值
		String hexc = Integer.toHexString(trade);
		String mykey = hexc + "@" + vern;
		if(binFuncMap.containsKey(mykey)) {
			access = binFuncMap.get(mykey);
			// 以业务方法名命名当前线程
			String thname = access.method.getName();
			Thread.currentThread().setName(thname);
			// 业务处理
			try {
				if(access.maccess == null) {
					if(access.pcount == 0) {
						access.method.invoke(null);
					} else if (access.pcount == 1) {
						access.method.invoke(null, request);
					} else if(access.pcount == 2) {
						access.method.invoke(null, request, response);
					}
				} else {
					Object mobject = access.mobject;
					// Same static and instance split as the XML and JSON paths, with ActionMessage
					// objects passed as arguments.
					int    mindex  = access.maccess.getIndex(access.method.getName(), access.method.getParameterTypes());
					if(access.pcount == 0) {
						access.maccess.invoke(mobject, mindex);
					} else if(access.pcount == 1) {
						access.maccess.invoke(mobject, mindex, request);
					} else if(access.pcount == 2) {
						access.maccess.invoke(mobject, mindex, request, response);
					}
				}
			} catch (Throwable throwed) {
				// 交易失败
				int errno = FrmwkCode.ERR_FUNC;
				// Binary-format failures are reported through writeFailure rather than a head
				// node; it drops whatever the handler had written.
				response.writeFailure(errno);
				StringBuffer logmsg = new StringBuffer("执行业务[");
				logmsg.append(trade).append(",V=");
				logmsg.append(vern).append(",IX=");
				logmsg.append(idx).append("]出现异常");
				ServerLogit.error(logmsg, throwed);
			}
		} else {
			StringBuffer logmsg = new StringBuffer("处理器[");
			logmsg.append(trade).append(",V=");
			logmsg.append(vern).append(",IX=");
			logmsg.append(idx).append("]没有定义");
			ServerLogit.error(logmsg.toString());
			int errno = FrmwkCode.NO_FUNC;
			// On a miss, the log text is passed along with NO_FUNC to writeFailure.
			response.writeFailure(errno, logmsg);
		}
	}
	
}
