package com.brinotra.service.tfengine;

import com.brirazo.toolkits.MathUtil;

import java.nio.ByteBuffer;

/**
 * 数据存储的抽象单元
 */
public class TFChunk {
	
	/**
	 * headers becomes the 32-byte chunk header, and content is the payload that callers fill
	 * through getContent().
	 */
	private TFHead headers;
	private ByteBuffer content;

	public class TFHead {
		int dataType = 0; // data type
		int dataSize = 0; // data size
		int chunkType = 0; // chunk type
		int chunkFlag = 0; // chunk flag
		int chunkSize = 0; // chunk size
		int chunkNode = 0; // chunk node
		int chunkPadd = 0;
		long chunkTime = 0L; // chunk time
		long chunkHMAC = 0L; // hmac check
	}
	
	public TFChunk() {
		// 0x20000 is 131072 bytes of payload; putting more through getContent() throws
		// BufferOverflowException.
		this(0x20000); // 128KB
	}
	
	public TFChunk(int maxblk) {
		content = ByteBuffer.allocate(maxblk);
		headers = new TFHead();
	}
	
	public TFHead getHeaders() {
		return headers;
	}
	
	public ByteBuffer getContent() {
		return content;
	}
	
	public final int getDataSize() {
		return headers.dataSize;
	}
	
	public final int getDataType() {
		return headers.dataType;
	}
	
	public final int getChunkType() {
		return headers.chunkType;
	}
	
	public final int getChunkSize() {
		return headers.chunkSize;
	}
	
	public final int getChunkFlag() {
		return headers.chunkFlag;
	}
	
	public final int getChunkPadd() {
		return headers.chunkPadd;
	}
	
	public final long getChunkTime() {
		return headers.chunkTime;
	}
	
	public final long getChunkHMAC() {
		return headers.chunkHMAC;
	}
	
	/**
	 * 数据定义类型
	 * 0 字符串
	 * 1 无符号整数
	 * 2 有符号整数
	 * 3 小端序对象
	 * 	
	 * @param dataType
	 */
	public void setDataType(int dataType) {
		// Only the low byte of dataType is written by write2Buff.
		headers.dataType = dataType;
	}
	
	public void setChunkType(int chunkType) {
		headers.chunkType = chunkType;
	}
	
	public void setChunkFlag(int chunkFlag) {
		headers.chunkFlag = chunkFlag;
	}
	
	public void setChunkSize(int chunkSize) {
		headers.chunkSize = chunkSize;
	}
	
	public void setChunkTime(long chunkTime) {
		headers.chunkTime = chunkTime;
	}
	
	// DATA SIZE SET
	public void readyChunk(int each, long time) {
		// 当前时间
		headers.chunkTime = time;
		// A time of zero or less is replaced by the current clock.
		if (headers.chunkTime <= 0) {
			headers.chunkTime = System.currentTimeMillis();
		}
		// 数据长度
		int dsize = content.position();
		// The payload size is the buffer position, so readyChunk must run before write2Buff flips
		// it. The total adds the 32 header bytes, so a 1024-byte payload gives 1056 before
		// rounding.
		headers.dataSize = dsize;
		// 含头部的总长度
		int csize = dsize + 8 + 8 + 8 + 8;
		// 向上取整到each的整数倍
		headers.chunkSize = MathUtil.UP(csize, Math.abs(each));
	}
	
	public void write2Buff(ByteBuffer buff) {
		// The flip turns the bytes written so far (none for an empty chunk) into the range that
		// buff.put copies; after the put position is back at the end, so a chunk can be written again.
		content.flip();
		// HEAD
		buff.putInt(headers.chunkType);
		buff.put((byte) headers.chunkSize);
		buff.put((byte) headers.chunkNode);
		buff.put((byte) headers.chunkFlag);
		buff.put((byte) 0);
		buff.putInt(headers.dataSize);
		buff.put((byte) headers.dataType);
		buff.put(new byte[] { 0, 0, 0 });
		buff.putLong(headers.chunkTime);
		buff.putLong(headers.chunkHMAC);
		// DATA
		buff.put(content);
	}
	
}
