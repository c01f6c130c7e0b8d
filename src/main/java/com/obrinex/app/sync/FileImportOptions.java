/*
 * Immutable settings for importing files of one column, made through Builder. The column name is
 * required by the builder's constructor, the page size defaults to 5, and naming files by record
 * id is off by default.
 */
package com.obrinex.app.sync;

public class FileImportOptions {
	private final int pageSize;
	private final boolean useRecordIdAsFileName;
	private final String columnName;

	private FileImportOptions(Builder builder) {
		pageSize = builder.pageSize;
		useRecordIdAsFileName = builder.useRecordIdAsFileName;
		columnName = builder.columnName;
	}

	public int getPageSize() {
		return pageSize;
	}

	public boolean isUseRecordIdAsFileName() {
		return useRecordIdAsFileName;
	}

	public String getColumnName() {
		return columnName;
	}

	public static class Builder {
		/**
		 * The page size is stored as given, with no check for zero or negative values.
		 */
		private int pageSize = 5;
		private boolean useRecordIdAsFileName = false;
		private String columnName;

		public Builder(String columnName) {
			this.columnName = columnName;
		}

		public Builder setPageSize(int pageSize) {
			this.pageSize = pageSize;
			return this;
		}

		public Builder setUseRecordIdAsFileName(boolean useRecordIdAsFileName) {
			this.useRecordIdAsFileName = useRecordIdAsFileName;
			return this;
		}

		public FileImportOptions build() {
			return new FileImportOptions(this);
		}
	}
}
