/*
 * Stand-in for the Oracle JDBC driver (ojdbc). It takes jdbc:oracle:thin:@ URLs and hands them to
 * H2: "jdbc:oracle:thin:@h2:mem:orcl;MODE=Oracle;DB_CLOSE_DELAY=-1" opens "jdbc:h2:mem:orcl;...".
 * The connection it gives is an OracleConnection proxy that delegates every call to H2.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
	static final String PREFIX = "jdbc:oracle:thin:@";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Connection inner = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
		return (Connection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
				new Class<?>[] { OracleConnection.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "equals": return proxy == args[0];
					case "hashCode": return System.identityHashCode(proxy);
					case "toString": return "OracleConnection@" + inner;
					default:
						try {
							return method.invoke(inner, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	/**
	 * This stub always reports version 1.0, unlike the Oracle driver, which reports its own
	 * release.
	 */
	public int getMajorVersion() { return 1; }

	public int getMinorVersion() { return 0; }

	/**
	 * This stub always answers false, unlike the Oracle driver, which reports itself JDBC
	 * compliant.
	 */
	public boolean jdbcCompliant() { return false; }

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
