package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest extends RunningGame {

	@Test
	public void newGamePlaysToAChoiceAndThePickSteersTheStory() throws Exception {
		newGame();
		assertEquals("林小雨", field("speakerName"));
		playUntil("the choice", () -> GameScreen.gameState == 7 && GameScreen.scriptState == 4);
		press(2);
		press(5);
		waitFor("the picked line", () -> GameScreen.gameState == 5);
		assertEquals(1, GameScreen.getVariableValue("menuIndex"));
		assertEquals("苏晴", field("speakerName"));
	}
}
