/*
 * Abstract settings, whose instance comes from the package dependencies.
 */
package com.obrinex.core;

public abstract class ApplicationSettings {

    public static ApplicationSettings getInstance() {
        return ApplicationContext.getPackageDependencies().getApplicationSettings();
    }

    public String getServerWorkspaceUrl() {
        String targetServerUrl = this.getServerUrl();
        String workspaceNumber = this.getWorkspaceNumber();
        // Appends the workspace number and a slash to the server URL, e.g. base U and "7" give
        // U7/; a null number leaves U unchanged.
        return workspaceNumber != null ? targetServerUrl + workspaceNumber + "/" : targetServerUrl;
    }

    public abstract String getServerUrl();

    public abstract String getWorkspaceNumber();

    public abstract String getWorkplaceCode();

    public abstract void clear();

}
