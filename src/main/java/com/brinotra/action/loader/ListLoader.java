/*
 * Base for decoding one list record. The default null from newItemData is what reaches
 * loadDataItem, so subclasses override it or call setItemData themselves.
 */
package com.brinotra.action.loader;

import com.brinotra.action.ActionMessage;

public abstract class ListLoader<E> {
	protected E itemData = null;
	protected E newItemData() {
		return null;
	}

	public final E lastItemData() {
		return this.itemData;
	}
	public final void setItemData(E itemData) {
		this.itemData = itemData;
	}
	
	protected abstract void loadDataItem(E item, ActionMessage message);
}
