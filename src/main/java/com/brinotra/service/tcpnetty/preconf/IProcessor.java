package com.brinotra.service.tcpnetty.preconf;

/**
 * 消息处理的标记接口
 */
public interface IProcessor {
	
}
