package com.obrinex.core.data;

/**
 * An error that occurs during data querying.
 */
public class DataQueryException extends Exception {

    private final DataSourceType sourceType;
    private final DataQueryType queryType;


    /**
     * Keeps which data source and query type failed alongside the wrapped cause. The message is
     * taken from the cause.
     */
    public DataQueryException(final DataSourceType dataSourceType, final DataQueryType queryType, final Throwable cause) {
        super(cause);

        this.sourceType = dataSourceType;
        this.queryType = queryType;
    }

    /**
     * @return type of data source where error has occurred
     */
    public DataSourceType getSourceType() {
        return this.sourceType;
    }

    /**
     * @return type of executed query
     */
    public DataQueryType getQueryType() {
        return this.queryType;
    }
}
