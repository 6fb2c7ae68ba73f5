import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The drawing queue, the image store and the geometry helpers. Queued calls take their depth as
 * the last argument; GameCanvas sorts the queue by depth and draws it once per paint. An entry's
 * first argument tells its kind: (byte)1 rectangle, 2 arc, 3 line, 4 text, otherwise an image id.
 */
public final class Painter {
	static final int MAX_SPRITES = 1024;
	static int spriteCount;
	static int[] spriteOrder = new int[MAX_SPRITES];
	static int[] spriteDepth = new int[MAX_SPRITES];
	// per entry: kind or image id, then x, y and the kind's own numbers
	static int[][] spriteArgs = new int[MAX_SPRITES][];
	static String[] spriteTexts = new String[MAX_SPRITES];
	/**
	 * Image file names by id, "/images/" + name + ".png". Ids from 200 on are the stage's tiles.
	 */
	static String[] imageNames = new String[256];
	static Image[] images = new Image[256];
	// the game's transform (bit 0 mirrored left-right, bit 1 upside down) as MIDP's
	static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
			Sprite.TRANS_ROT180 };

	static {
		for (int i = 0; i < 200; ++i) {
			imageNames[i] = String.valueOf(i);
		}
	}

	private static void add(int kind, String text, int[] args, int depth) {
		if (spriteCount >= MAX_SPRITES) {
			return;
		}
		spriteArgs[spriteCount] = args;
		spriteTexts[spriteCount] = text;
		spriteDepth[spriteCount] = depth;
		spriteOrder[spriteCount] = spriteCount;
		args[0] = kind;
		++spriteCount;
	}

	public static void clearSprites() {
		spriteCount = 0;
	}

	/**
	 * At the start of loading: empties the queue and drops the loaded images.
	 */
	public static void clear() {
		clearSprites();
		images = new Image[256];
	}

	public static void drawRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
		add(kind, null, new int[] { 0, x, y, w, h, 0, 0, fill ? 1 : 0, anchor, color }, depth);
	}

	public static void drawArc(byte kind, int x, int y, int w, int h, int start, int angle, boolean fill, int anchor,
			int color, int depth) {
		add(kind, null, new int[] { 0, x, y, w, h, start, angle, fill ? 1 : 0, anchor, color }, depth);
	}

	public static void drawLine(byte kind, int x1, int y1, int x2, int y2, int anchor, int color, int depth) {
		add(kind, null, new int[] { 0, x1, y1, x2, y2, 0, 0, 0, anchor, color }, depth);
	}

	public static void drawText(byte kind, String text, int x, int y, int anchor, int color, int depth) {
		add(kind, text, new int[] { 0, x, y, 0, 0, 0, 0, 0, anchor, color }, depth);
	}

	// a region of an image: x, y, then sx, sy, w, h, anchor, transform
	public static void drawSpriteRegion(int image, int x, int y, int sx, int sy, int w, int h, int anchor,
			byte transform, int depth) {
		add(image, null, new int[] { 0, x, y, sx, sy, w, h, transform, anchor }, depth);
	}

	public static void drawSprite(int image, int x, int y, int anchor, byte transform, int depth) {
		Image whole = getImage(image);
		drawSpriteRegion(image, x, y, 0, 0, whole.getWidth(), whole.getHeight(), anchor, transform, depth);
	}

	public static void drawSprite(int image, int x, int y, short[] region, int anchor, byte transform, int depth) {
		drawSpriteRegion(image, x, y, region[0], region[1], region[2], region[3], anchor, transform, depth);
	}

	public static void drawSprite(int image, int x, int y, byte[] region, int anchor, byte transform, int depth) {
		drawSpriteRegion(image, x, y, region[0], region[1], region[2], region[3], anchor, transform, depth);
	}

	/**
	 * Draws one queued entry. Rectangles and arcs take their anchor here, on x and y.
	 */
	public static void drawEntry(Graphics g, int entry) {
		int[] a = spriteArgs[entry];
		switch (a[0]) {
		case 1:
		case 2:
			g.setColor(a[9]);
			int x = anchorX(a[1], a[3], a[8]);
			int y = anchorY(a[2], a[4], a[8]);
			if (a[0] == 1) {
				if (a[7] == 1) {
					g.fillRect(x, y, a[3], a[4]);
				} else {
					g.drawRect(x, y, a[3], a[4]);
				}
			} else if (a[7] == 1) {
				g.fillArc(x, y, a[3], a[4], a[5], a[6]);
			} else {
				g.drawArc(x, y, a[3], a[4], a[5], a[6]);
			}
			break;
		case 3:
			g.setColor(a[9]);
			g.drawLine(a[1], a[2], a[3], a[4]);
			break;
		case 4:
			drawText(g, spriteTexts[entry], a[1], a[2], a[8], a[9]);
			break;
		default:
			drawRegion(g, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[8], a[7]);
			break;
		}
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static void drawRegion(Graphics g, int image, int x, int y, int sx, int sy, int w, int h, int anchor,
			int transform) {
		if (w > 0 && h > 0) {
			g.drawRegion(getImage(image), sx, sy, w, h, TRANSFORMS[transform & 3], x, y, anchor);
		}
	}

	public static Image getImage(int id) {
		if (images[id] == null) {
			images[id] = TileMap.game.loadImage(id, 0, 1, 2);
		}
		return images[id];
	}

	public static void preload(int id) {
		getImage(id);
	}

	/**
	 * The stage's tile images, named by the map file, become ids 200 + i. A nonzero load reads
	 * them now rather than on first use.
	 */
	public static void loadImages(String[] names, int load) {
		for (int i = 0; i < names.length; ++i) {
			imageNames[200 + i] = names[i];
			images[200 + i] = null;
			if (load != 0) {
				preload(200 + i);
			}
		}
	}

	private static int anchorX(int x, int w, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return x - w / 2;
		}
		return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
	}

	private static int anchorY(int y, int h, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return y - h / 2;
		}
		return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
	}

	/**
	 * Two rectangles given by their bottom-left corner (y is the bottom edge) share some area.
	 */
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return intersects(x1, y1 - h1, w1, h1, x2, y2 - h2, w2, h2);
	}

	/**
	 * Two rectangles given by their top-left corner share some area.
	 */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * The anchored rectangle meets the view.
	 */
	public static boolean isVisible(int x, int y, int w, int h, int anchor) {
		return intersects(anchorX(x, w, anchor), anchorY(y, h, anchor), w, h, TileMap.scrollX, TileMap.scrollY,
				TileMap.viewWidth, TileMap.viewHeight);
	}

	public static boolean hasFlag(int value, int bit) {
		return (value >> bit & 1) != 0;
	}

	public static int toUnsigned(byte value) {
		return value & 255;
	}
}
