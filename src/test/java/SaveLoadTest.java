/*
 * Tests that a saved game outlives a restart and that a bought skill carries into the next new
 * game. restartPhoneKeepingStores builds a fresh canvas on the same midlet without clearing the
 * record stores, so the second run reads what the first one wrote. hasStore checks by name whether
 * a store exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest extends PhoneTest
{
	/** A new GameCanvas made current the way PhoneTest does it, but keeping the record stores. */
	private void restartPhoneKeepingStores() throws Exception
	{
		game = new GameCanvas(midlet);
		midlet.canvas = game;
		Display.getDisplay(midlet).setCurrent(game);
		// Waits until the new canvas has a player and is on screen, so that key presses reach a
		// game that is ready.
		while (game.player == null || !game.isShown())
		{
			Thread.sleep(5);
		}
		frames(1);
	}

	private boolean hasStore(String name) throws Exception
	{
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores returns null when the suite has no stores, so the null check comes
		// first.
		for (int i = 0; stores != null && i < stores.length; i++)
		{
			if (stores[i].equals(name))
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void savingNeedsMoreThan3000GoldAndContinueRestoresIt() throws Exception
	{
		notEnoughGold(3000);
		// The save attempt with 3000 gold wrote nothing, so no "devil" store exists yet.
		assertFalse(hasStore("devil"));
		press(SOFT_RIGHT);
		assertEquals(17, game.gameState);

		game.player.gold = 8000;
		game.player.level = 3;
		game.player.vitality = 2;
		game.player.exp = 77;
		game.storyPhase = 7;
		press(FIRE);
		press(KEY_1);
		assertEquals(17, game.gameState);
		// A save costs 3000: 8000 - 3000 = 5000.
		assertEquals(5000, game.player.gold);
		assertTrue(game.savedNoticeShown);
		press(FIRE);
		assertFalse(game.savedNoticeShown);

		restartPhoneKeepingStores();
		toMainMenu();
		press(DOWN);
		press(FIRE);
		assertTrue(until(16, 100));
		assertEquals(5000, game.player.gold);
		assertEquals(3, game.player.level);
		assertEquals(2, game.player.vitality);
		assertEquals(77, game.player.exp);
		assertEquals(7, game.storyPhase);
		// That is 150 + 14 + 14 = 178.
		assertEquals(150 + 2 * 7 + 2 * 7, game.player.maxHp);
	}

	@Test
	public void boughtSkillIsKeptInSaveskillForTheNextNewGame() throws Exception
	{
		newGameToVillage();
		assertEquals(-1, game.player.skillLevels[1]);
		press(STAR);
		assertEquals(15, game.gameState);
		press(RIGHT, 4, 1);
		press(DOWN);
		press(FIRE);
		assertEquals(28, game.gameState);
		assertEquals(3, game.gameMode);
		assertTrue(confirmPaid(15));
		// A skill level of -1 means the skill is not had, and 0 means it was just bought.
		assertEquals(0, game.player.skillLevels[1]);

		restartPhoneKeepingStores();
		newGameToVillage();
		assertEquals(0, game.player.skillLevels[1]);
		// Only the bought skill carries over; skill 2 is still -1 in the second game.
		assertEquals(-1, game.player.skillLevels[2]);
	}
}
