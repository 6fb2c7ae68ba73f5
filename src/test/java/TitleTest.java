import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the title flow, help and about, quit, the in-game menu and pause. */
public class TitleTest extends GameHarness {
	@Test
	public void startWithoutProtectedDataClosesTheGame() throws Exception {
		emulator();
		((Field) field("unlocked")).setInt(null, 0);
		GameCanvas.instance = null;
		MIDlet midlet = create();
		try {
			MIDletBridge.getMIDletAccess(midlet).startApp();
		} catch (Exception closed) {
			// the screen that was to show the splash belongs to a destroyed MIDlet
		}
		assertNull("notifyDestroyed ended the MIDlet", MIDletBridge.getMIDletContext(midlet));
		assertNull("no game was started", GameCanvas.instance);
	}

	@Test
	public void logoScreensReachTheMenuWhoseCursorWraps() throws Exception {
		start();
		int before = GameMIDlet.frameCounter;
		midlet.running = true;
		new Thread(midlet).start();
		for (int i = 0; i < 100 && GameCanvas.currentState != 2; ++i) {
			Thread.sleep(GameMIDlet.FRAME_TIME);
		}
		midlet.destroyApp(true);
		Thread.sleep(3 * GameMIDlet.FRAME_TIME);
		assertEquals(2, GameCanvas.currentState);
		assertTrue("the frame loop counts", GameMIDlet.frameCounter - before > 20);
		press(-3);
		assertEquals(4, GameCanvas.cursor);
		press(-4);
		assertEquals(0, GameCanvas.cursor);
		GameCanvas.setState((byte) -3);
		frames(9);
		assertEquals("9 frames a logo", -3, GameCanvas.currentState);
		frames(1);
		assertEquals(-2, GameCanvas.currentState);
		press(48);
		assertEquals("a key skips a logo", -1, GameCanvas.currentState);
	}

	@Test
	public void helpPagesAndAbout() throws Exception {
		start();
		press(48, 48, 48, -4, -4, -5);
		assertEquals(5, GameCanvas.currentState);
		frames(1);
		press(-4, -4, -4);
		frames(1);
		assertEquals("three pages of six lines, the last stays", 2, GameCanvas.cursor);
		press(-3);
		assertEquals(1, GameCanvas.cursor);
		GameCanvas.cursor = -1;
		frames(1);
		assertEquals("a cursor out of range wraps", 2, GameCanvas.cursor);
		press(-7);
		assertEquals(2, GameCanvas.currentState);
		press(-4, -4, -4, -5);
		assertEquals(6, GameCanvas.currentState);
		frames(1);
		press(-5);
		assertEquals(2, GameCanvas.currentState);
	}

	@Test
	public void lastMenuEntryQuits() throws Exception {
		start();
		press(48, 48, 48, -3, -5);
		assertFalse(midlet.running);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void inGameMenuResumesShowsHelpSavesAndLeaves() throws Exception {
		play();
		press(-6);
		assertEquals(3, GameCanvas.currentState);
		frames(1);
		press(-5);
		assertEquals(7, GameCanvas.currentState);
		press(-6, -2, -5);
		assertEquals(5, GameCanvas.currentState);
		press(-7);
		assertEquals("help returns to the menu", 3, GameCanvas.currentState);
		press(-7);
		assertEquals("the right soft key resumes", 7, GameCanvas.currentState);
		press(-6, -1, -5);
		assertEquals("up wraps to the last entry", 2, GameCanvas.currentState);
	}

	@Test
	public void hidingPausesAndShowingPlaysOneFrame() throws Exception {
		play();
		canvas.hideNotify();
		assertEquals(9, GameCanvas.currentState);
		frames(2);
		int notify = game.notifyTimer;
		canvas.showNotify();
		canvas.serviceRepaints();
		assertEquals("one game frame ran", notify - 1, game.notifyTimer);
		assertEquals(9, GameCanvas.currentState);
		press(-7);
		assertEquals(7, GameCanvas.currentState);
	}
}
