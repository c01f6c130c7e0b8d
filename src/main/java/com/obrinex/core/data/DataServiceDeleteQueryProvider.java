/*
 * Executes one delete query against the data service synchronously. It builds the request JSON
 * with DataServiceDeleteBuilder, sends it with the DELETE method under the query id, and turns the
 * response body into a Long change result. Asynchronous callers go through the inherited
 * handler-based execute.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.net.Response;
import com.obrinex.core.service.DataService;

class DataServiceDeleteQueryProvider extends ChangeQueryProvider {
    DataServiceDeleteQueryProvider(final DeleteQuery query, final EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    private String getRequestContent() throws Exception {
        DataServiceDeleteBuilder requestBuilder =
                new DataServiceDeleteBuilder((DeleteQuery) query, this.entitySchemaManager);
        // A new builder is made on each call, so execute can be repeated with no state carried
        // over.
        return requestBuilder.build().toString();
    }

    @Override
    public Long execute() throws Exception {
        final DataService dataService = new DataService();
        final Response response = dataService.send(DataService.Method.DELETE, this.getRequestContent(), this.getQueryId());
        return DataServiceQueryProviderResult.getChangeResult(response.getBodyJSONObject());
    }
}
