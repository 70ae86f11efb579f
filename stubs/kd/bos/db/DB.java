/*
 * Stand-in for the host platform's database API, over JDBC to H2 in MSSQLServer mode. The URL comes
 * from the property kd.db.url; the default in-memory database runs the shipped schema script when it
 * is first opened. Every route reaches that one database. The platform's SQL dialect is kept; only
 * what H2 cannot parse is rewritten: TOP n, m (n rows from offset m), DATEADD(x, -n) (n seconds) and
 * DATEDIFF(a, b) (seconds from a to b).
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.id.ID;

public class DB {
    private static final String DEFAULT_URL = "jdbc:h2:mem:kdtx;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static volatile boolean schemaRun;
    private static final Pattern TOP = Pattern.compile("(?i)\\bTOP\\s+(\\d+)\\s*,\\s*(\\d+)\\s*");
    private static final Pattern DATEADD = Pattern.compile("(?i)DATEADD\\(\\s*([\\w.]+\\(\\)|[\\w.]+)\\s*,\\s*(-?\\d+)\\s*\\)");
    private static final Pattern DATEDIFF = Pattern.compile("(?i)DATEDIFF\\(\\s*([\\w.]+\\(\\)|[\\w.]+)\\s*,\\s*([\\w.]+\\(\\)|[\\w.]+)\\s*\\)");

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    public static Connection openConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(System.getProperty("kd.db.url", DEFAULT_URL));
        if (!schemaRun) {
            synchronized (DB.class) {
                if (!schemaRun) {
                    try (Statement statement = connection.createStatement()) {
                        statement.execute("RUNSCRIPT FROM 'classpath:kdtx-schema.sql'");
                    }
                    schemaRun = true;
                }
            }
        }
        return connection;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection current = TX.currentConnection();
        try {
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("sql error: " + e.getMessage() + " -- " + sql, e);
        }
    }

    static String dialect(String sql) {
        Matcher top = TOP.matcher(sql);
        if (top.find()) {
            sql = top.replaceFirst("") + " OFFSET " + top.group(2) + " ROWS FETCH NEXT " + top.group(1) + " ROWS ONLY";
        }
        sql = DATEADD.matcher(sql).replaceAll("DATEADD(SECOND, $2, $1)");
        return DATEDIFF.matcher(sql).replaceAll("DATEDIFF(SECOND, $1, $2)");
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(dialect(sql.trim().replaceAll(";$", "")));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object value = params[i];
                if (value instanceof Byte[]) {
                    Byte[] boxed = (Byte[]) value;
                    byte[] bytes = new byte[boxed.length];
                    for (int j = 0; j < boxed.length; j++) {
                        bytes[j] = boxed[j];
                    }
                    value = bytes;
                } else if (value instanceof Character) {
                    value = value.toString();
                }
                ps.setObject(i + 1, value);
            }
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String name, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::new);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                ps.execute();
                return true;
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return run(table, c -> {
            try (ResultSet rs = c.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
                return rs.next();
            }
        });
    }

    public static long genLongId(String table) {
        return ID.genLongId();
    }
}
