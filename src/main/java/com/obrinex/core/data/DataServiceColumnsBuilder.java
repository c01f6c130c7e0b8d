/*
 * Builds the columns section of a data service request as a JSON object holding an items map. Each
 * query column becomes a config with its alias, order direction and position, visibility and
 * serialized expression. Each config is keyed by the column's alias, its column path or a
 * generated name. The generated-name counter lives on the builder, so a second build call
 * continues the numbering instead of restarting it.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.QueryColumn;
import com.obrinex.core.data.query.QueryColumnExpression;
import com.obrinex.core.data.query.QueryColumns;
import com.obrinex.core.data.query.QueryExpressionSerializer;

import java.util.Map;

import org.json.JSONObject;

/**
 * DataServiceColumnsBuilder class provides building of Data service required JSON-object for columns.
 */
class DataServiceColumnsBuilder implements JSONBuilder {
    private QueryColumns columns;
    /**
     * Counts columns that have neither an alias nor a plain column expression; it starts at zero
     * and is never reset.
     */
    private int generatedColumnKeyIndex = 0;


    DataServiceColumnsBuilder(final QueryColumns columns) {
        this.columns = columns;
    }

    /**
     * @return key for column.
     * Key used for indexing columns in response
     */
    private String getColumnKey(QueryColumn column) {
        // Key precedence is alias first, then the path of a plain column expression, then a
        // generated name.
        if (column.getAlias() != null) {
            return column.getAlias();
        }
        QueryColumnExpression expression;
        if (column.getExpression() instanceof QueryColumnExpression) {
            expression = (QueryColumnExpression) column.getExpression();
            return expression.getColumnPath();
        }
        // Example: the first two columns with neither alias nor column path become Column1 and
        // Column2.
        this.generatedColumnKeyIndex += 1;
        return "Column" + this.generatedColumnKeyIndex;
    }

    @Override
    public JSONObject build() throws Exception {
        JSONObject result = new JSONObject();
        JSONObject items = new JSONObject();
        // The keys of the columns map are not used; the JSON key comes from getColumnKey.
        for (Map.Entry<String, QueryColumn> item : this.columns.entrySet()) {
            JSONObject columnConfig = new JSONObject();
            QueryColumn column = item.getValue();
            if (column.getAlias() != null) {
                columnConfig.put("alias", column.getAlias());
            }
            // getOrderDirection must return a non-null value, because getValue is called on it
            // unconditionally.
            columnConfig.put("orderDirection", column.getOrderDirection().getValue());
            columnConfig.put("orderPosition", column.getOrderPosition());
            columnConfig.put("isVisible", column.isVisible());
            QueryExpressionSerializer serializer = new QueryExpressionSerializer(column.getExpression());
            columnConfig.put("expression", serializer.serialize());
            String key = this.getColumnKey(column);
            // If an earlier column produced the same key, put replaces that column's entry.
            items.put(key, columnConfig);
        }
        result.put("items", items);
        return result;
    }
}
