/*
 * Tests SQLAction and SQLSpcall without a database. sqlstr inlines field values as quoted
 * literals, while cmplStr returns the statement with ? marks followed by the bind values.
 * SQLSpcall builds the call text and keeps OUT results that can be set and read by index or by
 * name.
 */
package com.brirazo.orcl123.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The SQL builders on their own: field substitution, binds, the call text and its error convention. */
public class SQLCoreTest {
	@Test
	void fieldsInlineOrBind() {
		SQLAction q = new SQLAction("select * from t where a=#user and b=#user_name and c>=#since and d=#gone");
		// #user must be replaced without touching #user_name, and "x$1" must stay literal.
		q.setString("user", "o'neil");
		q.setString("user_name", "x$1");
		q.setDateTime14("since", "20240506 070809");
		q.setNull("gone");
		// The quote in o'neil is doubled, and setNull inlines the word null.
		assertEquals("select * from t where a='o''neil' and b='x$1' and c>=TO_DATE('20240506 070809','yyyyMMdd HH24miss') and d=null",
				q.sqlstr());
		List<Object> binds = q.cmplStr();
		assertEquals("select * from t where a=? and b=? and c>=TO_DATE(?,'yyyyMMdd HH24miss') and d=?", binds.get(0).toString().trim());
		assertEquals("['o'neil', 'x$1', '20240506 070809', null]", binds.subList(1, 5).toString());
	}

	@Test
	void callTextAndErrorConvention() {
		SQLSpcall sp = new SQLSpcall("p_x").nextInParam(7, "a").bindErrParam();
		// Two IN parameters plus the error pair give four marks, and the OUT parameters start at
		// index 2.
		assertEquals("{ CALL p_x(?,?,?,?) }", sp.sqlstr());
		assertTrue(sp.isOutParam(2) && !sp.isOutParam(1));
		sp.setResult(2, 0);
		sp.setResult(3, "ok");
		assertTrue(sp.isSuccess());
		sp.setResult("C_ERRNO", 20001);
		sp.setResult("C_ERRMSG", "boom");
		assertFalse(sp.isSuccess());
		assertEquals("20001:boom", sp.getErrInfo());
		// mapData reads the parameters in order: both IN values, then both OUT values.
		assertEquals("7|a|20001|boom", sp.mapData(row -> row.nextString() + "|" + row.nextString() + "|" + row.nextInt() + "|" + row.nextString()));
		assertEquals("{ CALL p_y }", new SQLSpcall("p_y").sqlstr());
		// a row read with hasNext before each next gives its last (here only) column
		assertEquals("a", new SQLSpcall("p_z").nextInParam("a").mapData(row -> row.hasNext() ? row.nextString() : "none"));
	}
}
