/*
 * Mutable bean holding one string, local, behind plain accessors.
 */
package com.brinotra.service.rpcjson.hosted.iframe;

/**
 * 引用输出参数示例(以@VarRef标记回写)
 */
public class FrameRef
{
	private String local;

	public String getLocal()
	{
		return local;
	}

	public void setLocal(String local)
	{
		this.local = local;
	}
}
