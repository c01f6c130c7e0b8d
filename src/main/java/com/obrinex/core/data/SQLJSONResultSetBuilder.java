/*
 * Copies every row of a DBSelectResult into JSON shaped as {"rows": [{column: value, ...}, ...]}
 * and wraps it in a JSONResultSet. Column names are used as the result reports them.
 */
package com.obrinex.core.data;

import com.obrinex.core.db.DBSelectResult;
import com.obrinex.core.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLJSONResultSetBuilder implements SQLResultSetBuilder<ResultSet<JSONObject>> {
    @Override
    public ResultSet<JSONObject> build(DBSelectResult dbSelectResult) throws Exception {

        JSONObject jsonData = new JSONObject();
        JSONArray jsonRows = new JSONArray();

        while(dbSelectResult.hasNext()){
            int columns = dbSelectResult.getColumnCount();
            JSONObject row = new JSONObject();
            for (int i = 0; i < columns; i++) {
                String columnName = dbSelectResult.getColumnName(i);
                Object value = dbSelectResult.getObject(i);
                if(value == null) {//Do not put null values to the map
                    // JSONObject.NULL keeps the key in the row, whereas putting a Java null would
                    // leave it out.
                    value = JSONObject.NULL;
                }
                try {
                    row.put(columnName,value);
                } catch (JSONException e) {
                    Logger.getInstance().error(e);
                }
            }
            jsonRows.put(row);
        }
        jsonData.put("rows", jsonRows);

        return new JSONResultSet(jsonData);
    }
}
