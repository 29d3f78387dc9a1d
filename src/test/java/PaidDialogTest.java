import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaidDialogTest extends PhoneTest
{
	@Test
	public void buyingGoldWithTooLittleGoldAnswersConnectionFailed()
	{
		newGameToVillage();
		assertEquals(16, game.gameState);
		game.player.flags = 100;
		press(SOFT_LEFT);
		assertEquals(17, game.gameState);
		press(DOWN);
		press(FIRE);
		assertEquals(28, game.gameState);
		assertEquals(0, game.gameMode);
		press(KEY_1);
		assertEquals(29, game.gameState);
		press(FIRE);
		assertEquals(28, game.gameState);
		assertEquals(7, game.gameMode);
		press(KEY_1);
		assertTrue(game.curFrame.yOffset == 1 || game.curFrame.yOffset == 3);
		for (int i = 0; i < 100 && game.curFrame.yOffset != 3; i++)
		{
			frames(1);
		}
		assertEquals(3, game.curFrame.yOffset);
		press(FIRE);
		assertEquals(0, game.curFrame.yOffset);
		assertEquals(100, game.player.flags);
	}
}
