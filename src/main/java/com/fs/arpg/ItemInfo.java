package com.fs.arpg;

public final class ItemInfo {
	
	/**
	 * Resource name of the animation's data.
	 */
	public String name; //名字
	/**
	 * Id of the animation's sheet image.
	 */
	short imageId;
}
