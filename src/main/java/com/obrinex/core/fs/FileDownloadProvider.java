/*
 * Starts a download and reports its outcome through the given handler.
 */
package com.obrinex.core.fs;

public interface FileDownloadProvider {
    void download(FileDownloadData fileDownloadData, FileDownloadHandler fileDownloadHandler);
}
