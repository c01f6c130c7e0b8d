/*
 * Factories a platform package provides; ApplicationContext, ApplicationSettings and UserInfo
 * reach engines, cookie factories, settings and user info through it, and data query factories are
 * chosen by data source type.
 */
package com.obrinex.core;

import com.obrinex.core.auth.AuthProviderManager;
import com.obrinex.core.data.DataQueryProviderFactory;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.Features;
import com.obrinex.core.db.DBEngine;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.net.CookieFactory;

public interface PackageDependencies {

    DBEngine getDbEngine();

    AuthProviderManager getAuthProviderManager();

    CookieFactory getCookieFactory();

    Features getFeatures();

    DataQueryProviderFactory getDataQueryProviderFactory(DataSourceType sourceType);

    UserInfo getUserInfo();

    ApplicationSettings getApplicationSettings();

    EntitySchemaManager getEntitySchemaManager();

}
