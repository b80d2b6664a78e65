/*
 * Keeps the sequence index in index-current.meta: a 64-byte header mapped as shareBuf, then 16 MiB
 * segments of 32-byte entries, with one segment at a time mapped as indexBuf. initIndexFile must
 * run first, since it maps the header and the segment holding the next sequence. For each written
 * chunk, updateIndex stores an entry at that chunk's slot, taking batch and count from lastIndex,
 * which the caller fills beforehand. It then advances the header's next sequence, address and
 * time, and flushIndex forces the file to disk.
 */
package com.brinotra.service.tfengine.internal;

import com.brirazo.toolkits.CallUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

/**
 * 索引文件数据结构定义
 * 
 * 头文件定义
 * HEAD 16 name
 * LONG 8 time
 * LONG 8 base
 * LONG 8 next
 * INTT 4 addr
 * SHOT 2 date
 * BYTE 1 node
 * BYTE 1 flag
 * ===================
 * 
 * 下标结构
 * LONG 8 time
 * INTT 4 addr
 * SHOT 2 date
 * BYTE 1 node
 * BYTE 1 flag
 * INTT 4 type
 * INTT 4 batch
 * INTT 4 count
 * ===================
 */
public class FileIndex {
	// 索引记录大小
	final int H64 = 64;
	/**
	 * Entry size: a 16 MiB segment holds 0x1000000 / 32 = 524288 entries, the 512 * 1024 used
	 * below.
	 */
	final int IDX = 32;
	// 索引文件关联得到存储文件
	private FileStore tfStore;
	/**
	 * FileStore sets batch and count here before each updateIndex call, and they are copied into
	 * the entry.
	 */
	private IndexRecord lastIndex;
	private IndexRecord flushIndex;
	// 头文件偏移
	static class HeaderOffset {
		static int p_name = 0;
		static int p_time = 16;
		static int p_base = 24;
		static int p_next = 32;
		static int p_addr = 40;
		static int p_date = 44;
		static int p_node = 46;
		static int p_flag = 47;
	}
	
	// 索引偏移
	static class DataOffset {
		static int p_time = 0x00;
		static int p_addr = 0x08;
		static int p_date = 0x0C;
		static int p_node = 0x0E;
		static int p_flag = 0x0F;
		static int p_type = 0x10;
		static int p_batch = 0x14;
		static int p_count = 0x18;
	}
	
	FileChannel channel = null;
	RandomAccessFile metaFile = null;
	MappedByteBuffer shareBuf = null;
	MappedByteBuffer indexBuf = null;
	private ByteBuffer indexData = null;
	
	public FileIndex(FileStore tfStore) {
		this.tfStore = tfStore;
		this.indexData = ByteBuffer.allocate(IDX);
		this.lastIndex = new IndexRecord();
		this.flushIndex = new IndexRecord();
		lastIndex.batch = -1;
		lastIndex.count = 1; // 最小是1
		flushIndex.type = -1;
		flushIndex.batch = -1;
		flushIndex.count = 1;
	}
	
	public void initIndexFile() {
		String ppath = tfStore.getPath();
		String more = "index-current.meta";
		Path mpath = Paths.get(ppath, more);
		try {
			// 0
			File file = mpath.toFile();
			metaFile = new RandomAccessFile(file, "rw");
			// 1
			final int M16 = 0x1000000;
			// A new file gets the header plus one 16 MiB segment, and an existing one keeps its
			// length.
			if(metaFile.length()==0) metaFile.setLength(H64 + M16);
			// 2
			FileChannel.MapMode mmode = FileChannel.MapMode.READ_WRITE;
			channel = metaFile.getChannel();
			shareBuf = channel.map(mmode, 0, H64);
			// 3
			long indexCount = getNextSeq();
			indexCount -= getBaseSeq();
			// The entries written so far pick the segment: 600000 gives segment 1, mapped at 64
			// bytes plus 16 MiB.
			long indexFrom = indexCount / 512 / 1024;
			indexFrom = H64 + (indexFrom * M16); // 移动16M*N
			indexBuf = channel.map(mmode, indexFrom, M16);
			// 4
			long nidx = indexCount % (512 * 1024);
			// 600000 % 524288 = 75712, so the position is 75712 * 32 = 2422784, the first free
			// slot.
			indexBuf.position((int) (nidx * IDX)); // latest
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public final IndexRecord lastIndex() {
		return lastIndex;
	}
	
	public final long getBaseSeq() {
		int offset = HeaderOffset.p_base;
		return shareBuf.getLong(offset);
	}
	
	public final long getNextSeq() {
		int offset = HeaderOffset.p_next;
		return shareBuf.getLong(offset);
	}
	
	public final int getLastAddr() {
		int offset = HeaderOffset.p_addr;
		return shareBuf.getInt(offset);
	}
	
	public final short getLastDate() {
		int offset = HeaderOffset.p_date;
		return shareBuf.getShort(offset);
	}
	
	public final byte getLastFlag() {
		int offset = HeaderOffset.p_flag;
		return shareBuf.get(offset);
	}
	
	public final long getLastTime() {
		int offset = HeaderOffset.p_time;
		return shareBuf.getLong(offset);
	}
	
	// ready
	public void readyNext() {
		readyNext(1);
	}
	
	// ready
	public void readyNext(int count) {
	
	}
	
	// flush
	public void flushIndex(long time) {
		// An index and addr of -1 take the time-only branch, and flush forces the file.
		updateIndex(time, -1, -1, 0, 0, 0, true);
	}
	
	// update
	public void updateIndex(long time, long index, int addr, int date, int node, int flag) {
		updateIndex(time, index, addr, date, node, flag, false);
	}
	
	// update
	public void updateIndex(long time, long index, int addr, int date, int node, int flag, boolean flush) {
		// Both values are read before the header changes, so the slot and the time check use the
		// values from before this update.
		long base = getBaseSeq();
		long last = getLastTime();
		// 仅更新时间
		if (index < 0 && addr < 0) {
			int pos = HeaderOffset.p_time;
			shareBuf.putLong(pos, time);
		} else {
			// 兼容
			if(time==0) time = new Date().getTime();
			// 数据和索引顺序写入
			indexData.clear();
			int resvOffset = DataOffset.p_count;
			// All eight bytes from p_count become -1, and count overwrites four of them, so the
			// last four bytes of each entry stay 0xFF.
			indexData.putLong(resvOffset, -1); // 留字前置
			indexData.putLong(time); // DataOffset.p_time
			indexData.putInt(addr); // DataOffset.p_addr
			indexData.putShort((short) date); // DataOffset.p_date
			indexData.put((byte) node); // DataOffset.p_node
			indexData.put((byte) flag);
			indexData.putInt(lastIndex.type);
			indexData.putInt(lastIndex.batch);
			indexData.putInt(lastIndex.count);
			indexData.flip();
			// index
			long nidx = index - base;
			// This is the slot inside the 16 MiB segment; for example, index - base = 524290 gives
			// slot 2 of segment 1.
			nidx %= (512 * 1024);
			// Slot 0 of a later segment: that 16M segment is mapped first.
			if (nidx == 0 && index > base) CallUtil.maskCall(() -> indexBuf = channel.map(FileChannel.MapMode.READ_WRITE, H64 + (index - base) * IDX, 0x1000000), true);
			// A slot is under 524288, so its byte offset stays under 16 MiB and fits the int cast.
			indexBuf.position((int) (nidx * IDX));
			indexBuf.put(indexData);
			// store
			if (time < last) time = System.currentTimeMillis();
			short sdate = (short) date;
			long nindex = index + 1;
			// The address advances by lastIndex.count, so addr 100 with count 1024 gives 1124.
			int naddr = addr + lastIndex.count;
			shareBuf.putInt(HeaderOffset.p_addr, naddr);
			shareBuf.putLong(HeaderOffset.p_time, time);
			shareBuf.putLong(HeaderOffset.p_next, nindex);
			shareBuf.putShort(HeaderOffset.p_date, sdate);
			shareBuf.put(HeaderOffset.p_node, (byte) node);
			shareBuf.put(HeaderOffset.p_flag, (byte) flag);
		}
		// 同步
		if (flush) {
			CallUtil.maskCall(new CallUtil.MaskTask() {
				@Override
				public void run() throws Throwable {
					// force(true) pushes the content and metadata of the whole index file, header
					// and entries alike.
					channel.force(true);
				}
			}, true);
		}
	}
	
}
