/*
 * Bridges JSON query descriptions from JavaScript to QueryExecutor. execute reads the query object
 * from args[0] and a data source code from args[1], then builds one executor for the local or
 * remote source. Each query action is handed to the Cordova thread pool, where JSONQueryBuilder
 * turns the JSON into a typed query, the executor runs it, and the result is wrapped in a
 * JSONArray and sent through the callback. Errors are sent as JSON produced by
 * ExceptionJSONConverter. "abort" is handled before args[1] is read. An unrecognized action
 * returns false without invoking the callback.
 */
package com.obrinex.cordova.plugin.tsqueryexecutor;

import com.obrinex.cordova.common.ExceptionJSONConverter;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.JSONQueryBuilder;
import com.obrinex.core.data.JSONResultSet;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.EntityQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.net.RequestManager;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class TSQueryExecutorPlugin extends CordovaPlugin {

    /**
     * Only code 2 selects the local source; any other value, such as 0 or 1, selects the remote
     * source.
     */
    private final int DATA_SOURCE_SQLITE = 2;

    private DataSourceType getDataSourceType(int type) {
        return type == DATA_SOURCE_SQLITE ? DataSourceType.LOCAL : DataSourceType.REMOTE;
    }

    /**
     * Wraps the id returned by insert, update or delete in a one-element array; for example, 42
     * becomes [42].
     */
    private JSONArray getChangeResult(Long id) {
        JSONArray result = new JSONArray();
        result.put(id);
        return result;
    }

    /**
     * Shared by the synchronous path and every worker lambda, so all failures reach JavaScript in
     * the same JSON form.
     */
    private void callError(CallbackContext callbackContext, Exception e) {
        callbackContext.error(ExceptionJSONConverter.convert(e));
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        try {
            // Every action, including abort, requires a JSON object at index 0; if it is missing,
            // the outer catch reports an error.
            JSONObject queryJSON = args.getJSONObject(0);
            if ("abort".equals(action)) {
                // When the key is absent or JSON null, nothing is aborted, but success is still
                // reported.
                if (!queryJSON.isNull("key")) {
                    String cancelKey = queryJSON.getString("key");
                    RequestManager.getInstance().abort(cancelKey);
                }
                callbackContext.success();
                return true;
            }
            // type, executor and isLocal are captured by the lambdas below. isLocal is passed to
            // every builder except createInsertQuery.
            DataSourceType type = getDataSourceType(args.getInt(1));
            QueryExecutor executor = new QueryExecutor(type);
            boolean isLocal = type == DataSourceType.LOCAL;
            boolean handled = true;

            switch (action) {
                case "executeSelect":
                    // execute returns true before the query runs. The result or error arrives
                    // later through callbackContext.
                    cordova.getThreadPool().execute(() -> {
                        try {
                            SelectQuery query = JSONQueryBuilder.createSelectQuery(queryJSON, isLocal);
                            JSONResultSet rs = executor.executeSelect(query, JSONResultSet.class);
                            JSONArray result = new JSONArray();
                            // The select result is sent as a one-element array, [value].
                            result.put(rs.getValue());
                            callbackContext.success(result);
                        } catch (Exception e) {
                            callError(callbackContext, e);
                        }
                    });
                    break;
                case "executeInsert":
                    cordova.getThreadPool().execute(() -> {
                        try {
                            InsertQuery query = JSONQueryBuilder.createInsertQuery(queryJSON);
                            Long id = executor.executeInsert(query);
                            JSONArray result = getChangeResult(id);
                            callbackContext.success(result);
                        } catch (Exception e) {
                            callError(callbackContext, e);
                        }
                    });
                    break;
                case "executeUpdate":
                    cordova.getThreadPool().execute(() -> {
                        try {
                            UpdateQuery query = JSONQueryBuilder.createUpdateQuery(queryJSON, isLocal);
                            Long id = executor.executeUpdate(query);
                            JSONArray result = getChangeResult(id);
                            callbackContext.success(result);
                        } catch (Exception e) {
                            callError(callbackContext, e);
                        }
                    });
                    break;
                case "executeDelete":
                    cordova.getThreadPool().execute(() -> {
                        try {
                            DeleteQuery query = JSONQueryBuilder.createDeleteQuery(queryJSON, isLocal);
                            Long id = executor.executeDelete(query);
                            JSONArray result = getChangeResult(id);
                            callbackContext.success(result);
                        } catch (Exception e) {
                            callError(callbackContext, e);
                        }
                    });
                    break;
                case "executeBatch":
                    // The batch is parsed on the calling thread, before the pool is used, so a
                    // malformed batch fails synchronously through the outer catch and execute
                    // returns false.
                    BatchQuery batchQuery = JSONQueryBuilder.createBatchQuery(queryJSON, isLocal);
                    cordova.getThreadPool().execute(() -> {
                        try {
                            JSONArray result = new JSONArray();
                            List<EntityQuery> queries = batchQuery.getQueries();
                            // An empty batch succeeds with [].
                            if (queries.size() > 0) {
                                // The first query alone decides the path. A select goes to
                                // executeBatchSelect and yields [[v1],[v2],...]; anything else
                                // goes to executeBatchChange and yields [[id1],[id2],...].
                                if (queries.get(0) instanceof SelectQuery) {
                                    Iterable<JSONResultSet> resultSets = executor.executeBatchSelect(batchQuery, JSONResultSet.class);
                                    for (JSONResultSet rs : resultSets) {
                                        JSONArray selectResult = new JSONArray();
                                        selectResult.put(rs.getValue());
                                        result.put(selectResult);
                                    }
                                } else {
                                    List<Long> changeResult = executor.executeBatchChange(batchQuery);
                                    result = new JSONArray();
                                    for (Long id : changeResult) {
                                        JSONArray changeRs = new JSONArray();
                                        changeRs.put(id);
                                        result.put(changeRs);
                                    }
                                }
                            }
                            callbackContext.success(result);
                        } catch (Exception e) {
                            callError(callbackContext, e);
                        }
                    });
                    break;
                default:
                    handled = false;
                    break;
            }
            // true only means the action was recognized; the query result arrives later through
            // the callback.
            return handled;
        } catch (Exception e) {
            callError(callbackContext, e);
        }

        return false;
    }

}
