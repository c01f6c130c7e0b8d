/*
 * Ordered map of selected columns keyed by alias, or by column path when the alias is null or
 * empty.
 */
package com.obrinex.core.data.query;

import com.obrinex.core.entity.EntitySchema;

import java.util.LinkedHashMap;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class QueryColumns extends LinkedHashMap<String, QueryColumn> {

    public void putColumn(String columnPath){
        putColumn(columnPath, null);
    }

    public void putColumn(String columnPath, String alias){
        QueryColumn column = new QueryColumn(columnPath, alias);
        String key = StringUtils.isEmpty(alias) ? columnPath : alias;
        // A duplicate key replaces the earlier column but keeps that key's original position in
        // the order.
        put(key, column);
    }

    public void putColumn(QueryColumn column){
        String key = column.getAlias();
        if (StringUtils.isEmpty(key)){
            QueryExpression expression = column.getExpression();
            // Non-column expressions without an alias get a random UUID key, so each such column
            // is added rather than replacing another.
            key = expression instanceof QueryColumnExpression ? ((QueryColumnExpression)expression).getColumnPath() : UUID.randomUUID().toString();
        }
        put(key, column);
    }

    public static QueryColumns getInstanceForAllColumns(EntitySchema entitySchema) {
        QueryColumns columns = new QueryColumns();
        for (String columnName : entitySchema.getColumnNames()) {
            columns.putColumn(columnName);
        }
        return columns;
    }
}
