/*
 * Tests the shop in state 21: buying, refusing a purchase for too little gold or a full bag, and
 * selling. Each test enters through openShop, then drives menuMode with number keys: 1 buys, 2
 * sells, 3 leaves. KEY_5 closes a message mode and returns to the list. Prices are checked through
 * the change in gold.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: the shop (state 21), opened by a return visit to the NPC at x 240. */
public class ShopTest extends PhoneTest
{
	@Test
	public void buyAnItemAndLeave()
	{
		openShop();
		// 3500 - 3000 leaves the 500 checked below.
		game.player.gold = 3500;
		press(KEY_1);
		assertEquals(1, game.menuMode);
		assertEquals("the list starts on item 1", 1, game.listCursor);
		press(KEY_1);
		assertEquals(1, game.player.itemCount);
		assertEquals(1, game.player.inventory[0]);
		assertEquals("item 1 costs 3000", 500, game.player.gold);
		press(KEY_3);
		assertEquals(3, game.menuMode);
		press(FIRE);
		assertEquals(16, game.gameState);
	}

	@Test
	public void tooLittleGoldGoesToState29AndBackWithNothingBought()
	{
		openShop();
		press(KEY_1);
		// Gold is set one below item 1's price of 3000.
		game.player.gold = 2999;
		press(KEY_1);
		assertEquals(29, game.gameState);
		press(SOFT_RIGHT);
		assertEquals(21, game.gameState);
		assertEquals(0, game.player.itemCount);
		assertEquals(2999, game.player.gold);
		// Items above 15 cost a flat 1000; the list ends at item 20.
		for (int i = 0; i < 25; i++)
		{
			// DOWN and KEY_8 both move the cursor down. 25 moves from item 1 would pass item 20,
			// so ending at 20 shows the list stops there.
			press(i % 2 == 0 ? DOWN : KEY_8);
		}
		assertEquals(20, game.listCursor);
		press(UP);
		press(KEY_2);
		press(UP);
		press(UP);
		// From 20, UP, KEY_2, UP and UP give 16, so KEY_2 also moves up.
		assertEquals(16, game.listCursor);
		// 999 and then 1000 bracket the flat price of 1000.
		game.player.gold = 999;
		press(KEY_1);
		assertEquals(29, game.gameState);
		press(SOFT_RIGHT);
		game.player.gold = 1000;
		press(KEY_1);
		assertEquals(16, game.player.inventory[0]);
		assertEquals(0, game.player.gold);
	}

	@Test
	public void aFullBagRefusesThePurchaseWithoutCharging()
	{
		openShop();
		// Fills the bag to inventorySize, which the assert below shows is 10.
		game.player.itemCount = game.player.inventorySize;
		game.player.gold = 5000;
		press(KEY_1);
		press(KEY_1);
		assertEquals(6, game.menuMode);
		assertEquals(5000, game.player.gold);
		assertEquals(10, game.player.itemCount);
		press(KEY_5);
		assertEquals(1, game.menuMode);
	}

	@Test
	public void sellingPaysTheItemsPriceAndFreesItsSlot()
	{
		openShop();
		game.player.inventory[0] = 1;
		game.player.inventory[1] = 16;
		game.player.itemCount = 2;
		press(KEY_2);
		assertEquals(2, game.menuMode);
		press(KEY_1);
		assertEquals("item 1 sells for 300", 300, game.player.gold);
		assertEquals(1, game.player.itemCount);
		assertEquals("the last item moves into the sold slot", 16, game.player.inventory[0]);
		press(KEY_1);
		// 300 for item 1 plus 100 for item 16 makes 400.
		assertEquals("items 16 to 20 sell for 100", 400, game.player.gold);
		assertEquals(0, game.player.itemCount);
		press(KEY_1);
		assertEquals("nothing left to sell", 7, game.menuMode);
		press(KEY_5);
		press(KEY_3);
		assertEquals("left after a sale", 3, game.menuMode);
	}

	/** Talks to the NPC at 240 once (the opening talk), then visits again: the shop. */
	private void openShop()
	{
		// The first talk at the NPC is the opening talk. Only the FIRE after it opens the shop, at
		// menuMode 0.
		newGameToVillage();
		walkTo(225);
		press(FIRE);
		talkThrough(KEY_5);
		press(FIRE);
		assertEquals(21, game.gameState);
		assertEquals(0, game.menuMode);
	}
}
