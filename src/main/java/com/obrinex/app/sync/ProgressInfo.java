package com.obrinex.app.sync;

/**
 * Count is optional and stays null when the name-only constructor is used. Progress starts at 0.
 */
public class ProgressInfo {
	
	private final String itemName;
	
	private final Integer count;
	
	private int progress = 0;
	
	ProgressInfo(String itemName, Integer count) {
		this.itemName = itemName;
		this.count = count;
	}
	
	ProgressInfo(String itemName) {
		this(itemName, null);
	}
	
	public int getProgress() {
		return this.progress;
	}
	
	/**
	 * Sets percents of progress
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	/**
	 * Gets understandable count of current progress
	 * Example: count of records loaded
	 */
	public Integer getCount() {
		return this.count;
	}
	
	/**
	 * Gets understandable item to show in progress
	 */
	public String getItemName() {
		return this.itemName;
	}
	
}
