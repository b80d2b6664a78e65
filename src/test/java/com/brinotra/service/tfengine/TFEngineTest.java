/*
 * Tests TFEngine's file storage, using a fresh temporary root for each test. Chunks get seeded
 * random payloads, and same compares the payload bytes and header fields of what was written with
 * what is read back. The tests check sequence numbers and next addresses in 1 KiB units after
 * writes, and reopen an engine on the same root. They also cover the stored size byte, overflow
 * into the next segment of the data and of the index, a new file when the day changes, and the
 * saved type table.
 */
package com.brinotra.service.tfengine;

import static org.junit.jupiter.api.Assertions.*;

import com.brinotra.service.tfengine.internal.FileStore;
import com.brirazo.toolkits.CDCUtil;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TFEngineTest {
	@TempDir
	Path root;

	/**
	 * Seeding Random with the size makes two chunks of one size carry identical bytes. The chunk
	 * type is 1000 plus the data type, and the flag is always 3.
	 */
	static TFChunk chunk(int size, int type) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		TFChunk chunk = new TFChunk();
		chunk.setDataType(type);
		chunk.setChunkType(1000 + type);
		chunk.setChunkFlag(3);
		chunk.getContent().put(data);
		return chunk;
	}

	static byte[] payload(TFChunk chunk) {
		// The backing array can be longer than the data, so only the first getDataSize bytes count
		// as payload.
		return Arrays.copyOf(chunk.getContent().array(), chunk.getDataSize());
	}

	static void same(TFChunk sent, TFChunk got) {
		assertArrayEquals(payload(sent), payload(got));
		assertEquals(sent.getDataType(), got.getDataType());
		assertEquals(sent.getChunkType(), got.getChunkType());
		assertEquals(sent.getChunkFlag(), got.getChunkFlag());
		assertEquals(sent.getChunkSize(), got.getChunkSize());
		assertEquals(sent.getChunkTime(), got.getChunkTime());
	}

	TFEngine open() {
		// Each call builds a new engine over the same root, so a second open sees only what the
		// first one persisted.
		TFEngine engine = new TFEngine(root.toString());
		engine.initEngine();
		return engine;
	}

	@Test
	void demoWritesChunksThatReadBack() {
		TFEngine.main(new String[] { root.toString() });
		FileStore store = open().rootVolumn().getStorage();
		// The demo writes ten chunks, sequences 0 to 9.
		assertEquals(10, store.getNextSeq());
		// 1..10 KiB of payload plus the 32-byte header: 2+3+..+11 units
		assertEquals(65, store.getNextAddr());
		TFChunk last = store.readChunk(9);
		// The last demo chunk has type 1009 and flag 1, not the values chunk() sets, and its
		// payload is 0x2800 bytes (10 KiB) of the letter F.
		assertEquals(1009, last.getChunkType());
		assertEquals(1, last.getChunkFlag());
		byte[] fs = new byte[0x2800];
		Arrays.fill(fs, (byte) 'F');
		assertArrayEquals(fs, payload(last));
		// No chunk exists at the next sequence, and reading it gives null.
		assertNull(store.readChunk(10));
	}

	@Test
	void reopenContinuesVolumesAndReadsOldAndNew() {
		TFEngine engine = open();
		TFChunk a = chunk(500, 0), b = chunk(5000, 1), c = chunk(3000, 2);
		// writeChunk returns the sequence of the first chunk in the batch.
		assertEquals(0, engine.rootVolumn().getStorage().writeChunk(a, b));
		assertEquals(0, engine.newVolumn("logs").getStorage().writeChunk(c));

		TFEngine again = open();
		FileStore master = again.rootVolumn().getStorage();
		FileStore logs = again.getVolumn("logs").getStorage();
		assertEquals(2, master.getNextSeq());
		// a takes 500+32 bytes, which is 1 unit, and b takes 5000+32 = 5032 bytes, which rounds up
		// to 5 units, so the next address is 6.
		assertEquals(1 + 5, master.getNextAddr());
		assertEquals(1, logs.getNextSeq());
		TFChunk d = chunk(2048, 3);
		assertEquals(2, master.writeChunk(d));
		// d is 2048+32 = 2080 bytes, rounded up to 3 units, so the next address moves from 6 to 9.
		assertEquals(6 + 3, master.getNextAddr());
		same(a, master.readChunk(0L));
		same(b, master.readChunk(1L));
		same(d, master.readChunk(2L));
		same(c, logs.readChunk(0L));
	}

	@Test
	void chunkSizesAtTheEdges() throws Exception {
		FileStore store = open().rootVolumn().getStorage();
		// payload + 32 header bytes in 1 KiB units, up to the full 128 KiB payload (129 units)
		int[][] cases = { { 0, 1 }, { 992, 1 }, { 993, 2 }, { 0x20000 - 32, 128 }, { 0x20000, 129 } };
		// The data file is named by the CDC day offset for the configured time switch, followed by
		// its date text.
		int addr = 0, cdc = CDCUtil.offCDC(store.getConfig().getTimeSwitch());
		RandomAccessFile file = new RandomAccessFile(store.getPath() + "/" + cdc + CDCUtil.toDate(cdc) + ".file", "r");
		for (int[] each : cases) {
			// a data type over 127 comes back unsigned
			TFChunk sent = chunk(each[0], 200);
			long seq = store.writeChunk(sent);
			// For example, 993 bytes plus the 32-byte header is 1025 bytes, one byte over a unit,
			// so it takes 2 units. The full 0x20000-byte payload takes 129.
			assertEquals(each[1], sent.getChunkSize());
			// the stored header keeps the size in units, one unsigned byte
			file.seek(128 + 0x400000 + addr * 1024L + 4);
			assertEquals(each[1], file.readUnsignedByte());
			// addr tracks where the next chunk starts, both for the header seek and for the
			// getNextAddr check.
			addr += each[1];
			assertEquals(addr, store.getNextAddr());
			same(sent, store.readChunk(seq));
		}
		file.close();
	}

	@Test
	void chunkNotFittingASegmentStartsTheNext() {
		FileStore store = open().rootVolumn().getStorage();
		TFChunk big = chunk(0x20000 - 32, 1);
		TFChunk[] batch = new TFChunk[511];
		Arrays.fill(batch, big);
		store.writeChunk(batch);
		// Each chunk is 128 units, so 511 of them end at 65408.
		assertEquals(511 * 128, store.getNextAddr());
		TFChunk over = chunk(0x20000, 2);
		assertEquals(511, store.writeChunk(over));
		// Only 128 units remain before 65536, too few for the 129-unit chunk, so it starts at
		// 65536 and the next address becomes 65536+129.
		assertEquals(65536 + 129, store.getNextAddr());
		same(big, store.readChunk(0));
		same(big, store.readChunk(510));
		same(over, store.readChunk(511));
	}

	@Test
	void indexPastItsFirstSegmentGoesToTheNext() throws Exception {
		// an index whose next sequence is the last slot of the first 16M segment
		Files.createDirectories(root.resolve("master"));
		try (RandomAccessFile meta = new RandomAccessFile(root.resolve("master/index-current.meta").toFile(), "rw")) {
			// A pre-sized index file with the next sequence written as a long at offset 32, so the
			// engine opens it as if 524287 sequences were already used.
			meta.setLength(0x40 + 0x1000000);
			meta.seek(32);
			meta.writeLong(524287);
		}
		FileStore store = open().rootVolumn().getStorage();
		TFChunk a = chunk(10, 0), b = chunk(20, 0);
		// a takes 524287 and b takes 524288, which puts b into the next index segment, and both
		// must still read back.
		assertEquals(524287, store.writeChunk(a, b));
		same(a, store.readChunk(524287));
		same(b, store.readChunk(524288));
	}

	@Test
	void dayChangeOpensANewFile() throws Exception {
		TFEngine engine = open();
		// The engine's time switch is set to 60 before the volume is made, so the new store starts
		// on the file for that switch.
		engine.getConfig().setTimeSwitch(60);
		FileStore store = engine.newVolumn("days").getStorage();
		TFChunk today = chunk(100, 0);
		store.writeChunk(today);
		// the store's own copy of the config: the day now switches a day later
		store.getConfig().setTimeSwitch(60 + 1440);
		TFChunk yesterday = chunk(200, 0);
		store.writeChunk(yesterday);
		// cdc is today's offset for switch 60, and cdc-1 is the day before, where the second write
		// landed.
		int cdc = CDCUtil.offCDC(60);
		assertTrue(Files.exists(Path.of(store.getPath(), cdc + CDCUtil.toDate(cdc) + ".file")));
		assertTrue(Files.exists(Path.of(store.getPath(), (cdc - 1) + CDCUtil.toDate(cdc - 1) + ".file")));
		// The address restarts in the new file, and the 232-byte chunk takes 1 unit there. The
		// sequence carries on across files, so two writes give 2.
		assertEquals(1, store.getNextAddr());
		assertEquals(2, store.getNextSeq());
		same(today, store.readChunk(0));
		same(yesterday, store.readChunk(1));
	}

	@Test
	void typeTableIsSaved() throws Exception {
		TFVolumn volumn = open().rootVolumn();
		// Registers Long under type id 4, next to the built-in String (0) and Integer (1) that the
		// saved JSON is expected to hold.
		volumn.registType(Long.class, 4, new TFCodec<Long>() {
			public void encode(Long obj, ByteBuffer buf) {
				buf.putLong(obj);
			}
			public void decode(Long obj, ByteBuffer buf) {
			}
		});
		// Writes the type table as JSON to group-partion.type under the volume path.
		volumn.saveTypeDef();
		String json = Files.readString(Path.of(volumn.getPath(), "group-partion.type"));
		assertTrue(json.contains("\"java.lang.String\":0"), json);
		assertTrue(json.contains("\"java.lang.Integer\":1"), json);
		assertTrue(json.contains("\"java.lang.Long\":4"), json);
		assertTrue(json.contains("\"save\":"), json);
	}
}
