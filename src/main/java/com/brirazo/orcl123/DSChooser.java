package com.brirazo.orcl123;

/**
 * 
 * 数据源选择接口
 * 
 */
public interface DSChooser {
	/**
	 * 根据字符串计算一个int值 value, 提供给LinkCluster.queryStrategy(...)
	 * 使用该value值与集群大小的模（value%size),指定具体数据源
	 * 
	 * @param args 一个或多个字符串，用于计算int值
	 * @return value为计算的int值，返回值可正可负
	 * 
	 */
	int choose(String ...args);
}
