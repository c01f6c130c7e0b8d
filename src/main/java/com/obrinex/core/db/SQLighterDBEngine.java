/*
 * Runs SQL through a single SQLighterDb, which is deployed and opened lazily by openIfClosed and
 * released by close. Selects wrap the raw rows in a result object obtained from
 * ApplicationContext, and the builder overloads turn those rows into ResultSet objects and close
 * them. Changes run inside a transaction. The public methods that touch db call openIfClosed
 * first, and the methods that use db directly are synchronized on the engine.
 */
package com.obrinex.core.db;

import com.obrinex.core.ApplicationConfiguration;
import com.obrinex.core.ApplicationContext;
import com.obrinex.core.Bootstrap;
import com.obrinex.core.data.ResultSet;
import com.obrinex.core.data.SQLResultSetBuilder;
import com.obrinex.core.util.Logger;
import com.vals.a2ios.sqlighter.intf.SQLighterDb;
import com.vals.a2ios.sqlighter.intf.SQLighterRs;

import java.util.ArrayList;
import java.util.List;

public class SQLighterDBEngine implements DBEngine {

    private SQLighterDb db;

    /**
     * The concrete subclass comes from ApplicationContext under this key, so whether rows stay
     * live or are copied into memory depends on that registration.
     */
    private SQLighterSelectResult getSelectResult(SQLighterRs rs) {
        SQLighterSelectResult selectResult = (SQLighterSelectResult) ApplicationContext.getInstance("SQLIGHTER_SELECT_RESULT");
        selectResult.setSqlighterRs(rs);
        return selectResult;
    }


    private void beginTransaction() throws Exception {
        db.beginTransaction();
    }

    private void commitTransaction() throws Exception {
        db.commitTransaction();
    }

    private void rollbackTransaction() throws Exception {
        db.rollbackTransaction();
    }

    /**
     * The context, path and name must be set before deployDbOnce, and the database is opened only
     * after deployment.
     */
    private SQLighterDb deployDb() throws Exception {
        SQLighterDb db = ApplicationContext.createSQLighterDB();

        Object context = Bootstrap.getContext();
        db.setContext(context);

        ApplicationConfiguration applicationConfiguration = ApplicationContext.getApplicationConfiguration();
        db.setDbPath(applicationConfiguration.getDbPath(context));
        db.setDbName(applicationConfiguration.getDbName());
        db.deployDbOnce();

        db.openIfClosed();

        // A missing database file is only printed; the opened db is still returned.
        if (!db.isDbFileDeployed()) {
            System.out.println("DB file is not deployed");
        }

        return db;
    }


    /**
     * Not synchronized itself, but every caller in this class that uses it is synchronized.
     */
    public void openIfClosed() throws Exception {
        if (db == null) {
            db = this.deployDb();
        }
    }

    /**
     * Needs an open database: db is null until openIfClosed has run and again after close.
     */
    public void setLocale(String locale) {
        db.setDbLocale(locale);
    }

    /**
     * Setting db to null lets the next query deploy and reopen through openIfClosed.
     */
    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }

    }

    /**
     * The result is closed whether build returns or throws; only the inner executeSelect holds the
     * engine lock.
     */
    public <T extends ResultSet> T executeSelect(String query, SQLResultSetBuilder<T> resultSetBuilder) throws Exception {
        DBSelectResult rs = executeSelect(query);
        try {
            return resultSetBuilder.build(rs);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * The returned result is not closed here; the caller must close it.
     */
    public synchronized DBSelectResult executeSelect(String query) throws Exception {
        this.openIfClosed();
        SQLighterRs rs = db.executeSelect(query);
        return getSelectResult(rs);
    }

    /**
     * Each change gets its own transaction, which is rolled back and the exception rethrown on
     * failure, and committed only on success.
     */
    public synchronized Long executeChange(String query) throws Exception {
        this.openIfClosed();

        Long result;
        this.beginTransaction();
        try {
            result = db.executeChange(query);
        } catch (Exception e) {
            this.rollbackTransaction();
            throw e;
        }
        this.commitTransaction();
        return result;
    }

    /**
     * Every result is returned open, so the caller must close each one.
     */
    public synchronized List<DBSelectResult> executeBatchSelect(List<String> queries) throws Exception {
        this.openIfClosed();

        ArrayList<DBSelectResult> results = new ArrayList<DBSelectResult>();
        try {
            for (String query : queries) {
                results.add(getSelectResult(db.executeSelect(query)));
            }
        } catch (Exception e) {
            // The results opened before the failing query are closed before rethrowing.
            for (DBSelectResult r : results) {
                r.close();
            }
            throw e;
        }
        return results;
    }

    /**
     * Each result is closed right after it is built. If building one throws, all are closed.
     */
    public <T extends ResultSet> List<T> executeBatchSelect(List<String> queries, SQLResultSetBuilder<T> resultSetBuilder) throws Exception {
        // If the batch select fails, no results reach this loop, because executeBatchSelect has
        // already closed them.
        List<DBSelectResult> selectResults = executeBatchSelect(queries);

        List<T> result = new ArrayList<T>();
        for (DBSelectResult r : selectResults) {
            try {
                result.add(resultSetBuilder.build(r));
            } catch (Exception e) {
                // Results already closed in earlier iterations are closed again here; both
                // subclasses accept a repeated close.
                for (DBSelectResult rest : selectResults) {
                    rest.close();
                }
                throw e;
            } finally {
                r.close();
            }
        }

        return result;
    }

    public synchronized List<Long> executeBatchChange(List<String> queries) throws Exception {
        this.openIfClosed();

        ArrayList<Long> results = new ArrayList<Long>();

        this.beginTransaction();

        try {
            for (String query : queries) {
                results.add(db.executeChange(query));
            }
        } catch (Exception e) {
            this.rollbackTransaction();
            throw e;
        }

        this.commitTransaction();

        return results;
    }

    /**
     * A failing statement does not stop the batch: it is logged, contributes -1, and the remaining
     * statements still run before the single commit. For example, three statements where the
     * second fails give [n1, -1, n3].
     */
    public synchronized List<Long> executeBatchChangeSafely(List<String> queries) throws Exception {
        this.openIfClosed();

        ArrayList<Long> results = new ArrayList<Long>();
        this.beginTransaction();

        for (String query : queries) {
            Long result;
            try {
                result = db.executeChange(query);
            } catch (Exception e) {
                // -1 marks a failed statement
                result = -1L;
                Logger.getInstance().error(e);
            }
            results.add(result);
        }

        this.commitTransaction();

        return results;
    }
}
