/*
 * Plays a new game from its first speaker, through a narration line over the dimmed map, up to a
 * choice. Keys 2 and 5 pick the second row, which sets menuIndex to 1 and brings the next speaker.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StoryTest extends RunningGame {

	@Test
	public void newGamePlaysToAChoiceAndThePickSteersTheStory() throws Exception {
		newGame();
		assertEquals("林小雨", field("speakerName"));
		playUntil("the dimmed narration", () -> GameScreen.gameState == 6
				&& "窗外的天色暗了下来。".equals(((String[]) field("messageLines"))[0]));
		Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		onEventThread(() -> screen.paint(image.getGraphics()));
		int[] pixel = new int[1];
		// The low byte of the RGB value is its blue channel, which is compared with the map's own
		// 143.
		image.getRGB(pixel, 0, 1, 250, 150, 1, 1);
		// Map 1 is (67, 101, 143) there; command 016 dims it.
		assertTrue((pixel[0] & 0xff) < 143);
		playUntil("the choice", () -> GameScreen.gameState == 7 && GameScreen.scriptState == 4);
		press(2);
		press(5);
		waitFor("the picked line", () -> GameScreen.gameState == 5);
		assertEquals(1, GameScreen.getVariableValue("menuIndex"));
		assertEquals("苏晴", field("speakerName"));
	}
}
