/*
 * Callback for asynchronous change queries: it receives the affected row count on success, while
 * failures arrive through the inherited onFailure.
 */
package com.obrinex.core.data;

public abstract class ChangeQueryHandler extends QueryHandler {
    public abstract void onSuccess(final long rowCount);
}
