/*
 * Walks the gallery from main-menu row 2. It goes through the side choice (state 12) to the grid
 * (state 13), where a locked cell raises the 未开启 message until it closes. Once two 031 lines have
 * recorded unlocks, cells replay their scenes, and the side choice is painted once at a width of
 * 176.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GalleryTest extends RunningGame {

	/**
	 * Waits for the replayed scene (state 6) and checks its first message line, then presses on
	 * through it until the grid comes back.
	 */
	static void replay(String text) throws Exception {
		waitFor("the scene", () -> GameScreen.gameState == 6);
		assertEquals(text, ((String[]) field("messageLines"))[0]);
		playUntil("the grid", () -> GameScreen.gameState == 13);
	}

	@Test
	public void lockedCellsHoldAndUnlockedOnesReplayTheirScene() throws Exception {
		toMainMenu();
		pick(2);
		assertEquals(12, GameScreen.gameState);
		press(3);
		assertEquals(Integer.valueOf(0), field("selectedSide"));
		press(4);
		press(5);
		assertEquals(13, GameScreen.gameState);
		press(5);
		assertTrue(((Boolean) field("lockedMessage")).booleanValue());
		press(4);
		assertEquals(Integer.valueOf(0), field("lockCursor"));
		waitFor("未开启 to close", () -> !((Boolean) field("lockedMessage")).booleanValue());

		// Zeroing unlockedA before loadSendTimes shows that the count of 2 is reloaded from what
		// the two 031 lines recorded, not left over in the field.
		onEventThread(() -> screen.runScriptLine("031 1,2"));
		onEventThread(() -> screen.runScriptLine("031 0,1"));
		setField("unlockedA", Integer.valueOf(0));
		GameScreen.loadSendTimes();
		assertEquals(Integer.valueOf(2), field("unlockedA"));

		press(4);
		press(5);
		replay("第一卷 回忆2");
		press(7);
		assertEquals(12, GameScreen.gameState);
		press(3);
		press(5);
		press(5);
		replay("第二卷 回忆1");
		press(7);
		press(7);
		waitFor("the main menu", () -> GameScreen.gameState == 2);

		// A screen narrower than 240 draws the side choice with the menu's arrows.
		GameScreen.screenWidth = 176;
		try {
			pick(2);
			Image image = Image.createImage(176, GameScreen.screenHeight);
			onEventThread(() -> screen.paint(image.getGraphics()));
		} finally {
			GameScreen.screenWidth = 320;
		}
	}
}
