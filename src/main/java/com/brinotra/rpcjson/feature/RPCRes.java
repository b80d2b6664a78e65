/*
 * Contract for RPC responses: a warning code, an error code and an error message, each with a
 * getter and a setter.
 */
package com.brinotra.rpcjson.feature;

/**
 * RPC响应基类
 */
public interface RPCRes
{
    /**
     * 获取警告码
     */
    int warn();

    void warn(int warn);

    /**
     * 获取错误码
     */
    int errno();

    void errno(int errno);

    /**
     * 获取错误消息
     */
    String errmsg();

    void errmsg(String errmsg);
}
