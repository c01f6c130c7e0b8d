/*
 * Runs select, insert, update, delete and batch queries through providers that a
 * DataQueryProviderFactory creates anew for each call. Most operations come in two forms: one
 * passes a handler to the provider, which then reports the outcome to it, and a blocking form
 * returns the result and wraps any exception in a DataQueryException tagged with the factory's
 * data source type and the operation kind. Batch queries have only the blocking form. Unless a
 * factory is passed in directly, it is looked up in the application's package dependencies by data
 * source type and given the entity schema manager before any provider is built.
 */
package com.obrinex.core.data;

import com.obrinex.core.ApplicationContext;
import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.List;

public final class QueryExecutor {

    private DataQueryProviderFactory factory;

    public QueryExecutor(DataSourceType dataSourceType, EntitySchemaManager entitySchemaManager) {
        this(createFactory(dataSourceType, entitySchemaManager));
    }

    public QueryExecutor(DataSourceType dataSourceType) {
        // Takes the schema manager registered in the application context.
        this(createFactory(dataSourceType, ApplicationContext.getPackageDependencies().getEntitySchemaManager()));
    }

    /**
     * The factory is used as given; no schema manager is set on it here.
     */
    public QueryExecutor(DataQueryProviderFactory factory) {
        this.factory = factory;
    }

    /**
     * Handler form: an exception thrown while creating or starting the provider propagates
     * unwrapped instead of becoming a DataQueryException.
     */
    public <T extends ResultSet> void executeSelect(SelectQuery query, final SelectQueryHandler<T> handler, Class<T> resultSetClass) {
        factory.createSelectProvider(query).execute(handler, resultSetClass);
    }

    public <T extends ResultSet> T executeSelect(SelectQuery query, Class<T> resultSetClass) throws DataQueryException {
        try {
            return factory.createSelectProvider(query).execute(resultSetClass);
        } catch (Exception ex) {
            throw getDataException(DataQueryType.SELECT, ex);
        }
    }

    /**
     * Reads the rows as entities by asking the provider for an EntityResultSet and returning its
     * value.
     */
    public List<Entity> executeSelect(SelectQuery query) throws DataQueryException {
        try {
            return executeSelect(query, EntityResultSet.class).getValue();
        } catch (Exception ex) {
            throw getDataException(DataQueryType.SELECT, ex);
        }
    }

    public void executeInsert(InsertQuery query, final ChangeQueryHandler handler) {
        factory.createInsertProvider(query).execute(handler);
    }

    public Long executeInsert(InsertQuery query) throws DataQueryException {
        try {
            return factory.createInsertProvider(query).execute();
        } catch (Exception ex) {
            throw getDataException(DataQueryType.INSERT, ex);
        }
    }

    public void executeUpdate(UpdateQuery query, final ChangeQueryHandler handler) {
        factory.createUpdateProvider(query).execute(handler);
    }

    public Long executeUpdate(UpdateQuery query) throws DataQueryException {
        try {
            return factory.createUpdateProvider(query).execute();
        } catch (Exception ex) {
            throw getDataException(DataQueryType.UPDATE, ex);
        }
    }

    public void executeDelete(DeleteQuery query, final ChangeQueryHandler handler) {
        factory.createDeleteProvider(query).execute(handler);
    }

    public Long executeDelete(DeleteQuery query) throws DataQueryException {
        try {
            return factory.createDeleteProvider(query).execute();
        } catch (Exception ex) {
            throw getDataException(DataQueryType.DELETE, ex);
        }
    }

    /**
     * Returns the list of Long values that the batch change provider produces for the batch.
     */
    public List<Long> executeBatchChange(BatchQuery query) throws DataQueryException {
        try {
            return factory.createBatchChangeProvider(query).execute();
        } catch (Exception ex) {
            throw getDataException(DataQueryType.BATCH, ex);
        }
    }

    /**
     * Each element is a result set of the requested class, as produced by the batch select
     * provider.
     */
    public <T extends ResultSet> List<T> executeBatchSelect(BatchQuery query, Class<T> resultSetClass) throws DataQueryException {
        try {
            return factory.createBatchSelectProvider(query).execute(resultSetClass);
        } catch (Exception ex) {
            throw getDataException(DataQueryType.BATCH, ex);
        }
    }

    /**
     * Takes the data source type from the factory, so the exception reports the source actually
     * used even when the factory was passed in directly.
     */
    private DataQueryException getDataException(DataQueryType dataQueryType, Exception ex) {
        return new DataQueryException(factory.getDataSourceType(), dataQueryType, ex);
    }

    /**
     * Static because it runs inside the constructor's this(...) call, before the instance exists.
     */
    private static DataQueryProviderFactory createFactory(DataSourceType dataSourceType, EntitySchemaManager entitySchemaManager) {
        DataQueryProviderFactory factory = ApplicationContext.getPackageDependencies().getDataQueryProviderFactory(dataSourceType);
        factory.setEntitySchemaManager(entitySchemaManager);
        return factory;
    }
}
