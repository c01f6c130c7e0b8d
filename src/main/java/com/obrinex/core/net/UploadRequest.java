/*
 * Sends a single local file as a request body. The file's length is reported as the fixed
 * streaming length, each getBody call opens a new stream on the file, and finalizeBody closes that
 * stream afterwards. Setting a body directly is refused, so the file given at construction is the
 * only content source.
 */
package com.obrinex.core.net;

import com.obrinex.core.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Upload request.<br/>
 * Returned exception: {@link IllegalStateException}
 */
public class UploadRequest extends Request {

    private File file;

    public UploadRequest(URL url, File file) {
        super(url);

        this.file = file;
        setDefaultHeaders();
    }

    /**
     * Set default headers for request.<br/>
     */
    private void setDefaultHeaders() {
        setHeader("Connection", "close");
    }

    @Override
    protected int getFixedLengthStreamingMode() {
        long contentLength = file.length();
        // Lengths above Integer.MAX_VALUE cannot be returned as an int, so such files fail before
        // sending instead of being truncated by the cast.
        if (contentLength > Integer.MAX_VALUE) {
            throw new IllegalStateException("Unable to upload file with size " + contentLength);
        }

        return (int) contentLength;
    }

    @Override
    public void setBody(InputStream body) {
        throw new UnsupportedOperationException("Unable to set the body. Use file content instead");
    }

    @Override
    public InputStream getBody() {
        if (file == null) {
            throw new IllegalStateException("Uploading file must be specified");
        }

        InputStream inputStream = null;
        // If opening fails, the error is only logged and null is returned to the caller.
        try {
            inputStream = FileUtils.openInputStream(file);
        } catch (IOException exception) {
            Logger.getInstance().error(exception);
        }

        return inputStream;
    }

    @Override
    protected void finalizeBody(InputStream body) {
        try {
            body.close();
        } catch (IOException exception) {
            Logger.getInstance().error(exception);
        }
    }
}
