/*
 * Tests the death screen, state 22. Reviving in place needs more than 3000 gold and costs exactly
 * 3000. The second entry costs 2000 and returns to the village at full HP. The third entry goes to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest extends PhoneTest
{
	/** Into region 1's stage (progress staged), then HP set to 0 and the enemies left to land a hit. */
	private void dieInStage()
	{
		toStage();
		assertEquals(9, game.gameState);
		game.player.hp = 0;
		assertTrue(until(22, 1000));
	}

	@Test
	public void reviveNeedsMoreThan3000Gold()
	{
		dieInStage();
		game.player.gold = 3000;
		press(FIRE);
		// The revive entry opens the paid dialog in mode 12. When the gold is too little it shows
		// state 29, and SOFT_RIGHT leads back to the death screen with nothing charged.
		assertEquals(28, game.gameState);
		assertEquals(12, game.gameMode);
		press(KEY_1);
		assertEquals(29, game.gameState);
		assertEquals(3000, game.player.gold);
		press(SOFT_RIGHT);
		assertEquals(22, game.gameState);

		game.player.gold = 3001;
		press(FIRE);
		press(KEY_1);
		assertEquals(9, game.gameState);
		assertEquals(1, game.player.gold);
		assertEquals(game.player.maxHp, game.player.hp);
	}

	@Test
	public void deathMenuGoesBackToTheVillageOrTheMainMenu()
	{
		dieInStage();
		game.player.gold = 2001;
		press(DOWN);
		press(FIRE);
		assertEquals(28, game.gameState);
		assertEquals(1, game.gameMode);
		press(KEY_1);
		assertEquals(16, game.gameState);
		assertEquals(1, game.player.gold);
		assertEquals(game.player.maxHp, game.player.hp);

		game.player.playerX = 569;
		hold(RIGHT, 10);
		// Once in the region map, FIRE takes the first choice, region 1's stage, where the hero
		// can be killed again.
		until(6, 20);
		press(FIRE);
		frames(5);
		game.player.hp = 0;
		assertTrue(until(22, 1000));
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(2, game.gameState);
		frames(20);
		// Moves the cursor to 6, the last entry, so that one more DOWN shows the wrap back to 0.
		for (int i = 0; i < 7 && game.menuCursor != 6; i++)
		{
			press(DOWN);
		}
		frames(3);
		press(DOWN);
		assertEquals("the main menu draws its last item and wraps on", 0, game.menuCursor);
	}
}
