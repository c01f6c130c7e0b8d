/*
 * Supplies Android storage settings: the root directory name, read from application properties,
 * and a database folder and file name built from the app's package.
 */
package com.obrinex.app.android;

import android.content.Context;

import com.obrinex.app.ApplicationProperties;
import com.obrinex.core.ApplicationConfiguration;

public class ApplicationConfigurationImpl extends ApplicationConfiguration {

    @Override
    public String getRootAppDirectoryName() {
        return ApplicationProperties.getInstance().getString("RootAppDirectory");
    }

    @Override
    public String getDbPath(Object context) {
        // The argument must be an Android Context, or the cast throws ClassCastException. The path
        // ends with a slash so a file name can be appended directly.
        return "//data/data/" + ((Context) context).getPackageName() + "/databases/";
    }

    @Override
    public String getDbName() {
        return "BPMonlineDB.db";
    }
}
