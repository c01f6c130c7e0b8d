package com.obrinex.core.data;

import com.obrinex.core.ApplicationContext;
import com.obrinex.core.data.query.Query;
import com.obrinex.core.entity.EntitySchemaManager;

public abstract class SelectQueryProvider extends DataQueryProvider {
    SelectQueryProvider(Query query, EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    /**
     * Executes this query in a separate thread and gets <see cref="ResultSet"/> with query results. Result set type is specified by <paramref name="resultSetType"/>.
     *
     * @param resultSetType Requested <see cref="ResultSet"/> type.
     * @param handler       Asynchronous operation result handler.
     */
    public <T extends ResultSet> void execute(SelectQueryHandler<T> handler, Class<T> resultSetType) {
        // A failure to submit is reported on the calling thread. Failures while running, including
        // one thrown by onSuccess, are reported on the pool thread, so a handler may get onSuccess
        // and then onFailure.
        try {
            ApplicationContext.getThreadPool().execute(() -> {
                try {
                    T resultSet = execute(resultSetType);
                    handler.onSuccess(resultSet);
                } catch (Exception e) {
                    handler.onFailure(e);
                }
            });
        } catch (Exception e) {
            handler.onFailure(e);
        }
    }

    /**
     * Executes the query and gets <see cref="ResultSet"/> with query results. Result set type is specified by <paramref name="resultSetType"/>.
     *
     * @param resultSetType Requested <see cref="ResultSet"/> type.
     * @throws UnsupportedOperationException The result set type is not supported by the data provider.
     */
    public abstract <T extends ResultSet> T execute(Class<T> resultSetType) throws Exception;
}
