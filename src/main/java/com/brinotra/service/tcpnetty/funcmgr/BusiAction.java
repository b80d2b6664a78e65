package com.brinotra.service.tcpnetty.funcmgr;

import com.brirazo.clstype.tagging.TagDefining;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记BusiAction是功能定义,标识内容
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@TagDefining("业务方法定义")
public @interface BusiAction {

	/**
	 * [定义]返回交易编号<br>
	 * 当注册业务处理器的时候,传递交易码不大于0,就提取的该方法TRADE<br>
	 * @return 交易编号
	 */
	int trade() default -1;

	/**
	 * 排序处理
	 * @return 排序处理
	 */
	boolean order() default false;

	/**
	 * 异步处理
	 * @return 异步处理
	 */
	boolean async() default false;

	/**
	 * 调用格式<br>
	 * @return 调用格式
	 */
	DataFormat format() default DataFormat.BIN;
	
}
