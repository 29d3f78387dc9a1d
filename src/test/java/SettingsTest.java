/*
 * Tests the settings screen (state 7): volume and speed wrap at their ends, and leaving the screen
 * writes them to record 1 of "Con_dev". A new GameCanvas then reads them back. saved() parses that
 * record as three ints in their stored order.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest extends PhoneTest
{
	/** The three ints of record 1 in Con_dev: volume, speed, the third setting. */
	private int[] saved() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("Con_dev", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// The record's bytes are already in the array, so the store can be closed before they are
		// parsed.
		store.closeRecordStore();
		return new int[] {in.readInt(), in.readInt(), in.readInt()};
	}

	@Test
	public void volumeAndSpeedWrapAreSavedAndReadByNextStart() throws Exception
	{
		toMainMenu();
		assertEquals(0, game.volume);
		for (int i = 0; i < 2; i++) press(DOWN);
		press(FIRE);
		frames(3);
		assertEquals(7, game.gameState);
		press(LEFT);
		// Volume wraps both ways: LEFT from 0 gives 5, and RIGHT from 5 gives 0.
		assertEquals(5, game.volume);
		press(RIGHT);
		assertEquals(0, game.volume);
		press(KEY_6);
		press(DOWN);
		// Steps speed down to 1, so that the next LEFT shows it wrapping from 1 to 5.
		for (int i = 0; i < 5 && game.gameSpeed != 1; i++) press(LEFT);
		press(LEFT);
		assertEquals(5, game.gameSpeed);
		press(RIGHT);
		assertEquals(1, game.gameSpeed);
		press(LEFT);
		press(KEY_4);
		assertEquals(4, game.gameSpeed);
		press(UP);
		press(KEY_5);
		assertEquals(2, game.volume);
		press(SOFT_RIGHT);
		assertEquals(2, game.gameState);
		int[] record = saved();
		assertEquals(2, record[0]);
		assertEquals(4, record[1]);
		// The new canvas has the saved volume as soon as it is built.
		GameCanvas next = new GameCanvas(midlet);
		assertEquals(2, next.volume);
		// Its game thread loads images at start, holding speed at 5 while it loads.
		for (int i = 0; i < 100 && next.gameSpeed != 4; i++)
		{
			// Polls for up to 100 × 10 ms.
			Thread.sleep(10);
		}
		assertEquals(4, next.gameSpeed);
	}
}
