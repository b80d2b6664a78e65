/*
 * Holds a list of records, either read from an ActionMessage through a ListLoader or added one by
 * one with addExternal. It tracks how many records were read and how many the message announced.
 */
package com.brinotra.action.kernel;

import com.brinotra.action.ActionMessage;
import com.brinotra.action.loader.DataReader;
import com.brinotra.action.loader.ListLoader;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ListDataSet<E> implements Iterable<E> {
	protected int readedCount = 0;
	protected int recordCount = 0;
	
	/**
	 * 封装明细数据集合对象
	 */
	protected List<E> wapperdData = null;
	public ListDataSet() {
		super();
		this.wapperdData = new LinkedList<E>();
	}
	
	public final int recordCount() {
		return this.recordCount;
	}
	
	public final int readedCount() {
		return this.readedCount;
	}
	
	public final List<E> getDataSet() {
		return this.wapperdData;
	}

	@Override
	public final Iterator<E> iterator() {
		return this.wapperdData.iterator();
	}
	
	public final E getElement(int index) {
		return this.wapperdData.get(index);
	}
	
	public final void addExternal(E object) {
		this.wapperdData.add(object);
		
		// 累加计数器
		this.recordCount++;
		this.readedCount++;
	}
	
	
	/**
	 * Appends to the existing list but overwrites both counters from the reader. With a count of
	 * 2, readedCount ends at 2, even though the reader's final failing check bumps its own count
	 * to 3.
	 */
	public void readDataSet(ListLoader<E> loader, ActionMessage message) {
		DataReader reader = new DataReader( false );
		while ( reader.readMoreData(loader, message) ) {
			this.readedCount = reader.readedCount;
			if(this.wapperdData != null) {
				this.wapperdData.add(loader.lastItemData());
			}
		}
		this.recordCount = reader.recordCount;
	}
	
}
