// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Runs SQL with bound parameters on the database named by the setting fi.aef.jdbc.url (H2). */
public class DB {

    public static final String URL_PROPERTY = "fi.aef.jdbc.url";
    public static final String DEFAULT_URL = "jdbc:h2:mem:fiaef;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA = "db/aef_schema.sql";

    // URLs whose schema script has run.
    private static final Set<String> INITIALIZED = new HashSet<>();

    private DB() {
    }

    /**
     * The route is used only in the error message: every route goes to the one JDBC URL from
     * fi.aef.jdbc.url, whereas the platform's DB picks the database by route.
     */
    public static int update(DBRoute route, SqlBuilder sql) {
        try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL update failed on " + route + ": " + sql, e);
        }
    }

    /**
     * As in update, the route only labels the error; each query runs on the single configured URL
     * whatever route it names.
     */
    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL query failed on " + route + ": " + sql, e);
        }
    }

    private static PreparedStatement prepare(Connection conn, SqlBuilder sql) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql.getSql());
        List<Object> params = sql.getParams();
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, toJdbc(params.get(i)));
        }
        return ps;
    }

    private static Object toJdbc(Object value) {
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                && !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static Connection connect() throws SQLException {
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        Connection conn = DriverManager.getConnection(url);
        synchronized (INITIALIZED) {
            if (!INITIALIZED.contains(url)) {
                runSchema(conn);
                INITIALIZED.add(url);
            }
        }
        return conn;
    }

    // Runs the classpath schema script, one statement per ';'.
    private static void runSchema(Connection conn) throws SQLException {
        String script;
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new IllegalStateException("schema script not on the classpath: " + SCHEMA);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SCHEMA, e);
        }
        StringBuilder text = new StringBuilder();
        for (String line : script.split("\\R")) {
            if (!line.trim().startsWith("--")) {
                text.append(line).append('\n');
            }
        }
        try (Statement st = conn.createStatement()) {
            for (String statement : text.toString().split(";")) {
                if (!statement.trim().isEmpty()) {
                    st.execute(statement);
                }
            }
        }
    }
}
