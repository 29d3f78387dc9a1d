/*
 * Tests the paid dialog, state 28, and its "not enough gold" screen, state 29, reached by saving
 * from the village with too little gold. The dialog's own step is read from curFrame.yOffset: 1
 * while connecting, 3 on a failed connection, and 0 once dismissed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaidDialogTest extends PhoneTest
{
	@Test
	public void buyingGoldWithTooLittleGoldAnswersConnectionFailed() throws Exception
	{
		notEnoughGold(100);
		press(FIRE);
		assertEquals(28, game.gameState);
		assertEquals(7, game.gameMode);
		press(KEY_1);
		// The answer may already have arrived in the frame after KEY_1, so either connecting or
		// failed is accepted before billingAnswer waits.
		assertTrue(game.curFrame.yOffset == 1 || game.curFrame.yOffset == 3);
		assertEquals(3, billingAnswer());
		press(FIRE);
		assertEquals(0, game.curFrame.yOffset);
		assertEquals(100, game.player.gold);
	}

	@Test
	public void bagSlotIsBoughtWithGameGoldUpToTwenty()
	{
		// The second entry, mode 8, buys one bag slot for 1500 of the game's own gold. For
		// example, 2000 gold becomes 500 and the bag grows from 10 to 11. After that, 500 gold is
		// refused.
		notEnoughGold(2000);
		press(DOWN);
		press(FIRE);
		assertEquals(28, game.gameState);
		assertEquals(8, game.gameMode);
		press(KEY_1);
		assertEquals(11, game.gameMode);
		assertEquals(11, game.player.inventorySize);
		assertEquals(500, game.player.gold);
		press(FIRE);
		assertEquals(29, game.gameState);

		press(FIRE);
		press(KEY_1);
		assertEquals(29, game.gameState);
		assertEquals(11, game.player.inventorySize);

		game.player.gold = 2000;
		// At 20 slots the answer is mode 9, and neither the gold nor the size changes.
		game.player.inventorySize = 20;
		press(FIRE);
		press(KEY_1);
		assertEquals(9, game.gameMode);
		assertEquals(20, game.player.inventorySize);
		assertEquals(2000, game.player.gold);
	}

	@Test
	public void purchaseHelpHasFivePagesAndReturns()
	{
		notEnoughGold(100);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(30, game.gameState);
		press(UP);
		assertEquals(0, game.pageIndex);
		// Six DOWN presses stop at page 4, so the help pages are clamped, not wrapped.
		press(DOWN, 6, 0);
		assertEquals(4, game.pageIndex);
		press(SOFT_RIGHT);
		assertEquals(29, game.gameState);
		press(DOWN);
		press(FIRE);
		assertEquals(17, game.gameState);
	}

	/** The region map with region 3 at the progress where it must be bought. */
	private void toRegionThreeAtPaidPoint()
	{
		toRegionMap(52);
		// Story phase 52 together with furthest stage 11 is where region 3 has to be bought.
		game.furthestStage = 11;
		press(RIGHT);
		press(RIGHT);
		assertEquals(3, game.regionIndex);
		press(FIRE);
	}

	@Test
	public void lockedRegionIsBoughtThroughBilling()
	{
		toRegionThreeAtPaidPoint();
		assertEquals(28, game.gameState);
		assertEquals(2, game.gameMode);
		// Billing reports paid only for this one confirm. Success starts stage 12 and sets
		// gameFlag to 1.
		assertTrue(confirmPaid(9));
		assertEquals(12, game.stageIndex);
		assertEquals(1, game.gameFlag);
	}
}
