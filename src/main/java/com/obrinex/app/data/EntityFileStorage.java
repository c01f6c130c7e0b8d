/*
 * Resolves a local file for an entity record. It looks up a cached path through EntityFileCache
 * and, when none is found, downloads the file with FileLoader into a folder named after the
 * record's id. It then records the relative path in the cache and, if a path column is set, writes
 * that path into the record's own table. Results arrive through a FileDownloadHandler, and get
 * wraps that callback flow into a blocking call.
 */
package com.obrinex.app.data;

import com.obrinex.app.SystemPaths;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.db.SQLiteQueryBuilder;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.fs.FSUtils;
import com.obrinex.core.fs.FileDownloadData;
import com.obrinex.core.fs.FileDownloadHandler;
import com.obrinex.core.fs.FileLoader;
import com.obrinex.core.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class EntityFileStorage {

    private Entity record;
    private String entityFilePathColumn;
    /**
     * When true, the file is named by the record id plus the display value's extension instead of
     * by the display value itself.
     */
    private boolean useRecordIdAsFileName = false;
    /**
     * Upper bound for the saved file name, with the dot and extension counted.
     */
    private final int FILE_NAME_LENGTH_LIMIT = 50;

    public EntityFileStorage(Entity record) {
        if (record == null)
            throw new IllegalStateException("Entity file record path must be specified");
        this.record = record;
    }

    public void setUseRecordIdAsFileName(boolean useRecordIdAsFileName){
        this.useRecordIdAsFileName = useRecordIdAsFileName;
    }

    /**
     * Optional: while null, a download updates only the cache table, not the record's own table.
     */
    public void setEntityFilePathColumn(String entityFilePathColumn){
        this.entityFilePathColumn = entityFilePathColumn;
    }

    /**
     * Blocks on the latch until the handler fires, then rethrows the reported failure or returns
     * the absolute path. It passes false, so any cached file is accepted even if the record was
     * modified after caching.
     */
    public String get() throws Exception {
        final AtomicReference<String> filePathReference = new AtomicReference<String>();
        final AtomicReference<Exception> exceptionReference = new AtomicReference<Exception>();
        final CountDownLatch latch = new CountDownLatch(1);
        downloadIfNeeded(new FileDownloadHandler() {
            @Override
            public void onSuccess(String path) {
                filePathReference.set(path);
                latch.countDown();
            }

            @Override
            public void onFailure(Exception e) {
                exceptionReference.set(e);
                latch.countDown();
            }
        }, false);
        // On a cache hit the handler already ran synchronously and the count is zero, so await
        // returns at once.
        latch.await();
        Exception exception = exceptionReference.get();
        if (exception != null) {
            throw exception;
        }
        return filePathReference.get();
    }

    /**
     * Returns the path as stored in the cache, not made absolute. Returns null when nothing is
     * cached or when the lookup throws, which is logged.
     */
    public String tryGetPath(boolean setModifyByFilter) {
        try {
            return EntityFileCache.tryGetPath(record, setModifyByFilter);
        } catch (Exception e) {
            Logger.getInstance().error(e);
            return null;
        }
    }

    /**
     * The public overload always applies the ModifiedOn filter, so a record edited after caching
     * is downloaded again.
     */
    public void downloadIfNeeded(final FileDownloadHandler handler) throws Exception {
        this.downloadIfNeeded(handler, true);
    }

    private void downloadIfNeeded(final FileDownloadHandler handler, boolean setModifyByFilter) throws Exception {
        // A hit is reported as an absolute path built from the stored relative one; a miss starts
        // the download.
        String cachedPath = EntityFileCache.tryGetPath(record, setModifyByFilter);
        if (cachedPath != null) {
            String absolutePath = FSUtils.getAbsolutePath(cachedPath);
            handler.onSuccess(absolutePath);
        } else {
            download(handler);
        }
    }

    private void download (final FileDownloadHandler handler) {
        String entityId = record.getPrimaryValue();
        String entityFileName = normalizeFileName(getFileName());
        String rootFolder = SystemPaths.getDownloadDirectoryPath();
        String entityFolder = FSUtils.combinePath(rootFolder, entityId);
        // Creates the per-record folder, and any missing parents, before the loader writes into
        // it.
        new File(entityFolder).mkdirs();
        String filePath = FSUtils.combinePath(entityFolder, entityFileName);
        String entityName = record.getSchemaName();
        EntitySchemaInfo schemaInfo = new EntitySchemaInfo();
        String schemaUId;
        // The schema UId lookup reads the remote source in online mode. A failure there reaches
        // the handler instead of being thrown.
        try {
            schemaUId = schemaInfo.getUIdByName(entityName);
        } catch (Exception e) {
            handler.onFailure(e);
            return;
        }
        FileDownloadData downloadData = new FileDownloadData(schemaUId, entityId,filePath);
        FileLoader fileLoader = new FileLoader();
        fileLoader.download(downloadData, new FileDownloadHandler() {
            @Override
            public void onSuccess(String path) {
                // The cache row and optional column update happen before the caller's onSuccess. A
                // failure in either step is reported as onFailure even though the file was already
                // saved.
                try {
                    String relativeFilePath = FSUtils.getRelativePath(path);
                    EntityFileCache.add(record, relativeFilePath);
                    if (entityFilePathColumn != null) {
                        updateBinaryColumn(relativeFilePath);
                    }
                    handler.onSuccess(path);
                } catch (Exception e) {
                    handler.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                handler.onFailure(e);
            }
        });
    }

    private String normalizeFileName (String fileName) {
        // Strips backslash, slash, ; ? : @ = & * < > and |, then turns double quotes into single
        // quotes. For example, a:b/c"d.pdf becomes abc'd.pdf.
        String notAllowedSymbolPattern = "[\\\\/;?:@=&*<>|]+";
        fileName = fileName.replaceAll(notAllowedSymbolPattern, "").replaceAll("\"", "'");
        return trimFileNameIfNeeded(fileName);
    }

    private String trimFileNameIfNeeded (String fileName) {
        // Example: a 60-character name ending in .pdf keeps its first 46 characters plus .pdf,
        // which is exactly 50.
        if (fileName.length() > FILE_NAME_LENGTH_LIMIT) {
            String extension = FilenameUtils.getExtension(fileName);
            if (!extension.isEmpty()) {
                // Capping the extension at 49 leaves a base length of 50 - 49 - 1 = 0 at worst, so
                // the substring end never goes negative.
                int maxExtensionLength = 49;
                extension = extension.substring(0,Math.min(maxExtensionLength, extension.length()));
                // The length limit includes the extension and the dot.
                return (fileName.substring(0, FILE_NAME_LENGTH_LIMIT - extension.length() - 1) + "." + extension);
            } else {
                // Without an extension, the name is simply cut to its first 50 characters.
                return fileName.substring(0, FILE_NAME_LENGTH_LIMIT);
            }
        } else
            return fileName;
    }

    private String getFileName() {
        String fileName = this.record.getPrimaryDisplayValue();
        String recordId = this.record.getPrimaryValue();
        // An empty display value falls back to the bare record id, with no extension.
        if (StringUtils.isEmpty(fileName)) {
            return recordId;
        } else {
            // With the id option, only the display value's extension is kept. For example,
            // report.docx with id 42 gives 42.docx.
            return (this.useRecordIdAsFileName) ? recordId+"."+FilenameUtils.getExtension(fileName) : fileName;
        }
    }

    /**
     * Writes the relative path into the configured column of the record's own row, matched by its
     * primary column value, through a raw UPDATE statement.
     */
    private void updateBinaryColumn(String pathValue) throws Exception {
        String primaryColumnName = record.getEntitySchema().getPrimaryColumnName();
        String primaryColumnValue = record.getPrimaryValue();

        Map<String, Object> values = new HashMap<>();
        values.put(this.entityFilePathColumn, pathValue);
        // Quotes are doubled so the value stays a single SQL literal.
        String whereCondition = "[" + primaryColumnName + "]='" + primaryColumnValue.replace("'", "''") + "'";
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(this.record.getSchemaName());
        String sql = builder.buildUpdate(values, whereCondition);
        DBEngineManager.getInstance().executeChange(sql);
    }
}
