package com.brirazo.orcl123;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * Stored procedures of orcl-init.sql, written as H2 Java aliases: OUT parameter k comes back as
 * column k of the one row returned (H2 first calls each with a column-list connection).
 */
public class OraProcs {
	static SimpleResultSet columns(Object... defs) {
		SimpleResultSet rs = new SimpleResultSet();
		for (int idx = 0; idx < defs.length; idx += 2)
			rs.addColumn((String) defs[idx], (Integer) defs[idx + 1], 200, 2);
		return rs;
	}
	static boolean listing(Connection conn) throws SQLException {
		return conn.getMetaData().getURL().equals("jdbc:columnlist:connection");
	}
	// p_dept(dept IN, headcount OUT NUMBER, top paid name OUT VARCHAR2)
	public static ResultSet pDept(Connection conn, Integer dept, Long count, String top) throws SQLException {
		SimpleResultSet rs = columns("DEPT", Types.INTEGER, "CNT", Types.NUMERIC, "TOP", Types.VARCHAR);
		if (listing(conn)) return rs;
		PreparedStatement ps = conn.prepareStatement("select count(*) over (), name from emp where dept=? order by pay desc");
		ps.setInt(1, dept);
		ResultSet q = ps.executeQuery();
		if (q.next()) rs.addRow(dept, q.getBigDecimal(1), q.getString(2));
		else rs.addRow(dept, BigDecimal.ZERO, null);
		return rs;
	}
	// p_pay(id IN, amount IN, C_ERRNO OUT, C_ERRMSG OUT)
	public static ResultSet pPay(Connection conn, Integer id, BigDecimal amount, Integer errno, String errmsg) throws SQLException {
		SimpleResultSet rs = columns("ID", Types.INTEGER, "AMOUNT", Types.NUMERIC, "C_ERRNO", Types.INTEGER, "C_ERRMSG", Types.VARCHAR);
		if (listing(conn)) return rs;
		PreparedStatement ps = conn.prepareStatement("update emp set pay=pay+? where id=?");
		ps.setBigDecimal(1, amount);
		ps.setInt(2, id);
		if (ps.executeUpdate() == 0) rs.addRow(id, amount, 1403, "no such emp " + id);
		else rs.addRow(id, amount, 0, "ok");
		return rs;
	}
	// p_arr(ids IN array, found OUT INTEGER, pay sum OUT DOUBLE)
	public static ResultSet pArr(Connection conn, Integer[] ids, Integer found, Double total) throws SQLException {
		SimpleResultSet rs = columns("IDS", Types.VARCHAR, "FOUND", Types.INTEGER, "TOTAL", Types.DOUBLE);
		if (listing(conn)) return rs;
		PreparedStatement ps = conn.prepareStatement("select count(*), sum(pay) from emp where id = any(?)");
		ps.setObject(1, ids);
		ResultSet q = ps.executeQuery();
		q.next();
		rs.addRow(java.util.Arrays.toString(ids), q.getInt(1), q.getDouble(2));
		return rs;
	}
}
