/*
 * Builds one shared Room database for log records and trims its log table right after the first
 * build. Later callers get that same instance from getInstance, and the DAO comes from the
 * subclass that implements logDao.
 */
package com.miterio.idexpert_h.Room.Log.Migration;

import android.content.Context;

import dao.LogDao;
import dao.LogRetention;

import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

import androidx.room.RoomDatabase;
import androidx.room.Room;

/**
 * Log 數據庫的設定
 */
public abstract class LogMigration extends RoomDatabase {

    public abstract LogDao logDao();

    private static LogMigration instance;

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // 不做任何變更
        }
    };

    /**
     * 初始化 Log 數據庫
     */
    public static synchronized LogMigration getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used. allowMainThreadQueries lets DAO calls run
            // on the UI thread without Room throwing, including the trim below.
            instance = Room.databaseBuilder(context, LogMigration.class, "CGIDExpertAppLog.db")
                    .allowMainThreadQueries().build();
            instance.logDao().trim(LogRetention.MAX_COUNT, LogRetention.KEEP_COUNT);
        }
        return instance;
    }

}
