package com.brinotra.rpcjson.feature;

/**
 * RPC请求基类
 */
public interface RPCReq
{
    // 标记接口
}
