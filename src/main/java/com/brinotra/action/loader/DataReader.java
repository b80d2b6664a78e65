/*
 * Walks the records of a message. The first readMoreData call reads the header once: five ints
 * when paged, or a single record count otherwise. Each later call checks the count and has the
 * loader build and fill one record. A reader keeps its state, so each message needs a new one.
 */
package com.brinotra.action.loader;

import com.brinotra.action.ActionMessage;

public class DataReader {
	public  int pageSize  = 0;
	public  int pageIndex = 0;
	public  int pageCount = 0;
	public  int totalCount= 0;
	
	public  int readedCount = 0;
	public  int recordCount = 0;
	
	private boolean logicPage = true;
	private boolean firstLoop = true;
	
	public DataReader() {
		this( true );
	}
	
	public DataReader(boolean inpage) {
		this.logicPage = inpage;
	}
	
	public final boolean hasMoreData() {
		return hasMoreData(true);
	}
	
	public final boolean hasMoreData(boolean change) {
		if(!change) {
			return (this.readedCount < this.recordCount);
		} else {
			// The post-increment runs even when the test fails, so after the last record
			// readedCount is recordCount + 1. With change false the count is only compared.
			return (this.readedCount++ < this.recordCount);
		}
	}

	public <T> boolean readMoreData(ListLoader<T> loader, ActionMessage message) {
		if(firstLoop) {
			if(logicPage) {
				this.pageSize  = message.readInt();
				this.pageIndex = message.readInt();
				this.pageCount = message.readInt();
				this.totalCount= message.readInt();
				this.recordCount= message.readInt();
			} else {
				// 假分页处理方法
				this.pageCount = 1;
				this.recordCount= message.readInt();
				this.totalCount = this.recordCount;
			}
			firstLoop = false;
		}
		if( hasMoreData() ) {
			T result = loader.newItemData();
			loader.setItemData( result );
			loader.loadDataItem(result, message);
			return true;
		} else {
			return false;
		}
	}

	public <K, V> boolean readMoreData(MapLoader<K, V> loader, ActionMessage message) {
		if(firstLoop) {
			if(logicPage) {
				this.pageSize  = message.readInt();
				this.pageIndex = message.readInt();
				this.pageCount = message.readInt();
				this.totalCount= message.readInt();
				this.recordCount= message.readInt();
			} else {
				// 假分页处理方法
				this.pageCount = 1;
				this.recordCount= message.readInt();
				this.totalCount = this.recordCount;
			}
			firstLoop = false;
		}
		if( hasMoreData() ) {
			K lockey = loader.newItemKey();
			V locval = loader.newItemData();
			loader.loadDataKey(lockey, message);
			// The value follows the key directly. The key is then read back, so loadDataKey must
			// call setItemKey.
			lockey = loader.lastItemKey();
			loader.loadDataMap(lockey, locval, message);
			return true;
		} else {
			return false;
		}
	}
	
}
