package com.brinotra.service.rpcjson.hosted.iframe;

import com.brinotra.rpcjson.Protocal;
import com.brinotra.rpcjson.feature.VarRef;
import com.brinotra.rpcjson.feature.VarRule;

import java.util.List;

/**
 * 服务框架接口示例
 */
@Protocal(name = "frame")
public interface FrameApi
{
	/**
	 * 时间距离
	 */
	public long offset(long stamp);

	/**
	 * 字符串传递
	 */
	public String echoBack(final String content);

	/**
	 * 检查传递
	 */
	@VarRule(check = FrameChk.class)
	public FrameRes callBean(final FrameReq request);

	/**
	 * 构造int数组
	 */
	public List<Integer> makeInt(final int length);

	/**
	 * 构造bean结构
	 */
	public List<FrameRes> makeBean(final int length);

	/**
	 * 统计请求数量
	 */
	public int countSize(final List<FrameReq> list);

	/**
	 * 输出void类型，响应模式
	 */
	public void callBean(final FrameReq request, final FrameRes response);

	/**
	 * 输出参考地址类型
	 */
	public void callRefer(final FrameReq request, @VarRef final FrameRef backref);
}
