/*
 * Callback that receives either the saved file's path or the download's error.
 */
package com.obrinex.core.fs;

public abstract class FileDownloadHandler {
    public abstract void onSuccess(String filePath);
    public abstract void onFailure(Exception exception);
}
