/*
 * Task that starts SyncService through Utils.startService, passing the received parameters plus a
 * flag asking for default sync settings; it is marked network dependent.
 */
package com.obrinex.cordova.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrinex.cordova.service.SyncService;
import com.obrinex.core.android.Utils;

class SyncServiceTask extends BaseTask {

    SyncServiceTask(Context context) {
        super(context);
        isNetworkDependent = true;
    }

    @Override
    public void run() {
        Intent syncService = new Intent(context, SyncService.class);
        // A task created without extras gets an empty Bundle so the flag can still be added.
        if (params == null) {
            params = new Bundle();
        }
        // Use default sync settings
        params.putBoolean("UseDefault", true);
        syncService.putExtras(params);
        Utils.startService(context, syncService);
    }
}
