/*
 * Turns each call on a generated service proxy into a JSON request and maps the reply back onto
 * the call. intercept first runs an optional VarRule check method. It then asks the shared
 * FindBase for hosts and a balanced pick: a LOCAL pick calls the Spring bean in place, and any
 * other host gets a request sent through the _FindTodo from NSLookup.alphaFinder. The reply's
 * "result" and "ref<index>" entries are decoded by the two get methods into the return value and
 * into referenced arguments. Failures go through setError, which writes the errno onto RPCRes
 * arguments or an RPCRes return value, or throws when there is none.
 */
package com.brinotra.rpcjson.lookup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brirazo.clstype.tagging.process.ErrorProxy;
import com.brirazo.logging.Loggers;
import com.brirazo.toolkits.CallUtil;
import com.brirazo.toolkits.CodeUtil;
import com.brirazo.toolkits.Tagging;
import com.brirazo.toolkits.special.JSpring;
import com.brinotra.logger.ServerLogit;
import com.brinotra.rpcjson.feature.RPCRes;
import com.brinotra.rpcjson.feature.VarRef;
import com.brinotra.rpcjson.feature.VarRule;
import com.brinotra.rpcjson.lookup.rpccore.VHost;
import com.brinotra.rpcjson.toolkits.RPCCode;
import com.brinotra.rpcjson.toolkits.RPCHelper;
import com.esotericsoftware.reflectasm.MethodAccess;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import jodd.util.StringUtil;

import org.apache.commons.beanutils.PropertyUtils;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

final
public class HelpProxy implements MethodInterceptor {
	private String					client ;
	private String					passwd ;
	private String					service ;
	private String 					version ;
	/**
	 * Signature derived from itftype by setItftype and sent as "sign" in every request.
	 */
	private String					itfsign ;
	/**
	 * Shared naming data: the implemented keys (itfvs), hosts, the balancer and the local bean
	 * names (locate).
	 */
	private FindBase				config ;
	private Class<?>				itftype ;
	public HelpProxy(FindBase base) {
		this.config = base ;
	}
	@SuppressWarnings("unchecked")
	@Override
	final
	public Object intercept(Object object, Method method, Object[] param, MethodProxy proxy) throws Exception, Error {
		//判断执行对象和方法
		String			n = method.getName();
		// Answered here so that printing the proxy never starts a remote call.
		if ("toString".equals(n)) {
			return "undef-proxy" ;
		}
		//获取参数任务注解和类型
		Annotation[][]  atable = method.getParameterAnnotations();
		// ptypes selects the rule's check method and the decode class of ref arguments; ptypes2
		// gives their generic element type for List decoding.
		Class<?>		ptypes[] = null ;			//方法参数表
		Type			ptypes2[]= null ;			//方法参数泛型表
		ptypes = method.getParameterTypes();
		ptypes2= method.getGenericParameterTypes();
		//分析返回参数类型
		Class<?> 		rtype = method.getReturnType();
		Type			rtype2 = method.getGenericReturnType();
		//分析服务名称和版号
		String			itfkey = this.service ;
						// Key in the form service/version, e.g. service "user" with version "1.0"
						// gives "user/1.0"; itfvs and locate are keyed the same way.
						itfkey+= "/"+this.version ;
		//判断接口调用校验
		if(!this.config.itfvs.contains(itfkey)){
			// Only a warning: the call still goes on.
			ServerLogit.warn("未实现["+itfkey+":"+this.itftype.getName()+"]");
		}
		do{
			if(!Tagging.hasTag(method,VarRule.class)){
				break;
			}
			VarRule 	chkcfg = null ;
			String		which = null ;				//检查方法
			Class<?>	where = null ;				//检查类
			boolean		refused = false ;			// the rule's own error is being returned
				chkcfg 	= (VarRule )Tagging.getTag(method,VarRule.class);
				which 	= chkcfg.value() ;
				where 	= chkcfg.check() ;
					// The rule runs before any host lookup, so a refused call never reaches the
					// network.
					try{ do{
						if(StringUtil.isBlank(which)){
							// With no method named in the rule, the name comes from the called
							// method, e.g. "save" gives "checkSave".
							which = "check" ;
							String m = method.getName();
							which+= StringUtil.capitalize(m) ;
						}
						if(StringUtil.isBlank(which)){
							break;
						}
						// The check is found by name and by exactly the called method's parameter
						// types, and runs on a fresh instance with the same arguments.
						MethodAccess access = MethodAccess.get(where) ;
						Object		obj = CallUtil.newIns(where);
							int midx= access .getIndex(which,ptypes);
						Object	rcode=access .invoke(obj, midx, param);
							// The check must return an Integer; any other result fails the cast
							// and is reported below as ERR_CHK.
							int errno=(Integer)rcode ;
							if(errno!=chkcfg.succ()){
								// Set before setError, which throws when no argument or return
								// value can carry the errno, so that the catch rethrows rather
								// than reporting ERR_CHK.
								refused = true ;
								return setError (errno,null,rtype,param) ;
							}
					}while(false);}catch(Throwable ex){
						// setError has already thrown the rule's errno: pass it on as it is.
						if(refused){ throw ex; }
						StringBuffer	logmsg = new StringBuffer("异常[") ;
								logmsg	.append(method).append("]") ;
								logmsg	.append("\r\n\t规则="+where);
								logmsg	.append(",方法["+which+"]");
						ServerLogit.error(logmsg,ex);
						// Any other failure (class not instantiable, method not found, exception
						// inside the check) becomes ERR_CHK.
						return setError (RPCCode.ERR_CHK,null,rtype,param);
					}
		}while(false);
		//获取服务可用成员
		List<VHost> hosts = this.config .getHosts(this.itftype,this.version) ;
		VHost		host  = this.config .balance(this.itftype,this.version,hosts);
		if(host == null){
			return setError (RPCCode.NO_HOST,null,rtype,param);
		}
		// VHost.LOCAL: this program has the implementation, so it is called in place.
		if(host == VHost.LOCAL){
			// locate maps the service/version key to the Spring bean name of the implementation.
			Object		local = JSpring.sgetBean(this.config.locate.get(itfkey));
			try{
				return method.invoke(local, param);
			}catch(InvocationTargetException ex){
				// Only exceptions thrown by the implementation become ERR_EXEC, carrying the
				// merged cause; other reflection errors propagate.
				return setError (RPCCode.ERR_EXEC,Loggers.mergeData(ex.getCause()),rtype,param);
			}
		}
		// reflist holds the indexes to copy back from the reply; prefer sends the same indexes to
		// the server as "refidx".
		List<Integer>	reflist=new LinkedList<>();
		//组织参数对象
		JSONArray		parray = new JSONArray();
		JSONArray		prefer = new JSONArray();
		//填充请求参数
		String			call = CodeUtil.newUUID("C") ;
		JSONObject		reqjson = new JSONObject();
					 	reqjson .put("client",this.client);
					 	reqjson .put("passwd",this.passwd);
					 	reqjson .put("id",call);
					 	reqjson .put("call",call);
					 	reqjson .put("mthd",method.getName());
					 	reqjson .put("method",method.getName());
					 	reqjson .put("name",this.getService());
					 	reqjson .put("vern",this.getVersion());
					 	reqjson .put("sign",this.getItfsign());
					 	reqjson .put("refidx",prefer);
					 	reqjson .put("params",parray);
		// Every argument is sent; it is also marked for copy-back if it is an RPCRes, or else
		// carries a VarRef annotation.
		for(int i=0;i<param.length;i++){
			parray .add(param[i]);
			if(param[i] instanceof RPCRes){
				prefer .add(i);
				reflist.add(i);
			}else{
				int	asize = atable[i].length;
				for(int j=0;j<asize;j++){
					Annotation	an = atable[i][j];
					if(an instanceof VarRef){
						prefer .add(i);
						reflist.add(i);
					}
				}
			}
		}
		//获取调用执行者
		_FindTodo	todo = NSLookup.alphaFinder() ;
		//日志打印并且进行调用(日志中不输出密码)
		JSONObject	logjson = (JSONObject)reqjson.clone();
					logjson .remove("passwd");
		ServerLogit .trace("req="+logjson);
		// The request has already been logged at this point, even when no caller is available.
		if(todo==null){
			return setError (
				RPCCode.NO_RPC,
				null,rtype,param);
		}
		
		String 		input = reqjson.toJSONString();
		StringBuffer output=new StringBuffer();
		// callHttp fills output with the reply body; false becomes ERR_EXEC with no message.
		if(!todo.callHttp(host,input,output)){
			return setError (RPCCode.ERR_EXEC,null,rtype,param);
		}
		//远程调用结果
		int 	errno  = 0 ;
		try {
			//调用记录回写
			ServerLogit.trace("res="+output);
			JSONObject resjson = null ;
			String result = output.toString();
					  resjson = JSON.parseObject(result);
					// getIntValue reads a missing errno as 0, so a reply without one counts as
					// success.
					errno  = resjson.getIntValue("errno");
			String  errmsg = resjson.getString("errmsg");
			if(errno != 0){
				return setError (errno,errmsg,rtype,param) ;
			}
			for(Integer pdx : reflist){
				// Each referenced argument is read from "ref" plus its index (argument 2 from
				// "ref2"), decoded to its declared type, and copied onto the caller's object so
				// the change shows in place.
				String	key = "ref"+pdx;
				Object	rtnobject = this.get(key,resjson,ptypes[pdx],ptypes2[pdx]);
						PropertyUtils.copyProperties(param[pdx],rtnobject);
			}
			if(rtype.equals(Void.TYPE)){
				return null ;
			}
			// Decoded with both the raw and the generic return type, so List<X> results come back
			// with X elements.
			return this.get("result", resjson, rtype, rtype2);
		}catch(Throwable ex){
			// setError has already thrown the server's errno/errmsg: pass it on as it is.
			if(errno != 0){ throw ex; }
			ex.printStackTrace();
			String		errmsg = Loggers.mergeData(ex) ;
				return setError(RPCCode.ERR_EXEC,errmsg,rtype,param) ;
		}
	}
	/**
	 * List types are decoded element by element from their generic type, and a missing key gives
	 * null; all other types go through fastjson getObject.
	 */
	Object get(String key , JSONObject root, Class<?> clazz ,Type type){
		if(List.class.isAssignableFrom(clazz)){
			JSONArray darray = root.getJSONArray(key) ;
			return darray == null ? null : get(type,clazz, darray) ;
		}else{
			return root.getObject(key,clazz);
		}
		
	}
	/**
	 * type must be parameterized: each element is decoded as its first type argument, and nested
	 * arrays recurse with that argument as the new list type.
	 */
	Object get(Type type,Class<?> clazz ,JSONArray array){
		ParameterizedType rtype = (ParameterizedType)type ;
		Type[]	 rclass = rtype.getActualTypeArguments();
		Type  elemType = rclass[0] ;
		List<Object>	 result = new LinkedList<>();
		for(int idx=0;idx<array.size();idx++){
			if(array.get(idx) instanceof JSON){
				Object inner = array.get(idx);
				if(inner instanceof JSONArray){
					result .add(get(elemType,List.class,(JSONArray)inner));
				}
				if(inner instanceof JSONObject){
					result .add(array.getObject(idx, (Class)elemType));
				}
			}
			else{
				result .add(array.getObject(idx, (Class)elemType));
			}
		}
		return result ;
	}
	<T> T setError(int errno , String errmsg, Class<T> rtype ,Object[] param){
		int		set_count = 0 ;
		if(StringUtil.isBlank(errmsg)){
			// A blank message is replaced by ErrorProxy's text for the errno.
			errmsg = ErrorProxy.errnoExplain(errno);
		}
		//设置传值返回
		for(int idx=0;idx<param.length;idx++){
			if(param[idx] == null || !(param[idx] instanceof RPCRes))continue;
				set_count++;
				((RPCRes)param[idx]).errno(errno);
				((RPCRes)param[idx]).errmsg(errmsg);
		}
		//设置构造返回
		do{
			//空返回没有返回对象
			if(Void.class.equals(rtype)){
				break ;
			}
			Class<?> 	rpcType = RPCRes.class ;
			int			modify = rtype.getModifiers();
			// Abstract types and types that are not RPCRes cannot carry the error, so no return
			// object is built.
			if(Modifier.isAbstract(modify)||!rpcType.isAssignableFrom(rtype)){
				break ;
			}
			//创建接口返回
			Object	 rtn=CallUtil.newIns(rtype);
			if(rtn!=null){
				set_count++;
				((RPCRes)rtn).errno(errno);
				((RPCRes)rtn).errmsg(errmsg);
				return (T)rtn ;
			}
		}while(false);
		//检查有没有返回
		if(set_count == 0){//不报错就抛出异常
			String message = errno+"/"+errmsg ;
			throw new RuntimeException(message);
		}
		return null;
	}
	final
	public String	getClient(){
		return this.client ;
	}
	final
	public String	getPasswd(){
		return this.passwd ;
	}
	final
	public String	getService(){
		return this.service ;
	}
	final
	public String	getVersion(){
		return this.version ;
	}
	final
	public String	getItfsign(){
		return this.itfsign ;
	}
	public void setClient(String client){
		this.client = client ;
	}
	public void setPasswd(String passwd){
		this.passwd = passwd ;
	}
	public void setService(String service){
		this.service = service ;
	}
	public void setVersion(String version){
		this.version = version ;
	}
	public void setItftype(Class<?> itftype){
		// The signature is computed from the type passed in, before the type itself is stored.
		this.itfsign = RPCHelper.itfSign(itftype);
		this.itftype = itftype;
	}
}
