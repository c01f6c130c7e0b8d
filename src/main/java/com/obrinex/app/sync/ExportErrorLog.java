/*
 * Records export failures as rows of the local SysMobileSyncErrorLog table and answers whether any
 * stored failure belongs to a given record or model. Each call builds a fresh local query
 * executor, and the lookups reach the record id and model name through the SysMobileLog reference
 * column of each error row.
 */
package com.obrinex.app.sync;

import com.obrinex.app.entity.SystemEntitySchemaManager;
import com.obrinex.core.data.DataQueryException;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.util.ExceptionUtils;
import com.obrinex.core.util.Logger;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportErrorLog {
    private QueryExecutor getExecutor() {
        return new QueryExecutor(DataSourceType.LOCAL, new SystemEntitySchemaManager());
    }

    /**
     * Stores only the canonical class name of the exception as JSON; a JSON error is logged and
     * the object is still returned as text.
     */
    private String getAdditionalData(final Throwable exception) {
        JSONObject json = new JSONObject();
        try {
            json.put("exceptionType", exception.getClass().getCanonicalName());
        } catch (JSONException e) {
            Logger.getInstance().error(e);
        }
        return json.toString();
    }

    public void add(final Exception exception, final String exportLogId) throws DataQueryException {
        // The root cause from ExceptionUtils, not the outer exception, supplies the title, text
        // and type, and exportLogId may be null, as the file upload resolver passes it.
        Throwable cause = ExceptionUtils.getCaused(exception);
        InsertQuery insertQuery = new InsertQuery("SysMobileSyncErrorLog")
                .putParameterValue("Id", UUID.randomUUID().toString())
                .putParameterValue("SysMobileLogId", exportLogId)
                .putParameterValue("Title", cause.getLocalizedMessage())
                .putParameterValue("Text", ExceptionUtils.getAsString(cause))
                .putParameterValue("AdditionalData", getAdditionalData(cause))
                .putParameterValue("ModifiedOn", new Date());

        getExecutor().executeInsert(insertQuery);
    }

    /**
     * Deletes every error row, since the delete query carries no filter.
     */
    public void clearAll() throws DataQueryException {
        DeleteQuery deleteQuery = new DeleteQuery("SysMobileSyncErrorLog");
        getExecutor().executeDelete(deleteQuery);
    }

    public boolean containsEntityRecord(final String recordId) throws DataQueryException {
        // The filter follows the SysMobileLog reference of each error row, so it matches on the
        // record id of the linked log entry.
        final QueryCompareFilter filter = new QueryCompareFilter("SysMobileLog.RecordId", recordId);
        final SelectQuery query = new SelectQuery("SysMobileSyncErrorLog")
                .addColumn("Id")
                .setFilters(filter);

        return getExecutor().executeSelect(query).size() > 0;
    }

    public boolean containsEntityName(final String modelName) throws DataQueryException {
        final QueryCompareFilter filter = new QueryCompareFilter("SysMobileLog.ModelName", modelName);
        final SelectQuery query = new SelectQuery("SysMobileSyncErrorLog")
                .addColumn("Id")
                .setFilters(filter);

        return getExecutor().executeSelect(query).size() > 0;
    }
}
