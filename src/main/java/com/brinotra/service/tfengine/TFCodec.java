/*
 * Encodes and decodes values of type T against a ByteBuffer.
 */
package com.brinotra.service.tfengine;

import java.nio.ByteBuffer;

/**
 * 数据编解码处理接口
 */
public interface TFCodec<T> {
	public void encode(T obj, ByteBuffer buf);
	public void decode(T obj, ByteBuffer buf);
}
