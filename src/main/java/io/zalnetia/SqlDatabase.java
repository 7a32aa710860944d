/*
 * Wraps a single JDBC connection to a file-based HSQLDB database with auto-commit turned off, so
 * every write method commits explicitly after it runs. Writes go through execute, which sends one
 * statement directly or several as a batch, reports negative update counts on standard output and
 * then commits. Reads, metadata checks and statement preparation share the same connection. Every
 * public method except shutdown is synchronized on this instance to serialize access to it, and
 * shutdown ends the database and closes the connection.
 */
package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

@SuppressFBWarnings(value = {"SQL_INJECTION_JDBC", "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE"},
        justification = "Only used by OldDurabilityManager (legacy cache migration), which passes constant SQL built from compile-time constants")
public class SqlDatabase {
    private final Connection connection;

    static {
        try {
            // Loads the HSQLDB driver class by name so DriverManager can resolve the jdbc:hsqldb
            // URL; a failure here is only printed.
            Class.forName("org.hsqldb.jdbcDriver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public SqlDatabase(String path) throws SQLException {
        this(path, null, null);
    }

    public SqlDatabase(String path, String cryptKey, String cryptIv) throws SQLException {
        // Encryption parameters are appended only when both key and IV are non-null; if either is
        // null the database is opened without them.
        connection = DriverManager.getConnection("jdbc:hsqldb:file:" + path
                + ";hsqldb.script_format=3"
                + (((cryptKey != null) && (cryptIv != null))
                ? (";crypt_key=" + cryptKey + ";crypt_iv=" + cryptIv + ";crypt_type=AES/CBC/PKCS5Padding")
                : "")
                + ";sql.pad_space=false");
        // With auto-commit off, changes become durable only through the commits in executeOne and
        // executeBatch; the collation statement that follows is itself committed that way.
        connection.setAutoCommit(false);
        execute("SET DATABASE COLLATION SQL_TEXT NO PAD");
    }

    public synchronized ResultSet query(String query) throws SQLException {
        Statement statement = null;
        ResultSet result = null;
        statement = connection.createStatement();
        result = statement.executeQuery(query);
        statement.close();
        return result;
    }

    public synchronized void execute(String... updates) throws SQLException {
        // Null or empty input does nothing; a single statement skips batching, and blank
        // statements are skipped on both paths.
        if ((updates == null) || (updates.length == 0)) {
            return;
        }
        if (updates.length > 1) {
            executeBatch(updates);
        } else {
            executeOne(updates[0]);
        }
    }

    public synchronized boolean hasTable(String name) throws SQLException {
        var metadata = connection.getMetaData();
        // The name is a metadata pattern, so it must match the case the database stores it in, and
        // _ or % act as wildcards.
        var resultSet = metadata.getTables(null, null, name, new String[]{"TABLE"});
        var result = resultSet.next();
        resultSet.close();
        return result;
    }

    public synchronized boolean hasColumn(String name, String column) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        // Checking the table first, restricted to type TABLE, makes a view or a missing table
        // return false before any column lookup.
        var tableResultSet = metadata.getTables(null, null, name, new String[]{"TABLE"});
        boolean result = tableResultSet.next();
        tableResultSet.close();
        if (!result) {
            return false;
        }
        var columnResultSet = metadata.getColumns(null, null, name, column);
        result = columnResultSet.next();
        columnResultSet.close();
        return result;
    }

    public synchronized JDBCType getColumnType(String name, String column) throws SQLException {
        JDBCType type = null;
        var metadata = connection.getMetaData();
        var columnResultSet = metadata.getColumns(null, null, name, column);
        try (columnResultSet) {
            if (columnResultSet.next()) {
                // Converts the numeric type code with JDBCType.valueOf, which throws
                // IllegalArgumentException for a code outside the enum.
                type = JDBCType.valueOf(columnResultSet.getInt("DATA_TYPE"));
            } else {
                throw new SQLException(String.format("Unknown column %s.%s", name, column));
            }
        }
        return type;
    }

    public synchronized int getColumnSize(String name, String column) throws SQLException {
        var metadata = connection.getMetaData();
        var columnResultSet = metadata.getColumns(null, null, name, column);
        try (columnResultSet) {
            if (columnResultSet.next()) {
                return columnResultSet.getInt("COLUMN_SIZE");
            }
            throw new SQLException(String.format("Unknown column %s.%s", name, column));
        }
    }

    private void executeOne(String update) throws SQLException {
        if ((update == null) || update.isBlank()) {
            return;
        }
        Statement statement = connection.createStatement();
        if (statement.executeUpdate(update) < 0) {
            System.out.println("Some updates failed: [0]");
        }
        statement.close();
        connection.commit();
    }

    private void executeBatch(String[] updates) throws SQLException {
        Statement statement = connection.createStatement();
        for (var sql : updates) {
            if ((sql == null) || sql.isBlank()) {
                continue;
            }
            statement.addBatch(sql);
        }
        // Any negative entry in the returned counts, such as Statement.EXECUTE_FAILED, is printed,
        // and the batch is still committed afterwards.
        var result = Arrays.stream(statement.executeBatch())
                .filter($ -> $ < 0)
                .toArray();
        if (result.length > 0) {
            System.out.println("Some updates failed: " + Arrays.toString(result));
        }
        statement.close();
        connection.commit();
    }

    public synchronized PreparedStatement prepare(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public void shutdown() throws SQLException {
        connection.createStatement().execute("SHUTDOWN");
        connection.close();
    }
}
