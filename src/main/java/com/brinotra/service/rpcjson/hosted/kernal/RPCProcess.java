/*
 * Holds one provider's version, its implementation class, and the MethodAccess that doProcess uses
 * to invoke it.
 */
package com.brinotra.service.rpcjson.hosted.kernal;

import com.esotericsoftware.reflectasm.MethodAccess;

/**
 * RPC请求对象
 */
public class RPCProcess
{
	// 版本号
	private String version;

	// 实现类型
	private Class<?> implType;

	// 反射访问器
	private MethodAccess accessor;

	public String getVersion()
	{
		return version;
	}

	public Class<?> getImplType()
	{
		return implType;
	}

	public MethodAccess getAccessor()
	{
		return accessor;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setImplType(Class<?> implType)
	{
		this.implType = implType;
		// setImplType also builds the accessor, so getAccessor returns null until the type has
		// been set.
		this.accessor = MethodAccess.get(implType);
	}
}
