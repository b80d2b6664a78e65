/*
 * Runtime annotation that marks a type or method as a Flume log collection point; FlumeSetting.of
 * copies its func, vern and modl values, with vern defaulting to "1.0.0" and modl to "module".
 */
package com.brinotra.taobao.dubbo;

import com.brirazo.clstype.tagging.TagDefining;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@TagDefining("Flume日志采集点")
public @interface   FlumeAction
{
    /**
     * 功能描述
     */
    public String func();
    
    /**
     * 版本号
     */
    public String vern() default "1.0.0";
    
    /**
     * 模块说明
     */
    public String modl() default "module";
    
}
