package com.brinotra.service.rpcjson.hosted.iframe;

import com.brinotra.rpcjson.feature.RPCReq;

/**
 * 请求内容空壳实现设置
 */
public class FrameReq implements RPCReq
{
}
