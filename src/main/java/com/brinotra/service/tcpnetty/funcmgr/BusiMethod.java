/*
 * Holds one registered handler's method, invocation mode, parameter count and version. invoke
 * offers a boolean-returning call path with an argument array.
 */
package com.brinotra.service.tcpnetty.funcmgr;

import com.brirazo.toolkits.CallUtil;
import com.esotericsoftware.reflectasm.MethodAccess;

import java.lang.reflect.Method;

/**
 * 处理方法
 */
public class BusiMethod {
	
	/** 排序处理 */
	public boolean ordered;

	/** 异步处理 */
	public boolean asynced;

	/** method name */
	public String myname;

	/** 交易编号(十六进制大写) */
	public String tradex;

	/** parameter count */
	public int pcount;
	
	/** method */
	public Method method;
	
	/** 版本号 */
	public String version;

	/** 方法对象 */
	public Object mobject;

	/** 方法调用 */
	public MethodAccess maccess;
	
	/**
	 * 回调执行业务处理方法
	 * @param param 参数集
	 * @return 是否执行成功
	 */
	public boolean invoke(Object... param) {
		try {
			if(this.maccess != null) {
				// Uses MethodAccess when an accessor exists and reports success once the call
				// returns.
				this.maccess.invoke(mobject, this.maccess.getIndex(method.getName(), method.getParameterTypes()), param);
				return true;
			} else {
				// The reflection path returns maskCall's result instead.
				return CallUtil.maskCall(new CallUtil.MaskTask(){
					@Override
					public void run() throws Throwable {
						method.invoke(mobject, param);
					}
				}, true); 
			}
		} catch (Throwable throwed) {
			// Any throwable is printed and the method returns false.
			throwed.printStackTrace();
		}
		return false;
	}
	
}
