/*
 * Overrides the package dependencies so metadata updates go through a new
 * MetadataSourceCodeUpdater on each call.
 */
package com.obrinex.cordova.common;

import com.obrinex.app.AppPackageDependencies;
import com.obrinex.app.sync.MetadataUpdater;

public class CordovaAppPackageDependencies extends AppPackageDependencies {

    @Override
    public MetadataUpdater getMetadataUpdaterExtension() {
        return new MetadataSourceCodeUpdater();
    }
}
