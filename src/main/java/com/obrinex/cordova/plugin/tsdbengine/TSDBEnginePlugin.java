/*
 * Bridges JavaScript database calls to DBEngine. execute reads an optional database name from
 * argument 0 and dispatches to the handlers for open, close, locale, batch select and batch
 * change. Each handler resolves its engine through getDBEngine, where null means the default
 * engine, and getDBPath and setLocale answer on the calling thread. The open, close and batch
 * handlers work on the Cordova thread pool and answer through the callback. Failures at each stage
 * pass through ExceptionJSONConverter, so JavaScript receives one error shape.
 */
package com.obrinex.cordova.plugin.tsdbengine;

import com.obrinex.cordova.common.ExceptionJSONConverter;
import com.obrinex.core.ApplicationConfiguration;
import com.obrinex.core.ApplicationContext;
import com.obrinex.core.data.TooMuchDataException;
import com.obrinex.core.db.DBEngine;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.db.DBSelectResult;
import com.obrinex.core.util.JSONConverter;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class TSDBEnginePlugin extends CordovaPlugin {

  /**
   * Used by every handler, so all failures reach JavaScript in the same converted JSON form.
   */
  private void callErrorCallback(CallbackContext callbackContext, Exception exception) {
    callbackContext.error(ExceptionJSONConverter.convert(exception));
  }

  private boolean openDatabase(final String databaseName,
      final CallbackContext callbackContext) {
    // The outer try covers only handing the task to the pool: if that throws, the error is
    // reported and false returned. The inner try covers the database work itself.
    try {
      cordova.getThreadPool().execute(() -> {
        try {
          DBEngine dbEngine = getDBEngine(databaseName);
          dbEngine.openIfClosed();
          callbackContext.success();
        } catch (Exception e) {
          callErrorCallback(callbackContext, e);
        }
      });
    } catch (Exception e) {
      callErrorCallback(callbackContext, e);
      return false;
    }
    return true;
  }

  private boolean closeDatabase(final String databaseName,
      final CallbackContext callbackContext) {
    try {
      // getDBEngine runs on this thread, and only close() runs on the pool. The answer is sent
      // once the close has run, so a failing close is reported.
      DBEngine dbEngine = getDBEngine(databaseName);
      cordova.getThreadPool().execute(() -> {
        try {
          dbEngine.close();
          callbackContext.success();
        } catch (Exception e) {
          callErrorCallback(callbackContext, e);
        }
      });
    } catch (Exception e) {
      callErrorCallback(callbackContext, e);
      return false;
    }

    return true;
  }

  private boolean executeBatchSelect(final String databaseName, final JSONArray queries,
      final CallbackContext callbackContext) {
    try {
      cordova.getThreadPool().execute(() -> {
        try {
          DBEngine dbEngine = getDBEngine(databaseName);
          // The query array is converted inside the task, so a non-string entry is reported
          // through the callback rather than thrown from execute.
          List<String> sqlQueries = JSONConverter.toStringList(queries);
          try {
            List<DBSelectResult> results = dbEngine.executeBatchSelect(sqlQueries);
            // Results become one JSON response per query in input order, and DBEnginePluginUtils
            // closes every result, even when conversion fails.
            JSONArray responses = DBEnginePluginUtils.getBatchSelectResponses(results);
            callbackContext.success(responses);
          } catch (OutOfMemoryError e) {
            callErrorCallback(callbackContext, new TooMuchDataException(
                "Unable to process a large amount of data when executing queries: "
                    + sqlQueries));
          }
        } catch (Exception e) {
          callErrorCallback(callbackContext, e);
        }
      });
    } catch (Exception e) {
      callErrorCallback(callbackContext, e);
      return false;
    }
    return true;
  }

  private boolean executeBatchChange(final String databaseName, final JSONArray queries,
      final CallbackContext callbackContext) {
    try {
      cordova.getThreadPool().execute(() -> {
        try {
          DBEngine dbEngine = getDBEngine(databaseName);
          List<String> sqlQueries = JSONConverter.toStringList(queries);
          List<Long> countUpdatedRecords = dbEngine.executeBatchChange(sqlQueries);
          // The change counts returned by the engine become the JSON array sent as the success
          // payload.
          JSONArray result = JSONConverter.toJSONArray(countUpdatedRecords);
          callbackContext.success(result);
        } catch (Exception e) {
          callErrorCallback(callbackContext, e);
        }
      });
    } catch (Exception e) {
      callErrorCallback(callbackContext, e);
      return false;
    }
    return true;
  }

  /**
   * A null name selects the engine from the no-argument getInstance. Any other name selects the
   * engine registered under that name.
   */
  private DBEngine getDBEngine(String databaseName) {
    return databaseName == null ? DBEngineManager.getInstance()
        : DBEngineManager.getInstance(databaseName);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    try {
      // A missing argument 0 and a JSON null both give null here, which getDBEngine reads as the
      // default database.
      final String databaseName = args.isNull(0) ? null : args.getString(0);

      if ("getDBPath".equals(action)) {
        JSONArray jsonArray = new JSONArray();
        ApplicationConfiguration appConfig = ApplicationContext.getApplicationConfiguration();
        // getDBPath answers on the calling thread with a two-element array: the database name,
        // then its path under the app context.
        jsonArray.put(appConfig.getDbName());
        jsonArray.put(appConfig.getDbPath(cordova.getActivity().getApplicationContext()));
        callbackContext.success(jsonArray);
        return true;
      } else if ("openDatabase".equals(action)) {
        return openDatabase(databaseName, callbackContext);
      } else if ("setLocale".equals(action)) {
        // setLocale also runs on the calling thread, using argument 1 as the locale string, and a
        // missing argument ends in the catch below.
        getDBEngine(databaseName).setLocale(args.getString(1));
        callbackContext.success();
        return true;
      } else if ("closeDatabase".equals(action)) {
        return closeDatabase(databaseName, callbackContext);
      } else if ("executeBatchSelect".equals(action)) {
        JSONArray queries = args.getJSONArray(1);
        return executeBatchSelect(databaseName, queries, callbackContext);
      } else if ("executeBatchChange".equals(action)) {
        JSONArray queries = args.getJSONArray(1);
        return executeBatchChange(databaseName, queries, callbackContext);
      }
      // An unrecognised action gets this error, and the method then falls through to return false.
      callbackContext.error("Invalid action");
    } catch (Exception e) {
      callErrorCallback(callbackContext, e);
    }
    // Reached only for an unknown action or an exception thrown before a handler returned. In both
    // cases the callback has already received an error.
    return false;
  }

}
