/*
 * Android side of the bootstrap: when the base class asks for context setup, it reads the
 * User-Agent into request properties from the Android context, and it supplies a map from
 * dependency keys to the fully qualified names of the classes to use on Android. The map holds
 * class names as plain strings, so a misspelt name is not caught at compile time.
 */
package com.obrinex.core.android;

import android.content.Context;

import com.obrinex.core.Bootstrap;

import java.util.HashMap;
import java.util.Map;

public class BootstrapImpl extends Bootstrap {

    private void initializeRequest() {
        // Bootstrap.getContext() is cast to the Android Context, so it must already hold one when
        // initializeContext runs.
        RequestPropertiesImpl.initialize((Context) Bootstrap.getContext());
    }

    /**
     * Initializes request properties using the Android context.
     */
    @Override
    protected void initializeContext() {
        this.initializeRequest();
    }

    /**
     * Gets the platform dependencies Map, which contains classes implementing Android Platform dependencies.
     *
     * @return Map of platform dependencies
     */
    @Override
    public Map<String, String> getPlatformDependencies() {
        // A new map is built on every call, so a caller may change the returned map without
        // affecting later calls.
        Map<String, String> platformDependencies = new HashMap<>();
        platformDependencies.put("WEB_KIT_COOKIE_MANAGER", "com.obrinex.core.android.WebKitCookieManagerImpl");
        platformDependencies.put("EXCEPTION_UTILS", "com.obrinex.core.android.ExceptionUtilsImpl");
        platformDependencies.put("SQLIGHTER_DB", "com.vals.a2ios.sqlighter.impl.SQLighterDbImpl");
        platformDependencies.put("SQLIGHTER_SELECT_RESULT", "com.obrinex.core.db.SQLighterQueriedSelectResult");
        platformDependencies.put("REQUEST_PROPERTIES", "com.obrinex.core.android.RequestPropertiesImpl");
        platformDependencies.put("FILE_SYSTEM_ENVIRONMENT", "com.obrinex.core.android.FileSystemEnvironmentImpl");
        platformDependencies.put("REQUEST_MANAGER_HANDLER", "com.obrinex.core.net.RequestManagerHandler");
        return platformDependencies;
    }
}
