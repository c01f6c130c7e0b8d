/*
 * Exposes one Cordova action, restoreRecord, which restores a single entity record on a pool
 * thread. The worker reads the entity name, record id and schema revision from the arguments and
 * builds a DataRecovery on the schema manager for that revision. It then reports either success or
 * the exception's message.
 */
package com.obrinex.cordova.plugin.tsdatarecovery;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.entity.AppEntitySchemaManager;
import com.obrinex.app.sync.DataRecovery;
import com.obrinex.core.entity.EntitySchemaManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TSDataRecoveryPlugin extends CordovaPlugin {

  private void restoreRecord(String entityName, String recordId, int version) throws Exception {
    // Metadata is looked up by the requested revision, so the restore uses that revision's entity
    // schema.
    ApplicationMetadata appMetaData = ApplicationMetadata.getInstanceForRevision(version);
    EntitySchemaManager entitySchemaManager = AppEntitySchemaManager.getInstance(appMetaData);
    DataRecovery dataRecovery = new DataRecovery(entitySchemaManager);
    dataRecovery.restoreRecord(entityName, recordId);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
      throws JSONException {
      if ("restoreRecord".equals(action)) {
        cordova.getThreadPool().execute(() -> {
          try {
            // A missing argument or a non-integer version throws inside this try, so it reaches
            // the error callback instead of escaping the pool task.
            restoreRecord(args.getString(0), args.getString(1), args.getInt(2));
            callbackContext.success();
          } catch (Exception e) {
            callbackContext.error(e.getMessage());
          }
        });
        // True is returned before the restore runs, and the outcome arrives later through
        // callbackContext.
        return true;
      }
      // An unknown action returns false without touching the callback, and Cordova treats that as
      // an invalid action.
      return false;
  }
}
