/*
 * Response bean that adds one string field, content, to what RPCRtn already carries.
 */
package com.brinotra.service.rpcjson.hosted.iframe;

import com.brinotra.rpcjson.feature.RPCRtn;

/**
 * 响应内容示例
 */
public class FrameRes extends RPCRtn
{
	private String content;

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
