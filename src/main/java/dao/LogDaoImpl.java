/*
 * Runs LogDao's two operations against the Room database: insert writes a Log's nine columns
 * through one reusable insert adapter, and trim runs the keep-the-newest delete with max and keep
 * bound. Each call wraps its statement in a transaction that is marked successful only if the
 * statement returns without throwing, so a failure rolls it back.
 */
package dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.miterio.idexpert_h.Room.Log.Entity.Log;

import java.util.Collections;
import java.util.List;

public final class LogDaoImpl implements LogDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Log> __insertionAdapterOfLog;

    private final SharedSQLiteStatement __preparedStmtOfTrim;

    public LogDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLog = new EntityInsertionAdapter<Log>(__db) {
            @Override
            protected String createQuery() {
                // nullif stores an id of 0 as NULL rather than as 0; OR ABORT makes a conflicting
                // row throw, and insert then ends its transaction without committing.
                return "INSERT OR ABORT INTO `Log` (`id`,`time`,`timestamp`,`thread`,`level`,`file`,`function`,`line`,`message`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Log entity) {
                // Values bind in the column order listed above; the id is a long and binds as is,
                // while the eight text fields go through bindText.
                statement.bindLong(1, entity.id);
                bindText(statement, 2, entity.time);
                bindText(statement, 3, entity.timestamp);
                bindText(statement, 4, entity.thread);
                bindText(statement, 5, entity.level);
                bindText(statement, 6, entity.file);
                bindText(statement, 7, entity.function);
                bindText(statement, 8, entity.line);
                bindText(statement, 9, entity.message);
            }
        };
        this.__preparedStmtOfTrim = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                // Parameter 1 is max and parameter 2 is keep. With 5000, 3000 and 5001 rows,
                // OFFSET 3000 yields the 3001st highest id, and deleting every id up to it leaves
                // 3000 rows; with 5000 rows or fewer the count test deletes nothing.
                return "DELETE FROM Log WHERE (SELECT COUNT(*) FROM Log) > ? AND id <= (SELECT id FROM Log ORDER BY id DESC LIMIT 1 OFFSET ?)";
            }
        };
    }

    /**
     * Null fields are bound with bindNull, since bindString does not take null.
     */
    private static void bindText(SupportSQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    @Override
    public void insert(Log log) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfLog.insert(log);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void trim(int max, int keep) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfTrim.acquire();
        _stmt.bindLong(1, max);
        _stmt.bindLong(2, keep);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            // Releasing in finally returns the shared statement for reuse even when the delete
            // throws.
            __preparedStmtOfTrim.release(_stmt);
        }
    }

    /**
     * No type converters are needed, because every column binds as a long or a String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
