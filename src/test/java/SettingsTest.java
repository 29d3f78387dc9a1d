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
		store.closeRecordStore();
		return new int[] {in.readInt(), in.readInt(), in.readInt()};
	}

	/** A key press, then one more frame, so the key has been handled before the next check. */
	private void key(int k)
	{
		press(k);
		frames(1);
	}

	@Test
	public void volumeAndSpeedWrapAreSavedAndReadByNextStart() throws Exception
	{
		toMainMenu();
		assertEquals(0, game.slotCount);
		for (int i = 0; i < 2; i++) key(DOWN);
		key(FIRE);
		frames(3);
		assertEquals(7, game.gameState);
		key(LEFT);
		assertEquals(5, game.slotCount);
		key(RIGHT);
		assertEquals(0, game.slotCount);
		key(KEY_6);
		key(DOWN);
		for (int i = 0; i < 5 && game.columns != 1; i++) key(LEFT);
		key(LEFT);
		assertEquals(5, game.columns);
		key(RIGHT);
		assertEquals(1, game.columns);
		key(LEFT);
		key(KEY_4);
		assertEquals(4, game.columns);
		key(UP);
		key(KEY_5);
		assertEquals(2, game.slotCount);
		key(SOFT_RIGHT);
		assertEquals(2, game.gameState);
		int[] record = saved();
		assertEquals(2, record[0]);
		assertEquals(4, record[1]);
		GameCanvas next = new GameCanvas(midlet);
		assertEquals(2, next.slotCount);
		// Its game thread loads images at start, holding speed at 5 while it loads.
		for (int i = 0; i < 100 && next.columns != 4; i++)
		{
			Thread.sleep(10);
		}
		assertEquals(4, next.columns);
	}

	@Test
	public void inGameMenuSettingsSaveAndReturnToIt() throws Exception
	{
		newGameToVillage();
		key(SOFT_LEFT);
		for (int i = 0; i < 2; i++) key(DOWN);
		key(FIRE);
		assertEquals(7, game.gameState);
		assertEquals(0, game.settingsRow);
		key(RIGHT);
		key(SOFT_RIGHT);
		assertEquals(17, game.gameState);
		assertEquals(1, saved()[0]);
		key(SOFT_RIGHT);
		assertEquals(16, game.gameState);
	}
}
