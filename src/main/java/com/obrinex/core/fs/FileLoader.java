/*
 * Entry point for file transfers that hands uploads and downloads to service-backed providers,
 * each created on first use and kept for later calls.
 */
package com.obrinex.core.fs;

public class FileLoader {

    private FileDownloadProvider downloadProvider;
    private FileUploadProvider uploadProvider;

    /**
     * Creates the provider once per FileLoader instance; the upload getter below works the same
     * way.
     */
    private FileDownloadProvider getDownloadProvider(){
        if(downloadProvider == null){
            downloadProvider = new FileServiceDownloadProvider();
        }
        return downloadProvider;
    }

    private FileUploadProvider getUploadProvider(){
        if(uploadProvider == null){
            uploadProvider = new FileServiceUploadProvider();
        }
        return uploadProvider;
    }

    public void upload(FileUploadData fileUploadData) throws Exception {
        uploadProvider = getUploadProvider();
        uploadProvider.upload(fileUploadData);
    }

    public void download(FileDownloadData fileDownloadData, FileDownloadHandler fileDownloadHandler){
        downloadProvider = getDownloadProvider();
        downloadProvider.download(fileDownloadData, fileDownloadHandler);
    }
}
