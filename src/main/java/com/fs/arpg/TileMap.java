/*
 * Loads a map by name from a packed archive. A map holds two tile layers (ground and overlay),
 * each with its own image, plus placed sprites, per-tile walk flags and spawn points. render shows
 * a 176 x 220 window through a static off-screen ring buffer one tile larger each way. When the
 * view moves at most one tile along one axis, only the newly exposed column or row is redrawn. The
 * class also clamps actor moves against blocked tiles, maps tiles to DialogListeners, and saves or
 * restores those placements and entry points. A map must be loaded by the constructor or load
 * before render or moveAndCollide is called.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	// 地图数据缓冲区

	private int rows = 0, columns = 0, tileCount = 0;
	private Image groundImage;
	/**
	 * Each cell packs source tile column << 16 | source tile row << 8 | drawRegion transform,
	 * stored column-major.
	 */
	private int[] groundTiles;
	private Image overlayImage;
	private int[] overlayTiles;
	/**
	 * Per-tile flag: 3 blocks walking and 4 marks a spawn point. Tiles the file does not list stay
	 * 0.
	 */
	private byte[] walkFlags;
	/**
	 * Spawn tiles packed as tx << 16 | ty, in file order.
	 */
	private int[] spawnPoints;
	int pixelWidth, pixelHeight;

	public int mapId;

	/**
	 * Maps the key tx << 8 | ty to a DialogListener. loadMap recreates it empty each time.
	 */
	private ShortMap objects;



	// 以上是主要数据。下面是渲染相关的成员变量：
	private static boolean initialized = false;
	private static Graphics g;
	private static Image buffer;
	private static int bufferRows, bufferColumns, bufferWidth, bufferHeight;
	/**
	 * offsetX/offsetY are the buffer pixel where the ring currently starts, always a multiple of
	 * 16. subTileX/subTileY are the view's extra pixel shift past that start.
	 */
	private int offsetX, offsetY, subTileX, subTileY;
	private int lastViewX, lastViewY;
	/**
	 * columnOffsets[c] = c * rows, so a tile's array index is columnOffsets[tx] + ty.
	 */
	private short[] columnOffsets;
	private String name;

	public TileMap() {
	}

	public TileMap(String name) {
		this.name = name;
		// A non-numeric name throws NumberFormatException before any state is reset or loaded.
		mapId = Integer.parseInt(name);
		Game.screen.resetState();
		loadMap(name);
	}

	/**
	 * Entry arrays are fixed at 20 slots and never grown, so callers must keep entryCount at or
	 * below 20.
	 */
	private int[] entryData = new int[20];
	private byte[] entryFlags = new byte[20];
	private int entryCount;

	public final void addEntry(short x, short y, byte orient) {
		// Packs the position in one int; for example, x = 3 and y = 5 gives 0x00030005. y must not
		// be negative, or it sign-extends over the x half.
		entryData[entryCount] = x << 16 | y;
		entryFlags[entryCount] = orient;
		entryCount++;
	}

	private void readEntries(DataInputStream is) throws IOException {
		ResourceLoader rl = ResourceLoader.getInstance();
		// Replaces the entry list using the layout that save writes: a short count, then an int
		// position and an orientation byte per entry.
		entryCount = is.readShort();
		for (int i = 0; i < entryCount; i++) {
			int pos = is.readInt();
			byte orient = is.readByte();
			int x = (pos >> 16) & 0xFFFF;
			int y = (pos >> 00) & 0xFFFF;
			entryData[i] = pos;
			entryFlags[i] = orient;

			Sprite s = new Sprite();
			rl.loadSprite((short) 11, s);
			s.entry = (short) orient;
			s.x = x;
			s.y = y;
			s.refresh();
			// Each stored entry is also shown as a sprite of asset 11 facing orient, on the floor
			// queue.
			Game.groundLayer.insert(s);
		}
	}

	public final void putObject(DialogListener item, int x, int y) {
		// Takes tile coordinates, which must be below 256 to fit the key, whereas getObject takes
		// pixels. For example, pixel (40, 70) in getObject becomes tile (2, 4), key 0x0204, the
		// same key putObject(item, 2, 4) stores.
		objects.put((short) (x << 8 | y), item);
	}

	public final DialogListener getObject(int x, int y) {
		x = x >> 4;
		y = y >> 4;
		return (DialogListener) objects.get((short) (x << 8 | y));
	}

	private static ResourceArchive archive = new ResourceArchive("/map.idx",
			"/map.pkg");

	/**
	 * Any exception during loading is caught and discarded, which leaves whichever fields were
	 * already set.
	 */
	private void loadMap(String name) {
		try {
			DataInputStream input = archive.openStream(name);
			// A UTF string and one byte precede the column and row counts and are skipped.
			input.readUTF();
			input.read();

			columns = input.read() & 0xFF;
			rows = input.read() & 0xFF;
			columnOffsets = new short[columns];
			for (int i = 0; i < columns; i++)
				columnOffsets[i] = (short) (i * rows);

			tileCount = columns * rows;
			pixelWidth = columns << 4;
			pixelHeight = rows << 4;
			short id = input.readShort();
			Bootstrap b = Bootstrap.getInstance();
			groundImage = b.loadImage(id);

			groundTiles = new int[tileCount];
			readTiles(input, groundTiles);

			id = input.readShort();
			overlayImage = b.loadImage(id);
			Clock.sleep(30);

			overlayTiles = new int[tileCount];
			readTiles(input, overlayTiles);

			int spriteCount = input.readShort();
			ResourceLoader rl = ResourceLoader.getInstance();
			for (int i = 0; i < spriteCount; i++) {
				Sprite s = new Sprite();
				short assetId = input.readShort();
				Clock.sleep(30);
				rl.loadSprite(assetId, s);
				s.entry = input.readShort();
				s.refresh();

				int tx = input.read() & 0xFF;
				int ty = input.read() & 0xFF;
				// Sprites stand at the horizontal centre and bottom edge of their tile. For
				// example, tile (2, 3) gives x = 40 and y = 64.
				s.x = (short) ((tx << 4) + (16 >> 1));
				s.y = (short) ((ty + 1) << 4);

				// Layer byte 0, 1 or 2 selects the actor, top or floor queue; any other value
				// leaves the sprite in no list.
				switch (input.readByte()) {
				case 0:
					Game.actorLayer.insert(s);
					break;

				case 1:
					Game.effectLayer.insert(s);
					break;

				case 2:
					Game.groundLayer.insert(s);
					break;

				default:
					break;
				}
			}

			walkFlags = new byte[tileCount];
			// Walk flags arrive as a sparse list of (tx, ty, flag) triples.
			int flagCount = input.readShort();
			int sc=0;
			// Scratch space for as many spawn flags as there are flags.
			int spawns[] = new int[flagCount];
			for (int i = 0; i < flagCount; i++) {
				int tx = input.read() & 0xFF;
				int ty = input.read() & 0xFF;
				int index = columnOffsets[tx] + ty;
				walkFlags[index] = (byte) input.read();
				if (walkFlags[index] == 4) {
					spawns[sc++] = (tx << 16) | ty;
				}
			}
			// Trims the scratch array down to the sc spawns actually found.
			spawnPoints = new int[sc];
			System.arraycopy(spawns, 0, spawnPoints, 0, sc);


			objects = new ShortMap(20);

			// A trailing byte is read and ignored.
			input.read();
			try {
				input.close();
			} catch (Exception ex) {
			}

			// 初始化渲染相关成员：

			if (buffer == null) {
				// Sizes the buffer in whole tiles to cover 176 x 220 plus one spare tile each way.
				// 176 / 16 gives 11 columns and 220 / 16 rounds up to 14 rows, so the buffer is 12
				// x 15 tiles, which is 192 x 240 pixels.
				bufferColumns = (176 >> 4);
				if ((bufferColumns << 4) < 176)
					bufferColumns++;

				bufferRows = (220 >> 4);
				if ((bufferRows << 4) < 220)
					bufferRows++;

				bufferRows++;
				bufferColumns++;

				bufferWidth = (bufferColumns << 4);
				bufferHeight = (bufferRows << 4);
				buffer = Image.createImage(bufferWidth, bufferHeight);
				g = buffer.getGraphics();
			}

			// Forces the next render to redraw the whole buffer for this map.
			initialized = false;
			offsetX = 0;
			offsetY = 0;
		} catch (Exception ex) {
		}
	}

	/**
	 * Uses the same sizing as loadMap and does nothing once the shared buffer exists.
	 */
	public static void initBuffer() {
		if (buffer != null) {
			return;
		}

		bufferColumns = (176 >> 4);
		if ((bufferColumns << 4) < 176)
			bufferColumns++;

		bufferRows = (220 >> 4);
		if ((bufferRows << 4) < 220)
			bufferRows++;

		bufferRows++;
		bufferColumns++;

		bufferWidth = (bufferColumns << 4);
		bufferHeight = (bufferRows << 4);
		buffer = Image.createImage(bufferWidth, bufferHeight);
		g = buffer.getGraphics();
	}

	/**
	 * Drops this map's images and tile grids but keeps the shared buffer. unload also drops the
	 * buffer, so the next loadMap or initBuffer rebuilds it.
	 */
	final void release() {
		Bootstrap.getInstance().releaseImage(groundImage);
		Bootstrap.getInstance().releaseImage(overlayImage);
		groundImage = null;
		groundTiles = null;
		overlayImage = null;
		overlayTiles = null;
	}

	final void unload() {
		release();
		buffer = null;
	}

	private void readTiles(DataInputStream is, int[] grid) throws IOException {
		// Reads column by column, three unsigned bytes per tile, matching the column-major index.
		for (int j = 0; j < columns; j++) {
			for (int k = 0; k < rows; k++) {
				int x = is.read() & 0xff;
				int y = is.read() & 0xff;
				int r = is.read() & 0xff;
				grid[columnOffsets[j] + k] = (x << 16) | (y << 8) | r;
			}
		}
	}

	private void drawTile(Graphics g, int col, int row, int x, int y,
			Image image, int[] grid) {
		// Cells past the map's right or bottom edge are skipped and leave the buffer's old pixels.
		if (col >= columns || row >= rows) {
			return;
		}

		int index = columnOffsets[col] + row;
		int r = grid[index];
		int tx = (r >> 16) & 0xFF;
		int ty = (r >> 8) & 0xFF;

		// An empty cell (source column or row 255) is painted black only on the ground layer, so
		// an empty overlay cell shows the ground beneath it.
		if (tx == 255 || ty == 255) {
			if (grid == groundTiles) {
				g.setColor(0);
				g.fillRect(x, y, 16, 16);
			}
			return;
		}

		int transform = r & 0xFF;
		tx <<= 4;
		ty <<= 4;

		// The source region is clipped to the image edge when the image is not a whole number of
		// tiles.
		g.drawRegion(image, tx, ty, Math.min(16, image.getWidth() - tx),
				Math.min(16, image.getHeight() - ty), transform, x, y, 16 | 4);
	}

	private void drawLayers(Graphics g, int col, int row, int x, int y) {
		// Ground must be drawn before overlay so the overlay lands on top.
		drawTile(g, col, row, x, y, groundImage, groundTiles);
		drawTile(g, col, row, x, y, overlayImage, overlayTiles);
	}

	/**
	 * Redraws the whole buffer from the tile holding (x, y), placed at buffer origin, and stops at
	 * the map edge. The leftover shift becomes subTileX/subTileY; for example, x = 37 gives tile 2
	 * and subTileX = 5. The ring start returns to 0.
	 */
	private void recenter(int x, int y) {
		int tx = x >> 4;
		int ty = y >> 4;

		int bcdy = 0;
		for (int cdy = 0; cdy < bufferColumns && (cdy + tx < columns); cdy++) {
			int yy = 0;
			for (int cdx = 0; cdx < bufferRows && (cdx + ty < rows); cdx++) {
				drawLayers(g, cdy + tx, cdx + ty, bcdy, yy);
				yy += 16;
			}
			bcdy += 16;
		}

		subTileX = x - (tx << 4);
		subTileY = y - (ty << 4);

		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * Works from the change since the previous call. A diagonal move, or a jump of more than 16
	 * pixels on either axis, redraws everything. A single-axis step first tries to use the spare
	 * tile by shifting subTile. If that would leave the buffer, the ring start moves one tile with
	 * wraparound and only the exposed column or row is redrawn. The buffer is then copied out in
	 * up to four pieces to unwrap the ring.
	 */
	public final void render(Graphics graphics, int viewX, int viewY) {
		if (!initialized) {
			recenter(viewX, viewY);
			initialized = true;
		} else {
			int dtx = Math.abs(viewX - lastViewX);
			int dty = Math.abs(viewY - lastViewY);

			if (dtx != 0 && dty != 0) {
				recenter(viewX, viewY);
			} else if (dtx > 16 || dty > 16) {
				recenter(viewX, viewY);
			} else {
				if (dtx != 0 || dty != 0) {
					int ddx, ddy, bx, by, tx, ty, px, py;

					px = viewX;
					py = viewY;
					tx = px >> 4;
					ty = py >> 4;
					// bx and by are the map column and row at the view's right and bottom edges.
					bx = (px + 176) >> 4;
					by = (py + 220) >> 4;

					if (px > lastViewX) {
						ddx = (px - lastViewX);
						// The step fits while subTileX + ddx + 176 stays within the 192-pixel
						// buffer. For example, subTileX 10 plus ddx 4 gives 190, so only subTileX
						// changes.
						if ((subTileX + ddx + 176) <= bufferWidth) {
							subTileX += ddx;
						} else {
							// The ring start moves one tile right. The column at the old start
							// becomes the rightmost one and is redrawn with map column bx.
							int noffsetX = offsetX + 16;
							if (noffsetX >= bufferWidth) {
								noffsetX -= bufferWidth;
							}

							int noffsety = offsetX;
							int doy = (subTileY >> 4);
							int noy = (offsetY >> 4);
							int y = 0;
							int ub = bufferRows - noy;

							// Buffer rows above the ring's row start (noy) hold the map rows that
							// wrapped past the bottom, hence the + ub shift. The rest start at map
							// row ty - doy.
							for (int vy = 0; vy < noy; vy++) {
								drawLayers(g, bx, (vy + ty - doy) + ub,
										noffsety, y);
								y += 16;
							}

							ub = bufferRows - noy;
							int zb = ty - doy;

							for (int vy = 0; vy < ub; vy++) {
								drawLayers(g, bx, vy + zb, noffsety, y);
								y += 16;
							}

							// Keeps the leftover past one tile; for example, subTileX 14 plus ddx
							// 4 gives 2.
							subTileX = subTileX + ddx - 16;
							offsetX = noffsetX;
						}
					} else if (px < lastViewX) {
						ddx = (lastViewX - px);
						if ((subTileX - ddx) >= 0) {
							subTileX -= ddx;
						} else {
							// The ring start moves one tile left, and the new start column is
							// redrawn with map column tx.
							int noffsetX = offsetX - 16;
							if (noffsetX < 0) {
								noffsetX += bufferWidth;
							}

							int doy = (subTileY >> 4);
							int noffsetY = noffsetX;
							int noy = (offsetY >> 4);
							int y = 0;

							int vy = 0;
							int ub = bufferRows - noy;
							int zb = ty - doy;
							for (vy = 0; vy < noy; vy++) {
								drawLayers(g, tx, (vy + zb) + ub, noffsetY, y);
								y += 16;
							}

							// Unlike the right-move loop, this loop also stops at the map's last
							// row.
							for (vy = 0; vy < ub && (vy + zb) < rows; vy++) {
								drawLayers(g, tx, vy + zb, noffsetY, y);
								y += 16;
							}

							// For example, subTileX 2 minus ddx 4 plus 16 gives 14.
							subTileX = subTileX - ddx + 16;
							offsetX = noffsetX;
						}
					} else if (py < lastViewY) {
						ddy = (lastViewY - py);
						if ((subTileY - ddy) >= 0) {
							subTileY -= ddy;
						} else {
							// Works like the left move on the other axis: the new start row is
							// redrawn with map row ty.
							int noffsetY = offsetY - 16;
							if (noffsetY < 0) {
								noffsetY += bufferHeight;
							}

							int dox = (subTileX >> 4);
							int noffsetX = noffsetY;
							int nox = (offsetX >> 4);
							int x = 0;

							int ub = bufferColumns - nox;
							int zb = tx - dox;
							for (int vx = 0; vx < nox; vx++) {
								drawLayers(g, (vx + zb) + ub, ty, x, noffsetX);
								x += 16;
							}

							ub = bufferColumns - nox;
							zb = tx - dox;
							for (int vx = 0; vx < ub; vx++) {
								drawLayers(g, vx + zb, ty, x, noffsetX);
								x += 16;
							}
							subTileY = subTileY - ddy + 16;
							offsetY = noffsetY;
						}
					} else if (py > lastViewY) {
						ddy = (py - lastViewY);
						// The step fits while subTileY + ddy + 220 stays within the 240-pixel
						// buffer.
						if ((subTileY + ddy + 220) <= bufferHeight) {
							subTileY += ddy;
						} else {
							// The ring start moves one row down, and the old start row is redrawn
							// with map row by.
							int noffsetY = offsetY + 16;
							if (noffsetY >= bufferHeight) {
								noffsetY -= bufferHeight;
							}

							int noffsetX = offsetY;
							int dox = (subTileX >> 4);
							int nox = (offsetX >> 4);
							int x = 0;

							int ub = bufferColumns - nox;
							int zb = tx - dox;

							for (int vx = 0; vx < nox; vx++) {
								drawLayers(g, (vx + zb) + ub, by, x, noffsetX);
								x += 16;
							}
							ub = bufferColumns - nox;
							zb = tx - dox;
							for (int vx = 0; vx < ub; vx++) {
								drawLayers(g, vx + zb, by, x, noffsetX);
								x += 16;
							}

							subTileY = subTileY + ddy - 16;
							offsetY = noffsetY;
						}
					}
				}
			}
		}

		// Buffer pixel that maps to the view's top-left corner.
		int x = offsetX + subTileX;
		int y = offsetY + subTileY;

		// w and h are the parts before the buffer's right and bottom edges. The rest of the view
		// wraps to buffer column or row 0; for example, x = 180 gives w = 12 and a 164-pixel
		// wrapped strip.
		int w = bufferWidth - x;
		if (w > 176) {
			w = 176;
		}

		int h = bufferHeight - y;
		if (h > 220) {
			h = 220;
		}

		if (w > 0 && h > 0)
			GraphicsUtil.drawRegion(graphics, buffer, 0, 0, x, y, w, h);

		// 环形缓冲区回绕部分分块绘制
		int cw = w;
		int ch = 220 - h;

		if (cw > 0 && ch > 0)
			GraphicsUtil.drawRegion(graphics, buffer, 0, h, x, 0, cw, ch);

		cw = 176 - w;
		ch = h;

		if (cw > 0 && ch > 0) {
			GraphicsUtil.drawRegion(graphics, buffer, w, 0, 0, y, cw, ch);
		}

		ch = 220 - h;

		if (cw > 0 && ch > 0) {
			GraphicsUtil.drawRegion(graphics, buffer, w, h, 0, 0, cw, ch);
		}

		// Stored so the next call can compute the scroll delta.
		lastViewX = viewX;
		lastViewY = viewY;
	}

	/**
	 * Ignores any target outside the map in tiles. The chosen helper clamps only one axis, then
	 * stores the result in actor.targetX/targetY, which the layer update then reads. A direction
	 * outside 0-3 leaves the actor's previous target in place.
	 */
	public final void moveAndCollide(Actor2 actor, int direction, int fromX,
			int fromY, int toX, int toY, boolean forceX, boolean forceY) {

		// 先记住源格子坐标：
		int fromGridX = fromX >> 4;
		int fromGridY = fromY >> 4;

		// 目标格子坐标：
		int toGridX = toX >> 4;
		int toGridY = toY >> 4;

		// 保证角色只会移动到有效合法的位置上：
		if (toGridX >= 0 && toGridX < columns && toGridY >= 0 && toGridY < rows) {

		} else {
			return;
		}

		int chosenDir = direction;
		// A negative tolerance reverses the direction: up and down swap, and left and right swap.
		if (actor.tolerance < 0) {
			switch (direction) {
			case 0:
				chosenDir = 1;
				break;
			case 1:
				chosenDir = 0;
				break;
			case 2:
				chosenDir = 3;
				break;
			case 3:
				chosenDir = 2;
				break;
			}
		}

		switch (chosenDir) {
		case 0:
			toY = moveAsFarUp(actor, fromGridX, fromGridY, toX, toY);
			break;

		case 1:
			toY = moveAsFarDown(actor, fromGridX, fromGridY, toX, toY);
			break;

		case 2:
			toX = moveAsFarLeft(actor, fromGridX, fromGridY, toX, toY);
			break;

		case 3:
			toX = moveAsFarRight(actor, fromGridX, fromGridY, toX, toY);
			break;
		}

		int destTileX = actor.targetX;
		int destTileY = actor.targetY;
		// forceX moves the actor within the top queue and forceY within the floor queue; otherwise
		// the actor queue is updated only when the position changed.
		if (forceX) {
			Game.effectLayer.add(actor, destTileX, destTileY);
		} else if (forceY) {
			Game.groundLayer.add(actor, destTileX, destTileY);
		} else {
			// Compares the start pixel position with the clamped target.
			if (fromX != destTileX || fromY != destTileY) {
				Game.actorLayer.add(actor, destTileX, destTileY);
			}
		}
	}

	/**
	 * Steps up a tile at a time, at most |gridY - target row| + 1 times, while the tile above is
	 * walkable. y is then kept at least 4 pixels below the top of the last tile reached. For
	 * example, from row 5 toward y = 40 with row 3 blocked, it stops at row 4 and y becomes 68.
	 */
	private int moveAsFarUp(Actor2 actor, int gridX, int gridY, int toX, int toY) {
		int allowedRows = Math.abs(gridY - (toY >> 4)) + 1;
		int i;
		for (i = 0; i < allowedRows && isWalkable(gridX, gridY - 1); i++, gridY--) {

		}

		int minY = (gridY << 4) + 4;

		if (toY < minY) {
			toY = minY;
		}

		actor.targetX = toX;
		actor.targetY = toY;
		return toY;
	}

	/**
	 * Mirrors moveAsFarUp, but caps y at the last pixel row of the last tile reached; for example,
	 * row 2 gives a maximum of 47.
	 */
	private int moveAsFarDown(Actor2 actor, int gridX, int gridY, int toX, int toY) {

		int allowedRows = Math.abs(gridY - (toY >> 4)) + 1;
		int i;
		for (i = 0; i < allowedRows && isWalkable(gridX, gridY + 1); i++, gridY++) {

		}

		int maxY = ((gridY + 1) << 4) - 1;
		if (toY > maxY)
			toY = maxY;

		actor.targetX = toX;
		actor.targetY = toY;
		return toY;
	}

	/**
	 * Keeps x at least 5 pixels inside the left edge of the last reachable tile; for example, tile
	 * 3 gives 53.
	 */
	private int moveAsFarLeft(Actor2 actor, int gridX, int gridY, int toX, int toY) {
		int allowedCols = Math.abs(gridX - (toX >> 4)) + 1;
		int i;
		for (i = 0; i < allowedCols && isWalkable(gridX - 1, gridY); i++, gridX--) {

		}
		int minX = (gridX << 4) + 5;
		if (toX < minX) {
			toX = minX;
		}

		actor.targetX = toX;
		actor.targetY = toY;

		return toX;
	}

	/**
	 * Caps x 5 pixels inside the right edge of the last reachable tile; for example, tile 3 gives
	 * 59.
	 */
	private int moveAsFarRight(Actor2 actor, int gridX, int gridY, int toX, int toY) {
		int allowedCols = Math.abs(gridX - (toX >> 4)) + 1;
		int i;
		for (i = 0; i < allowedCols && isWalkable(gridX + 1, gridY); i++, gridX++) {

		}
		int maxX = ((gridX + 1) << 4) - 5;
		if (toX > maxX)
			toX = maxX;

		actor.targetX = toX;
		actor.targetY = toY;

		return toX;
	}

	public final boolean isWalkable(int tileX, int tileY) {
		// Tiles off the map count as blocked, and flag 3 is the only blocking value.
		if (tileX < 0 || tileY < 0 || tileX >= columns || tileY >= rows)
			return false;
		return walkFlags[columnOffsets[tileX] + tileY] == 3 ? false : true;
	}

	/**
	 * Writes, in order, the name, mapId as a short, the object count, each key with its listener's
	 * script name, and then the entry list. load reads the same layout.
	 */
	public final void save(DataOutputStream os) throws IOException {
		os.writeUTF(name);
		os.writeShort(mapId);

		final int total = objects.size();
		os.writeShort(total);

		for (int i = 0; i < total; i++) {
			os.writeShort(objects.keyAt(i));
			os.writeUTF(((DialogListener) objects.valueAt(i)).scriptName);
		}
		os.writeShort(entryCount);
		for (int i = 0; i < entryCount; i++) {
			os.writeInt(entryData[i]);
			os.writeByte(entryFlags[i]);
		}
	}

	public final void load(DataInputStream is) throws IOException {
		this.name = is.readUTF();
		this.mapId = is.readShort();
		// loadMap runs first because it recreates objects, which is then cleared and refilled.
		// Listeners that share a script name share one DialogListener instance.
		loadMap(name);
		objects.clear();
		Hashtable scriptCache = new Hashtable();
		int total = is.readShort();
		for (int i = 0; i < total; i++) {
			short location = is.readShort();
			String scriptName = is.readUTF();
			DialogListener listener = (DialogListener) scriptCache
					.get(scriptName);
			if (listener == null) {
				listener = new DialogListener(scriptName);
				scriptCache.put(scriptName, listener);
			}
			objects.put(location, listener);
		}
		readEntries(is);
	}
}
