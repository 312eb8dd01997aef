/*
 * Saves mid-story, then continues from the save. With no save yet, continue (row 1) starts at the
 * top of start.s. Fire in the system menu (state 9) saves, setting saveResult to 1, which returns
 * to -1 when the toast closes. Up and fire then ask to leave (state 20), and key 6 confirms.
 * Continuing again brings back the saved line, title, map and sprite.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends RunningGame {

	@Test
	public void saveInTheGameMenuThenContinueResumesAtTheSavedLine() throws Exception {
		toMainMenu();
		pick(1);
		waitFor("the top of start.s, with no save yet", () -> GameScreen.gameState == 5);
		assertEquals("早上好，外面下{1雪}了。", ((String[]) field("dialogLines"))[0]);
		playUntil("the narration", () -> GameScreen.gameState == 6 && GameScreen.scriptState == 4);
		press(6);
		waitFor("the system menu", () -> GameScreen.gameState == 9);
		press(5);
		waitFor("保存成功", () -> ((Integer) field("saveResult")).intValue() == 1);
		waitFor("the toast to close", () -> ((Integer) field("saveResult")).intValue() == -1);
		press(1);
		press(5);
		waitFor("是否返回主菜单", () -> GameScreen.gameState == 20);
		press(6);
		waitFor("the main menu", () -> GameScreen.gameState == 2);

		pick(1);
		waitFor("the saved line", () -> GameScreen.gameState == 6 && GameScreen.scriptState == 4);
		assertEquals("那天的雪下得很大。", ((String[]) field("messageLines"))[0]);
		assertEquals("第一章 初雪", field("titleText"));
		assertEquals(Integer.valueOf(1), field("mapId"));
		assertTrue(field("mapImage") != null && field("mainSprite") != null);
	}
}
