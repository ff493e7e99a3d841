/*
 * Stand-in for the host platform's database access: runs SQL on JDBC, an H2 database in memory
 * unless the setting db.url names another, where it creates the host's T_BAS_DEFAULT_PARAMS table
 * when it is missing.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.dataentity.SqlParameter;

public class DB {
    public static <T> T query(DBRoute route, String sql, SqlParameter[] parameters, ResultSetHandler<T> handler) {
        String url = System.getProperty("db.url", "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1");
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS T_BAS_DEFAULT_PARAMS"
                    + " (FPARAM_KEY VARCHAR(100), FPARAM_VALUE VARCHAR(2000))");
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < parameters.length; i++) {
                    statement.setObject(i + 1, parameters[i].getValue(), parameters[i].getType());
                }
                try (ResultSet rs = statement.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
