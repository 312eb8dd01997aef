/*
 * Feeds script lines straight to the interpreter. run appends the lines to commandList, rewinds
 * commandPointer and sets scriptState to 3, then steps runScript until scriptState reaches 5. Each
 * test starts with empty variables and commands, so one test's 004 declarations are never seen by
 * another.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules beneath the story: conditions, jumps, variables, arguments and text. */
public class InterpreterTest extends RunningGame {

	@Before
	public void holdTheGameLoop() throws Exception {
		// The game thread steps no script while scriptLoading is set; the test steps it instead.
		screen.scriptLoading = true;
		GameScreen.variables = new Vector();
		GameScreen.commandList = new Vector();
	}

	static void run(String... lines) throws Exception {
		for (int i = 0; i < lines.length; i++) {
			GameScreen.commandList.addElement(lines[i]);
		}
		setField("commandPointer", Integer.valueOf(0));
		GameScreen.scriptState = 3;
		for (int steps = 0; GameScreen.scriptState != 5; steps++) {
			if (steps > 1000) {
				throw new AssertionError("the script does not end");
			}
			screen.runScript();
		}
	}

	static int value(String name) {
		return GameScreen.getVariableValue(name);
	}

	@Test
	public void aFalseConditionSkipsToItsClosingLine() throws Exception {
		// With a=2, a<2 fails, so less stays 0. a=2 and a>1 hold, and a!2 fails, so other stays 0.
		// Each false 006 skips to its 007.
		run("004 a,2", "004 less,0", "004 equal,0", "004 more,0", "004 other,0",
				"006 a<2", "005 less,1", "007",
				"006 a=2", "005 equal,1", "007",
				"006 a>1", "005 more,1", "007",
				"006 a!2", "005 other,1", "007");
		assertEquals(0, value("less"));
		assertEquals(1, value("equal"));
		assertEquals(1, value("more"));
		assertEquals(0, value("other"));
	}

	@Test
	public void jumpBackRepeatsUntilTheConditionFails() throws Exception {
		// 026 marks where 025 jumps back to. Since 005 adds to e9, e9 goes 1, 2, 3. Once e9<3
		// fails, the 006 skips past 025 to 007, and after is then set.
		run("004 e9,0", "004 after,0", "026", "005 e9,1", "006 e9<3", "025", "007", "005 after,1");
		assertEquals(3, value("e9"));
		assertEquals(1, value("after"));
	}

	@Test
	public void settingE9AddsWhileOtherVariablesAreOverwritten() throws Exception {
		// e9 starts at 1 and 005 adds 2, giving 3; x starts at 1 and is replaced by 2.
		run("004 e9,1", "004 x,1", "005 e9,2", "005 x,2");
		assertEquals(3, value("e9"));
		assertEquals(2, value("x"));
	}

	@Test
	public void everyFlashLastsItsFifteenFrames() throws Exception {
		// Running 018 twice checks that the second flash keeps flashing set for at least 500 ms,
		// just as the first does.
		for (int i = 0; i < 2; i++) {
			onEventThread(() -> screen.runScriptLine("018"));
			long start = System.currentTimeMillis();
			waitFor("the flash to end", () -> !((Boolean) field("flashing")).booleanValue());
			assertTrue(System.currentTimeMillis() - start >= 500);
		}
	}

	@Test
	public void missingAndEmptyArguments() throws Exception {
		// Arguments count from 1. In "000 1,text" they are 1 and text; one past the last is "" and
		// two past is null. An empty argument is "", which getIntToken reads as 0. getPart also
		// counts from 1.
		assertEquals("1", screen.getToken("000 1,text", 1));
		assertEquals("text", screen.getToken("000 1,text", 2));
		assertEquals("", screen.getToken("000 1,text", 3));
		assertNull(screen.getToken("000 1,text", 4));
		assertEquals("", screen.getToken("005 ,3", 1));
		assertEquals(0, screen.getIntToken("005 ,3", 1));
		assertEquals("", screen.getToken("017", 1));
		assertEquals("b", GameScreen.getPart("a,b,", 2, ","));
		assertNull(GameScreen.getPart("a,b,", 4, ","));
	}

	@Test
	public void wrapTextBreaksOnWidthAndOnBackslash() {
		// A backslash forces a break even with room to spare. At 2 × smallCharWidth + 1, four wide
		// characters wrap two to a line.
		assertArrayEquals(new String[] { "ab", "cd" }, GameScreen.wrapText("ab\\cd", 1000));
		int width = GameScreen.smallCharWidth;
		assertArrayEquals(new String[] { "宽宽", "宽宽" }, GameScreen.wrapText("宽宽宽宽", 2 * width + 1));
	}

	@Test
	public void colourMarkersAreStrippedAndColourTheirSpan() {
		GameScreen.revealCount = 0;
		// The braces are dropped from textChars. {1 colours its span with colorTable[1] and a bare
		// { with colorTable[0], while text outside any span gets -1.
		GameScreen.drawTypewriterText(Image.createImage(320, 40).getGraphics(), "a{1bc}d{ef}", 0, 0,
				300, 0, 0);
		assertEquals("abcdef", new String(GameScreen.textChars));
		int[] colours = GameScreen.colorTable;
		assertArrayEquals(new int[] { -1, colours[1], colours[1], -1, colours[0], colours[0] },
				Arrays.copyOf(GameScreen.textColors, 6));
	}
}
