package com.obrinex.app.sync;

import com.obrinex.core.data.query.QueryFilter;

import java.util.List;

/**
 * Defines settings for importing specified entity
 */
public class ImportOptions {

	/**
	 * The cap is applied only in getPageSize. The stored value keeps whatever the builder was
	 * given.
	 */
	private static final int MAX_PAGE_SIZE = 2500;

	private final int pageSize;

	private final int pagesCount;

	private final boolean useSkipToken;

	private final ImportSaveStrategy saveStrategy;

	private final String entityName;

	private final boolean updateLastSyncDate;

	private final boolean collectImportData;

	private final String lastSyncDateKey;

	private final List<String> columns;

	private final QueryFilter filters;

	private final FileImportOptions fileImportOptions;

	/**
	 * When null, ImportSyncAdapter may import this entity in parallel. When set, the entity is
	 * imported in sequence.
	 */
	private final Integer position;

	/**
	 * creates new instance of {@code ImportOptions} using the builder
	 *
	 * @param builder entity import options builder
	 */
	private ImportOptions(Builder builder) {
		// References are copied, not contents. Later changes to the columns list given to the
		// builder show through here.
		this.pageSize = builder.pageSize;
		this.pagesCount = builder.pagesCount;
		this.useSkipToken = builder.useSkipToken;
		this.saveStrategy = builder.saveStrategy;
		this.entityName = builder.entityName;
		this.updateLastSyncDate = builder.updateLastSyncDate;
		this.collectImportData = builder.collectImportData;
		this.lastSyncDateKey = builder.lastSyncDateKey;
		this.columns = builder.columns;
		this.filters = builder.filters;
		this.fileImportOptions = builder.fileImportOptions;
		this.position = builder.position;
	}

	/**
	 * Gets count of rows for one request during import
	 *
	 * @return rows count for import iteration
	 */
	public int getPageSize() {
		// Example: a stored page size of 5000 is reported as 2500. Zero or negative values pass
		// through unchanged.
		if(pageSize > MAX_PAGE_SIZE){
			return MAX_PAGE_SIZE;
		}
		return pageSize;
	}

	/**
	 * Gets count pages(requests) during import of one entity
	 *
	 * @return pages count for import iteration
	 */
	public int getPagesCount() {
		// Unlike the page size, this value is not capped.
		return pagesCount;
	}

	/**
	 * Checks whether to use $skipToken and $nextLink or $skip instead of it during import of one entity
	 *
	 * @return true - use $skipToken and $nextLink, false - use $skip
	 */
	public boolean isUseSkipToken() {
		return useSkipToken;
	}

	/**
	 * Gets import save strategy
	 *
	 * @return import save strategy
	 */
	public ImportSaveStrategy getSaveStrategy() {
		return saveStrategy;
	}

	/**
	 * Gets import entity name
	 *
	 * @return import entity name
	 */
	public String getEntityName(){
		return entityName;
	}

	/**
	 * Gets flag which determines whether to update last sync date
	 *
	 * @return update last sync date state
	 */
	public boolean isUpdateLastSyncDate(){
		return updateLastSyncDate;
	}

	/**
	 * Gets flag which determines whether to collect imported record ids
	 *
	 * @return collect import data state
	 */
	public boolean collectImportData(){
		return collectImportData;
	}

	/**
	 * Gets last sync date key
	 *
	 * @return last sync date key
	 */
	public String getLastSyncDateKey() {
		return lastSyncDateKey;
	}

	/**
	 * Gets columns list
	 *
	 * @return list of columns
	 */
	public List<String> getColumns() {
		return columns;
	}

	/**
	 * Gets filters
	 *
	 * @return filters
	 */
	public QueryFilter getFilters() {
		return filters;
	}

	/**
	 * Gets options that determines how files will be imported
	 *
	 * @return file import options
	 */
	public FileImportOptions getFileImportOptions() {
		return fileImportOptions;
	}

	/**
	 * Gets entity position in import queue
	 *
	 * @return entity import position
	 */
	public Integer getPosition() {
		return position;
	}

	/**
	 * create a new instance of {@code Builder} from the fields of the current instance
	 *
	 * @return entity import options builder
	 */
	public Builder cloneBuilder() {
		// The raw page size is copied, so a value above the cap stays above it in the clone and is
		// capped again on read.
		return new Builder()
				.setPageSize(pageSize)
				.setPagesCount(pagesCount)
				.setUseSkipToken(useSkipToken)
				.setSaveStrategy(saveStrategy)
				.setEntityName(entityName)
				.setUpdateLastSyncDate(updateLastSyncDate)
				.setCollectImportData(collectImportData)
				.setLastSyncDateKey(lastSyncDateKey)
				.setColumns(columns)
				.setFilters(filters)
				.setFileImportOptions(fileImportOptions)
				.setPosition(position);
	}

	/**
	 * The builder for {@code ImportOptions}
	 */
	public static class Builder{

		/**
		 * Defaults: 1000 rows per page, 5 pages, $skip paging, and no last-sync-date update.
		 */
		private int pageSize = 1000;

		private int pagesCount = 5;

		private boolean useSkipToken = false;

		private ImportSaveStrategy saveStrategy = ImportSaveStrategy.DEFAULT;

		private String entityName = null;

		private boolean updateLastSyncDate = false;

		private boolean collectImportData = false;

		private String lastSyncDateKey = null;

		private List<String> columns = null;

		private QueryFilter filters = null;

		private FileImportOptions fileImportOptions = null;

		private Integer position = null;

		/**
		 * Specifies pageSize value and returns builder
		 *
		 * @param pageSize count of rows for one request during import
		 * @return builder
		 */
		public Builder setPageSize(int pageSize){
			// No validation is done here. Any value, including zero or a negative one, is stored.
			this.pageSize = pageSize;
			return this;
		}

		/**
		 * Specifies pagesCount value and returns builder
		 *
		 * @param pagesCount count pages(requests) during import
		 * @return builder
		 */
		public Builder setPagesCount(int pagesCount){
			this.pagesCount = pagesCount;
			return this;
		}

		/**
		 * Specifies useSkipToken value and returns builder
		 *
		 * @param useSkipToken determines whether to use $skipToken and $nextLink or $skip instead of it
		 * @return builder
		 */
		public Builder setUseSkipToken(boolean useSkipToken){
			this.useSkipToken = useSkipToken;
			return this;
		}

		/**
		 * Specifies saveStrategy value and returns builder
		 *
		 * @param saveStrategy import save strategy
		 * @return builder
		 */
		public Builder setSaveStrategy(ImportSaveStrategy saveStrategy){
			this.saveStrategy = saveStrategy;
			return this;
		}

		/**
		 * Specifies entityName value and returns builder
		 *
		 * @param entityName import entity name
		 * @return builder
		 */
		public Builder setEntityName(String entityName){
			this.entityName = entityName;
			return this;
		}

		/**
		 * Specifies updateLastSyncDate value and returns builder
		 *
		 * @param updateLastSyncDate determines whether update last sync date
		 * @return builder
		 */
		public Builder setUpdateLastSyncDate(boolean updateLastSyncDate){
			this.updateLastSyncDate = updateLastSyncDate;
			return this;
		}

		/**
		 * Specifies lastSyncDateKey value and returns builder
		 *
		 * @param lastSyncDateKey key in sync table which contains last sync date
		 * @return builder
		 */
		public Builder setLastSyncDateKey(String lastSyncDateKey){
			this.lastSyncDateKey = lastSyncDateKey;
			return this;
		}

		/**
		 * Specifies collectImportData value and returns builder
		 *
		 * @param collectImportData determines whether to collect imported record ids
		 *
		 * @return builder
		 */
		public Builder setCollectImportData(boolean collectImportData){
			this.collectImportData = collectImportData;
			return this;
		}

		/**
		 * Specifies columns names that should be imported
		 *
		 * @param columns columns names
		 *
		 * @return builder
		 */
		public Builder setColumns(List<String> columns){
			this.columns = columns;
			return this;
		}

		/**
		 * Specifies additional filter
		 *
		 * @param filters filters
		 *
		 * @return builder
		 */
		public Builder setFilters(QueryFilter filters){
			this.filters = filters;
			return this;
		}

		/**
		 * Specifies options that determines how files will be imported
		 *
		 * @param fileImportOptions file import options
		 *
		 * @return builder
		 */
		public Builder setFileImportOptions(FileImportOptions fileImportOptions){
			this.fileImportOptions = fileImportOptions;
			return this;
		}

		/**
		 * Specifies entity position in import queue
		 *
		 * @param position entity position value
		 *
		 * @return builder
		 */
		public Builder setPosition(Integer position) {
			this.position = position;
			return this;
		}

		/**
		 * builds new {@code ImportOptions} instance
		 *
		 * @return entity import options
		 */
		public ImportOptions build(){
			// Can be called more than once. Each instance takes the current builder values and
			// shares the same columns list and filter objects.
			return new ImportOptions(this);
		}
	}

}
