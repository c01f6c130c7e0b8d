/*
 * Adds two entries to the platform dependency map returned by the core bootstrap. They map the
 * configuration and properties keys to this package's implementation class names.
 */
package com.obrinex.app.android;

import com.obrinex.core.android.BootstrapImpl;

import java.util.Map;

public class AppBootstrapImpl extends BootstrapImpl {
    @Override
    public Map<String, String> getPlatformDependencies() {
        Map<String, String> dependencies = super.getPlatformDependencies();
        dependencies.put("APPLICATION_CONFIGURATION", "com.obrinex.app.android.ApplicationConfigurationImpl");
		dependencies.put("APPLICATION_PROPERTIES", "com.obrinex.app.android.ApplicationPropertiesImpl");
        return dependencies;
    }
}
