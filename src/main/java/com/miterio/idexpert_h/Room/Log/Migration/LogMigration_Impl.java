/*
 * Implements the log database. It hands out one lazily built DAO, tracks changes to the Log table,
 * and supplies an open helper whose delegate creates, drops, opens and checks the schema. When the
 * file is opened, RoomOpenHelper compares the stored identity hash with the hashes given here and
 * then calls the matching delegate methods. The schema is version 1 and holds a single Log table
 * of nine columns. onOpen records the open database and starts change tracking before any
 * registered callbacks see it.
 */
package com.miterio.idexpert_h.Room.Log.Migration;

import androidx.room.InvalidationTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.LogDao;
import dao.LogDaoImpl;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.RoomDatabase;
import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;

public final class LogMigration_Impl extends LogMigration {
    /**
     * Volatile so that a DAO published by one thread is seen fully built by other threads in the
     * unlocked check of logDao.
     */
    private volatile LogDao logDao;

    @Override
    public LogDao logDao() {
        // Double-checked locking: once the DAO is set, the fast path skips the lock. The second
        // null check inside the lock stops two threads that both saw null from building two DAOs.
        if (logDao != null) {
            return logDao;
        } else {
            synchronized (this) {
                if (logDao == null) {
                    logDao = new LogDaoImpl(this);
                }
                return logDao;
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the Log table has no shadow tables and no views depend on
        // it, so only "Log" is tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Log");
    }

    @Override
    public void clearAllTables() {
        // Deletes every row but keeps the table, so the schema and its stored hash stay as they
        // are.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `Log`");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) declares schema version 1. The two strings after the delegate are the
        // identity hash and the legacy hash, and RoomOpenHelper accepts either when matching the
        // value stored in room_master_table.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` TEXT, `timestamp` TEXT, `thread` TEXT, `level` TEXT, `file` TEXT, `function` TEXT, `line` TEXT, `message` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the first hash passed to RoomOpenHelper below. If the table
                // changes, both values have to change together.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3d7df1161cfeff529182f95ff9006dfb')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs when a destructive migration drops the schema; the callbacks are told
                // afterwards so they can react to the lost data.
                _db.execSQL("DROP TABLE IF EXISTS `Log`");
                // mCallbacks may be null when none were registered, so every loop over it is
                // guarded.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database reference is kept and the tracker set up before the callbacks run,
                // so each callback sees a database that is ready for queries.
                LogMigration_Impl.this.mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                // Removes Room's FTS sync triggers after a migration.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Builds the expected shape of Log. id is NOT NULL and column 1 of the primary
                // key, while the eight TEXT columns are nullable, sit outside the key (position 0)
                // and have no defaults.
                final HashMap<String, TableInfo.Column> _columnsLog = new HashMap<>(9);
                _columnsLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsLog.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, 1));
                _columnsLog.put("timestamp", new TableInfo.Column("timestamp", "TEXT", false, 0, null, 1));
                _columnsLog.put("thread", new TableInfo.Column("thread", "TEXT", false, 0, null, 1));
                _columnsLog.put("level", new TableInfo.Column("level", "TEXT", false, 0, null, 1));
                _columnsLog.put("file", new TableInfo.Column("file", "TEXT", false, 0, null, 1));
                _columnsLog.put("function", new TableInfo.Column("function", "TEXT", false, 0, null, 1));
                _columnsLog.put("line", new TableInfo.Column("line", "TEXT", false, 0, null, 1));
                _columnsLog.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, 1));
                final HashSet _foreignKeysLog = new HashSet<>(0);
                final HashSet _indicesLog = new HashSet<>(0);
                final TableInfo _infoLog = new TableInfo("Log", _columnsLog, _foreignKeysLog, _indicesLog);
                // Reads the actual columns, foreign keys and indices from the file. Any
                // difference, such as a missing message column or an id that is not the key, fails
                // validation with both shapes in the message, and Room then refuses to open the
                // database.
                final TableInfo _existingLog = TableInfo.read(_db, "Log");
                if (!_infoLog.equals(_existingLog)) {
                    return new RoomOpenHelper.ValidationResult(false, "Log(com.miterio.idexpert_h.Room.Log.Entity.Log).\n"
                            + " Expected:\n" + _infoLog + "\n"
                            + " Found:\n" + _existingLog);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "3d7df1161cfeff529182f95ff9006dfb", "5e90077d5640d974066fbc3b38428a82");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public List getAutoMigrations(Map migrationSpecs) {
        // No auto-migrations are declared, so both this list and the set of required specs are
        // empty.
        return new ArrayList<>();
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // Registers the converters that the DAO implementation needs, so that Room can check they
        // were supplied to the builder.
        _typeConvertersMap.put(LogDao.class, LogDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
