/*
 * Base for query callbacks; failures are delivered as exceptions.
 */
package com.obrinex.core.data;

abstract class QueryHandler {

    public abstract void onFailure(Exception ex);
}
