/*
 * Subclasses supply the app directory and database names; getRootDirectoryPath joins the system
 * root path with that directory name.
 */
package com.obrinex.core;

import com.obrinex.core.fs.FSUtils;

public abstract class ApplicationConfiguration {

    public abstract String getRootAppDirectoryName();

    public abstract String getDbName();

    public abstract String getDbPath(Object context);

    public String getRootDirectoryPath() {
        return FSUtils.combinePath(FSUtils.getSystemRootPath(), getRootAppDirectoryName());
    }

}
