package com.brinotra.service.tcpnetty.funcmgr;

import com.brirazo.orcl123.DataPager;
import com.brirazo.orcl123.QueryResult;
import com.brinotra.action.ActionMessage;
import com.brinotra.service.tcpnetty.funcmgr.toolkit.ResultUtil;

import java.util.Arrays;

/**
 * Handler of the caller's own (test /action-conf.xml): list, page and map replies written by
 * ResultUtil from a query result (NAME, AGE).
 */
public class QueryBin {

	static class Rows extends QueryResult {
		Rows(String[]... rows) {
			meta_arr = new String[] {"NAME", "AGE"};
			data_arr.addAll(Arrays.asList(rows));
			rowCount = rows.length;
			colCount = 2;
		}
	}

	static QueryResult query(int from, int count) {
		String[][] all = {{"ann", "31"}, {"bob", "42"}, {"cat", "27"}, {"dan", "55"}, {"eve", "19"}};
		return new Rows(Arrays.copyOfRange(all, Math.min(from, 5), Math.min(from + count, 5)));
	}

	static final ResultUtil.EachBinRow ROW = new ResultUtil.EachBinRow() {
		public void keyProcess(QueryResult result, ActionMessage ansdata) {
			ansdata.writeStr(result.current("NAME"));
		}
		public void onProcess(QueryResult result, ActionMessage ansdata) {
			ansdata.writeStr(result.current("NAME")).writeInt(result.currentInt("AGE"));
		}
	};

	@BusiAction(trade = 0x3001)
	public static void listPeople(ActionMessage request, final ActionMessage response) {
		ResultUtil.writeListSet(ROW, query(0, 5), response);
	}

	@BusiAction(trade = 0x3002)
	public static void pagePeople(ActionMessage request, final ActionMessage response) {
		DataPager pager = request.readPager();
		pager.recalPager(5);
		ResultUtil.writePageSet(ROW, pager, query((pager.getPageIndex() - 1) * pager.getPageSize(), pager.getPageSize()), response);
	}

	@BusiAction(trade = 0x3003)
	public static void mapPeople(ActionMessage request, final ActionMessage response) {
		ResultUtil.writeListMap(ROW, query(0, 5), response);
	}

	@BusiAction(trade = 0x3004)
	public static void pageMapPeople(ActionMessage request, final ActionMessage response) {
		DataPager pager = request.readPager();
		pager.recalPager(5);
		ResultUtil.writePageMap(ROW, pager, query((pager.getPageIndex() - 1) * pager.getPageSize(), pager.getPageSize()), response);
	}
}
