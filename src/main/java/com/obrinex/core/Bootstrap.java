/*
 * Runs core startup only once: initialize calls doInitialize under a class lock, which stores the
 * platform context, lets the subclass set up its context, registers platform and package
 * dependencies in ApplicationContext, forces the default time zone to GMT, installs the cookie
 * handler and then runs extensions. getContext throws until initialize has been called.
 */
package com.obrinex.core;

import java.net.CookieHandler;
import java.util.Map;
import java.util.TimeZone;

public abstract class Bootstrap {

    protected static boolean isInitialized = false;
    private static Object context;

    public abstract Map<String, String> getPlatformDependencies();

    protected abstract void initializeContext();

    protected final void doInitialize(Object context, PackageDependencies packageDependencies) {
        Bootstrap.context = context;
        this.initializeContext();
        this.initializeApplicationContext(packageDependencies);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        // Needs the package dependencies registered above, since the cookie factory comes from
        // them.
        CookieHandler.setDefault(ApplicationContext.getCookieFactory().getHandler());
        this.initializeExtensions();
    }

    protected void initializeExtensions() {
    }

    protected void initializeApplicationContext(PackageDependencies packageDependencies) {
        ApplicationContext.setPlatformDependencies(this.getPlatformDependencies());
        ApplicationContext.setPackageDependencies(packageDependencies);
    }

    public void initialize(Object context, PackageDependencies packageDependencies) {
        synchronized (Bootstrap.class) {
            if (!isInitialized) {
                isInitialized = true;
                this.doInitialize(context, packageDependencies);
            }
        }
    }

    public static Object getContext() {
        if (!isInitialized) {
            throw new IllegalStateException("Bootstrap is not initialized");
        }
        return context;
    }

}
