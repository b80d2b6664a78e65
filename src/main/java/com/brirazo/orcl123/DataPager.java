package com.brirazo.orcl123;

/**
 * 
 * 数据分页
 * 	需要自定义数据结构时使用
 * 
 */
public class DataPager {
	/**
	 * 每页记录数
	 */
	protected int pageSize = 0;
	/**
	 * 当前页码
	 */
	protected int pageIndex = 0;
	/**
	 * 记录页数
	 */
	protected int pageCount = 0;
	/**
	 * 总记录数
	 */
	protected int totalCount = 0;
	/**
	 * 有效记录数
	 */
	protected int recordCount = 0;
	/**
	 * 构造分页对象,设置页面大小(页面记录数)
	 * @param psize 每页记录数
	 */
	public DataPager(int psize) {
		pageSize = psize;
	}
	/**
	 * 构造分页对象,设置页面大小(页面记录数)
	 * @param psize 每页记录数
	 * @param total 总记录数
	 */
	public DataPager(int psize,int total) {
		pageSize = psize;
		// pageIndex is still 0 here, so recordCount stays 0 until an index is set and recalPager
		// runs again.
		recalPager(total);
	}
	/**
	 * 重新计算分页记录信息
	 * @param total 总记录数
	 */
	public void recalPager(int total) {
		totalCount = total;
		// A pageSize of 0 or less skips the division, which leaves pageCount and recordCount
		// unchanged.
		if(pageSize>0) {
			// Ceiling division: 23 records at 10 per page gives 2, then 3 once the remainder is
			// counted.
			pageCount = total/pageSize;
			if(total%pageSize!=0) pageCount++;
			if(pageIndex>0) {//pageIndex从1开始
				// With 23 records at 10 per page, pages 1 and 2 hold 10 and page 3 holds 3. With
				// 20 records, page 2 holds 10, not 0.
				if(pageIndex<pageCount)
					recordCount = pageSize;
				else if(pageIndex==pageCount && total%pageSize==0)
					recordCount = pageSize;
				else recordCount = total%pageSize;
			}
		}
	}
	/**
	 * 分页查询器是否可以查询
	 * @return true表示可查询
	 */
	public final boolean needQuery() {
		// With both values at their default 0, this returns true.
		return pageIndex<=pageCount;
	}
	/**
	 * 获取每页大小
	 * @return 每页大小
	 */
	public final int getPageSize() { return pageSize;}
	/**
	 * 获取当前页码
	 * @return 当前页码
	 */
	public final int getPageIndex() { return pageIndex;}
	/**
	 * 获取记录页数
	 * @return 记录页数
	 */
	public final int getPageCount() { return pageCount;}
	/**
	 * 获取记录总数
	 * @return 记录总数
	 */
	public final int getTotalCount() { return totalCount;}
	/**
	 * 获取有效记录数
	 * @return 有效记录数
	 */
	public final int getRecordCount() { return recordCount;}
	//////////////////////////////////////////
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}
	/**
	 * 复制目标分页信息
	 * @param target 另一个分页信息
	 * @return 自己的指针
	 */
	public DataPager copyFrom(DataPager target) {
		// Copies only pageCount and totalCount. pageSize, pageIndex and recordCount keep their own
		// values.
		this.pageCount = target.pageCount;
		this.totalCount = target.totalCount;
		return this;
	}
	//////////////////////////////////////////
}
