/*
 * Collects rows from several QueryResults into one result and sorts them. The first merge fixes
 * the column names and builds a map from upper-cased name to index, so the column sorts find
 * columns whatever their case.
 */
package com.brirazo.orcl123;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 集群数据合并器
 * 用于合并多个ORACLE数据源返回结果
 * 
 */
public final class MultiResult extends QueryResult {
	Map<String, Integer> idxmap = null;
	public void mergeResult(boolean sumup,QueryResult result) {
		if(meta_arr==null) {
			meta_arr  = result.meta_arr;
			colCount = meta_arr.length;
			idxmap = new HashMap<String, Integer>();
			for(int idx=0;idx<colCount;idx++) {
				String column = meta_arr[idx];
				idxmap.put(column.toUpperCase(), idx);
			}
		}
		// Rows are appended only when sumup is false, and rowCount grows by the number added.
		if(sumup==false) {
			data_arr.addAll(result.data_arr);
			this.rowCount += result.data_arr.size();
		}
	}
	public void sortByNumber(final String ...colsort) {
		sortByColumns(Comparator.comparing(BigDecimal::new), colsort);
	}
	public void sortByString(final String ...colsort) {
		sortByColumns(Comparator.naturalOrder(), colsort);
	}
	private void sortByColumns(final Comparator<String> order, final String ...colsort) {
		// Before any merge the map is null and sorting does nothing. An unknown column name makes
		// get return null, which throws NullPointerException. sortByNumber parses cells as
		// BigDecimal, so a non-numeric cell throws NumberFormatException.
		if(idxmap!=null) {
			Collections.sort(this.data_arr, new Comparator<String[]>() {
				public int compare(String[] R1, String[] R2) {
					for(int idx=0;idx<colsort.length;idx++) {
						String column = colsort[idx];
						String ucolumn = column.toUpperCase();
						int colidx = idxmap.get(ucolumn).intValue();
						if(order.compare(R1[colidx], R2[colidx])!=0)
							return order.compare(R1[colidx], R2[colidx]);
					}
					return 0;
				}});
		}
	}
	public void sortByCustom(Comparator<String[]> compa) {
		Collections.sort(this.data_arr, compa);
	}
}
