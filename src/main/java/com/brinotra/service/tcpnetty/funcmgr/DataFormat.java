package com.brinotra.service.tcpnetty.funcmgr;

/**
 * 消息格式
 */
public enum DataFormat {
	
	/**
	 * 二进制格式
	 */
	BIN,
	
	/**
	 * XML格式
	 */
	XML,
	
	/**
	 * JSON格式
	 */
	JSON;
	
}
