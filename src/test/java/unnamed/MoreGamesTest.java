/*
 * Checks the more-games row (4): key 7 at its prompt (state 19) returns to the menu, while key 6
 * has the emulator report AppConfig.linkUrl through its message listener and then ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.mellerio.MainMidlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MoreGamesTest extends RunningGame {

	static String shown = "";

	@Test
	public void moreGamesAsksThenOpensTheLinkAndEndsTheMidlet() throws Exception {
		Message.addListener((level, title, text, throwable) -> shown += text);
		toMainMenu();
		pick(4);
		assertEquals(19, GameScreen.gameState);
		press(7);
		assertEquals(2, GameScreen.gameState);
		pick(4);
		press(6);
		waitFor("the link request", () -> shown.endsWith(AppConfig.linkUrl));
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
	}
}
