/*
 * Stand-in for the SQLighter library's database handle, which no registry serves: deploys and
 * opens one SQLite file and runs statements on it, over Android's android.database.sqlite.
 */
package com.vals.a2ios.sqlighter.intf;

public interface SQLighterDb {

    /** The Android Context of the app. */
    void setContext(Object context);

    void setDbPath(String dbPath);

    void setDbName(String dbName);

    /** Puts the database file at path + name if it is not there yet. */
    void deployDbOnce() throws Exception;

    boolean isDbFileDeployed();

    void openIfClosed() throws Exception;

    /** Locale for the LOCALIZED collation, e.g. "en-US" or "en_US". */
    void setDbLocale(String locale);

    void close();

    SQLighterRs executeSelect(String sql) throws Exception;

    /** Runs one statement and returns the number of rows it changed (0 for other statements). */
    Long executeChange(String sql) throws Exception;

    void beginTransaction() throws Exception;

    void commitTransaction() throws Exception;

    void rollbackTransaction() throws Exception;
}
