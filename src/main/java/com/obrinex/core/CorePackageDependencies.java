/*
 * Default PackageDependencies: each getter here builds a new object per call, namely a SQLighter
 * DB engine, an auth provider manager and a WebKit cookie factory; features, user info, settings
 * and schema manager are left to subclasses.
 */
package com.obrinex.core;

import com.obrinex.core.auth.AuthProviderManager;
import com.obrinex.core.data.DataQueryProviderFactory;
import com.obrinex.core.data.DataServiceProviderFactory;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.SQLProviderFactory;
import com.obrinex.core.db.DBEngine;
import com.obrinex.core.db.SQLighterDBEngine;
import com.obrinex.core.net.CookieFactory;
import com.obrinex.core.net.WebKitCookieFactory;

public abstract class CorePackageDependencies implements PackageDependencies {

    public DBEngine getDbEngine() {
        return new SQLighterDBEngine();
    }

    public AuthProviderManager getAuthProviderManager() {
        return new AuthProviderManager();
    }

    public CookieFactory getCookieFactory() {
        return new WebKitCookieFactory();
    }

    public DataQueryProviderFactory getDataQueryProviderFactory(DataSourceType type) {
        DataQueryProviderFactory retValue;
        // REMOTE gives a data service factory and LOCAL a SQL factory; any other type throws, and
        // a null type throws NullPointerException from the switch.
        switch (type) {
            default:
                throw new IllegalArgumentException("Unsupported data source type: " + type);
            case REMOTE:
                retValue = new DataServiceProviderFactory();
                break;
            case LOCAL:
                retValue = new SQLProviderFactory();
        }
        return retValue;
    }

}
