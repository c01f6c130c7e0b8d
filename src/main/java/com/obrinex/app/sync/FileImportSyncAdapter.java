/*
 * Downloads the files referenced by a list of records, one page at a time: each page starts one
 * download per record and waits on a latch until every callback has reported. After each page it
 * either throws the first recorded failure, stops if the adapter state is STOPPED, or recurses
 * into the next page until the page count is reached. The records and the import options must both
 * be set before the sync starts, since startSync rejects a null value for either.
 */
package com.obrinex.app.sync;

import com.obrinex.app.data.EntityFileStorage;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.fs.FileDownloadHandler;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class FileImportSyncAdapter extends SyncAdapter<ImportSyncHandler>{

	/**
	 * Stays null until setRecords is called; startSync throws IllegalStateException while it is
	 * null.
	 */
	private List<Entity> records = null;
	private FileImportOptions importOptions;

	/**
	 * creates new instance of {@code FileImportSyncAdapter}
	 *
	 * @param importOptions file import options
	 */
	public FileImportSyncAdapter(FileImportOptions importOptions) {
		this.importOptions = importOptions;
	}

	/**
	 * Handles page pageIndex and then recurses into the next page, so a page's downloads all
	 * finish before the next page begins.
	 */
	private void downloadBatch(final int pageIndex) throws Exception{

		final AtomicReference<Exception> exception = new AtomicReference<>();

		int pageSize = importOptions.getPageSize();
		int startIndex = pageIndex * pageSize;
		// For example, 25 records with a page size of 10 give page 2 the range 20 to 30, which is
		// clamped to 25, so that page makes 5 downloads.
		int endIndex = startIndex + pageSize;

		if (endIndex > records.size()){
			endIndex = records.size();
		}

		CountDownLatch countDownLatch;
		int iterationsCount = endIndex - startIndex;
		final AtomicBoolean hasNextBatch = new AtomicBoolean(true);

		// An empty record list gives a count of zero, so await returns at once and no download is
		// made.
		countDownLatch = new CountDownLatch(iterationsCount);

		Entity entity;
		for (; startIndex < endIndex; startIndex++){
			entity = records.get(startIndex);
			EntityFileStorage entityFileStorage = new EntityFileStorage(entity);
			entityFileStorage.setEntityFilePathColumn(importOptions.getColumnName());
			entityFileStorage.setUseRecordIdAsFileName(importOptions.isUseRecordIdAsFileName());

			entityFileStorage.downloadIfNeeded(new FileDownloadHandler() {
				@Override
				public void onSuccess(String filePath) {
					countDownLatch.countDown();
				}

				@Override
				public void onFailure(Exception e) {
					// A later failure in the same page overwrites an earlier one, so only the last
					// stored exception is thrown.
					exception.set(e);
					hasNextBatch.set(false);
					countDownLatch.countDown();
				}
			});

		}

		// Blocks the calling thread until each callback for this page has counted down, whether it
		// succeeded or failed.
		countDownLatch.await();

		if (exception.get() != null){
			throw exception.get();
		}

		// Stopping is only noticed between pages, so downloads already started for the current
		// page still run to completion.
		if (isStateEqual(SyncState.STOPPED)){
			return;
		}

		int nextPageIndex = pageIndex + 1;

		if (hasNextBatch.get() && nextPageIndex < getPagesCount()){
			downloadBatch(nextPageIndex);
		}

	}

	private int getPagesCount(){
		double recordsCount = records.size();
		double pageSize = importOptions.getPageSize();
		// The page count is rounded up so that a partial last page still counts: 25 records with a
		// page size of 10 give ceil(2.5) = 3 pages.
		double pagesCount = Math.ceil(recordsCount / pageSize);
		return (int)pagesCount;
	}

	/**
	 * Sets records, which contains paths to files, which are need be downloaded
	 *
	 * @param records list of entities to be imported
	 */
	public void setRecords(List<Entity> records) {
		this.records = records;
	}

	@Override
	protected void startSync() throws SynchronizationException{

		if (records == null){
			throw new IllegalStateException("There is no record for import");
		}

		if (importOptions == null){
			throw new IllegalStateException("Import options are not specified");
		}

		try {
			// Page 0 starts the recursive chain; any exception from it is wrapped in a
			// SynchronizationException.
			downloadBatch(0);
		} catch (Exception e) {
			throw new SynchronizationException(e);
		}

	}

}
