import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A new game, saving, movement, fighting, enemies, pickups, levels, the HUD. */
public class PlayTest extends GameHarness {
	@Test
	public void newGameResetsLoadsMapZeroFadesInAndOpensTheIntro() throws Exception {
		play();
		game.stage = 9;
		game.currentMap = 20;
		player.level = 5;
		player.money = 4321;
		player.exp = 55;
		player.selectedAbility = 2;
		game.view.doorSpots[0][9] = 0;
		press(-6, -2, -2, -2, -5, -5);
		assertEquals(1, GameCanvas.currentState);
		frames(18);
		assertEquals(14, GameCanvas.currentState);
		assertEquals(1, player.level);
		assertEquals(0, player.money);
		assertEquals(0, player.exp);
		assertEquals(0, player.selectedAbility);
		assertEquals("doors locked again", 1, game.view.doorSpots[0][9]);
		assertEquals(0, game.currentMap);
		assertEquals("\u90aa\u738b\u5893", game.view.areaName);
		assertEquals(24 * 26, game.view.tiles.length);
		assertEquals(7, game.view.people.length);
		assertNull("map 0 has no enemies", game.sprites);
		frames(12);
		assertEquals(7, GameCanvas.currentState);
		frames(1);
		assertTrue(GameCanvas.inDialog);
		assertEquals(50, GameCanvas.dialogGroup);
		closeDialog();
		assertEquals(0, game.stage);
		assertEquals(50, player.posX);
		assertEquals(230, player.posY);
		press(-7, -5);
		assertEquals(19, GameCanvas.currentState);
		frames(1);
	}

	@Test
	public void saveThenContinueRestoresTheGame() throws Exception {
		play();
		player.posX = 100;
		player.posY = 200;
		player.money = 321;
		player.level = 4;
		player.exp = 30;
		player.strength = 9;
		player.statPoints = 6;
		GameScreen.itemCounts[10] = 2;
		GameScreen.equipped[0] = 9;
		GameScreen.upgradeLevels[1] = 1;
		game.stage = 3;
		game.stepCount = 4;
		game.stepLimit = 10;
		press(-6, -2, -2, -5);
		assertEquals(7, GameCanvas.currentState);
		press(-6, -1, -5, -4, -5);
		frames(40);
		assertEquals(7, GameCanvas.currentState);
		assertEquals(100, player.posX);
		assertEquals(200, player.posY);
		assertEquals(321, player.money);
		assertEquals(4, player.level);
		assertEquals(30, player.exp);
		assertEquals(9, player.strength);
		assertEquals(6, player.statPoints);
		assertEquals(2, GameScreen.itemCounts[10]);
		assertEquals(9, GameScreen.equipped[0]);
		assertEquals(1, GameScreen.upgradeLevels[1]);
		assertEquals(3, game.stage);
		assertEquals(4, game.stepCount);
	}

	@Test
	public void continueWithoutSaveStartsAfresh() throws Exception {
		try {
			RecordStore.deleteRecordStore("hero");
		} catch (Exception none) {
		}
		start();
		press(48, 48, 48, -4, -5);
		frames(40);
		assertEquals(7, GameCanvas.currentState);
		assertEquals(-1, game.stage);
		assertEquals(50, player.posX);
		assertEquals(10, player.health);
	}

	@Test
	public void walkRunStopAndWallsAndTheMapEdge() throws Exception {
		play();
		canvas.keyPressed(-4);
		assertEquals(23, player.lastState);
		assertEquals(0, player.dirIndex);
		canvas.keyReleased(-4);
		assertEquals("release stops walking", 9, player.lastState);
		player.handleKey(-4);
		assertEquals("a second press in time runs", 24, player.lastState);
		player.state = player.lastState;
		player.facing = player.dirIndex;
		player.handleKey(-1);
		assertEquals("a perpendicular key turns", 1, player.dirIndex);
		player.handleKey(-3);
		assertEquals("the opposite key stops", 9, player.lastState);
		player.move(3, 0);
		assertEquals(53, player.posX);
		player.posX = 20;
		player.move(-6, 0);
		assertEquals("the wall column ends at 16", 16, player.posX);
		player.posY = 30;
		player.move(0, -6);
		assertEquals("the footprint's top meets the wall row", 26, player.posY);
		player.posX = 1000;
		player.move(0, 0);
		assertEquals("clamped to the map", 24 * 16 - 13, player.posX);
	}

	@Test
	public void fireSwingsCombosDashesAndHitsEnemies() throws Exception {
		play();
		canvas.keyPressed(-5);
		assertEquals(10, player.lastState);
		player.state = 10;
		player.handleKey(-5);
		assertTrue("pressed again in time", player.attackQueued);
		player.state = 24;
		player.handleKey(-5);
		assertEquals("fire while running dashes", 13, player.lastState);
		enter(10, 60, 200);
		Unit enemy = game.sprites[0];
		player.state = 10;
		player.attack = 5;
		player.drawX = 70;
		player.drawY = 200;
		player.boxWidth = 30;
		player.boxHeight = 30;
		game.updateCollisions();
		assertEquals(5, enemy.health);
		assertEquals(5, ((int[]) GameScreen.animations.elementAt(0))[5]);
		enemy.defense = 10;
		GameScreen.equipped[0] = 16;
		player.facing = 0;
		game.updateCollisions();
		assertEquals("at least 1", 4, enemy.health);
		assertEquals("a push weapon knocks back", 90, enemy.posX);
	}

	@Test
	public void keyOneCyclesUnlockedAbilitiesAndKeyThreeCasts() throws Exception {
		play();
		player.handleKey(49);
		assertEquals("locked abilities are skipped", 0, player.selectedAbility);
		GameScreen.upgradeLevels[2] = 0;
		player.handleKey(49);
		assertEquals(2, player.selectedAbility);
		Painter.clearSprites();
		game.drawStatusBar(screen.getGraphics(), 0, 0);
		assertEquals("the HUD portrait", game.hudRects[2][0], Painter.spriteArgs[1][3]);
		game.equipItem(3);
		assertEquals("an equipped ability is the selected one", 1, player.selectedAbility);
		player.handleKey(51);
		assertEquals(12, player.lastState);
		game.spawnBullets(player, 0);
		assertEquals(1, game.playerBullets.size());
		game.spawnBullets(player, 1);
		assertEquals(4, game.playerBullets.size());
		game.spawnBullets(player, 2);
		assertEquals(12, game.playerBullets.size());
		player.abilityTimer = 50;
		player.takeDamage(5);
		assertEquals("protection", 10, player.health);
	}

	/** Places enemy i anew, alone, with a still player (dx, dy) away. */
	void meet(int i, int dx, int dy) {
		Unit enemy = game.sprites[i];
		enemy.loadStats(game.levelData[i]);
		game.sprites = new Unit[] { enemy };
		player.posX = enemy.posX + dx;
		player.posY = enemy.posY + dy;
		player.hurtTimer = 0;
		player.health = player.maxHealth = 1000;
	}

	/** True once the player was hurt, within 60 frames. */
	boolean struck() {
		for (int frame = 0; frame < 60 && player.health == 1000; ++frame) {
			frames(1);
		}
		return player.health < 1000;
	}

	@Test
	public void enemiesLoadChaseStrikeShootDieAndRespawn() throws Exception {
		play();
		enter(10, 184, 60);
		assertEquals(4, game.sprites.length);
		Unit walker = game.sprites[0];
		assertEquals(10, walker.health);
		assertNotNull(Unit.bodyFrames[0]);
		Unit[] all = game.sprites;
		meet(0, 50, 0);
		assertTrue("closes in from the side", struck());
		game.sprites = all;
		meet(0, 40, -30);
		frames(1);
		assertEquals("steps up, toward the player", 198, walker.posY);
		assertTrue("from a diagonal", struck());
		game.sprites = all;
		meet(2, 120, 30);
		assertTrue("a shooter lines up and fires", struck());
		game.sprites = all;
		walker.loadStats(game.levelData[0]);
		game.stage = 1;
		game.stepLimit = 10;
		walker.dropRate = 100;
		int money = player.money;
		walker.hit(1000);
		assertEquals(8, walker.state);
		assertEquals(5, player.exp);
		assertEquals(money + 5, player.money);
		assertEquals(1, GameScreen.popups.size());
		assertEquals("counts for the stage", 1, game.stepCount);
		TileMap.setScroll(0, 0);
		game.respawnEnemies();
		assertTrue("no respawn in sight", walker.health <= 0);
		TileMap.setScroll(144, 0);
		game.respawnEnemies();
		assertEquals(10, walker.health);
		enter(12, 184, 60);
		game.sprites[0].hit(10000);
		frames(7);
		assertEquals("the boss's dying frames drawn", 7, game.sprites[0].counter);
		game.stage = 7;
		enter(12, 184, 60);
		assertEquals("the boss stays dead", 0, game.sprites[0].health);
	}

	@Test
	public void damageIsReducedByDefenceWithImmunityAndDeath() throws Exception {
		play();
		player.defense = 2;
		player.takeDamage(3);
		assertEquals(9, player.health);
		assertEquals(14, player.lastState);
		player.takeDamage(8);
		assertEquals("immune while hurt", 9, player.health);
		player.hurtTimer = 0;
		game.addBullet(player.posX, player.posY, 0, 10, 10, 10, 5, game.enemyBullets);
		game.updateCollisions();
		assertEquals(6, player.health);
		player.hurtTimer = 0;
		player.takeDamage(20);
		assertEquals("dying", 8, player.lastState);
	}

	@Test
	public void potionsRestoreBlinkAndVanish() throws Exception {
		play();
		player.mana = 0;
		GameScreen.addPopup(player.posX, player.posY, 0);
		game.collectPickups();
		assertEquals(6, player.mana);
		player.health = 9;
		GameScreen.addPopup(player.posX, player.posY, 1);
		game.collectPickups();
		assertEquals(10, player.health);
		GameScreen.addPopup(300, 300, 1);
		frames(50);
		assertEquals(1, GameScreen.popups.size());
		frames(1);
		assertEquals(0, GameScreen.popups.size());
	}

	@Test
	public void experienceRaisesTheLevelUpToTheCap() throws Exception {
		play();
		player.health = 1;
		player.gainExperience((short) 20);
		assertEquals(2, player.level);
		assertEquals(0, player.exp);
		assertEquals(6, player.statPoints);
		assertEquals(10, player.health);
		assertEquals(10, player.effectTimer);
		player.exp = 70;
		player.gainExperience((short) 20);
		assertEquals("carried over", 10, player.exp);
		assertEquals(3, player.level);
		player.level = 36;
		player.gainExperience((short) 30000);
		assertEquals(36, player.level);
	}

	@Test
	public void hudViewAndStatusPanel() throws Exception {
		play();
		frames(1);
		assertEquals("the status bar, over the map", 0xFF3C3C3C, pixel(screen, 5, 5));
		Image tiles = Image.createImage(32, 32);
		game.view.bufferWidth = 272;
		game.view.bufferHeight = 352;
		game.view.drawTiles(tiles.getGraphics(), 0, 0, 1, 1);
		assertEquals("wall", 0xFF6E645A, pixel(tiles, 2, 2));
		assertEquals("grass", 0xFF285A28, pixel(tiles, 20, 20));
		Image below = Image.createImage(16, 80);
		game.view.drawTiles(below.getGraphics(), 0, 26, 0, 26);
		assertEquals("the row below map 0 is outside it", 0xFF000000, pixel(below, 2, 66));
		game.view.centerView(0, 0);
		assertEquals(0, TileMap.scrollX);
		game.view.centerView(1000, 1000);
		assertEquals(24 * 16 - 240, TileMap.scrollX);
		assertEquals(26 * 16 - 320, TileMap.scrollY);
		press(-7, -2, -5);
		assertEquals(20, GameCanvas.currentState);
		frames(1);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
}
