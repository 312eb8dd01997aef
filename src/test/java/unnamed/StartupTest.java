/*
 * Answers the sound prompt with key 6, which turns music on and sets menuOrder[3] to 3; the splash
 * (state 100) then lasts at least 3 s before the menu arrives with snow and music.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends RunningGame {

	@Test
	public void musicOnLeadsThroughTheSplashToTheMenuWithSnow() throws Exception {
		press(6);
		assertTrue(GameScreen.musicOn);
		assertEquals(3, ((byte[]) field("menuOrder"))[3]);
		assertEquals(100, GameScreen.gameState);
		long start = System.currentTimeMillis();
		waitFor("the main menu", () -> GameScreen.gameState == 2);
		// 60 splash frames of at least 60 ms each.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertNotNull(field("snow"));
		assertNotNull(field("bgm"));
	}
}
