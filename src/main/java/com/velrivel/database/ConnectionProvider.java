/*
 * Source of JDBC connections; getConnection may throw SQLException.
 */
package com.velrivel.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionProvider {

	public Connection getConnection() throws SQLException;

}
