/*
 * Base for single insert, update or delete providers. Subclasses implement the blocking execute
 * that returns a count, and the handler overload runs it on the shared thread pool and reports
 * either the count or the error to the handler.
 */
package com.obrinex.core.data;

import com.obrinex.core.ApplicationContext;
import com.obrinex.core.data.query.Query;
import com.obrinex.core.entity.EntitySchemaManager;

public abstract class ChangeQueryProvider extends DataQueryProvider {
    ChangeQueryProvider(final Query query, final EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    public void execute(final ChangeQueryHandler handler) {
        try {
            // The work runs off the calling thread, so the handler is called on a pool thread; an
            // exception thrown by onSuccess is also caught and passed to onFailure.
            ApplicationContext.getThreadPool().execute(() -> {
                try {
                    handler.onSuccess(execute());
                } catch (Exception error) {
                    handler.onFailure(error);
                }
            });
        } catch (Exception e) {
            // Covers failures in handing the task to the pool, so the handler still hears of them.
            handler.onFailure(e);
        }
    }

    public abstract Long execute() throws Exception;
}
