/*
 * Resolves file locations on Android: the root is the external storage directory, and file URIs
 * become plain paths by dropping the scheme.
 */
package com.obrinex.core.android;

import android.os.Environment;

import com.obrinex.core.fs.FileSystemEnvironment;

public class FileSystemEnvironmentImpl extends FileSystemEnvironment {
    @Override
    public String getSystemRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    public String getPathFromUriString(String uriString) {
        String fileProtocol = "file://";
        if (uriString.startsWith(fileProtocol)) {
            return uriString.substring(fileProtocol.length());
        }
        return uriString;
    }
}
