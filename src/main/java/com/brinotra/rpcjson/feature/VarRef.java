package com.brinotra.rpcjson.feature;

import com.brirazo.clstype.tagging.TagDefining;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标记方法参数是否作为引用输出数据
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
@TagDefining("RPC引用参数值")
public @interface VarRef
{
    // Has no members: its presence alone marks the parameter, and runtime retention exposes it to
    // reflection.
}
