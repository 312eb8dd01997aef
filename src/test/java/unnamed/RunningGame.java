package unnamed;

import com.mellerio.MainMidlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless runner, once per test class (each class runs
 * in its own JVM), and drives it as a phone would: keys and touches arrive on the emulator's event
 * thread between paints.
 */
public abstract class RunningGame {
	static GameScreen screen;

	interface Check {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The JAD gives the attributes AppConfig reads.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
				System.getProperty("jad"), "com.mellerio.MainMidlet" });
		// Startup runs on other threads, so wait until the instance, state 1 and the current
		// screen all exist.
		waitFor("the sound prompt", () -> MainMidlet.instance != null && GameScreen.gameState == 1
				&& Display.getDisplay(MainMidlet.instance).getCurrent() != null);
		screen = (GameScreen) Display.getDisplay(MainMidlet.instance).getCurrent();
	}

	static void waitFor(String what, Check check) throws Exception {
		// Fails after 20 s, and the message carries gameState to show where the game stopped.
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (gameState "
						+ GameScreen.gameState + ")");
			}
			Thread.sleep(10);
		}
	}

	static void press(int key) throws Exception {
		onEventThread(() -> screen.keyPressed(key));
	}

	static void touch(int x, int y) throws Exception {
		onEventThread(() -> screen.pointerPressed(x, y));
	}

	/** Runs the action between paints and waits until it has run. */
	static void onEventThread(Runnable action) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable.
		boolean[] done = new boolean[1];
		// callSerially runs the action after pending paints, so it never interleaves with other
		// key handling.
		Display.getDisplay(MainMidlet.instance).callSerially(() -> {
			action.run();
			done[0] = true;
		});
		waitFor("the event thread", () -> done[0]);
	}

	/** Answers the sound prompt with music off and waits through the splash for the main menu. */
	static void toMainMenu() throws Exception {
		press(7);
		waitFor("the main menu", () -> GameScreen.gameState == 2);
	}

	/** Moves the cursor to the given row of the menu and presses fire. */
	static void pick(int row) throws Exception {
		// Cursor plus scroll gives the absolute row. Key 2 moves down and key 1 moves up.
		int at = ((Integer) field("cursorRow")).intValue() + ((Integer) field("menuScroll")).intValue();
		for (; at < row; at++) {
			press(2);
		}
		for (; at > row; at--) {
			press(1);
		}
		press(5);
	}

	/** Starts a new game from the main menu and waits for its first line. */
	static void newGame() throws Exception {
		toMainMenu();
		press(5);
		waitFor("the first line", () -> GameScreen.gameState == 5);
	}

	/**
	 * Plays on as a player who presses fire whenever the story waits for a key (taking the marked
	 * row of a choice) and declines an SMS offer, until the check holds.
	 */
	static void playUntil(String what, Check check) throws Exception {
		// Allows 60 s, since playing passes through many lines.
		long end = System.currentTimeMillis() + 60000;
		while (!check.holds()) {
			int state = GameScreen.gameState;
			// State 15 is the SMS offer, which key 7 declines.
			if (state == 15) {
				press(7);
			} else if (GameScreen.scriptState == 4 && state >= 5 && state <= 8) {
				press(5);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out playing to " + what);
			}
			Thread.sleep(70);
		}
	}

	static Object field(String name) throws Exception {
		return declared(name).get(screen);
	}

	static void setField(String name, Object value) throws Exception {
		declared(name).set(screen, value);
	}

	private static Field declared(String name) throws Exception {
		// Finds only fields declared on GameScreen itself; setAccessible opens the private ones.
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
