/*
 * Turns a broadcast into a close event: reads the VIEW_TIME integer extra, which defaults to 0
 * when absent, and passes it as viewTime to TSFileIntent's registered close callback, logging any
 * JSON failure.
 */
package com.obrinex.cordova.plugin.tsfileintent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrinex.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TSFileIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int viewTime = intent.getIntExtra("VIEW_TIME", 0);
        JSONObject result = new JSONObject();
        try {
            result.put("viewTime", viewTime);
            TSFileIntent.callCloseCallback(result);
        } catch (JSONException e) {
            Logger.getInstance().error(e);
        }

    }
}
