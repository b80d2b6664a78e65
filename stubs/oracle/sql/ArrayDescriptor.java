/*
 * Stand-in for the Oracle driver's array type descriptor (ojdbc). It keeps the SQL type name; H2,
 * which stands in for the database, needs no declared array type.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {
	private final String name;

	private ArrayDescriptor(String name) {
		this.name = name;
	}

	public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException {
		return new ArrayDescriptor(name);
	}

	public String getName() {
		return name;
	}
}
