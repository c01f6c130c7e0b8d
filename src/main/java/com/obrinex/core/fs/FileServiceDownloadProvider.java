/*
 * Downloads through FileService and turns its request callbacks into FileDownloadHandler calls.
 * Errors thrown while starting the download and failures reported later by the request both reach
 * the handler's onFailure.
 */
package com.obrinex.core.fs;

import com.obrinex.core.net.RequestHandler;
import com.obrinex.core.net.Response;
import com.obrinex.core.service.FileService;

class FileServiceDownloadProvider implements FileDownloadProvider {

    /**
     * On success the handler gets the destination path captured here; the response itself is not
     * inspected.
     */
    private RequestHandler getRequestHandler(final FileDownloadHandler fileDownloadHandler, final String destFilePath){
        return new RequestHandler() {
            @Override
            public void onSuccess(Response response) {
                fileDownloadHandler.onSuccess(destFilePath);
            }

            @Override
            public void onFailure(Exception exception) {
                fileDownloadHandler.onFailure(exception);
            }
        };
    }

    @Override
    public void download(FileDownloadData fileDownloadData, FileDownloadHandler fileDownloadHandler) {
        try {
            FileService fileService = new FileService();
            String destFilePath = fileDownloadData.getDestinationPath();
            // FileService takes the record id before the schema id, the reverse of the
            // FileDownloadData constructor order.
            fileService.downloadFile(
                    fileDownloadData.getRecordId(),
                    fileDownloadData.getSchemaUId(),
                    fileDownloadData.getDestinationPath(),
                    fileDownloadData.getRequestId(),
                    getRequestHandler(fileDownloadHandler, destFilePath)
            );
        }
        catch (Exception e){
            // Because of this catch the caller never receives an exception and must rely on the
            // handler for the outcome.
            fileDownloadHandler.onFailure(e);
        }
    }
}
