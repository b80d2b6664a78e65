/*
 * Binary trade handlers 0x3001 to 0x3004 that answer from the emp table through
 * ActionUtil.withOracle. Every handler passes an anonymous Query whose onProcess reads the
 * request's pager and then its dept, builds the dept-filtered query, resizes the pager to the emp
 * row count and then calls answer. The list and map handlers run the filtered query, while the two
 * page handlers run the unfiltered all() query for the pager's page. All four write rows through
 * the shared ROW writer into ResultUtil's list, page or map reply.
 */
package com.brinotra.service.tcpnetty.funcmgr;

import com.brirazo.orcl123.DataPager;
import com.brirazo.orcl123.QueryResult;
import com.brirazo.orcl123.core.SQLAction;
import com.brirazo.orcl123.driver.oracle.OraConnect;
import com.brinotra.action.ActionMessage;
import com.brinotra.service.tcpnetty.funcmgr.toolkit.ActionUtil;
import com.brinotra.service.tcpnetty.funcmgr.toolkit.ResultUtil;

/**
 * Handler of the caller's own (test /action-conf.xml): list, page and map replies written by
 * ResultUtil from queries on table emp of the database "server" (H2 stand-in, orcl-init.sql).
 * Each request carries a pager (size, index) and a dept.
 */
public class QueryBin {

	/**
	 * keyProcess writes only NAME, and onProcess writes NAME followed by DEPT as an int. All four
	 * handlers share this one writer, so changing its layout changes every reply here.
	 */
	static final ResultUtil.EachBinRow ROW = new ResultUtil.EachBinRow() {
		public void keyProcess(QueryResult result, ActionMessage ansdata) {
			ansdata.writeStr(result.current("NAME"));
		}
		public void onProcess(QueryResult result, ActionMessage ansdata) {
			ansdata.writeStr(result.current("NAME")).writeInt(result.currentInt("DEPT"));
		}
	};

	abstract static class Query extends ActionUtil.OraBinProcess {
		public void onProcess(OraConnect connect, ActionMessage reqdata, ActionMessage ansdata) {
			// The read order must match the request layout: the pager comes first, then the dept
			// int.
			DataPager pager = reqdata.readPager();
			// The dept value is bound by name to #dept rather than joined into the SQL text.
			SQLAction query = new SQLAction("select name,dept from emp where dept=#dept order by id");
			query.setNumber("dept", reqdata.readInt());
			// The count covers the whole emp table, so the pager gets the same total whichever
			// dept was sent.
			pager.recalPager(connect.query("select count(*) from emp").intValue());
			answer(connect, pager, query, ansdata);
		}
		/**
		 * Subclasses get the open connection, the recalculated pager and the bound query, and
		 * write their own reply into ansdata.
		 */
		abstract void answer(OraConnect connect, DataPager pager, SQLAction query, ActionMessage ansdata);
	}

	/**
	 * A fresh query object on each call, ordered by id like the filtered one, so pages come out in
	 * a stable order.
	 */
	static SQLAction all() {
		return new SQLAction("select name,dept from emp order by id");
	}

	@BusiAction(trade = 0x3001)
	public static void listDept(ActionMessage request, final ActionMessage response) {
		ActionUtil.withOracle(new Query() {
			void answer(OraConnect connect, DataPager pager, SQLAction query, ActionMessage ansdata) {
				ResultUtil.writeListSet(ROW, connect.query(query), ansdata);
			}
		}, request, response);
	}

	@BusiAction(trade = 0x3002)
	public static void pageAll(ActionMessage request, final ActionMessage response) {
		ActionUtil.withOracle(new Query() {
			void answer(OraConnect connect, DataPager pager, SQLAction query, ActionMessage ansdata) {
				// This page skips the dept filter and takes the rows of all() at the pager's index
				// and size.
				QueryResult page = connect.pquery(all(), pager.getPageIndex(), pager.getPageSize());
				ResultUtil.writePageSet(ROW, pager, page, ansdata);
			}
		}, request, response);
	}

	@BusiAction(trade = 0x3003)
	public static void mapDept(ActionMessage request, final ActionMessage response) {
		ActionUtil.withOracle(new Query() {
			void answer(OraConnect connect, DataPager pager, SQLAction query, ActionMessage ansdata) {
				// Same filtered rows as listDept, written as a map reply instead of a list.
				ResultUtil.writeListMap(ROW, connect.query(query), ansdata);
			}
		}, request, response);
	}

	@BusiAction(trade = 0x3004)
	public static void pageMapAll(ActionMessage request, final ActionMessage response) {
		ActionUtil.withOracle(new Query() {
			void answer(OraConnect connect, DataPager pager, SQLAction query, ActionMessage ansdata) {
				QueryResult page = connect.pquery(all(), pager.getPageIndex(), pager.getPageSize());
				ResultUtil.writePageMap(ROW, pager, page, ansdata);
			}
		}, request, response);
	}
}
