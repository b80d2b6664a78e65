/*
 * Indexes an interface's public methods for lookup by name, and keeps the interface class and the
 * signature from RPCHelper.itfSign.
 */
package com.brinotra.service.rpcjson.hosted.kernal;

import com.brinotra.rpcjson.toolkits.RPCHelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * RPC接口解析
 */
public class MetaProto
{
	// 接口签名
	private String itfSign;

	// 接口类型
	private Class<?> itfType;

	// 方法存储区
	Map<String, Method> mthdmap = new HashMap<String, Method>();

	public MetaProto(Class<?> itf)
	{
		Method[] methods = null;
		itfType = itf;
		itfSign = RPCHelper.itfSign(itf);

		// 预先反射Method方法结构
		methods = itf.getMethods();
		// Each method is stored twice: by its name, and by its name plus "__" and its parameter
		// count. For callBean(FrameReq) and callBean(FrameReq, FrameRes), "callBean__1" and
		// "callBean__2" stay distinct, while "callBean" keeps whichever of the two getMethods
		// returned last.
		for (Method method: methods) {
			String name = null;
			Class<?>[] param = null;

			name = method.getName();
			mthdmap.put(name, method);

			// 按参数个数再登记一次：名称__参数个数
			param = method.getParameterTypes();
			name = method.getName();
			name = name + "__" + param.length;
			mthdmap.put(name, method);
		}
	}

	/** 获取接口名称 **/
	public final String getItfName()
	{
		return itfType.getName();
	}

	/** 获取接口签名 **/
	public final String getItfSign()
	{
		return itfSign;
	}

	/** 获取接口类型 **/
	public final Class<?> getItfClass()
	{
		return itfType;
	}

	/** 获取反向提交的方法 **/
	public Method getMethod(String method)
	{
		return mthdmap.get(method);
	}

}
