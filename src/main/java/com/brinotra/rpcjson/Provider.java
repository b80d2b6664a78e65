/*
 * Marks a class as an RPC interface implementation, and through its Component meta-annotation as a
 * Spring bean. FindBase.addLocal joins its vern to each interface's protocol name to form the
 * lookup key.
 */
package com.brinotra.rpcjson;

import com.brirazo.clstype.tagging.TagDefining;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * 指定JSON服务提供实现
 */
@Component
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@TagDefining("RPC服务点实现")
public @interface Provider
{
    /**
     * 接口实现版本号
     */
    String vern() default "1.0";

    String value() default "";

    String ifdef() default "";

    String ifudef() default "";
}
