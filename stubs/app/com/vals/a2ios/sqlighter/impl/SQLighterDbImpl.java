/*
 * Stand-in for the SQLighter library's Android database handle, which no registry serves: deploys
 * the database file (a new empty database where none is yet) and runs statements on it through
 * android.database.sqlite.
 */
package com.vals.a2ios.sqlighter.impl;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.vals.a2ios.sqlighter.intf.SQLighterDb;
import com.vals.a2ios.sqlighter.intf.SQLighterRs;

import java.io.File;
import java.util.Locale;

public class SQLighterDbImpl implements SQLighterDb {

    private String dbPath;
    private String dbName;
    private Locale locale;
    private SQLiteDatabase db;

    public void setContext(Object context) {
        // Path and name locate the file; the app ships no database to copy from its assets.
    }

    public void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    private File getDbFile() {
        return new File(dbPath, dbName);
    }

    public void deployDbOnce() throws Exception {
        File file = getDbFile();
        if (file.exists()) {
            return;
        }
        file.getParentFile().mkdirs();
        SQLiteDatabase.openOrCreateDatabase(file, null).close();
    }

    public boolean isDbFileDeployed() {
        return getDbFile().exists();
    }

    public void openIfClosed() throws Exception {
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openDatabase(getDbFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            if (locale != null) {
                db.setLocale(locale);
            }
        }
    }

    public void setDbLocale(String locale) {
        this.locale = Locale.forLanguageTag(locale.replace('_', '-'));
        if (db != null && db.isOpen()) {
            db.setLocale(this.locale);
        }
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public SQLighterRs executeSelect(String sql) throws Exception {
        return new SQLighterRsImpl(db.rawQuery(sql, null));
    }

    public Long executeChange(String sql) throws Exception {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            if (DatabaseUtils.getSqlStatementType(sql) == DatabaseUtils.STATEMENT_UPDATE) {
                return (long) statement.executeUpdateDelete();
            }
            statement.execute();
            return 0L;
        } finally {
            statement.close();
        }
    }

    public void beginTransaction() throws Exception {
        db.beginTransaction();
    }

    public void commitTransaction() throws Exception {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void rollbackTransaction() throws Exception {
        db.endTransaction();
    }
}
