/*
 * Runs a batch of select queries against the data service in one blocking request. The batch is
 * serialized in its select form and sent with the BATCH method under the query id. The response
 * body is then parsed, together with the schema manager and the batch, into a list of instances of
 * the requested result class.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.data.query.Query;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.net.Response;
import com.obrinex.core.service.DataService;

import java.util.List;

public class DataServiceBatchSelectQueryProvider extends BatchSelectQueryProvider {
    /**
     * Accepts any Query, but execute casts it to BatchQuery, so callers must pass a BatchQuery.
     */
    DataServiceBatchSelectQueryProvider(final Query query, final EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    @Override
    public <T extends ResultSet> List<T> execute(final Class<T> resultClass) throws Exception {
        final DataService dataService = new DataService();
        BatchQuery batchQuery = (BatchQuery) query;
        String requestContent = DataServiceQueryProviderResult.getBatchRequestContent(entitySchemaManager, batchQuery, false);
        final Response response = dataService.send(DataService.Method.BATCH, requestContent, this.getQueryId());
        return DataServiceQueryProviderResult.getBatchSelectResult(this.entitySchemaManager, batchQuery, response.getBodyJSONObject(), resultClass);
    }
}
