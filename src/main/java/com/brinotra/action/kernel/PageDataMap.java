package com.brinotra.action.kernel;

import com.brinotra.action.ActionMessage;
import com.brinotra.action.loader.DataReader;
import com.brinotra.action.loader.MapLoader;

public class PageDataMap<K, V> extends ListDataMap<K, V> {
	protected int pageSize = 0;
	protected int pageIndex = 0;
	protected int pageCount = 0;
	protected int totalCount = 0;
	
	public PageDataMap() {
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
	 * Absolute values are written, so a negative size or index goes out as positive.
	 */
	protected final void buildPager(ActionMessage message) {
		message.writeInt( Math.abs(this.pageSize) );  // 页容量
		message.writeInt( Math.abs(this.pageIndex) ); // 当前页
	}
	
	/**
	 * Reads the five-int header of ActionMessage.writePager (size and index are skipped): page
	 * count, total, page records. readDataMap reads the same header itself, so use one or the
	 * other. Returns true when the page has records.
	 */
	protected final boolean parsePager(ActionMessage message) {
		this.readedCount = 0;
		message.skipBuffer(8); // 页容量,当前页
		this.pageCount	= message.readInt(); // 总页数
		this.totalCount	= message.readInt(); // 总记录
		this.recordCount= message.readInt(); // 页记录数
		return this.readedCount < this.recordCount;
	}
	
	@Override
	public void readDataMap(MapLoader<K, V> loader, ActionMessage message) {
		DataReader reader = new DataReader( true );
		while ( reader.readMoreData(loader, message) ) {
			this.readedCount = reader.readedCount;
			if(this.wapperdData != null) {
				K itemKey = loader.lastItemKey();
				V itemVal = loader.lastItemData();
				this.wapperdData.put(itemKey, itemVal);
			}
		}
		// pageSize and pageIndex from the reply are not copied, so the requested values stay.
		this.pageCount	= reader.pageCount;
		this.totalCount	= reader.totalCount;
		this.recordCount= reader.recordCount;
	}
	
}
