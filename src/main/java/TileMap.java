/*
 * Loads a stage's tile grid from a resource file, answers walkability and box-collision queries
 * against it, and draws the visible part through an off-screen image used as a wrapping ring.
 * loadStage drops the old data, reads the map with loadMap, sets the area name and door table,
 * then centers the view on the player. paint calls renderView, which redraws into the ring either
 * the whole view after a load or only the columns and rows that scrolled in, then copies the ring
 * to the screen in up to four pieces. The scroll position and view size are static, so every
 * instance shares them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * Stage number that also names the resource: loadStage(12) reads "12.dat".
	 */
	byte stageId;
	byte mode;
	byte[] tiles;
	static final int ORIGIN = 0;
	/**
	 * Loaded once in the constructor and never reloaded, so zeros written by unlockDoors persist
	 * across stage loads; rows up to index 20 and column 9 must exist for the stages that reach
	 * them.
	 */
	short[][] doorSpots;
	short[][] people;
	static int scrollX;
	static int scrollY;
	static int viewWidth;
	static int viewHeight;
	String[] labels;
	/**
	 * Map size in tiles, index 0 columns and index 1 rows; tileAt uses the row count as the column
	 * stride.
	 */
	int[] mapSize;
	/**
	 * Static and assigned by both createBuffer (16) and loadMap (from the file), so the value in
	 * effect is whichever ran last.
	 */
	static byte tileWidth = 24;
	static byte tileHeight = 24;
	int frameCount;
	short collideX;
	short collideY;
	/**
	 * One word per loaded entry, indexed by the low six bits of a tile; isWalkable tests flag 0 of
	 * it through Painter.hasFlag.
	 */
	short[] tileTypes;
	String areaName;
	public static GameScreen game;
	/**
	 * Ring image: a tile at map pixel (x, y) is kept at (x mod bufferWidth, y mod bufferHeight).
	 */
	Image buffer;
	int bufferWidth;
	int bufferHeight;
	/**
	 * When true, the next renderView draws every tile in view instead of only new edges; loadStage
	 * and the first createBuffer set it.
	 */
	boolean dirty;

	/**
	 * Column and row range last drawn into the ring; renderView compares it with the current range
	 * to find the edges to redraw.
	 */
	int cachedStartX;
	int cachedStartY;
	int cachedEndX;
	int cachedEndY;

	public void unload() {
		tiles = null;
		people = null;
		System.gc();
	}

	/**
	 * The view size must be stored before createBuffer, which sizes the ring from it.
	 */
	public TileMap(int width, int height, GameScreen screen) {
		frameCount = 0;
		mapSize = new int[2];
		viewWidth = width;
		viewHeight = height;
		setScroll(ORIGIN, ORIGIN);
		createBuffer();
		game = screen;
		doorSpots = GameScreen.loadShortTable("door.dat");
	}

	public static void setScroll(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	/**
	 * The player must already stand in the new stage, since centerView focuses on the player's
	 * current horizontal centre and top edge.
	 */
	public void loadStage(int id) {
		stageId = (byte) id;
		dirty = true;
		unload();
		loadMap(new StringBuffer().append(stageId).append(".dat").toString());
		// Runs after loadMap because it receives the labels array that loadMap fills.
		Painter.loadImages(labels, 1);
		areaName = lookupAreaName(stageId);
		// unload() nulls people, so stage 0 rebuilds its marker list on every load; other
		// stages keep it null.
		if (stageId == 0) {
			people = new short[][] { { 109, 189, 0 }, { 113, 318, 1 }, { 205, 315, 2 }, { 292, 202, 3 },
					{ 244, 202, 4 }, { 300, 300, 5 }, { 50, 106, 6 } };
		}

		unlockDoors();
		centerView(game.player.posX + game.player.width / 2, game.player.posY);
	}

	/**
	 * Returns at once when GameScreen.isValid0() is true. Otherwise the thresholds add up: at
	 * stage 8 rows 0, 6 and 1 are cleared while row 13 waits for stage 14, and nothing here sets
	 * field 9 back.
	 */
	public void unlockDoors() {
		if (GameScreen.isValid0()) {
			return;
		}

		// clear field 9 of the door entries reached by the current stage
		if (game.stage >= 1) {
			doorSpots[0][9] = 0;
		}
		if (game.stage >= 5) {
			doorSpots[6][9] = 0;
		}
		if (game.stage >= 8) {
			doorSpots[1][9] = 0;
		}
		if (game.stage >= 14) {
			doorSpots[13][9] = 0;
		}
		if (game.stage >= 17) {
			doorSpots[2][9] = 0;
		}
		if (game.stage >= 20) {
			doorSpots[20][9] = 0;
		}

	}

	/**
	 * Ids with no case, such as 13, return the initial empty name.
	 */
	private String lookupAreaName(int id) {
		String name = "";
		switch (id) {
		case 0:
			name = "\u90aa\u738b\u5893";
			break;
		case 10:
			name = "\u57ce\u5357";
			break;
		case 11:
			name = "\u57ce\u5357\u6811\u6797";
			break;
		case 12:
			name = "\u677e\u98ce\u8c37";
			break;
		case 20:
			name = "\u57ce\u4e1c";
			break;
		case 21:
			name = "\u9ab7\u9ac5\u6d1e1";
			break;
		case 22:
			name = "\u9ab7\u9ac5\u6d1e2";
			break;
		case 23:
			name = "\u9ab7\u9ac5\u6d1e\u5e95";
			break;
		case 30:
			name = "\u57ce\u5317";
			break;
		case 31:
			name = "\u4e34\u57ce\u5916\u57ce";
			break;
		case 32:
			name = "\u4e34\u57ce\u5185\u57ce";
			break;
		case 33:
			name = "\u592a\u5b88\u5e9c";
		}

		return name;
	}

	public void paint(Graphics graphics) {
		renderView(graphics, scrollX, scrollY);
		// The 70 px label sits flush with the view's right edge: scrollX 0 and viewWidth 176 give
		// x 106.
		drawLabel(scrollX + viewWidth - 70, scrollY);
		drawPeople();
	}

	public void drawLabel(int x, int y) {
		Painter.drawRect((byte) 1, x, y, 70, 20, true, 20, 0, 500);
		Painter.drawRect((byte) 1, x, y, 69, 19, false, 20, 16777215, 500);
		// x + 35 is the middle of the 70 px box.
		Painter.drawText((byte) 4, areaName, x + 35, y + 1, 17, 16777215, 501);
	}

	public void drawPeople() {
		switch (stageId) {
		case 0:
			drawMarkers(people);
			break;
		}
	}

	/**
	 * Puts the focus point 82 px from the left and 116 px from the top of the view, then clamps
	 * each axis to 0 through map pixels minus view size. Example with 40x30 tiles of 16 px, a
	 * 176x208 view and focus (100, 400): scrollX 18, and scrollY 284 capped to 480 - 208 = 272. A
	 * map smaller than the view makes the min step give a negative scroll.
	 */
	public void centerView(int x, int y) {
		int offsetX = 82;
		int offsetY = 116;
		scrollX = (short) (x - offsetX);
		scrollX = (short) Math.max(scrollX, ORIGIN);
		scrollX = (short) Math.min(scrollX, mapSize[0] * tileWidth - viewWidth);
		scrollY = (short) (y - offsetY);
		scrollY = (short) Math.max(scrollY, ORIGIN);
		scrollY = (short) Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
	}

	/**
	 * Stops at the first obstacle overlapping the box and leaves collideX/collideY pushed one
	 * pixel outside it on the entry side: moving right into an obstacle at x 100 with w 16 gives
	 * 83. A non-zero dirX wins and dirY is then ignored; with no hit they keep the input position.
	 */
	public boolean checkCollision(int x, int y, int w, int h, short[][] obstacles, int obstacleW, int obstacleH,
			int dirX, int dirY) {
		if (GameScreen.isValid0()) {
			return false;
		}
		collideX = (short) x;
		collideY = (short) y;
		if (obstacles != null) {
			for (int i = 0; i < obstacles.length; ++i) {
				if (Painter.intersects(x, y, w, h, obstacles[i][0], obstacles[i][1], obstacleW, obstacleH)) {
					if (dirX != 0) {
						if (dirX > 0) {
							collideX = (short) (obstacles[i][0] - w - 1);
						} else {
							collideX = (short) (obstacles[i][0] + obstacleW + 1);
						}
					} else if (dirY > 0) {
						collideY = (short) (obstacles[i][1] - h - 1);
					} else if (dirY < 0) {
						collideY = (short) (obstacles[i][1] + obstacleH + 1);
					}

					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * With no tiles loaded every point is walkable; off-map points (tileAt -1) are blocked.
	 */
	public boolean isWalkable(int x, int y) {
		if (tiles == null) {
			return true;
		} else if (tileAt(x, y) != -1 && !Painter.hasFlag(tileTypes[getTileIndex(tileAt(x, y))], 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tiles are stored column by column. With 16 px tiles and 20 rows, x=40, y=33 gives column 2,
	 * row 2, and index 2*20+2 = 42. A point outside the map's columns or rows gives -1.
	 */
	private byte tileAt(int x, int y) {
		int row = y / tileHeight;
		int index = x / tileWidth * mapSize[1] + row;

		// x and y from -1 to one tile size below zero divide to 0 and pass as column or row 0. A
		// stored byte 0xFF also reads as -1, the same as off-map.
		if (index >= 0 && index < tiles.length && row >= 0 && row < mapSize[1]) {
			return tiles[index];
		} else {
			return -1;
		}
	}

	/**
	 * Bits 6-7 of the tile value.
	 */
	public static int getTileType(int tile) {
		// The sign-extended byte still yields exactly bits 6 and 7: 0xC5 (-59) >> 6 is -1, and & 3
		// gives 3.
		return tile >> 6 & 3;
	}

	// bit 6 of the tile value
	public static int getTileFlag(int tile) {
		// For example 0x45 (69): 138 >> 7 is 1.
		return tile << 1 >> 7 &1;
	}
	
	public static int getTileIndex(int tile) {
		return tile & 63;// low six bits: tile image index
	}

	public void drawSprites(int imageId, short[][] positions, int depthOffset) {
		for (int i = 0; i < positions.length; ++i) {
			// A third column of 0 passes 0 and any other value passes 1; the last argument is y
			// plus depthOffset.
			Painter.drawSprite(imageId, positions[i][0], positions[i][1], 36, positions[i][2] == 0 ? (byte) 0 : (byte) 1,
					positions[i][1] + depthOffset);
		}

	}

	public void drawSpritesWithIds(int imageId, short[] frames, short[][] positions, int depthOffset) {
		for (int i = 0; i < positions.length; ++i) {
			// Every position uses the same frames, and the third column of each row is not read.
			Painter.drawSprite(imageId, positions[i][0], positions[i][1], frames, 36, (byte) 0,
					positions[i][1] + depthOffset);
		}

	}

	/**
	 * Read order: map width and height in tiles, tile width and height, width*height tile bytes
	 * stored column by column, a short entry count, then for each entry a length byte, that many
	 * name bytes and a short type word. Names use the platform default charset. An IOException is
	 * printed, not rethrown.
	 */
	public void loadMap(String fileName) {
		tiles = null;
		tileTypes = null;
		DataInputStream stream = new DataInputStream(GameScreen.openResource(this.getClass(), fileName));
		try {
			mapSize[0] = Painter.toUnsigned(stream.readByte());// width
			mapSize[1] = Painter.toUnsigned(stream.readByte());// height
			tileWidth = stream.readByte();// tile width
			tileHeight = stream.readByte();// tile height
			tiles = new byte[mapSize[0] * mapSize[1]];// one byte per tile
			stream.readFully(tiles);
			short count = stream.readShort();// entry count
			labels = new String[count];
			tileTypes = new short[count];

			for (int i = 0; i < count; ++i) {
				byte[] nameBytes = new byte[stream.readByte()];// name length
				stream.readFully(nameBytes);// name bytes
				labels[i] = new String(nameBytes);// store label
				tileTypes[i] = stream.readShort();// tile type
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Later calls do nothing while buffer is set. A 180x210 view gives 180 - 4 + 32 = 208 by 210 -
	 * 2 + 32 = 240.
	 */
	void createBuffer() {
		if (GameScreen.isValid0()) {
			return;
		}

		if (buffer == null) {
			dirty = true;
			tileWidth = 16;
			tileHeight = 16;
			// view size rounded down to whole tiles, plus two tiles of margin
			bufferWidth = viewWidth - viewWidth % tileWidth + tileWidth * 2;
			bufferHeight = viewHeight - viewHeight % tileHeight + tileHeight * 2;
			buffer = Image.createImage(bufferWidth, bufferHeight);
		}
	}

	void drawBufferRegion(Graphics graphics, int sourceX, int sourceY, int width, int height, int offsetX, int offsetY) {
		if (GameScreen.isValid0()) {
			return;
		}
		// The clip limits the copy to one piece of the view, and the image is shifted so buffer
		// point (sourceX, sourceY) lands at the piece's screen offset.
		graphics.setClip(offsetX + scrollX, offsetY + scrollY, width, height);
		graphics.drawImage(buffer, offsetX + scrollX - sourceX, offsetY + scrollY - sourceY, 20);
		// Anchor 20 above is Graphics.TOP | Graphics.LEFT; this setClip restores the full view
		// clip.
		graphics.setClip(scrollX, scrollY, viewWidth, viewHeight);
	}

	void renderView(Graphics graphics, int startX, int startY) {
		if (GameScreen.isValid1()) {
			return;
		}

		Graphics bufferGraphics = buffer.getGraphics();
		// The range takes one tile beyond the view so a partly shown edge tile is drawn: startX
		// 40, viewWidth 176, 16 px tiles give columns 2 to 14.
		int firstCol = startX / tileWidth;
		int lastCol = firstCol + viewWidth / tileWidth + 1;
		int firstRow = startY / tileHeight;
		int lastRow = firstRow + viewHeight / tileHeight + 1;
		
		if(dirty) {
			dirty = false;
			drawTiles(bufferGraphics, firstCol, firstRow, lastCol, lastRow);
			cachedStartX = firstCol;
			cachedStartY = firstRow;
			cachedEndX = lastCol;
			cachedEndY = lastRow;
		}
		
		// redraw only the columns and rows that scrolled into view
		if(cachedStartX  != firstCol) {
			int from;
			int to;
			
			// Scrolling right from 2..14 to 3..15 draws only column 15; it reuses the ring slot of
			// column 2, which left the view.
			if(cachedStartX < firstCol) {
				from= cachedEndX + 1;
				to = lastCol;
			}
			else {
				from = firstCol;
				to = cachedStartX -1;
			}
						// The strip covers the new rows, and a diagonal move is finished by the
						// row step below using the updated column range.
						drawTiles(bufferGraphics, from,firstRow,to,lastRow);
						
						cachedStartX = firstCol;
						cachedEndX = lastCol;
		}
		
		if(cachedStartY  != firstRow) {
			int from;
			int to;

			if(cachedStartY < firstRow) {
				from = cachedEndY  + 1;
				to = lastRow;
			}
			else {
				from = firstRow;
				to = cachedStartY -1;
			}
						drawTiles(bufferGraphics, firstCol,from,lastCol,to);
						cachedStartY = firstRow;
						cachedEndY = lastRow;
		}
		
		// the buffer wraps around, so the view is copied in up to four pieces
		int bx = startX % bufferWidth;
		int by = startY % bufferHeight;
		int wrapX = (startX + viewWidth) % bufferWidth;
		int wrapY = (startY + viewHeight) % bufferHeight;

		if (wrapX > bx) {
			if (wrapY > by) {
				drawBufferRegion(graphics, bx, by, viewWidth, viewHeight, ORIGIN, ORIGIN);
			} else {
				drawBufferRegion(graphics, bx, by, viewWidth, viewHeight - wrapY, ORIGIN, ORIGIN);
				drawBufferRegion(graphics, bx, ORIGIN, viewWidth, wrapY, ORIGIN, viewHeight - wrapY);
			}
		} else if (wrapY > by) {
			drawBufferRegion(graphics, bx, by, viewWidth - wrapX, viewHeight, ORIGIN, ORIGIN);
			drawBufferRegion(graphics, ORIGIN, by, wrapX, viewHeight, viewWidth - wrapX, ORIGIN);
		} else {
			drawBufferRegion(graphics, bx, by, viewWidth - wrapX, viewHeight - wrapY, ORIGIN, ORIGIN);
			drawBufferRegion(graphics, bx, ORIGIN, viewWidth - wrapX, wrapY, ORIGIN, viewHeight - wrapY);
			drawBufferRegion(graphics, ORIGIN, by, wrapX, viewHeight - wrapY, viewWidth - wrapX, ORIGIN);
			drawBufferRegion(graphics, ORIGIN, ORIGIN, wrapX, wrapY, viewWidth - wrapX, viewHeight - wrapY);
		}

	}

	/**
	 * Ranges are inclusive; the ring position starts as pixel position mod ring size and wraps by
	 * subtraction at each step. Image id is 200 plus the low six bits, and off-map cells are
	 * filled black.
	 */
	void drawTiles(Graphics graphics, int firstCol, int firstRow, int lastCol, int lastRow) {
		int drawY = firstRow * tileHeight % bufferHeight;

		for (int row = firstRow; row <= lastRow; ++row) {
			int drawX = firstCol * tileWidth % bufferWidth;

			for (int col = firstCol; col <= lastCol; ++col) {
				byte tile = tileAt(col * tileWidth, row * tileHeight); // tile at this cell
				int index = getTileIndex(tile);
				int type = getTileType(tile);

				if (tile != -1) {
					graphics.setClip(drawX, drawY, tileWidth, tileHeight);
					Painter.drawRegion(graphics, 200 + index, drawX, drawY, ORIGIN, ORIGIN, tileWidth, tileHeight, 20, type);
					// The clip goes back to the screen size at the scroll origin after each cell.
					graphics.setClip(scrollX, scrollY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
				} else {
					graphics.setClip(drawX, drawY, tileWidth, tileHeight);
					graphics.setColor(0);
					graphics.fillRect(drawX, drawY, tileWidth, tileHeight);
					graphics.setClip(scrollX, scrollY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
				}

				drawX += tileWidth;
				if (drawX >= bufferWidth) {
					drawX -= bufferWidth;
				}
			}

			drawY += tileHeight;
			if (drawY >= bufferHeight) {
				drawY -= bufferHeight;
			}
		}

	}

	public void paintClear(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
	}

	public void drawMarkers(short[][] markers) {
		for (int i = 0; i < markers.length; i++) {
			GameScreen.drawShadow(markers[i][0] + 11, markers[i][1], 12, 6);
			// The index i, passed as i * 18, sets each marker's look; the row's third value is not
			// read here.
			Painter.drawSpriteRegion(30, markers[i][0], markers[i][1], i * 18, ORIGIN, 18, 31, 36,
					(byte) 0, markers[i][1] + 20);
		}

	}
}
