/*
 * Static helpers for local files: existence and size checks, whole-file text reads and writes,
 * path joining, conversion between absolute paths and paths under the application root, and zip
 * extraction. Root and URI handling go through a FileSystemEnvironment taken from
 * ApplicationContext on each call. getAbsolutePath also reads the root folder name and root
 * directory from the application configuration. Each method that opens a stream itself closes it
 * in a finally block, so a failed read or write still releases the file.
 */
package com.obrinex.core.fs;

import com.obrinex.core.ApplicationConfiguration;
import com.obrinex.core.ApplicationContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.StringUtils;

public class FSUtils {

    /**
     * Fetched anew from ApplicationContext under the FILE_SYSTEM_ENVIRONMENT key on every call, so
     * whatever is registered at that moment is used; an object of another type there makes the
     * cast throw ClassCastException.
     */
    private static FileSystemEnvironment getFileSystemEnvironment(){
        return (FileSystemEnvironment)ApplicationContext.getInstance("FILE_SYSTEM_ENVIRONMENT");
    }

    /**
     * Directories count as absent, so this is true only for an existing entry that is not a
     * directory.
     */
    public static boolean exists(String fullPath) {
        final File file = new File(fullPath);
        return file.exists() && !file.isDirectory();
    }

    /**
     * File.length gives 0 for a path that does not exist, so a missing file and an empty file look
     * the same here.
     */
    public static long getFileSize(String fullPath){
        final File file = new File(fullPath);
        return file.length();
    }

    public static String readFile(String fullPath) throws IOException {
        final File file = new File(fullPath);
        FileReader fileReader = new FileReader(file);
        try {
            // The buffer is sized from the length in bytes, while the reader fills it with decoded
            // chars.
            char[] chars = new char[(int)file.length()];
            int length = 0;
            int read;
            // Reads until the buffer is full or read returns -1 at end of stream; keeping only the
            // first length chars means a file that decodes to fewer chars than bytes gets no
            // trailing padding.
            while (length < chars.length && (read = fileReader.read(chars, length, chars.length - length)) > 0) {
                length += read;
            }
            return new String(chars, 0, length);

        } finally {
            fileReader.close();
        }
    }

    /**
     * FileWriter creates a missing file and truncates an existing one before writing.
     */
    public static void writeFile(String fullPath, String content) throws IOException {
        final FileWriter fileWriter = new FileWriter(fullPath);
        try {
            fileWriter.write(content);
        } finally {
            fileWriter.close();
        }
    }

    /**
     * The caller owns the returned reader and must close it.
     */
    public static Reader getReader(String fullPath) throws IOException {
        final File file = new File(fullPath);
        return new FileReader(file);
    }

    /**
     * Each part is resolved against the path built so far, so combinePath("root", "a", "b") gives
     * root/a/b with the platform separator; with no parts only the root path is returned.
     */
    public static String combinePath(String rootPath, String... paths){
        File resultFile = new File(rootPath);
        for(String path: paths){
            resultFile = new File(resultFile, path);
        }
        return resultFile.getPath();
    }

    public static String getSystemRootPath() {
        return getFileSystemEnvironment().getSystemRootPath();
    }

    /**
     * Преобразует абсолютный путь к файлу в относительный, удалением начального куска пути - SystemRootPath
     * @param absolutePath абслютный путь к файлу
     * @return относительный путь к файлу
     */
    public static String getRelativePath(String absolutePath){
        // A path that does not begin with the system root is returned unchanged.
        return StringUtils.removeStart(absolutePath, FSUtils.getSystemRootPath());
    }

    public static String getAbsolutePath(String uri) {
        // Null and empty input are returned as they are.
        if(StringUtils.isEmpty(uri)){
            return uri;
        }
        String pathString = getPathFromUriString(uri);
        if(pathString == null){
            return null;
        }
        // Берём часть пути после последнего вхождения имени корневой папки приложения
        // и присоединяем её к RootDirectoryPath
        ApplicationConfiguration appConfig = ApplicationContext.getApplicationConfiguration();
        // split treats the folder name as a regular expression. For .../MyApp/files/a.txt with
        // folder name MyApp the last piece is /files/a.txt, which is joined to the root directory;
        // if the name does not occur, the whole path is the last piece.
        String[] fileLevels = pathString.split(appConfig.getRootAppDirectoryName());
        return combinePath(appConfig.getRootDirectoryPath(), fileLevels[fileLevels.length - 1]);
    }

    public static String getPathFromUriString(String uriString) {
        return getFileSystemEnvironment().getPathFromUriString(uriString);
    }

    public static void unzip(String zipFilePath, String destination) throws Exception {
        // The destination tree is created before reading, so a zip with no entries still leaves an
        // empty destination directory.
        final int BUFFER = 1024;
        (new File(destination)).mkdirs();

        final File file = new File(zipFilePath);
        final FileInputStream fileInputStream = new FileInputStream(file);
        try {
            final BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            try {
                final ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
                try {

                    // One buffer is reused to copy the bytes of every entry.
                    final byte buffer[] = new byte[BUFFER];
                    // The trailing separator makes the prefix test match only paths strictly
                    // inside the destination, so a sibling such as dest2 does not pass for dest,
                    // and an entry resolving to the destination itself is skipped too.
                    final String destinationRoot = new File(destination).getCanonicalPath() + File.separator;

                    String fullDestinationPath;
                    ZipEntry zipEntry;

                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                        // The entry name is joined to the destination as given; only its canonical
                        // form is used for the containment check.
                        fullDestinationPath = destination + "/" + zipEntry.getName();
                        // Skip entries that would resolve outside the destination directory
                        if (!new File(fullDestinationPath).getCanonicalPath().startsWith(destinationRoot)) {
                            continue;
                        }
                        if (zipEntry.isDirectory()) {
                            new File(fullDestinationPath).mkdirs();
                        } else {

                            // Need to create any non-existant parent directories (assuming one is required)
                            File parent = new File(fullDestinationPath).getParentFile();
                            // A file entry can arrive before, or without, an entry for its
                            // directory, so its parents are created here.
                            if (parent != null) {
                                parent.mkdirs();
                            }

                            final FileOutputStream targetFileOutputStream = new FileOutputStream(fullDestinationPath);
                            try {

                                int len;
                                // read returns -1 at the end of the current entry, so this loop
                                // copies exactly one entry's bytes.
                                while ((len = zipInputStream.read(buffer)) != -1) {
                                    targetFileOutputStream.write(buffer, 0, len);
                                }

                            } finally {
                                targetFileOutputStream.close();
                            }
                            zipInputStream.closeEntry();
                        }

                    }
                } finally {
                    // Streams are closed innermost first, each in its own finally, so an exception
                    // during extraction still closes the zip file.
                    zipInputStream.close();
                }
            } finally {
                bufferedInputStream.close();
            }
        } finally {
            fileInputStream.close();
        }

    }
}
