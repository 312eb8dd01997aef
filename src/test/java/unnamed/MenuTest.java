/*
 * Drives the main menu after the sound prompt: the music row, the info pages and a pause. Row 3
 * flips musicOn together with menuOrder[3], which is 3 while music is on and 4 while it is off. A
 * pause moves to state 16 and drops bgm, and a key or a touch brings the menu back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellerio.MainMidlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends RunningGame {

	@Before
	public void atTheMainMenu() throws Exception {
		// Each test here ends back at the menu, so only the first one to run meets the prompt.
		if (GameScreen.gameState == 1) {
			toMainMenu();
		}
		waitFor("the main menu", () -> GameScreen.gameState == 2);
	}

	@Test
	public void theMusicRowTogglesMusicAndItsImage() throws Exception {
		boolean before = GameScreen.musicOn;
		pick(3);
		assertEquals(!before, GameScreen.musicOn);
		assertEquals(GameScreen.musicOn ? 3 : 4, ((byte[]) field("menuOrder"))[3]);
		assertNotNull(field("bgm"));
		press(5);
		assertEquals(before, GameScreen.musicOn);
		assertEquals(before ? 3 : 4, ((byte[]) field("menuOrder"))[3]);
	}

	@Test
	public void infoPagesShowTheSettingsTextsWrappedAndPaged() throws Exception {
		pick(5);
		waitFor("the info menu", () -> GameScreen.gameState == 18);
		press(5);
		waitFor("故事简介", () -> GameScreen.gameState == 17);
		String[] lines = (String[]) field("storyLines");
		assertArrayEquals(GameScreen.wrapText(AppConfig.synopsis, GameScreen.screenWidth - 30), lines);
		waitFor("the page count", () -> ((Integer) field("pageMax")).intValue() >= 1);
		int last = ((Integer) field("pageMax")).intValue();
		// One press more than pageMax shows that key 4 stops at the last page instead of running
		// past it; key 3 then steps back one page.
		for (int i = 0; i <= last; i++) {
			press(4);
		}
		assertEquals(Integer.valueOf(last), field("pageIndex"));
		press(3);
		assertEquals(Integer.valueOf(last - 1), field("pageIndex"));
		press(7);
		assertEquals(18, GameScreen.gameState);

		press(2);
		press(5);
		assertEquals(10, GameScreen.gameState);
		assertEquals("方向键上下：选择菜单", ((String[]) field("operationLines"))[0]);
		press(7);
		press(2);
		press(5);
		assertEquals(11, GameScreen.gameState);
		assertEquals("恋爱文字冒险游戏", ((String[]) field("aboutLines"))[0]);
		press(7);
		press(7);
		waitFor("the main menu", () -> GameScreen.gameState == 2);
	}

	@Test
	public void pauseShowsTheResumeScreenStopsMusicAndAnyKeyReturns() throws Exception {
		// Music goes on first so that the pause has music to stop and bring back.
		if (!GameScreen.musicOn) {
			pick(3);
		}
		onEventThread(() -> MIDletBridge.getMIDletAccess(MainMidlet.instance).pauseApp());
		assertEquals(16, GameScreen.gameState);
		assertNull(field("bgm"));
		// Key 8 returns to the menu. bgm is created again, wasHidden clears and musicOn stays
		// true.
		press(8);
		assertEquals(2, GameScreen.gameState);
		assertNotNull(field("bgm"));
		assertFalse(((Boolean) field("wasHidden")).booleanValue());
		assertTrue(GameScreen.musicOn);
	}

	@Test
	public void aTouchResumeLetsTheNextLoadingFinish() throws Exception {
		onEventThread(() -> MIDletBridge.getMIDletAccess(MainMidlet.instance).pauseApp());
		assertEquals(16, GameScreen.gameState);
		// A touch resumes too. The new game that follows must still load to its first line, and
		// keys 6, 1, 5, 6 then leave it for the menu.
		touch(100, 100);
		assertEquals(2, GameScreen.gameState);
		pick(0);
		waitFor("the first line", () -> GameScreen.gameState == 5);
		press(6);
		press(1);
		press(5);
		press(6);
		waitFor("the main menu", () -> GameScreen.gameState == 2);
	}
}
