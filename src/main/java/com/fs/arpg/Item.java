/*
 * Holds one item record read from a binary stream: type, name, description, quality, price,
 * required level, an opaque data block and an optional icon rectangle. getPrice replaces the
 * stored price for four stone types using purchase counters and a half-price flag in Item2. draw
 * blits the item's icon rectangle from one image that every Item shares.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Item {
	public short typeId;
	public char[] description;
	public int quality;
	public byte kind;
	public int requiredLevel;
	char[] name;
	byte[] data;
	static Image icon;
	private int srcX, srcY, srcWidth, srcHeight, price;

	public Item() {
		typeId = 0;
		kind = 0;
	}

	/**
	 * Types 18 and 19 are priced by tier (5000, 10000, 20000) and types 20 and 21 by level (level
	 * 3 gives 500). Other types, and tiers outside 0-2, keep the last stored price. Prices halve
	 * when Item2.loaded is set, so 5000 becomes 2500.
	 */
	public final int getPrice() {
		switch (typeId) {
		case 18:
			switch (Item2.hpStoneBought) {
			case 0:
				price = 5000;
				break;

			case 1:
				price = 10000;
				break;

			case 2:
				price = 20000;
				break;
			}
			break;

		case 19:
			switch (Item2.mpStoneBought) {
			case 0:
				price = 5000;
				break;

			case 1:
				price = 10000;
				break;

			case 2:
				price = 20000;
				break;
			}
			break;

		case 20:
			price = 200 + Item2.atkStoneBought * 100;
			break;

		case 21:
			price = 200 + Item2.defStoneBought * 100;
			break;
		}

		if (Item2.loaded)
			return price >> 1;
		else
			return price;
	}

	public final void read(DataInputStream is) throws IOException {
		// Fields are read in a fixed order: short type id, two UTF strings, quality byte, unsigned
		// 16-bit price, level byte, short-length data block, then a flag and an optional icon
		// record.
		typeId = is.readShort();
		name = is.readUTF().toCharArray();
		description = is.readUTF().toCharArray();
		quality = is.read();

		// Masking keeps prices above 32767 positive, so a stored short of -1 reads as 65535.
		price = is.readShort() & 0xFFFF;
		requiredLevel = is.read();
		data = new byte[is.readShort()];
		is.readFully(data);

		boolean hasIcon = is.readBoolean();
		if (hasIcon) {
			short assetId = is.readShort();
			// The icon image is static, so only the first item that has an icon loads its asset.
			// Later items read their asset id and ignore it, but still keep their own source
			// rectangle.
			if (icon == null)
				icon = Bootstrap.getInstance().loadImage(assetId);
			srcX = is.readShort();
			srcY = is.readShort();
			srcWidth = is.readShort();
			srcHeight = is.readShort();
		}
	}

	public final void draw(Graphics g, int x, int y) {
		if (icon == null) {
			return;
		}

		// Anchor 16 | 4 is TOP | LEFT, so (x, y) is the icon's top-left corner.
		GraphicsUtil.drawTransformed(g, icon, srcX, srcY, srcWidth, srcHeight, 0, x, y, 16 | 4);
	}
}
