/*
 * Calls each part directly, without keys. /test.pak is read through CompressedResources and
 * LightningEffect's maths and bolt are checked on their own, while loadNpcData fills three npcs
 * rows and leaves BinaryReader.data null.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The parts beneath the jobs: the pack reader, the lightning maths and bolt, the NPC table. */
public class PartsTest extends RunningGame {

	@Test
	public void packIndexRawAndLzssEntriesAndAMissingName() {
		// A missing name gives index -1 and null bytes; a missing pack file only leaves loaded
		// false and does not throw.
		CompressedResources pack = new CompressedResources("/test.pak", true);
		assertEquals(true, pack.loaded);
		assertEquals(1, pack.indexOf("/lz.bin"));
		assertArrayEquals(new int[] { 0, 5, 15 }, pack.entryOffsets);
		assertEquals("hello", new String(pack.getBytes("/raw.txt")));
		assertEquals("abcabcabc", new String(pack.getBytes("/lz.bin")));
		assertEquals("雪\r\n", pack.getString("/text.s"));
		assertEquals(-1, pack.indexOf("/none.s"));
		assertNull(pack.getBytes("/none.s"));
		assertEquals(false, new CompressedResources("/none.pak", true).loaded);
	}

	@Test(timeout = 5000)
	public void textEndsAtDataThatIsMissingCutOrEmpty() {
		assertEquals("", new CompressedResources("/test.pak", false).getString("/text.s"));
		// cut is a UTF-8 byte-order mark, 'a', then the first two bytes of a three-byte sequence.
		// decodeUtf skips the mark and stops at the cut sequence, and the 5 s timeout fails the
		// test if it loops instead.
		byte[] cut = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'a', (byte) 0xe9, (byte) 0x9b };
		assertEquals("a", CompressedResources.decodeUtf(cut, 0, cut.length));
		assertEquals("", CompressedResources.decodeUtf(cut, 0, 0));
	}

	@Test
	public void scaledSinAndCosInEachQuarterTurn() {
		// 0x40 gives a full sine, so a turn is 256 steps and 0x10 is 22.5°. There cos × 1000 ≈
		// 923.9 and sin ≈ 382.7, and in every quadrant the result is cut toward zero.
		int[] angles = { 0x10, 0x50, 0x90, 0xd0 };
		int[] cos = { 923, -382, -923, 382 };
		int[] sin = { 382, 923, -382, -923 };
		for (int i = 0; i < angles.length; i++) {
			assertEquals(cos[i], LightningEffect.scaledCos(1000, angles[i]));
			assertEquals(sin[i], LightningEffect.scaledSin(1000, angles[i]));
		}
		assertEquals(1000, LightningEffect.scaledCos(1000, 0));
		assertEquals(1000, LightningEffect.scaledSin(1000, 0x40));
	}

	static boolean boltDrawnAt(int frame) {
		Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.elapsed = frame;
		LightningEffect.drawBolt(image.getGraphics());
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xffffff) != 0xffffff) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void boltsStrikeOnlyWhenTheFrameCounterPassesFifty() {
		// At these four frames the bolt shows where elapsed % 50 is 0 or 1 (50, 101), but not
		// where it is 2 or 49 (52, 99).
		assertEquals(true, boltDrawnAt(50));
		assertEquals(true, boltDrawnAt(101));
		assertEquals(false, boltDrawnAt(52));
		assertEquals(false, boltDrawnAt(99));
	}

	@Test
	public void npcTableFillsTheNpcRecords() {
		screen.loadNpcData();
		assertEquals(3, GameScreen.npcs.length);
		assertEquals("苏晴", GameScreen.npcs[2].nameText);
		assertEquals("/npc2.png,/npc2_1.png", GameScreen.npcs[2].imageList);
		assertEquals("/npc2.crd", GameScreen.npcs[2].dataPath);
		assertNull(BinaryReader.data);
	}
}
