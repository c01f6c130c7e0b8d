package com.obrinex.core.net;

import com.obrinex.core.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Streams a successful response body to a file instead of holding it in memory.
 */
public class DownloadRequest extends Request {
    private String destinationPath;

    public DownloadRequest(URL url, String destinationPath) {
        super(url);

        this.destinationPath = destinationPath;

        setDefaultHeaders();
    }

    private void setDefaultHeaders() {
        setHeader("Accept-Encoding", "gzip");
        setHeader("Connection", "close");
    }


    @Override
    protected Response readResponseInputStream(InputStream body) throws IOException {

        // Checked only at read time, after the connection has already been made.
        if(destinationPath == null){
            throw new IllegalStateException("Destination path must be specified");
        }

        // With Accept-Encoding set by hand the connection leaves a gzip body compressed.
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            body = new GZIPInputStream(body);
        }

        // If the server returned an error, data conde might differ
        // we still want resposne body for future diagnostics
        if(!isSuccessful()){
            return readResponseInputStreamAsByteArray(body);
        }

        // Append is false, so an existing file is overwritten. The returned Response has an empty
        // body because the data is on disk.
        try (
            OutputStream os = FileUtils.openOutputStream(new File(destinationPath), false)
        ){
            StreamUtils.writeToOutputStream(body, os);
        }

        return createResponse(new byte[] {});
    }
}
