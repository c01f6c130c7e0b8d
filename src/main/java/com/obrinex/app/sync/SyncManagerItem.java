/*
 * Pairs a SyncAdapter with an integer priority and a numeric delay field.
 */
package com.obrinex.app.sync;

public class SyncManagerItem {
	
	SyncAdapter adapter;
	
	int priority;

	double delay;
	
	SyncManagerItem(SyncAdapter adapter, int priority) {
		this.adapter = adapter;
		this.priority = priority;
	}
	
}
