import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game inside MicroEmulator in the test JVM. start() begins behind the protection check,
 * as GameScreen.runStartup does after a genuine splash: resources unlocked, the decoded strings
 * filled with values that fail the check, then GameMIDlet.startGame(). The frame loop is stopped
 * afterwards and the tests paint the frames themselves.
 */
public abstract class GameHarness {
	static Common common;
	GameMIDlet midlet;
	GameCanvas canvas;
	GameScreen game;
	Player player;
	Image screen;

	static synchronized void emulator() {
		if (common != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return new NoUiDisplayComponent();
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		common = new Common(context);
		common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
	}

	static Object field(String name) throws Exception {
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A new GameMIDlet in a context of its own, current as the emulator makes a started one. */
	static MIDlet create() {
		MIDletBridge.setThreadMIDletContext(null);
		GameMIDlet midlet = new GameMIDlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		return midlet;
	}

	void start() throws Exception {
		emulator();
		((Field) field("unlocked")).setInt(null, 1);
		Arrays.fill((String[]) ((Field) field("strings")).get(null), "");
		GameCanvas.currentState = -3;
		GameCanvas.inDialog = false;
		GameScreen.animations.removeAllElements();
		GameScreen.popups.removeAllElements();
		midlet = (GameMIDlet) create();
		midlet.startGame();
		midlet.destroyApp(true);
		Thread.sleep(3 * GameMIDlet.FRAME_TIME);
		canvas = midlet.canvas;
		game = canvas.game;
		player = game.player;
		screen = Image.createImage(240, 320);
	}

	void frames(int count) {
		for (int i = 0; i < count; ++i) {
			canvas.paint(screen.getGraphics());
		}
	}

	void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
		}
	}

	/** Logo screens by keys, then main-menu entry 0, loading and fade-in until play. */
	void newGame() {
		press(48, 48, 48, -5);
		frames(40);
	}

	/** Fire until the open dialog has closed, a frame after each press. */
	void closeDialog() {
		for (int i = 0; i < 50 && GameCanvas.inDialog; ++i) {
			frames(1);
			press(-5);
			frames(1);
		}
	}

	/**
	 * A new game past the intro scene, at stage 0 on map 0; move(0, 0) loads the frame size, as
	 * Player.update would on the far side of the check.
	 */
	void play() throws Exception {
		start();
		newGame();
		closeDialog();
		player.move(0, 0);
	}

	/** Loads a map as the loading screen does, with the player at (x, y). */
	void enter(int map, int x, int y) {
		game.currentMap = (byte) map;
		player.posX = x;
		player.posY = y;
		game.loadStep((byte) 0);
		game.loadStep((byte) 1);
		game.loadStep((byte) 2);
	}
}
