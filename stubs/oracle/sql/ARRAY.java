/*
 * Stand-in for the Oracle driver's ARRAY (ojdbc): an SQL array built on the connection given,
 * which is H2 here. Every java.sql.Array call goes to the array that connection made. Without a
 * descriptor (no bindArray for that type before the link was made) it throws an SQLException.
 */
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ARRAY implements Array {
	private final Array inner;

	public ARRAY(ArrayDescriptor type, Connection conn, Object elements) throws SQLException {
		if (type == null)
			throw new SQLException("Invalid argument(s) in call: no ArrayDescriptor");
		inner = conn.createArrayOf(type.getName(), (Object[]) elements);
	}

	public String getBaseTypeName() throws SQLException { return inner.getBaseTypeName(); }

	public int getBaseType() throws SQLException { return inner.getBaseType(); }

	public Object getArray() throws SQLException { return inner.getArray(); }

	public Object getArray(Map<String, Class<?>> map) throws SQLException { return inner.getArray(map); }

	public Object getArray(long index, int count) throws SQLException { return inner.getArray(index, count); }

	public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException { return inner.getArray(index, count, map); }

	public ResultSet getResultSet() throws SQLException { return inner.getResultSet(); }

	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException { return inner.getResultSet(map); }

	public ResultSet getResultSet(long index, int count) throws SQLException { return inner.getResultSet(index, count); }

	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException { return inner.getResultSet(index, count, map); }

	public void free() throws SQLException { inner.free(); }

	public String toString() { return inner.toString(); }
}
