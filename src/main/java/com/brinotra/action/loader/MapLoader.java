/*
 * Base for decoding one key/value record. DataReader never calls setItemData, so loadDataMap must
 * call it, or lastItemData and the value ListDataMap stores are null or left over from the
 * previous record.
 */
package com.brinotra.action.loader;

import com.brinotra.action.ActionMessage;

public abstract class MapLoader<K, V> {
	protected K itemKey = null;
	protected V itemData= null;
	protected K newItemKey() {
		return null;
	}
	
	protected V newItemData() {
		return null;
	}
	
	public final K lastItemKey() {
		return this.itemKey;
	}
	public final V lastItemData() {
		return this.itemData;
	}
	public final void setItemKey(K itemKey) {
		this.itemKey = itemKey;
	}
	public final void setItemData(V itemData) {
		this.itemData = itemData;
	}

	protected abstract void loadDataKey(K key, ActionMessage message);
	protected abstract void loadDataMap(K key, V data, ActionMessage message);
}
