package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest extends RunningGame {

	@Test
	public void newGameReachesTheFirstLine() throws Exception {
		toMainMenu();
		press(5);
		waitFor("the loading bar", () -> GameScreen.gameState == 3);
		waitFor("the first line", () -> GameScreen.gameState == 5);
		assertEquals("林小雨", field("speakerName"));
	}
}
