package com.brinotra.rpcjson;

import com.brirazo.clstype.tagging.TagDefining;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定接口遵守的协议(URI)
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@TagDefining("RPC服务点规范")
public @interface Protocal
{
    /**
     * 接口协议路径(URI)
     */
    String name();

    /**
     * 接口协议版本号
     */
    String vern() default "1.0";
}
