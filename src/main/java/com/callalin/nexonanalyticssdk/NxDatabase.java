/*
 * Stores analytics log entries in a local SQLite database and hands them out in batches for
 * sending. A process-wide instance is made by create and fetched with getInstance, and each open
 * switches journaling and synchronous writes off. Each session row in log_common_info holds a base
 * time and a time-sync value, and log rows point to it by log_key with a time offset. A send cycle
 * reads the oldest key and calls loadNxLogInfo to fill two shared builders. It then drains them
 * with getNxLogBulk and getLogIds, and the drained id list can be passed to deleteLog(String).
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NxDatabase extends SQLiteOpenHelper {

    /**
     * Database Name
     */
    public static final String DATABASE_NAME = "nxlog";
    /**
     * Single shared instance. It stays null until create runs, and each create call replaces it.
     */
    private static NxDatabase database;
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME_LOG = "log";
    private static final String TABLE_NAME_LOG_COMMON_INFO = "log_common_info";

    /**
     * database table column names
     */
    private static final String COLUMN_BASETIME = "base_time";
    private static final String COLUMN_TIMESYNC = "time_sync";
    private static final String COLUMN_CONTENTS = "contents";
    private static final String COLUMN_LOGID = "log_id";
    private static final String COLUMN_PASSINGTIME = "passing_time";
    private static final String COLUMN_LOG_KEY = "log_key";


    /**
     * Query statement uses in the class
     */
    private final String QUERY_PRAGMA_SYNC = "PRAGMA synchronous=";
    private final String QUERY_PRAGMA_JOURNAL = "PRAGMA journal_mode=";
    private final String QUERY_CREATE_LOG_TABLE = "CREATE TABLE log(log_id INTEGER PRIMARY KEY AUTOINCREMENT, contents TEXT, passing_time INTEGER, log_key INTEGER, FOREIGN KEY(log_key) REFERENCES log_common_info (log_key));";
    private final String QUERY_CREATE_LOG_COMMON_INFO_TABLE = "CREATE TABLE log_common_info(log_key INTEGER PRIMARY KEY AUTOINCREMENT, base_time INTEGER, time_sync INTEGER )";
    private final String QUERY_SELECT_LOG_KEY = "SELECT log_key FROM log_common_info ORDER BY log_key ASC LIMIT 1;";
    private final String QUERY_SELECT_COUNT = "SELECT COUNT(log_id) FROM log";
    private final String QUERY_INSERT_LOG_COMMON_VALUE = "INSERT INTO log_common_info ( base_time) values ( %d );";
    private final String QUERY_SELECT_LAST_INSERT_ROWID = "SELECT LAST_INSERT_ROWID();";
    private final String QUERY_INSERT_LOG = "INSERT INTO log ( contents, passing_time, log_key) VALUES ( ?, ?, ? );";
    /**
     * Joins each log row with its session row, so one query returns the stored text, its offset,
     * and the session's base time and time sync. Rows come oldest id first, capped at the send
     * count.
     */
    private final String QUERY_SELECT_LOG = "SELECT log.log_id, log.contents, log.passing_time, log_common_info.base_time, log_common_info.time_sync FROM log INNER JOIN log_common_info ON log.log_key = log_common_info.log_key WHERE log_common_info.log_key = %d ORDER BY log.log_id ASC LIMIT %d ;";
    private final String QUERY_UPDATE_BASETIME_TIMESYNC = "UPDATE log_common_info SET base_time = %d, time_sync = %d WHERE log_key = %d;";
    private final String QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY = "log_key = %d";
    private final String QUERY_SELECT_MAX_LOGID = "SELECT MAX(log_id) FROM log;";
    /**
     * With ids sorted newest first, LIMIT Long.MAX_VALUE OFFSET n skips the n newest rows and
     * selects every older one.
     */
    private final String QUERY_DELETE_LOG_OVER_LIMIT_STORE = "log_id IN ( SELECT log_id FROM log ORDER BY log_id DESC LIMIT %d OFFSET %d);";
    /**
     * The %s slot takes the comma list built by loadNxLogInfo, whose trailing comma has been
     * turned into a space.
     */
    private final String QUERY_DELETE_LOG_WHERE_SELECTED_LOGID = "log_id IN ( %s )";

    /**
     * variable for save the limit size of log database.
     */
    private int saveLimitCount = 1_000;


    /**
     * Both builders are state shared between loadNxLogInfo and the getters that drain them, so a
     * load and its reads must not interleave with another load.
     */
    private StringBuilder logIdCounterBuilder;
    private StringBuilder logContentBuilder;

    /**
     * SQL journal modes.
     */
    interface JournalMode {
        String OFF = "OFF";
        String PERSIST = "PERSIST";
        String WAL = "WAL";
        String TRUNCATE = "TRUNCATE";

    }


    /**
     * Level of aggressiveness of sqlite write mode.
     */
    interface SyncLevel {
        int OFF = 0;
        int NORMAL = 1;
        int FULL = 2;
        int EXTRA = 3;
    }

    /**
     * Returns null after a warning when create has not been called, so callers must check the
     * result.
     */
    static NxDatabase getInstance() {
        if (NxDatabase.database == null) {
            NxLogcat.w("You must create Nxdatabase!");

            return null;
        }

        return database;
    }

    public static void create(Context context) {
        NxDatabase.database = new NxDatabase(context);
    }


    private NxDatabase(Context applicationContext) {
        super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
        // The capacities of 2K and 40K characters only presize the buffers; they grow past this
        // when a batch needs more.
        this.logIdCounterBuilder = new StringBuilder(2 * 1024);
        this.logContentBuilder = new StringBuilder(40 * 1024);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The session table is created first because the log table's foreign key names it.
            db.execSQL(QUERY_CREATE_LOG_COMMON_INFO_TABLE);
            db.execSQL(QUERY_CREATE_LOG_TABLE);
        } catch (SQLException e) {
            NxLogcat.e(e.getMessage());
        }
    }


    /**
     * set database mode on open sqlite 3
     *
     * @param db
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        setDatabaseMode(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // n/a for now
    }


    /**
     * set save limited count field. a value of 0 is ignored.
     *
     * @param limit
     */
    public void setSaveLimitCount(int limit) {
        // Zero keeps the current value, while negative numbers are stored as given.
        if (limit == 0) return;
        this.saveLimitCount = limit;
    }


    public int getSaveLimitCount() {
        return this.saveLimitCount;
    }


    public void setDatabaseMode(SQLiteDatabase db) {
        this.setJournalMode(db, JournalMode.OFF);
        this.setSynchronous(db, SyncLevel.OFF);
    }

    /**
     * Set the sqlite3 journal file mode
     *
     * @param db
     * @param mode
     */
    public void setJournalMode(SQLiteDatabase db, String mode) {
        Cursor cursor = db.rawQuery(QUERY_PRAGMA_JOURNAL + mode, null);
        cursor.moveToNext();
        NxLogcat.i("Database journal mode : " + mode);
        cursor.close();
    }


    /**
     * Set the sqlite3 sync level
     *
     * @param db
     * @param level
     */
    public void setSynchronous(SQLiteDatabase db, int level) {

        if (level > SyncLevel.EXTRA || level < SyncLevel.OFF) {
            NxLogcat.w("Sqlite Sync level Out of range.");
        }

        Cursor cursor = db.rawQuery(QUERY_PRAGMA_SYNC + level, null);
        cursor.moveToNext();
        NxLogcat.i("Sqlite Sync level : " + level);
        cursor.close();
    }


    /**
     * Inserts a session row whose base_time is the given up time and leaves time_sync NULL, then
     * returns the new key. It returns 0 if the insert throws SQLException.
     */
    public long createLogKeyAndInfo(long upTime) {

        SQLiteDatabase writableDatabase = this.getWritableDatabase();

        long logKeyId = 0;

        String contentValue = String.format(QUERY_INSERT_LOG_COMMON_VALUE, upTime);


        try {
            writableDatabase.execSQL(contentValue);
            // log_key is an INTEGER PRIMARY KEY, so the last inserted rowid on this connection is
            // the new key.
            logKeyId = this.getLastLogKey(writableDatabase);
        } catch (SQLException e) {
            NxLogcat.e(e.getMessage());
        }


        return logKeyId;
    }


    /**
     * The result only has meaning right after an insert on the same database handle.
     */
    public long getLastLogKey(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(QUERY_SELECT_LAST_INSERT_ROWID, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }


    /**
     * Synchronized so that concurrent writers add rows one at a time. The bound values follow the
     * column order contents, passing_time, log_key.
     */
    public synchronized void insertLog(String contents, long logKey, long upTime) {
        SQLiteDatabase writableDatabase = this.getWritableDatabase();

        try {
            writableDatabase.execSQL(QUERY_INSERT_LOG, new Object[]{contents, upTime, logKey});
        } catch (SQLException e) {
            NxLogcat.e(e.getMessage());
        }
    }


    /**
     * Picks the smallest, and so the oldest, session key, and returns 0 when the session table is
     * empty.
     */
    public long getLogKey() {

        SQLiteDatabase readableDatabase = this.getReadableDatabase();

        Cursor cursor = readableDatabase.rawQuery(QUERY_SELECT_LOG_KEY, null);

        try {
            cursor.moveToFirst();

            long key = 0;

            if (!cursor.isAfterLast()) {
                key = cursor.getInt(0);
            }

            return key;
        } finally {
            cursor.close();
        }
    }


    public long getLogCount() {

        SQLiteDatabase readableDatabase = this.getReadableDatabase();

        // COUNT always yields exactly one row, so the cursor needs no empty check.
        Cursor cursor = readableDatabase.rawQuery(QUERY_SELECT_COUNT, null);
        cursor.moveToFirst();
        int logCount = cursor.getInt(0);

        cursor.close();

        return logCount;
    }


    /**
     * get log key and send count. and then, insert todata set variable to send to server.
     *
     * @param key
     * @param sendCount
     * @return
     */
    public int loadNxLogInfo(long key, int sendCount) {
        // Builds a bracketed, comma-joined list of up to sendCount completed entries from the
        // given session into logContentBuilder, and their ids into logIdCounterBuilder. It returns
        // the row count; with no rows it returns 0 and leaves both builders untouched.
        SQLiteDatabase readableDatabase = this.getReadableDatabase();
        String selectQuery = String.format(QUERY_SELECT_LOG, key, sendCount);

        Cursor cursor = readableDatabase.rawQuery(selectQuery, null);
        int cursorCount = cursor.getCount();


        try {
            cursor.moveToFirst();

            if (cursorCount == 0) return 0;

            // Only the id builder is cleared here. The content builder is emptied by getNxLogBulk,
            // so that must run before the next load, or the new batch is appended after the old
            // one.
            this.logIdCounterBuilder.setLength(0);
            this.logContentBuilder.append("[");
            while (!cursor.isAfterLast()) {
                long logId = cursor.getLong(0);
                String contents = cursor.getString(1);
                long passingTime = cursor.getLong(2);
                long baseTime = cursor.getLong(3);
                int timeSync = cursor.getInt(4);    //if null? default is 0

                // Marks where this row's text starts so NxUtils.completeLog can work on this entry
                // alone; the builder it returns replaces the field.
                int logContentsIntroPoint = this.logContentBuilder.length();

                this.logContentBuilder.append(contents);

                // The absolute time is base_time plus passing_time; for example, 5000 + 120 gives
                // 5120.
                this.logContentBuilder = NxUtils.completeLog(this.logContentBuilder, logContentsIntroPoint, (baseTime + passingTime), timeSync);

                this.logContentBuilder.append(",");

                this.logIdCounterBuilder.append(logId + ",");
                cursor.moveToNext();
            }


            // For example, ids 5, 6, 7 give "5,6,7 " and contents A, B, C give "[A,B,C ]". The
            // loop ran at least once, so the last character here is always a comma.
            this.logIdCounterBuilder.setCharAt(this.logIdCounterBuilder.length() - 1, ' ');
            this.logContentBuilder.setCharAt(this.logContentBuilder.length() - 1, ' ');

            this.logContentBuilder.append("]");
        } finally {
            cursor.close();
        }


        return cursorCount;
    }


    /**
     * Returns the batch built by loadNxLogInfo and empties the buffer for the next one.
     */
    public String getNxLogBulk() {
        String currentLogString = this.logContentBuilder.toString();

        this.logContentBuilder.setLength(0);

        return currentLogString;
    }


    /**
     * Overwrites base_time and time_sync of the given session; load then uses these values to
     * compute each row's absolute time.
     */
    public void updateToBaseTimeAndTimeSync(long upTime, int timeSync, long currentLogKey) {
        SQLiteDatabase writableDatabase = this.getWritableDatabase();
        String contentValue = String.format(QUERY_UPDATE_BASETIME_TIMESYNC, upTime, timeSync, currentLogKey);

        try {
            writableDatabase.execSQL(contentValue);
        } catch (SQLException e) {
            NxLogcat.e(e.getMessage());
        }
    }

    /**
     * Returns the id list of the last loaded batch and clears it, in the form deleteLog(String)
     * takes.
     */
    public String getLogIds() {
        String currentIds = this.logIdCounterBuilder.toString();

        this.logIdCounterBuilder.setLength(0);

        return currentIds;
    }

    /**
     * delete one logKey in the Log Table field
     *
     * @param logKey
     * @return
     */
    public boolean deleteLogKey(long logKey) {
        // Removes only the session row, while its log rows are removed by the deleteLog methods.
        // Returns true when at least one row was deleted.
        SQLiteDatabase writableDatabase = this.getWritableDatabase();

        NxLogcat.d("delete logKey Number : " + logKey);

        String whereClause = String.format(QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY, logKey);

        boolean resultFlag = false;

        if (writableDatabase.delete(TABLE_NAME_LOG_COMMON_INFO, whereClause, null) > 0) {
            resultFlag = true;
        }

        return resultFlag;
    }


    public long selectMaxLogId() {
        SQLiteDatabase readableDatabase = this.getReadableDatabase();

        // MAX over an empty table still returns one row, holding NULL.
        Cursor cursor = readableDatabase.rawQuery(QUERY_SELECT_MAX_LOGID, null);

        cursor.moveToFirst();
        long maxLogId = 0;
        if (!cursor.isAfterLast()) {
            maxLogId = cursor.getLong(0);
        }
        cursor.close();

        return maxLogId;
    }


    /**
     * Delete logs when the database log count is over the server store-able logs count.
     * Keeps the newest logs and deletes the rest.
     *
     * @param limit number of newest logs to keep
     * @return delete count.
     */
    public long deleteLog(long limit) {
        SQLiteDatabase writableDatabase = this.getWritableDatabase();
        // For example, with 1,200 rows and a limit of 1,000, the 200 oldest ids are deleted and
        // 200 is returned.
        String deleteLogQuery = String.format(QUERY_DELETE_LOG_OVER_LIMIT_STORE, Long.MAX_VALUE, limit);
        return writableDatabase.delete(TABLE_NAME_LOG, deleteLogQuery, null);

    }


    /**
     * delete with log id list.
     *
     * @param logIds
     * @return
     */
    public long deleteLog(String logIds) {

        SQLiteDatabase writableDatabase = this.getWritableDatabase();

        String idClause = String.format(QUERY_DELETE_LOG_WHERE_SELECTED_LOGID, logIds);

        return writableDatabase.delete(TABLE_NAME_LOG, idClause, null);
    }
}
