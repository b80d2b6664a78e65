/*
 * Reads a non-paged list of key/value records from an ActionMessage into a HashMap. One DataReader
 * per call reads a single record-count int and then one entry per record through the MapLoader.
 */
package com.brinotra.action.kernel;

import com.brinotra.action.ActionMessage;
import com.brinotra.action.loader.DataReader;
import com.brinotra.action.loader.MapLoader;

import java.util.HashMap;
import java.util.Map;

public class ListDataMap<K, V> {
	protected int readedCount = 0;
	protected int recordCount = 0;
	/**
	 * 封装明细数据集合对象
	 */
	protected Map<K, V> wapperdData = null;

	public ListDataMap() {
		super();
		wapperdData = new HashMap<K, V>();
	}

	public final int readedCount() {
		return this.readedCount;
	}

	public final int recordCount() {
		return this.recordCount;
	}

	public void readDataMap(MapLoader<K, V> loader, ActionMessage message) {
		DataReader reader = new DataReader( false );
		while ( reader.readMoreData(loader, message) ) {
			this.readedCount = reader.readedCount;
			if(this.wapperdData != null) {
				K itemKey = loader.lastItemKey();
				V itemVal = loader.lastItemData();
				// A repeated key replaces the earlier value, so the map can hold fewer entries
				// than recordCount.
				this.wapperdData.put(itemKey, itemVal);
			}
		}
		this.recordCount = reader.recordCount;
	}
}
