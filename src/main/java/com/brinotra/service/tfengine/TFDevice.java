/*
 * A device that is initialised, takes chunks and returns them by sequence number.
 */
package com.brinotra.service.tfengine;

/**
 * 数据存储设备接口
 */
public interface TFDevice {
	public void initDevice();
	public TFChunk readChunk(int index);
	public TFChunk readChunk(long sequence);
	public long writeChunk(TFChunk... chunks);
}
