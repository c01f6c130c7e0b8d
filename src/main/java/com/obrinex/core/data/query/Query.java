/*
 * Root of all query types, carrying only an optional id that starts as null.
 */
package com.obrinex.core.data.query;

public class Query {

    private String queryId = null;

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }
}
