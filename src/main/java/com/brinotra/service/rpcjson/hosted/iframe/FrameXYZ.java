/*
 * Implements FrameApi as a @Provider with echo, list-building, counting, callBean and
 * reference-filling methods.
 */
package com.brinotra.service.rpcjson.hosted.iframe;

import com.brirazo.toolkits.sunjvm.JGlobal;
import com.brinotra.FrmwkConst;
import com.brinotra.rpcjson.Provider;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * 服务框架实现
 */
@Provider
public class FrameXYZ implements FrameApi, FrmwkConst
{
	/**
	 * 时间距离
	 */
	public long offset(long stamp)
	{
		long nanos = System.nanoTime();
		// Returns this JVM's System.nanoTime() minus the given stamp; for example, nanoTime 5,000
		// and stamp 1,200 give 3,800.
		return nanos - stamp;
	}

	/**
	 * 字符串传递
	 */
	public String echoBack(final String content)
	{
		return "echo-back:" + content;
	}

	/**
	 * 构造int数组
	 */
	public List<Integer> makeInt(int length)
	{
		List<Integer> list = new LinkedList<Integer>();
		for (int index = 0; index < length; index++) {
			// A new Random is created for each element; a length of zero or below returns an empty
			// list.
			list.add(new Random().nextInt());
		}
		return list;
	}

	/**
	 * 构造bean结构
	 */
	public List<FrameRes> makeBean(int length)
	{
		List<FrameRes> list = new LinkedList<FrameRes>();
		for (int index = 0; index < length; index++) {
			list.add(new FrameRes());
		}
		return list;
	}

	/**
	 * 统计请求数量
	 */
	public int countSize(List<FrameReq> list)
	{
		if (list != null)
			for (FrameReq bean: list)
				System.out.println(bean.getClass());
		// A null list returns -1 and prints nothing; otherwise each element's runtime class is
		// printed before the size is returned.
		return list == null ? -1 : list.size();
	}

	/**
	 * 返回值类型，响应模式
	 */
	public FrameRes callBean(FrameReq request)
	{
		FrameRes response = new FrameRes();
		response.setContent("callBean-func");
		return response;
	}

	/**
	 * void类型，响应模式
	 */
	public void callBean(FrameReq request, FrameRes response)
	{
		// Writes into the caller's response object instead of returning one.
		response.setContent("callBean-void-func");
	}

	/**
	 * 输出参考地址类型
	 */
	public void callRefer(FrameReq request, FrameRef backref)
	{
		backref.setLocal(JGlobal.class.getName());
	}
}
