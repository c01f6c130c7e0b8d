/*
 * Static service locator. Platform dependencies map keys to class names, and instances are made
 * from them by reflection, with either a no-arg or a one-argument constructor; package
 * dependencies come from the PackageDependencies object that Bootstrap registers. Exception utils
 * and application configuration are created once and then reused, while the SQLighter DB and
 * request properties getters give a new instance on each call. The thread pool is a cached pool,
 * rebuilt when missing or shut down.
 */
package com.obrinex.core;

import com.obrinex.core.db.DBEngine;
import com.obrinex.core.net.CookieFactory;
import com.obrinex.core.net.RequestProperties;
import com.obrinex.core.util.ExceptionUtils;
import com.obrinex.core.util.Logger;
import com.vals.a2ios.sqlighter.intf.SQLighterDb;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplicationContext {

    /**
     * Key to fully qualified class name; setPlatformDependencies merges into it, so a later entry
     * for the same key replaces the earlier one.
     */
    private static HashMap<String, String> dependencies = new HashMap<String, String>();
    private static ApplicationConfiguration applicationConfiguration = null;
    private static PackageDependencies packageDependencies = null;
    private static ExceptionUtils exceptionUtils = null;
    private static ExecutorService threadPool = null;

    static void setPackageDependencies(PackageDependencies packageDependencies) {
        ApplicationContext.packageDependencies = packageDependencies;
    }

    public static PackageDependencies getPackageDependencies() {
        return packageDependencies;
    }

    public static ExecutorService getThreadPool() {
        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = Executors.newCachedThreadPool();
        }
        return threadPool;
    }

    public static void setPlatformDependencies(Map<String, String> dependencies) {
        ApplicationContext.dependencies.putAll(dependencies);
    }

    public static Object getInstance(String key) {
        try {
            // A missing key gives a null class name, which fails like any load or construction
            // error and is reported as IllegalStateException.
            return Class.forName(dependencies.get(key)).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("There is no implementation for \"" + key + "\".");
        }
    }

    public static Object getInstance(String key, Object param) {
        // The constructor is looked up by the argument's runtime class, so it must take exactly
        // that class rather than a supertype.
        return getInstance(key, param, param.getClass());
    }

    public static Object getInstance(String key, Object param, Class parameterType) {
        Object instance = null;

        try {
            instance = Class.forName(dependencies.get(key)).getConstructor(new Class[]{parameterType}).newInstance(new Object[]{param});
        } catch (Exception e) {
            Logger.getInstance().error(e);
        }

        return instance;
    }

    public static CookieFactory getCookieFactory() {
        return ApplicationContext.getPackageDependencies().getCookieFactory();
    }

    public static ExceptionUtils createExceptionUtils() {
        if (exceptionUtils == null) {
            exceptionUtils = (ExceptionUtils) getInstance("EXCEPTION_UTILS");
        }

        return exceptionUtils;
    }

    public static DBEngine createDBEngine() {
        return ApplicationContext.getPackageDependencies().getDbEngine();
    }

    public static SQLighterDb createSQLighterDB() {
        return (SQLighterDb) getInstance("SQLIGHTER_DB");
    }

    public static ApplicationConfiguration getApplicationConfiguration() {
        if (applicationConfiguration == null) {
            applicationConfiguration = (ApplicationConfiguration) getInstance("APPLICATION_CONFIGURATION");
        }

        return applicationConfiguration;
    }

    public static RequestProperties getRequestPropertiesInstance() {
        return (RequestProperties) getInstance("REQUEST_PROPERTIES");
    }

}
