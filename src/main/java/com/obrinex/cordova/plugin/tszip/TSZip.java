/*
 * Writes a string as the single entry of a new zip file, and unpacks a zip into a folder beside
 * it. createZip encodes the content as UTF-8 and writes it into one ZipEntry. unpackZip derives
 * the folder from the zip's name and hands extraction to FSUtils. A failure in execute returns its
 * message plus the full stack trace to the caller.
 */
package com.obrinex.cordova.plugin.tszip;

import android.net.Uri;

import com.obrinex.core.fs.FSUtils;
import com.obrinex.core.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TSZip extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        try {
            if (action.equals("createZip")) {
                String storagePath = args.getString(0);
                String content = args.getString(1);
                String nameInZip = args.getString(2);
                // Drop the "file://" scheme prefix
                storagePath = storagePath.substring(7);
                byte[] contentBuf = content.getBytes("UTF-8");
                ByteArrayInputStream bs = new ByteArrayInputStream(contentBuf);
                // Opening with append set to false replaces any existing file at the path;
                // try-with-resources closes the zip stream before the file stream.
                try (FileOutputStream dest = new FileOutputStream(storagePath, false)) {
                    try (ZipOutputStream zip = new ZipOutputStream(dest)) {
                        byte[] buffer = new byte[contentBuf.length];
                        bs.read(buffer, 0, buffer.length);
                        zip.putNextEntry(new ZipEntry(nameInZip));
                        zip.write(buffer);
                        zip.closeEntry();
                        zip.flush();
                    }
                    callbackContext.success("");
                }
                return true;
            }
            else if (action.equals("unpackZip")) {
                String storagePath = args.getString(0);
                String zipFileName = args.getString(1);
                
                callbackContext.success(TSZip.unpackZip(storagePath, zipFileName));
                return true;
            }
            return false;
        }
        catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            callbackContext.error("Message: " + e.getMessage() + " StackTrace: " + errors.toString());
            return false;
        }
    }

    public static String unpackZip(String storagePath, String zipFileName) {
        // A name without a dot makes substring throw here, outside the try, so execute reports it
        // through its error callback.
        String unzipFolderName = zipFileName.substring(0, zipFileName.lastIndexOf("."));
        String unzipFolderPath = storagePath + "/" + unzipFolderName;
        // Uri.parse(...).getPath() drops any scheme, so FSUtils receives plain file system paths.
        String destinationFolderPath = Uri.parse(unzipFolderPath).getPath();
        String zipFilePath = Uri.parse(storagePath + "/" + zipFileName).getPath();
        try {
            FSUtils.unzip(zipFilePath, destinationFolderPath);
            return unzipFolderPath;
        } catch (Exception e) {
            Logger.getInstance().error(e);
        }
        return "";
    }

}
