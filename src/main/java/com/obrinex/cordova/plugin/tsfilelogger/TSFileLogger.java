/*
 * Writes log lines sent from JavaScript into file loggers. The log action takes a severity, the
 * text and an optional logger name, then writes on Cordova's thread pool; any other action is
 * rejected.
 */
package com.obrinex.cordova.plugin.tsfilelogger;

import com.obrinex.cordova.FileLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;

public class TSFileLogger extends CordovaPlugin {
    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("log")) {
            int severityLevel = args.getInt(0);
            String data = args.getString(1);
            String loggerName = args.getString(2);
            // Writes off the calling thread; the action returns true without ever answering the
            // callback.
            cordova.getThreadPool().execute(() -> {
                // An empty logger name selects the default logger.
                log(loggerName != null && !loggerName.isEmpty() ? FileLogger.getInstance(loggerName) : FileLogger.getInstance(), severityLevel, data);
            });
            return true;
        }
        callbackContext.error("Invalid action");
        return false;
    }

    private void log(Logger logger, int level, String data)
    {
        // Level 2 logs as info and 1 as warn, while 0 or any other number, such as 7, logs as
        // error.
        switch (level) {
            case TSFileLoggerSeverityLevel.INFORMATIONAL: logger.info(data); break;
            case TSFileLoggerSeverityLevel.WARNING: logger.warn(data); break;
            default: logger.error(data); break;
        }
    }

    public final class TSFileLoggerSeverityLevel {
        public final static int ERROR = 0;
        public final static int WARNING = 1;
        public final static int INFORMATIONAL = 2;
    }
}
