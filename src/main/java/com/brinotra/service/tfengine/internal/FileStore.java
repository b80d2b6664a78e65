package com.brinotra.service.tfengine.internal;

import com.brirazo.toolkits.CDCUtil;
import com.brirazo.toolkits.CallUtil;
import com.brinotra.service.tfengine.TFChunk;
import com.brinotra.service.tfengine.TFConfig;
import com.brinotra.service.tfengine.TFDevice;
import com.brinotra.service.tfengine.TFVolumn;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * 文件格式定义
 * 头部128 + 索引4M + 存储64M
 * 
 * 头文件定义
 * 起始地址[0000] 结束地址[0055]
 * HEAD 16 name
 * LONG 8 file
 * LONG 8 time
 * LONG 8 base
 * LONG 8 next
 * INTT 4 addr
 * SHOT 2 date
 * BYTE 1 node
 * BYTE 1 flag
 * ===================
 */
public class FileStore implements TFDevice {
	// 索引大小
	final int IDX = 32;
	/**
	 * File layout is a 128-byte header, a 4 MiB index and 64 MiB data segments.
	 */
	final int H128 = 128;
	// 路径
	private String fspath;
	// 配置
	private TFConfig config;
	// 父Volumn
	private TFVolumn volumn;
	// 索引管理
	private FileIndex indexer;
	// 各自私有的缓存
	private ByteBuffer datCache;
	private ByteBuffer idxCache;
	// 头文件偏移
	static class HeaderOffset {
		static int p_name = 0;
		static int p_file = 16;
		static int p_time = 24;
		static int p_base = 32;
		static int p_next = 40;
		static int p_addr = 48;
		static int p_date = 52;
		static int p_node = 54;
		static int p_flag = 55;
	}
	
	// 索引偏移
	static class DataOffset {
	}
	
	FileChannel channel = null;
	RandomAccessFile dataFile = null;
	MappedByteBuffer shareBuf = null;
	MappedByteBuffer indexBuf = null;
	MappedByteBuffer storeBuf = null;
	
	public FileStore(TFVolumn volumn) {
		this.fspath = volumn.getPath();
		
		this.config = volumn.getConfig();
		this.config = config.duplicate(); // 拷贝对象，动态变更
		
		this.volumn = volumn;
		
		this.indexer = new FileIndex(this);
		int maxblk = 0x20000; // 128KB(128*1024)
		this.idxCache = ByteBuffer.allocate(IDX);
		// datCache holds one serialised chunk (32-byte header and up to 128KB payload) at a time
		// and is reused, so it must be used only under the lock in writeChunk.
		this.datCache = ByteBuffer.allocate(maxblk + 32);
	}
	
	public final String getPath() {
		return fspath;
	}
	
	public void setPath(String fspath) {
		this.fspath = fspath;
	}
	
	public final TFVolumn getVolumn() {
		return volumn;
	}
	
	public final TFConfig getConfig() {
		return config;
	}
	
	public final FileIndex getIndexer() {
		return indexer;
	}
	
	@Override public final void initDevice() {
		// Index
		indexer.initIndexFile();
		// Store
		int off = config.getTimeSwitch();
		int cdc = CDCUtil.offCDC(off);
		initStore(cdc);
	}
	
	/**
	 * 初始化存储文件
	 * 
	 * @param cdc
	 */
	private void initStore(int cdc) {
		// 日期
		String date = CDCUtil.toDate(cdc);
		// The file name is the cdc code followed by its date, so each new code opens a different
		// file.
		String more = cdc + date + ".file";
		Path mpath = Paths.get(fspath, more);
		try {
			// 0 file
			boolean renew = false;
			File file = mpath.toFile();
			dataFile = new RandomAccessFile(file, "rw");
			// 1 sets
			final int M4 = 0x400000;
			final int M64 = 0x4000000;
			if (dataFile.length() == 0) {
				// A new file gets 128 + 4 MiB + 64 MiB bytes, and renew marks that its header must
				// be written.
				dataFile.setLength(H128 + M4 + M64);
				renew = true;
			}
			FileChannel.MapMode mmode = FileChannel.MapMode.READ_WRITE;
			channel = dataFile.getChannel();
			// 2 head
			shareBuf = channel.map(mmode, 0, H128);
			if (renew) {
				// Volumn
				int off = HeaderOffset.p_name;
				String volstr = volumn.getVolumn();
				byte[] volarr = volstr.getBytes();
				int len = volarr.length;
				// Up to 20 name bytes are copied, but the p_file write at offset 16 follows, so at
				// most 16 name bytes remain.
				for (int idx = 0; (idx < 20 && idx < len); idx++) {
					shareBuf.put(off + idx, volarr[idx]);
				}
				// .. other
				long seq = indexer.getNextSeq();
				long now = System.currentTimeMillis();
				shareBuf.putLong(HeaderOffset.p_file, now);
				shareBuf.putLong(HeaderOffset.p_time, now);
				// Base and next both start at the index's next sequence, so this file continues
				// the index numbering.
				shareBuf.putLong(HeaderOffset.p_base, seq);
				shareBuf.putLong(HeaderOffset.p_next, seq);
				// TODO 检查Node是否与默认相同
				shareBuf.put(HeaderOffset.p_node, (byte) 0);
				shareBuf.put(HeaderOffset.p_flag, (byte) 0);
				int minute = config.getTimeSwitch();
				int cdcdate = CDCUtil.offCDC(minute);
				short sdate = (short) cdcdate;
				shareBuf.putShort(HeaderOffset.p_date, sdate);
			}
			// 3 index
			indexBuf = channel.map(mmode, H128, M4);
			// 4 position
			long indexCount = getNextSeq();
			indexCount -= getBaseSeq();
			// Example: 10 chunks written gives position 320. The 4 MiB index mapping holds 131072
			// entries, so the position wraps past that.
			indexBuf.position((int) (indexCount * IDX % M4));
			// 5 store
			long storeCount = getNextAddr();
			// Addresses count 1 KiB units, and a 64 MiB segment holds 65536 of them. Address 70000
			// gives segment 1 at unit 4464, which is byte offset 4571136.
			long storeFrom = storeCount / 64 / 1024;
			storeFrom = H128 + M4 + storeFrom * M64; // 移动64M*N
			storeBuf = channel.map(mmode, storeFrom, M64);
			// 6 position
			long nidx = getNextAddr() % 65536;
			storeBuf.position((int) (nidx * 1024));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public final long getNextSeq() {
		int offset = HeaderOffset.p_next;
		return shareBuf.getLong(offset);
	}
	
	public final long getBaseSeq() {
		int offset = HeaderOffset.p_base;
		return shareBuf.getLong(offset);
	}
	
	public final long getLastTime() {
		int offset = HeaderOffset.p_time;
		return shareBuf.getLong(offset);
	}
	
	public final int getNextAddr() {
		int offset = HeaderOffset.p_addr;
		return shareBuf.getInt(offset);
	}
	
	public boolean testFlush(long time) {
		return true;
	}
	
	public boolean testReady(long time) {
		return true;
	}
	
	@Override
	public TFChunk readChunk(int index) {
		return readChunk((long) index);
	}
	
	/**
	 * sequence -> index entry (date, addr) -> data file of that date -> 32-byte header + payload;
	 * null for a sequence not written yet
	 */
	@Override
	public TFChunk readChunk(long sequence) {
		synchronized (this) {
			long nidx = sequence - indexer.getBaseSeq();
			if (nidx < 0 || sequence >= indexer.getNextSeq()) return null;
			ByteBuffer entry = ByteBuffer.allocate(IDX);
			ByteBuffer head = ByteBuffer.allocate(32);
			try {
				indexer.channel.read(entry, indexer.H64 + nidx * IDX);
				int addr = entry.getInt(FileIndex.DataOffset.p_addr);
				int cdc = entry.getShort(FileIndex.DataOffset.p_date);
				Path dpath = Paths.get(fspath, cdc + CDCUtil.toDate(cdc) + ".file");
				long from = H128 + 0x400000 + (addr / 65536) * 0x4000000L + (addr % 65536) * 1024L;
				try (FileChannel dchan = FileChannel.open(dpath, StandardOpenOption.READ)) {
					dchan.read(head, from);
					TFChunk chunk = new TFChunk(head.getInt(8));
					chunk.setChunkType(head.getInt(0));
					chunk.setChunkFlag(head.get(6) & 0xff);
					chunk.setDataType(head.get(12) & 0xff);
					// the payload is left as written (position at its end), then sized as the writer did
					dchan.read(chunk.getContent(), from + 32);
					chunk.readyChunk(config.getChunkSize(), head.getLong(16));
					return chunk;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	// add msg
	@Override
	public long writeChunk(TFChunk... chunks) {
		long rtnseq = -1L;
		int len = chunks.length;
		// The whole batch runs under this lock, since the caches and mapped buffer positions are
		// shared.
		synchronized (this) {
			int minute = config.getTimeSwitch();
			int cdcdate = CDCUtil.offCDC(minute);
			long tftime = System.currentTimeMillis();
			// A new day code opens its own data file, where addresses start again at 0.
			if (cdcdate != shareBuf.getShort(HeaderOffset.p_date)) initStore(cdcdate);
			// 地址
			indexer.lastIndex().batch = getNextAddr();
			// 写入
			for (int idx = 0; idx < len; idx++) {
				// 计算大小
				chunks[idx].readyChunk(config.getChunkSize(), tftime);
				// 检查剩余空间
				int count = chunks[idx].getChunkSize();
				checkRemaining(count);
				// 处理数据
				long index = getNextSeq();
				int addr = getNextAddr();
				// HEADER
				rtnseq = rtnseq < 0 ? index : rtnseq;
				// WRITE
				datCache.clear();
				chunks[idx].write2Buff(datCache);
				datCache.flip();
				// WRITE
				int nidx = addr % 65536;
				// Each address unit is a 1 KiB slot inside the mapped data segment.
				storeBuf.position(nidx * 1024);
				storeBuf.put(datCache);
				// 更新引导
				indexer.lastIndex().count = count;
				int flag = chunks[idx].getChunkFlag();
				indexer.updateIndex(tftime, index, addr, cdcdate, 0, flag);
				// 更新头文件
				int naddr = addr + count;
				long nindex = index + 1;
				shareBuf.putInt(HeaderOffset.p_addr, naddr);
				shareBuf.putLong(HeaderOffset.p_next, nindex);
				shareBuf.putLong(HeaderOffset.p_time, tftime);
			}
			// 检查刷盘: the data before the index that points at it
			if (testFlush(tftime, len)) {
				CallUtil.maskCall(() -> channel.force(true), true);
				indexer.flushIndex(tftime);
			}
		}
		// This is the first sequence of the batch, or -1 when chunks is empty.
		return rtnseq;
	}
	
	private void checkRemaining(int count) {
		// A chunk does not cross the end of a 64M segment: it starts the next one, mapped here.
		int addr = getNextAddr();
		if (addr % 65536 + count > 65536) addr += 65536 - addr % 65536;
		if (addr % 65536 == 0 && addr > 0) {
			shareBuf.putInt(HeaderOffset.p_addr, addr);
			long from = H128 + 0x400000 + (addr / 65536) * 0x4000000L;
			CallUtil.maskCall(() -> storeBuf = channel.map(FileChannel.MapMode.READ_WRITE, from, 0x4000000), true);
		}
	}
	
	boolean testFlush(long btime, int count) {
		return true;
	}
	
}
