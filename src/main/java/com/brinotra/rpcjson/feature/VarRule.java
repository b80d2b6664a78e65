/*
 * Runtime annotation on methods that names a request tag, supplies the class used to check its
 * parameters, and carries an int succ that defaults to 0.
 */
package com.brinotra.rpcjson.feature;

import com.brirazo.clstype.tagging.TagDefining;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RPC参数检验标记
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@TagDefining("RPC参数检验")
public @interface VarRule
{
    /**
     * 请求标记名
     */
    String value() default "";

    /**
     * 参数合法检测
     */
    Class<?> check();

    int succ() default 0;
}
