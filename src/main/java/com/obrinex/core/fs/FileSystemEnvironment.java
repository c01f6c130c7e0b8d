/*
 * Supplies the platform's root path and URI-to-path conversion used by FSUtils.
 */
package com.obrinex.core.fs;

public abstract class  FileSystemEnvironment {
    public abstract String getSystemRootPath();
    public abstract String getPathFromUriString(String uriString);
}
