/*
 * Paged variant of ListDataSet. buildPager writes the requested page size and index into an
 * outgoing message. readDataSet or parsePager then reads the five-int page header of the reply and
 * fills page count, total and page record count.
 */
package com.brinotra.action.kernel;

import com.brinotra.action.ActionMessage;
import com.brinotra.action.loader.DataReader;
import com.brinotra.action.loader.ListLoader;

public class PageDataSet<E> extends ListDataSet<E> {
	protected int pageSize = 0;
	protected int pageIndex = 0;
	protected int pageCount = 0;
	protected int totalCount = 0;
	
	public PageDataSet() {
		super();
	}

	public final int getPageSize() {
		return this.pageSize;
	}
	public final int getPageIndex() {
		return this.pageIndex;
	}
	public final int getPageCount() {
		return this.pageCount;
	}
	public final int getTotalCount() {
		return this.totalCount;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * Math.abs sends a page size of -20 as 20, so only the magnitude reaches the message.
	 */
	public final void buildPager(ActionMessage message) {
		message.writeInt( Math.abs(this.pageSize) );  // 页容量
		message.writeInt( Math.abs(this.pageIndex) ); // 当前页
	}
	
	/**
	 * Reads the five-int header of ActionMessage.writePager, keeping the requested size and index,
	 * and returns the page record count. readDataSet reads the same header itself.
	 */
	public final int parsePager(ActionMessage message) {
		this.readedCount = 0;
		message.skipBuffer(8); // 页容量,当前页
		this.pageCount	= message.readInt(); // 总页数
		this.totalCount	= message.readInt(); // 总记录
		this.recordCount= message.readInt(); // 页记录数
		return this.recordCount;
	}
	
	@Override
	public void readDataSet(ListLoader<E> loader, ActionMessage message) {
		// The paged reader consumes size, index, count, total and records in that order. Only
		// count, total and records are copied back, so pageSize and pageIndex keep the values set
		// before the request.
		DataReader reader = new DataReader( true );
		while ( reader.readMoreData(loader, message) ) {
			this.readedCount = reader.readedCount;
			if(this.wapperdData != null) {
				this.wapperdData.add(loader.lastItemData());
			}
		}
		this.pageCount	= reader.pageCount;
		this.totalCount	= reader.totalCount;
		this.recordCount= reader.recordCount;
	}
}
