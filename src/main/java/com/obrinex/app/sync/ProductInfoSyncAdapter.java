/*
 * Fetches system info from MobileCodeService and stores its JSON text under the ProductInfo key of
 * the application settings singleton, then saves those settings.
 */
package com.obrinex.app.sync;

import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.core.service.MobileCodeService;

import org.json.JSONObject;

public class ProductInfoSyncAdapter extends SyncAdapter<AppSyncHandler> {

    @Override
    protected void startSync() throws SynchronizationException {
        try {

            MobileCodeService codesService = new MobileCodeService();
            JSONObject jsonSystemInfo = codesService.getSystemInfo();
            ApplicationSettingsEntity settings = ApplicationSettingsEntity.getInstance();
            settings.set("ProductInfo", jsonSystemInfo.toString());
            // The stop check falls between set and save, so a stop requested during the fetch
            // leaves the change unsaved, and synchronize then reports onStop.
            if (isStopped()) {
                return;
            }
            settings.save();

        } catch (Exception ex) {
            // Wrapping every failure lets synchronize run its error path, which resets state and
            // calls the handler's onError.
            throw new SynchronizationException(ex);
        }
    }
}
