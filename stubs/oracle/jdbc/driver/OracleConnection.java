/*
 * Stand-in for the Oracle JDBC driver's connection type (ojdbc), which talks only to a real
 * Oracle server. Here every call goes to an H2 connection in MODE=Oracle (see OracleDriver).
 */
package oracle.jdbc.driver;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
