/*
 * Type, batch and count copied into each index entry.
 */
package com.brinotra.service.tfengine.internal;

/**
 * 索引记录的类型信息
 */
class IndexRecord {
	int type;
	int batch;
	int count;
}
