package com.fs.arpg;

public final class ItemInfo {
	
	/**
	 * Display name of the entry.
	 */
	public String name; //名字
	/**
	 * Rank value used for ordering.
	 */
	short rank; //排名
}
