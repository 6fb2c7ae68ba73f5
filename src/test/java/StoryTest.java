import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** People of map 0, dialog, story, map travel, shops, selling, equipment, stats, hints. */
public class StoryTest extends GameHarness {
	/** Fire beside marker i of map 0. */
	void talkAt(int marker) {
		player.posX = game.view.people[marker][0] + 1;
		player.posY = game.view.people[marker][1] + 1;
		player.state = 9;
		press(-5);
	}

	@Test
	public void markersOpenTheStoryNpcKeepersAndBuyer() throws Exception {
		play();
		talkAt(0);
		assertTrue(GameCanvas.inDialog);
		assertEquals("the story NPC by stage", 0, GameCanvas.dialogGroup);
		closeDialog();
		talkAt(0);
		assertEquals("nothing new at stage 1", 20, GameCanvas.dialogGroup);
		int[] scenes = { 21, 22, 23, 24, 25, 51 };
		for (int i = 1; i <= 6; ++i) {
			closeDialog();
			GameCanvas.setState((byte) 7);
			talkAt(i);
			assertEquals(scenes[i - 1], GameCanvas.dialogGroup);
		}
	}

	@Test
	public void dialogTypesRevealsJumpsAndCloses() throws Exception {
		start();
		newGame();
		assertEquals("the portrait of speaker -1", 0xFF606060, PlayTest.pixel(screen, 200, 250));
		press(53);
		frames(1);
		assertEquals("a one-line entry goes on", 1, GameCanvas.dialogIndex);
		closeDialog();
		game.startScene(0);
		frames(3);
		assertEquals("typed a character a frame", 3, GameCanvas.charsShown);
		frames(20);
		assertEquals("two lines of 9", 18, GameCanvas.charsShown);
		press(-5);
		frames(1);
		assertEquals("the window jumps two lines", 2, GameCanvas.lineIndex);
		assertEquals(19, GameCanvas.charsShown);
		press(-5);
		frames(1);
		assertFalse(GameCanvas.inDialog);
	}

	@Test
	public void stagesAdvanceByScenesKillsAndBossMapsToTheEnding() throws Exception {
		play();
		talkAt(0);
		closeDialog();
		assertEquals(1, game.stage);
		assertEquals(10, game.stepLimit);
		int banner = game.notifyTimer;
		frames(1);
		assertEquals("the task banner counts down", banner - 1, game.notifyTimer);
		game.checkStep(3);
		assertEquals("another type does not count", 0, game.stepCount);
		for (int i = 0; i < 10; ++i) {
			game.checkStep(0);
		}
		assertEquals(2, game.stage);
		assertEquals(0, game.stepCount);
		game.stage = 5;
		enter(12, 184, 60);
		frames(1);
		assertEquals("entering the boss map", 3, GameCanvas.dialogGroup);
		closeDialog();
		assertEquals(6, game.stage);
		game.stage = 21;
		game.stepLimit = 1;
		game.checkStep(14);
		assertEquals("the ending scroll", 18, GameCanvas.currentState);
		TileMap.setScroll(144, 64);
		frames(51);
		assertEquals(2, GameCanvas.currentState);
		assertEquals("the menu drawn at the origin", 0, TileMap.scrollX + TileMap.scrollY);
	}

	@Test
	public void anUnlockedDoorLeadsToItsPartnerAndBack() throws Exception {
		play();
		player.posX = 184;
		player.posY = 395;
		frames(1);
		assertEquals("door 0 starts locked", 0, game.currentMap);
		game.view.doorSpots[0][9] = 0;
		frames(1);
		assertEquals(10, game.currentMap);
		assertEquals(184, player.posX);
		assertEquals(60, player.posY);
		assertEquals(15, GameCanvas.currentState);
		GameCanvas.setState((byte) 1);
		frames(31);
		assertEquals(7, GameCanvas.currentState);
		assertEquals("\u57ce\u5357", game.view.areaName);
		assertEquals(4, game.sprites.length);
		player.posY = 30;
		frames(1);
		assertEquals(0, game.currentMap);
		assertEquals(370, player.posY);
	}

	@Test
	public void shopsSellTheirCategoryForEnoughMoney() throws Exception {
		play();
		player.money = 100;
		talkAt(1);
		closeDialog();
		assertEquals(24, GameCanvas.currentState);
		assertEquals("the weapons", 6, GameScreen.availableCount);
		frames(1);
		press(-5);
		assertEquals(50, player.money);
		assertEquals(1, GameScreen.itemCounts[9]);
		press(-2, -5);
		assertEquals("too dear", 50, player.money);
		press(-7);
		player.money = 1000;
		talkAt(5);
		closeDialog();
		assertEquals("the abilities", 9, GameScreen.availableCount);
		press(-2, -2, -2, -5);
		assertEquals(0, GameScreen.upgradeLevels[1]);
		assertEquals(700, player.money);
		press(-5);
		assertEquals("a level already owned", 700, player.money);
	}

	@Test
	public void theBuyerTakesItemsForHalfTheirPrice() throws Exception {
		play();
		GameScreen.itemCounts[9] = 1;
		GameScreen.itemCounts[0] = 1;
		talkAt(6);
		closeDialog();
		assertEquals(23, GameCanvas.currentState);
		assertEquals("abilities are not sold", 1, GameScreen.availableCount);
		frames(1);
		press(-5);
		assertEquals(25, player.money);
		assertEquals("the last one sold leaves the list", 0, GameScreen.availableCount);
		press(-5);
		assertEquals(25, player.money);
	}

	@Test
	public void equipmentSlotsEquipByStrength() throws Exception {
		play();
		GameScreen.itemCounts[9] = 1;
		GameScreen.itemCounts[10] = 1;
		press(-7, -2, -5);
		assertEquals(20, GameCanvas.currentState);
		frames(1);
		press(-6);
		assertEquals(21, GameCanvas.currentState);
		assertEquals(2, GameScreen.availableCount);
		frames(1);
		press(-5);
		assertEquals(9, GameScreen.equipped[0]);
		assertEquals(5, player.attack);
		assertEquals(0, GameScreen.itemCounts[9]);
		press(-6, -5);
		assertEquals("strength 3 is short of 6: the old one is off", -1, GameScreen.equipped[0]);
		assertEquals(3, player.attack);
		assertEquals(1, GameScreen.itemCounts[9]);
	}

	@Test
	public void upgradeScreenChoosesAStat() throws Exception {
		play();
		press(-7, -5);
		assertEquals(19, GameCanvas.currentState);
		frames(1);
		press(-1);
		assertEquals("wraps", 2, GameCanvas.cursor);
		canvas.keyPressed(-6);
		assertTrue(canvas.fireHeld);
		frames(1);
		press(-7);
		assertEquals(7, GameCanvas.currentState);
	}

	@Test
	public void taskHintOpensTheStagesScene() throws Exception {
		play();
		press(-7, -2, -2, -5);
		assertEquals(7, GameCanvas.currentState);
		assertEquals(30, GameCanvas.dialogGroup);
		closeDialog();
		game.stage = 6;
		press(-7, -2, -2, -5);
		assertEquals(52, GameCanvas.dialogGroup);
	}
}
