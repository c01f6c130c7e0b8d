package com.obrinex.cordova.plugin.tsdbengine;

import com.obrinex.core.data.SQLJSONResultSetBuilder;
import com.obrinex.core.db.DBSelectResult;

import java.util.List;

import org.json.JSONArray;

public class DBEnginePluginUtils {

  public static JSONArray getBatchSelectResponses(List<DBSelectResult> queryResults)
      throws Exception {

    JSONArray batchSelectResponses = new JSONArray();

    // There is one response per result, in input order. Each result is closed even if building its
    // JSON fails, and the first failure ends the loop and closes the results after it too.
    for (DBSelectResult queryResult : queryResults) {
      try {
        SQLJSONResultSetBuilder resultSetBuilder = new SQLJSONResultSetBuilder();
        batchSelectResponses.put(resultSetBuilder.build(queryResult).getValue());
      } catch (Exception | Error e) {
        for (DBSelectResult result : queryResults) {
          result.close();
        }
        throw e;
      } finally {
        queryResult.close();
      }
    }
    return batchSelectResponses;
  }
}
