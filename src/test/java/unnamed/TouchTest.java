/*
 * Drives the game by touch alone. The bottom-right corner answers the prompt with music off
 * (menuOrder[3] is 4) and backs out of the gallery. On the side choice x 200 gives side 0 and x
 * 100 side 1. A touch at y 140 marks place 2, and the bottom-left corner takes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TouchTest extends RunningGame {

	@Test
	public void cornersActAsSoftKeysAndRowsAndHalvesAnswer() throws Exception {
		int bottom = GameScreen.screenHeight - 5;
		touch(GameScreen.screenWidth - 5, bottom);
		assertFalse(GameScreen.musicOn);
		assertEquals(4, ((byte[]) field("menuOrder"))[3]);
		waitFor("the main menu", () -> GameScreen.gameState == 2);

		pick(2);
		touch(200, 150);
		assertEquals(Integer.valueOf(0), field("selectedSide"));
		touch(100, 150);
		assertEquals(Integer.valueOf(1), field("selectedSide"));
		touch(GameScreen.screenWidth - 5, bottom);
		assertEquals(2, GameScreen.gameState);

		pick(0);
		waitFor("the first line", () -> GameScreen.gameState == 5);
		playUntil("the place choice", () -> GameScreen.gameState == 8);
		touch(100, 140);
		assertEquals(Integer.valueOf(2), field("placeIndex"));
		touch(5, bottom);
		waitFor("the place to be taken", () -> GameScreen.getVariableValue("placeIndex") == 2);
	}
}
