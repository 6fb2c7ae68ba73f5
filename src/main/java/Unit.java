/**
 * An enemy. loadStats places it from a row of p<map>.dat ({x, y, type}) and takes its stats from
 * the row of emyPro.dat for its type. update runs the AI of GameScreen and plays the state that the
 * AI set: 9 idle, 23 walk, 10 strike, 16 shoot, 14 hurt, 8 dying. draw queues its shadow and
 * its current frame.
 *
 * emyPro.dat columns: sprite set, AI (0 melee, 1 shooter), health, damage (level), defense, exp,
 * money, drop rate (percent), strike or shot range (attackPower), chase range (moveSpeed), bullet
 * pattern, width, height, hitOffset, hitSize.
 */
public final class Unit extends Character {
	/**
	 * Per sprite set, from e<n>.dat, ef<n>.dat and es<n>.dat: the image regions {x, y, w, h}, the
	 * frames (5-byte parts: region, x, y, mirrored x, transform) and the strike's hit box per
	 * frame {left, top, w, h}. Frames: 0 and 1 walk (0 idle), 2 strike or shoot, 3 hurt, 4 dying.
	 */
	static byte[][][] spriteRegions = new byte[3][][];
	static byte[][][] bodyFrames = new byte[3][][];
	static byte[][][] hitboxes = new byte[3][][];
	// pixels per walking step
	static final int STEP = 2;
	GameScreen game;
	byte type;
	byte set;
	boolean shooter;
	byte pattern;
	// The body that the player's blows and bullets hit: bottom-left corner at hitX, hitY,
	// width + hitOffset + hitSize wide.
	int hitX;
	int hitY;
	int hitOffset;
	int hitSize;
	// The strike's hit box of the current frame, which GameScreen.checkPlayerHits tests.
	int hitLeft;
	int hitTop;
	int hitW;
	int hitH;

	public Unit(GameScreen screen) {
		game = screen;
	}

	public void loadStats(short[] row) {
		short[] profile = GameScreen.enemyProfiles[row[2]];
		type = (byte) row[2];
		set = (byte) profile[0];
		shooter = profile[1] == 1;
		maxHealth = health = profile[2];
		level = profile[3];
		defense = profile[4];
		exp = profile[5];
		gold = profile[6];
		dropRate = (byte) profile[7];
		attackPower = profile[8];
		moveSpeed = profile[9];
		pattern = (byte) profile[10];
		width = profile[11];
		height = profile[12];
		hitOffset = profile[13];
		hitSize = profile[14];
		if (bodyFrames[set] == null) {
			game.loadEnemySprites(set);
		}
		posX = row[0];
		posY = row[1];
		move(0, 0);
		facing = 3;
		reset();
	}

	/**
	 * Back to idle, with no strike box.
	 */
	public void reset() {
		hitW = 0;
		handleState((byte) 9);
	}

	public void update() {
		if (health <= 0) {
			// counts the dying frames
			++counter;
			return;
		}
		// the AI sets kind only when it chases
		kind = -1;
		if (shooter) {
			GameScreen.updateEnemyAIAlt(this, game.player);
		} else {
			GameScreen.updateEnemyAI(this, game.player);
		}
		hitW = 0;
		switch (state) {
		case 23: {
			// along facing, and along the chase's second axis where the AI set kind
			move(facing == 0 ? STEP : facing == 2 ? -STEP : 0, facing == 3 ? STEP : facing == 1 ? -STEP : 0);
			move(kind == 0 ? STEP : kind == 2 ? -STEP : 0, kind == 3 ? STEP : kind == 1 ? -STEP : 0);
			break;
		}
		case 10: {
			if (counter >= hitboxes[set].length) {
				reset();
				return;
			}
			byte[] box = hitboxes[set][counter];
			hitLeft = box[0];
			hitTop = box[1];
			hitW = box[2];
			hitH = box[3];
			break;
		}
		case 16: {
			if (counter == 0) {
				game.spawnBullets(this, pattern);
			} else if (counter >= 8) {
				reset();
				return;
			}
			break;
		}
		case 14: {
			if (counter >= 2) {
				reset();
				return;
			}
			break;
		}
		}
		++counter;
	}

	/**
	 * Moves by (deltaX, deltaY) unless the footprint, width wide and 10 high ending at posY, would
	 * touch a blocked tile.
	 */
	public void move(int deltaX, int deltaY) {
		TileMap map = game.view;
		int x = posX + deltaX;
		int y = posY + deltaY;
		if (map.isWalkable(x, y) && map.isWalkable(x + width, y) && map.isWalkable(x, y - 10)
				&& map.isWalkable(x + width, y - 10)) {
			posX = x;
			posY = y;
		}
		hitX = posX - hitOffset;
		hitY = posY;
	}

	public void hit(int damage) {
		int dealt = Math.max(1, damage - defense);
		health -= dealt;
		GameScreen.addAnimation(posX + width / 2, posY - height, 2, 0, dealt);
		GameScreen.addAnimation(posX + width / 2, posY - height / 2, 0, 0, 0);
		if (health > 0) {
			handleState((byte) 14);
			return;
		}
		handleState((byte) 8);
		game.player.gainExperience((short) exp);
		game.player.money += gold;
		if ((GameScreen.random.nextInt() >>> 1) % 100 < dropRate) {
			GameScreen.addPopup(posX, posY, (GameScreen.random.nextInt() >>> 1) % 2);
		}
		game.checkStep(type);
	}

	public void draw() {
		if (health <= 0 && (state != 8 || counter >= 6)) {
			return;
		}
		int index = 0;
		switch (state) {
		case 23:
			index = counter / 4 % 2;
			break;
		case 10:
		case 16:
			index = 2;
			break;
		case 14:
			index = 3;
			break;
		case 8:
			index = 4;
			break;
		}
		GameScreen.drawShadow(posX + width / 2, posY, width, 6);
		byte[] parts = bodyFrames[set][index];
		for (int i = 0; i < parts.length; i += 5) {
			Painter.drawSprite(100 + set, posX + parts[i + (facing == 2 ? 3 : 1)], posY + parts[i + 2],
					spriteRegions[set][parts[i]], 36, facing == 2 ? (byte) (parts[i + 4] ^ 1) : parts[i + 4], posY + 20);
		}
	}

	public void setAnimation(byte direction) {
		facing = direction;
	}

	public void handleState(byte newState) {
		state = newState;
		counter = 0;
	}
}
