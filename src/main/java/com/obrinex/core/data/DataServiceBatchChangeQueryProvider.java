/*
 * Runs a batch of change queries against the data service. It serializes the batch into request
 * content, sends it with the BATCH method tagged with the query id, and parses the JSON response
 * body into a list of results. The call blocks until the response arrives.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.net.Response;
import com.obrinex.core.service.DataService;

import java.util.List;

class DataServiceBatchChangeQueryProvider extends BatchChangeQueryProvider {
    DataServiceBatchChangeQueryProvider(final BatchQuery query, final EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    @Override
    public List<Long> execute() throws Exception {
        final DataService dataService = new DataService();
        // The true flag asks for the change form of the batch content; the select provider passes
        // false.
        String requestContent = DataServiceQueryProviderResult.getBatchRequestContent(entitySchemaManager, (BatchQuery) query, true);
        final Response response = dataService.send(DataService.Method.BATCH, requestContent, getQueryId());
        return DataServiceQueryProviderResult.getBatchChangeResult(response.getBodyJSONObject());
    }
}
