/*
 * Converts between streams, strings and JSON. It copies an input stream to an output stream in 8
 * KB chunks and turns a string or JSONObject into an in-memory input stream. It also reads a whole
 * input stream into a UTF-8 string.
 */
package com.obrinex.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class StreamUtils {

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
    private static final int EOF = -1;

    public static void writeToOutputStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int n = 0;
        // Reads until read returns -1. Neither stream is closed here, and the output is flushed
        // once at the end.
        while (EOF != (n = input.read(buffer, 0, buffer.length))) {
            output.write(buffer, 0, n);
        }
        output.flush();
    }

    public static InputStream toInputStream(String content) {
        // getBytes with no argument encodes with the platform default charset.
        return new ByteArrayInputStream(content.getBytes());
    }

    public static InputStream toInputStream(JSONObject json) {
        return toInputStream(json.toString());
    }

    public static String toString(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        // Decodes the collected bytes as UTF-8, whatever the platform default charset is.
        return output.toString("UTF-8");
    }
}
