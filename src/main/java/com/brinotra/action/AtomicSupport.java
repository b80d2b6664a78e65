/*
 * Adds paging settings and dataset-reading helpers on top of verification support for actions.
 * buildPager writes the page size and index into a request as two ints, which
 * ActionMessage.readPager reads back in that order. The four read helpers hand a message and a
 * loader to a list or page container (dataset or map) and report whether any records were read.
 */
package com.brinotra.action;

import com.brinotra.action.kernel.ListDataMap;
import com.brinotra.action.kernel.ListDataSet;
import com.brinotra.action.kernel.PageDataMap;
import com.brinotra.action.kernel.PageDataSet;
import com.brinotra.action.loader.ListLoader;
import com.brinotra.action.loader.MapLoader;

/**
 * NETTY-IO原子化交互支持类/1
 */
abstract class AtomicSupport extends VerifySupport {

	//分页请求相关设置...
	protected int pageSize=20;
	/**
	 * Paging starts at index 1 with 20 per page; the setters accept any int, negative values
	 * included.
	 */
	protected int pageIndex=1;
	
	public final int getPageSize() {
		return pageSize;
	}

	public final int getPageIndex() {
		return pageIndex;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	//-------------------------------------------------------------------------
	
	protected final void buildPager(ActionMessage message){
		// Math.abs sends negative settings as positive, so -3 goes out as 3; Integer.MIN_VALUE
		// stays negative because its absolute value overflows.
		message.writeInt(Math.abs(pageSize));
		message.writeInt(Math.abs(pageIndex));
	}
	
	public <T> boolean readDataSet(ListLoader<T> loader, ActionMessage message,ListDataSet<T> dataset){
		dataset.readDataSet(loader, message);
		// True only when the container read at least one record, so an empty result gives false.
		return dataset.readedCount()>0;
	}
	
	public <T> boolean readDataSet(ListLoader<T> loader, ActionMessage message,PageDataSet<T> dataset){
		dataset.readDataSet(loader, message);
		return dataset.readedCount()>0;
	}

	public <K,V> boolean readDataMap(MapLoader<K,V> loader, ActionMessage message,ListDataMap<K,V> datamap){
		datamap.readDataMap(loader, message);
		return datamap.readedCount()>0;
	}
	
	public <K,V> boolean readDataMap(MapLoader<K,V> loader, ActionMessage message,PageDataMap<K,V> datamap){
		datamap.readDataMap(loader, message);
		return datamap.readedCount()>0;
	}
}
