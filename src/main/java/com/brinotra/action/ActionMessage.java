/*
 * Pairs an ActionHeader with an unpooled Netty buffer that holds the message body, and offers
 * typed readers and chainable writers over the buffer's separate read and write positions. A
 * string is written as a 4-byte byte count plus default-charset bytes, with -1 for null. A
 * C-string ends in a zero byte, and a BSON block is length-prefixed, with 0 for null. Readers must
 * run in the same order and with the same types as the writers that built the body. writeSuccess
 * and the one-argument writeFailure share the buffer's marked writer index, so a failure status
 * can overwrite a success already written.
 */
package com.brinotra.action;

import com.brirazo.clstype.BSONDat;
import com.brirazo.clstype.JSONDat;
import com.brirazo.clstype.JSONList;
import com.brirazo.clstype.tagging.process.ErrorProxy;
import com.brirazo.orcl123.DataPager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class ActionMessage {
	/**
	 * Has no setter; callers fill it in place through getHeader.
	 */
	private ActionHeader header=new ActionHeader();
	private final ByteBuf msgbody=Unpooled.buffer();
	
	//------------------------------------
	
	public ActionHeader getHeader() {
		return header;
	}
	
	//------------------------------------
	public byte[] viewArray(){
		// nioBuffer covers the bytes from readerIndex to writerIndex, and reading it moves only
		// the NIO view, so the body stays readable after the copy.
		ByteBuffer buf=msgbody.nioBuffer();
		int size=buf.remaining();
		byte[] array=new byte[size];
		buf.get(array, 0, size);
		return array;
	}
	
	public void readNetty(ByteBuf buf){
		// clear resets both indexes so earlier content is dropped; writeBytes then drains the
		// source's readable bytes and advances its reader index.
		msgbody.clear();
		msgbody.writeBytes(buf);
	}
	
	public void writeNetty(ByteBuf buf){
		// Advances this body's reader index, so a second call writes nothing more unless the body
		// is refilled.
		buf.writeBytes(msgbody);
	}
	
	public final int readInt(){
		return msgbody.readInt();
	}
	
	public final String readStr(){
		int len=msgbody.readInt();
		// Any negative length means null, matching the -1 that writeStr writes; the bytes are
		// decoded with the platform default charset, so both ends must share it.
		if( len < 0 ) return null;
		byte[] av=new byte[len];
		msgbody.readBytes(av);
		return new String(av, 0, len);
	}

	public final String readCStr(){
		byte first=msgbody.readByte();
		// A leading zero byte gives null, which is also what writeCStr writes for null or a
		// zero-length string.
		if( first == 0 )
			return null;
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		// Collects bytes up to the next zero byte, which is consumed but not kept; if no zero byte
		// remains, readByte throws at the end of the buffer.
		do {
			writer.write(first);
			first=msgbody.readByte();
		} while (first != 0);
		return new String(writer.toByteArray());
	}
	
	public final byte readByte(){
		return msgbody.readByte();
	}
	
	public final long readLong(){
		return msgbody.readLong();
	}
	
	/**
	 * Enum value stored as a single byte
	 * @return
	 */
	public final int readEnum(){
		// The byte is sign-extended, so an enum value above 127 comes back negative: 200 written
		// by writeEnum reads as -56.
		return readByte();
	}
	
	public final boolean readBool(){
		return msgbody.readBoolean();
	}
	
	public final short readShort(){
		return msgbody.readShort();
	}

	public final double readDouble(){
		return msgbody.readDouble();
	}
	
	public final JSONDat readJSON(){
		return JSONDat.parse(readStr());
	}
	
	public final JSONList readJSON2(){
		return JSONList.parse(readStr());
	}
	
	public BasicBSONObject readBSON(){
		int size=readInt();
		// A size of 0 is the null marker written by writeBSON; otherwise exactly size bytes are
		// decoded and cast to BasicBSONObject.
		if( size==0 ) return null;
		byte[] array=new byte[size];
		msgbody.readBytes(array);
		return (BasicBSONObject) BSON.decode(array);
	}
	
	public void skipBuffer(int size){
		msgbody.skipBytes(size);
	}
	
	public ActionMessage writeInt(int data){
		msgbody.writeInt(data);
		return this;
	}
	
	public ActionMessage writeStr(String data){
		if( data==null ){
			msgbody.writeInt(-1);
		}else{
			// The length prefix counts encoded bytes, not characters.
			byte[] array=data.getBytes();
			msgbody.writeInt(array.length);
			msgbody.writeBytes(array);
		}
		return this;
	}
	
	public ActionMessage writeCStr(String data){
		if( data!=null ){
			byte[] array=data.getBytes();
			msgbody.writeBytes(array);
		}
		// The terminator is always written, so null and a zero-length string look the same on the
		// wire.
		msgbody.writeByte(0);
		return this;
	}
	
	public ActionMessage writeByte(int data){
		// Only the low 8 bits are kept, so 300 is written as 44.
		msgbody.writeByte(data);
		return this;
	}
	
	public ActionMessage writeLong(long data){
		msgbody.writeLong(data);
		return this;
	}
	
	/**
	 * Enum value stored as a single byte
	 * @return
	 */
	public ActionMessage writeEnum(int eval){
		return writeByte(eval);
	}
	
	public ActionMessage writeShort(int data){
		// Only the low 16 bits are kept.
		msgbody.writeShort(data);
		return this;
	}
	
	public ActionMessage writeBool(boolean data){
		msgbody.writeBoolean(data);
		return this;
	}
	
	public ActionMessage writeDouble(double data){
		msgbody.writeDouble(data);
		return this;
	}
	
	public ActionMessage writeJSON(JSONDat json){
		if( json == null )
			return writeStr(null);
		return writeStr(JSONDat.export(json));
	}
	
	public ActionMessage writeJSON(JSONList json){
		if( json == null )
			return writeStr(null);
		return writeStr(JSONList.export(json));
	}
	
	public ActionMessage writeBSON(BSONDat bson){
		if( bson == null )
			return writeInt(0);
		byte[] array=BSONDat.export(bson);
		msgbody.writeInt(array.length);
		msgbody.writeBytes(array);
		return this;
	}
	
	/**
	 * 在响应包中写入 errno 和 错误描述
	 * @param errno
	 * @return true:成功(errno=0);
	 */
	public boolean writeFailure(int errno){
		// Rewinds to the mark set by writeSuccess (position 0 if nothing was marked), so this
		// status replaces the success status and everything written after it. For example, after
		// writeSuccess and some data, writeFailure(5) leaves only 5 and the ErrorProxy text
		// readable. Returns true only for errno 0.
		msgbody.resetWriterIndex();
		writeInt(errno);
		if( errno != 0 ){
			String errmsg=ErrorProxy.errnoExplain(errno);
			// String.valueOf turns a null explanation into the text "null".
			writeStr(String.valueOf(errmsg));
		}
		return errno == 0;
	}
	public boolean writeFailure(int errno, Object errmsg){
		// Does not rewind, so the status and the message are appended after whatever is already in
		// the body; a message is written even when errno is 0.
		writeInt(errno);
		writeStr(String.valueOf(errmsg));
		return errno == 0;
	}
	
	public boolean writeSuccess(){
		// Marks the position before the status so that a later writeFailure(int) can overwrite it.
		msgbody.markWriterIndex();
		writeInt( 0 );
		return true;
	}
	
	public DataPager readPager(){
		// Reads the two ints that AtomicSupport.buildPager writes, page size and then page index.
		int pageSize=readInt();
		int pageIndex=readInt();
		DataPager pager=new DataPager(pageSize);
		pager.setPageIndex(pageIndex);
		return pager;
	}
	
	public int writePager(DataPager pager){
		// Writes five ints in fixed order: size, index, page count, total count, record count; the
		// record count is also returned.
		writeInt(pager.getPageSize());
		writeInt(pager.getPageIndex());
		writeInt(pager.getPageCount());
		writeInt(pager.getTotalCount());
		writeInt(pager.getRecordCount());
		
		return pager.getRecordCount();
	}
}
