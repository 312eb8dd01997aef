/*
 * Checks the exit row (6) of the main menu: at its prompt (state 21), key 7 returns to the menu
 * with the MIDlet still current, and key 6 ends it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.mellerio.MainMidlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends RunningGame {

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		toMainMenu();
		pick(6);
		assertEquals(21, GameScreen.gameState);
		press(7);
		assertEquals(2, GameScreen.gameState);
		assertEquals(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
		pick(6);
		press(6);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
	}
}
