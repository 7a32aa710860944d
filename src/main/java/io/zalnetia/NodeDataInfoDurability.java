/*
 * Opens and prepares a per-volume database that holds inode sizes and per-block metadata, and
 * answers the two reads that cache migration needs. The constructor opens the database under the
 * file-system root and brings its file cache settings in line with the class constants. It then
 * sets write and table options, and creates or upgrades the NODE_DATA_INFO and NODE_BLOCK_INFO
 * tables. After construction, findBlockEncrypted looks up one block's encryption flag and
 * forEachNodeBlock streams every block row to a callback. All of these share the one db handle,
 * which close shuts down.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.migration.MigrationCallback;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NodeDataInfoDurability {


    private static final int CACHE_ROWS_LIMIT = 500;
    private static final int MAX_CACHE_ROWS = 500000;
    /**
     * This is compared against MAX_CACHE_BYTES divided by 1024 when the database is opened; the
     * expression evaluates to 102400.
     */
    private static final int CACHE_SIZE_KB = 103400 - 1000;

    private static final int CACHE_BLOCK_LIMIT = 100;

    final static private String DIR_NAME = "ndatainfo";
    final static private String DB_NAME_PREFIX = "ndatainfo#";

    final static private String NODE_DATA_INFO_TABLE  = "NODE_DATA_INFO";
    final static private String NODE_BLOCK_INFO_TABLE = "NODE_BLOCK_INFO";

    final static private String INODE_COLUMN          = "INODE";
    final static private String SIZE_COLUMN           = "SIZE";
    final static private String BLOCK_NUM_COLUMN      = "BLOCK_NUM";
    final static private String VERSION_COLUMN      = "VERSION";
    final static private String CACHE_COLUMN          = "CACHE";
    final static private String IS_ENCRYPTED_COLUMN = "IS_ENCRYPTED";
    
    /**
     * These are placeholder markers inside the SQL templates below, standing where literal text
     * goes before a statement runs.
     */
    final static private String VALUES_PLACEHOLDER    = "##VALUES##";
    final static private String INODE_PLACEHOLDER     = "##INODE##";
    
    final static private String CREATE_NODE_DATA_INFO_SQL = ""
            + "CREATE TABLE " + NODE_DATA_INFO_TABLE + " ("
            + " "+ INODE_COLUMN +" BIGINT PRIMARY KEY,"
            + " "+ SIZE_COLUMN +" BIGINT NOT NULL"
            + " )"
            ;
    
    /** make sure that the caches column is wide enough */
    final static private String CREATE_NODE_BLOCK_INFO_SQL = ""
            + "CREATE TABLE " + NODE_BLOCK_INFO_TABLE + " ("
            + " " + INODE_COLUMN +" BIGINT,"
            + " " + BLOCK_NUM_COLUMN +" INT,"
            + " " + SIZE_COLUMN + " INT NOT NULL,"
            + " "+ VERSION_COLUMN+" BIGINT,"
            + " " + IS_ENCRYPTED_COLUMN + " BOOLEAN NOT NULL,"
            + " " + CACHE_COLUMN + " VARCHAR(65535),"
            + " PRIMARY KEY ( " + INODE_COLUMN + ", " + BLOCK_NUM_COLUMN + ")"
            + " )"
            ;
    
    /**
     * An upsert keyed on INODE: each row of the substituted VALUES list either updates SIZE of an
     * existing inode or inserts a new row.
     */
    final static private String MERGE_NODE_DATA_INFO_SQL = ""
            + "MERGE INTO " + NODE_DATA_INFO_TABLE + " "
            + "USING (VALUES " + VALUES_PLACEHOLDER + " ) AS vals(" + INODE_COLUMN + ", " + SIZE_COLUMN + ") "
            + "ON " + NODE_DATA_INFO_TABLE + "." + INODE_COLUMN + " = vals." + INODE_COLUMN + " "
            + "WHEN MATCHED THEN"
            + " UPDATE SET " + NODE_DATA_INFO_TABLE + "." + SIZE_COLUMN + " = vals." + SIZE_COLUMN + " "
            + "WHEN NOT MATCHED THEN"
            + " INSERT VALUES vals." + INODE_COLUMN + ", vals." + SIZE_COLUMN
            ;
    
    /**
     * The same upsert for block rows, matched on the (INODE, BLOCK_NUM) primary key; it overwrites
     * size, version, encryption flag and cache text.
     */
    final static private String MERGE_NODE_BLOCK_INFO_SQL = ""
            + "MERGE INTO " + NODE_BLOCK_INFO_TABLE + " "
            + "USING (VALUES " + VALUES_PLACEHOLDER + " ) AS vals(" 
               + INODE_COLUMN + ", " + BLOCK_NUM_COLUMN + ", " + SIZE_COLUMN + ", " + VERSION_COLUMN + ", " + IS_ENCRYPTED_COLUMN + ", " + CACHE_COLUMN +
            ") "
            + "ON " + NODE_BLOCK_INFO_TABLE + "." + INODE_COLUMN + " = vals." + INODE_COLUMN + " " + "AND "
            + NODE_BLOCK_INFO_TABLE + "." + BLOCK_NUM_COLUMN + " = vals." + BLOCK_NUM_COLUMN + " "
            + "WHEN MATCHED THEN"
            + " UPDATE SET "
            + NODE_BLOCK_INFO_TABLE + "." + SIZE_COLUMN    + " = vals." + SIZE_COLUMN + ", "
            + NODE_BLOCK_INFO_TABLE + "." + VERSION_COLUMN + " = vals." + VERSION_COLUMN + ", "
            + NODE_BLOCK_INFO_TABLE + "." + IS_ENCRYPTED_COLUMN + " = vals." + IS_ENCRYPTED_COLUMN + ", "
            + NODE_BLOCK_INFO_TABLE + "." + CACHE_COLUMN + " = vals." + CACHE_COLUMN + " "
            + "WHEN NOT MATCHED THEN"
            + " INSERT VALUES "
            + "vals." + INODE_COLUMN + ", vals." + BLOCK_NUM_COLUMN + ", "
            + "vals." + SIZE_COLUMN + ", vals." + VERSION_COLUMN + ", vals." + IS_ENCRYPTED_COLUMN + ", vals." + CACHE_COLUMN
            ;
    
    /**
     * Deletes the listed block numbers of one inode. The INODE placeholder takes the inode, and
     * the VALUES list supplies (inode, block) pairs of which only the block number is compared.
     */
    final static private String DELETE_NODE_BLOCK_INFO_SQL = ""
            + "DELETE FROM " + NODE_BLOCK_INFO_TABLE + " "
            + "WHERE " + INODE_COLUMN + "=" + INODE_PLACEHOLDER + " AND " + BLOCK_NUM_COLUMN + " IN ( "
            + "SELECT vals." + BLOCK_NUM_COLUMN + " FROM (VALUES " + VALUES_PLACEHOLDER + " ) vals(" + INODE_COLUMN + ", " + BLOCK_NUM_COLUMN + "))"
            ;

    /**
     * Not final, because the constructor may shut the database down and reopen it with new
     * settings.
     */
    private SqlDatabase db;

    private final String volumeId;

    public NodeDataInfoDurability(String volumeId) throws IOException {

        Path rootPath = FileSystemCore.instance.getRootPath();

        this.volumeId  = volumeId;

        // For example, volume id v opens root/v/ndatainfo/ndatainfo#v.
        Path len = rootPath.resolve(volumeId).resolve(DIR_NAME);

        String dburi = len.resolve(DB_NAME_PREFIX + volumeId).toString();

        try {
            db = new SqlDatabase(dburi);

            // it is possible, that the settings have changed
            try(ResultSet rs = db.query("SELECT * FROM \"INFORMATION_SCHEMA\".\"SYSTEM_CACHEINFO\"")) {
                // With no row in SYSTEM_CACHEINFO the cache settings are left unchanged.
                if(rs.next()) {
                    int maxRows = rs.getInt("MAX_CACHE_COUNT");
                    int cacheSize = (rs.getInt("MAX_CACHE_BYTES")) / 1024;

                    // adjust to the new settings
                    if(maxRows != MAX_CACHE_ROWS || cacheSize != CACHE_SIZE_KB) {
                        // Both settings are written whenever either one differs. The database is
                        // then shut down and reopened on the same URI before any further statement
                        // runs.
                        db.execute("SET FILES CACHE ROWS " + MAX_CACHE_ROWS);
                        db.execute("SET FILES CACHE SIZE " + CACHE_SIZE_KB);

                        db.shutdown();
                        db = new SqlDatabase(dburi);
                    }
                }
                
            } catch (SQLException e) {
                // Shuts the database down before throwing. The IOException is not a SQLException,
                // so the outer catch does not close it a second time.
                close();
                throw new IOException("Could not update cache values for NamespaceNodeDataInfoDurability", e);
            }

            // delay writes to disk by up to 500 milliseconds
            db.execute("SET FILES WRITE DELAY 500 MILLIS");

            // CACHED tables will be persisted to disk
            db.execute("SET DATABASE DEFAULT TABLE TYPE CACHED");

            // compact the underlying database file
            db.execute("CHECKPOINT DEFRAG");

        } catch (SQLException e) {
            // db is still null if opening the database itself failed, and in that case there is
            // nothing to shut down.
            if (db != null) {
                close();
            }
            throw new IOException("Could not initialize DB for NamespaceNodeDataInfoDurability", e);
        }

        try {
            // A new database gets the current schema. Existing tables are switched to CACHED, and
            // their CACHE column is added or reset to VARCHAR(65535).
            if (!db.hasTable(NODE_DATA_INFO_TABLE)) {
                db.execute(CREATE_NODE_DATA_INFO_SQL);
            } else {
                db.execute("SET TABLE " + NODE_DATA_INFO_TABLE + " TYPE CACHED");
            }

            if (!db.hasTable(NODE_BLOCK_INFO_TABLE)) {
                db.execute(CREATE_NODE_BLOCK_INFO_SQL);
            } else {
                db.execute("SET TABLE " + NODE_BLOCK_INFO_TABLE + " TYPE CACHED");
                if(!db.hasColumn(NODE_BLOCK_INFO_TABLE, CACHE_COLUMN)) {
                    db.execute("ALTER TABLE " + NODE_BLOCK_INFO_TABLE + " ADD " + CACHE_COLUMN + " VARCHAR(65535)");
                } else {
                    JDBCType columnType = db.getColumnType(NODE_BLOCK_INFO_TABLE, CACHE_COLUMN);
                    int columnSize = db.getColumnSize(NODE_BLOCK_INFO_TABLE, CACHE_COLUMN);

                    // For example, a CACHE column declared VARCHAR(1024) is altered to
                    // VARCHAR(65535), while one already at that type and width is left alone.
                    if(!columnType.equals(JDBCType.VARCHAR) || columnSize != 65535) {
                        // column exists, but with other size
                        db.execute("ALTER TABLE " + NODE_BLOCK_INFO_TABLE + " ALTER COLUMN " + CACHE_COLUMN + " VARCHAR(65535)");
                    }
                }
            }
        } catch (SQLException e) {
            close();
            throw new IOException("Error when creating or loading tables. [" + volumeId + "]", e);
        }
    }

    /**
     * Returns null when no row matches the inode and block number, otherwise the stored flag.
     * CacheMigration relies on null to tell an unknown block from an unencrypted one.
     */
    public Boolean findBlockEncrypted(long inode, int blocknr) throws IOException {

        // inode and blocknr are primitives, so they are concatenated into the WHERE clause as
        // numeric literals.
        try(ResultSet rs = db.query("SELECT "+ IS_ENCRYPTED_COLUMN +" FROM " + NODE_BLOCK_INFO_TABLE
                    + " WHERE " + INODE_COLUMN + "=" + inode + " AND " + BLOCK_NUM_COLUMN + "=" + blocknr)) {

            if(rs.next()) {
                return rs.getBoolean(IS_ENCRYPTED_COLUMN);
            }
            
        } catch (SQLException e) {
            throw new IOException("Error when querying NODE_BLOCK_INFO table: [" + volumeId + "] doesNodeBlockExists(" + inode + ", " + blocknr + ").");
        }
        
        return null;
    }
    
    public void forEachNodeBlock(MigrationCallback callback) throws IOException {

        // Rows are passed to the callback one by one while the ResultSet is open, in the order the
        // database returns them. A SQLException ends the walk with an IOException.
        try(ResultSet rs = db.query("SELECT * FROM " + NODE_BLOCK_INFO_TABLE)) {

            while(rs.next()) {
                long inode = rs.getLong(INODE_COLUMN);
                int blockNumber = rs.getInt(BLOCK_NUM_COLUMN);
                long versionId = rs.getLong(VERSION_COLUMN);
                int size = rs.getInt(SIZE_COLUMN);
                boolean encrypted = rs.getBoolean(IS_ENCRYPTED_COLUMN);
                
                callback.apply(inode, blockNumber, versionId, size, encrypted);
            }
            
        } catch (SQLException e) {
            throw new IOException("Error when getting all node data objects: [" + volumeId + "] getAllNodeDataObjects().");
        }
    }

    public void close() {
        try {
            // Shutdown errors are logged rather than thrown, so close can be called from the
            // constructor's catch blocks and from a caller's finally without replacing the
            // exception already in flight.
            db.shutdown();
        } catch (SQLException e) {
            Loggers.systemLogger.error("Error while shutting down NamespaceNodeDataInfoDurability: [{}]", volumeId);
        }
    }
}
