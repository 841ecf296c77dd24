// Stand-in for the Cosmic platform's DB: runs SQL on one in-memory H2 database, created from schema.sql on first use.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import kd.bos.algo.DataSet;

/**
 * Each method that takes a route ignores it, and queryDataSet also ignores its algoKey, so all of
 * them work on the one shared H2 connection; the platform instead sends each call to the database
 * that its route names.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:eb;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    private DB() {
    }

    public static synchronized Connection getConnection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection(URL, "sa", "");
                try (InputStream in = DB.class.getResourceAsStream("/schema.sql");
                     Statement st = connection.createStatement()) {
                    String all = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                    for (String sql : all.split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
            return connection;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static synchronized boolean exitsTable(DBRoute route, String table) {
        try (ResultSet rs = getConnection().getMetaData().getTables(null, null, table.toUpperCase(Locale.ROOT), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized boolean existColumn(DBRoute route, String table, String column) {
        try (ResultSet rs = getConnection().getMetaData().getColumns(null, null, table.toUpperCase(Locale.ROOT), column.toUpperCase(Locale.ROOT))) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
