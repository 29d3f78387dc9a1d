import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** Job 11: the compound (state 20), opened by a return visit to the NPC at x 400. */
public class CompoundTest extends PhoneTest
{
	@Test
	public void combineTwoGemsIntoANewOne()
	{
		openCompound(16, 17);
		game.player.gold = 1500;
		press(KEY_1);
		assertEquals(1, game.compoundMode);
		assertEquals("the fee is paid up front", 500, game.player.gold);
		pickBothAndConfirm(1);
		rollAndConfirm(0);
		assertEquals(16, game.gameState);
		assertEquals(1, game.player.itemCount);
		assertEquals("16 with 17 gives 22", 22, game.player.inventory[0]);
	}

	@Test
	public void theFeeNeeds1000GoldAndComesBackWhenThereIsNothingToCombine()
	{
		openCompound(5);
		game.player.gold = 999;
		press(KEY_2);
		assertEquals(29, game.gameState);
		press(SOFT_RIGHT);
		assertEquals(20, game.gameState);
		assertEquals(999, game.player.gold);
		game.player.gold = 1000;
		press(KEY_1);
		assertEquals(0, game.player.gold);
		frames(1);
		assertEquals("no gems: message 6", 6, game.compoundStep);
		press(FIRE);
		assertEquals(16, game.gameState);
		assertEquals(1000, game.player.gold);
	}

	@Test
	public void inlayPutsTheGemIntoTheEquipment()
	{
		openCompound(1, 16);
		game.player.gold = 1000;
		press(KEY_2);
		pickBothAndConfirm(1);
		rollAndConfirm(60);
		assertEquals(1, game.player.itemCount);
		assertEquals(1, game.player.inventory[0]);
		assertEquals(16, game.player.inventory[game.player.inventorySize]);
	}

	@Test
	public void aFailedCombineUsesUpExactlyTheTwoPicks()
	{
		openCompound(16, 5, 17);
		game.player.gold = 1000;
		press(KEY_1);
		pickBothAndConfirm(1);
		rollAndConfirm(60);
		assertEquals(16, game.gameState);
		assertEquals(1, game.player.itemCount);
		assertEquals("the item that was not picked stays", 5, game.player.inventory[0]);
	}

	/** Picks the first listed item, steps right the given number of cells, picks again, and says yes. */
	private void pickBothAndConfirm(int step)
	{
		press(FIRE);
		for (int i = 0; i < step; i++)
		{
			press(RIGHT);
		}
		press(KEY_5);
		assertEquals("asks to confirm", 1, game.compoundStep);
		press(KEY_1);
		assertEquals(3, game.compoundStep);
	}

	@Test
	public void leavingAnInlayResultByTheExitKeyLeavesTheBagAsItWas()
	{
		openCompound(1, 16);
		game.player.gold = 1000;
		press(KEY_2);
		pickBothAndConfirm(1);
		roll(60);
		assertEquals("inlay succeeded", 4, game.compoundStep);
		press(SOFT_RIGHT);
		assertEquals(16, game.gameState);
		assertEquals(2, game.player.itemCount);
		assertEquals(16, game.player.inventory[1]);
		assertEquals("the gem is not also in the equipment", 0, game.player.inventory[game.player.inventorySize]);
	}

	/** Fixes the roll (randomInt(1, 100) gives value % 99 + 1), lets it run and confirms the result. */
	private void rollAndConfirm(int value)
	{
		roll(value);
		press(FIRE);
	}

	/** Fixes the roll (randomInt(1, 100) gives value % 99 + 1) and lets it run to its result. */
	private void roll(final int value)
	{
		game.random = new Random()
		{
			public int nextInt()
			{
				return value;
			}
		};
		for (int i = 0; i < 30 && game.compoundStep == 3; i++)
		{
			frames(1);
		}
	}

	/** Stages the bag, talks to the NPC at 400 once (the opening talk), then visits again. */
	private void openCompound(int... items)
	{
		newGameToVillage();
		for (int i = 0; i < items.length; i++)
		{
			game.player.inventory[i] = items[i];
		}
		game.player.itemCount = items.length;
		walkTo(385);
		press(FIRE);
		talkThrough(KEY_5);
		press(FIRE);
		assertEquals(20, game.gameState);
		assertEquals(0, game.compoundMode);
	}
}
