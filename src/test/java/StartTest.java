/*
 * Tests the boot path: the game stays in state 0 through 60 frames, SOFT_LEFT moves it to state 1
 * with volume 4, and the "Con_dev" store exists by then. openRecordStore with false throws if it
 * does not.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest extends PhoneTest
{
	@Test
	public void logosMusicPromptTitleMainMenu() throws Exception
	{
		frames(60);
		assertEquals(0, game.gameState);
		press(SOFT_LEFT);
		assertEquals(1, game.gameState);
		assertEquals(4, game.volume);
		RecordStore settings = RecordStore.openRecordStore("Con_dev", false);
		settings.closeRecordStore();
		toMenuFromTitle();
		assertEquals(2, game.gameState);
	}
}
