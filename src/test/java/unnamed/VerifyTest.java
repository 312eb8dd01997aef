/*
 * Plays to the 正版验证 gate (state 15) twice. Unpaid, key 6 there leads to the main menu with
 * sendtimes still 0, and a new game and the system menu both lead back to the first line. Once
 * purchased[0] answers paid, the first send counts 1 and shows the gate again. The second sets sms
 * to 1, goes on with the story and stores 2 in record 1 of FirstloveSendTimes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class VerifyTest extends RunningGame {

	static boolean atGate() throws Exception {
		return GameScreen.gameState == 15 && GameScreen.scriptState == 4
				&& "正版验证".equals(field("verifyLabel"));
	}

	@Test
	public void theGateSendsAnUnpaidPlayerBackAndLetsAPaidOneOnAfterTwoSends() throws Exception {
		newGame();
		playUntil("the gate", VerifyTest::atGate);
		press(6);
		waitFor("the main menu", () -> GameScreen.gameState == 2);
		assertEquals(0, GameScreen.getVariableValue("sendtimes"));
		press(5);
		waitFor("the first line", () -> GameScreen.gameState == 5);
		press(6);
		waitFor("the system menu", () -> GameScreen.gameState == 9);
		press(7);
		waitFor("the first line again", () -> GameScreen.gameState == 5);

		AppConfig.purchased[0] = true;
		playUntil("the gate", VerifyTest::atGate);
		press(6);
		waitFor("the gate again", () -> GameScreen.getVariableValue("sendtimes") == 1 && atGate());
		assertEquals(0, GameScreen.getVariableValue("sms"));
		press(6);
		waitFor("the story after the gate", () -> GameScreen.gameState == 5);
		assertEquals(1, GameScreen.getVariableValue("sms"));
		assertEquals("谢谢你一直陪着我。", ((String[]) field("dialogLines"))[0]);
		RecordStore store = RecordStore.openRecordStore("FirstloveSendTimes", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(2, in.readInt());
		store.closeRecordStore();
		playUntil("the story's end", () -> GameScreen.gameState == 2);
	}
}
