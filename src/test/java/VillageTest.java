/*
 * Tests walking in the village and talking to its NPCs. A talk starts only when the player is near
 * the NPC and facing it. The first talk leads into the property menu. A return visit to the NPC at
 * 240 opens the shop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: walking in the village and talking to its people. */
public class VillageTest extends PhoneTest
{
	@Test
	public void walkToTheFirstNpcAndTalkThroughTheOpening()
	{
		newGameToVillage();
		int start = game.player.playerX;
		// Walking to 100 must move the player right of where the game started.
		walkTo(100);
		assertTrue(game.player.playerX > start);
		press(FIRE);
		assertEquals(12, game.gameState);
		assertEquals(0, game.storyPhase);
		talkThrough(KEY_5);
		// The first talk ends in the property menu's skill tab, with skill 3 learnt.
		assertEquals(15, game.gameState);
		assertEquals(4, game.propertyTab);
		assertEquals(1, game.player.skillLevels[3]);
		press(STAR);
		assertEquals(16, game.gameState);
	}

	@Test
	public void talkingNeedsTheNpcNearAndFacedAndAReturnVisitOpensTheShop()
	{
		newGameToVillage();
		walkTo(160);
		press(FIRE);
		// At 160 the NPC is out of reach, so FIRE leaves the game in state 16.
		assertEquals("too far from the NPC at 240", 16, game.gameState);
		walkTo(225);
		press(LEFT);
		assertEquals(1, game.player.facing);
		press(FIRE);
		assertEquals("facing away", 16, game.gameState);
		press(RIGHT);
		// KEY_5 starts a talk just as FIRE does.
		press(KEY_5);
		assertEquals(12, game.gameState);
		assertEquals(2, game.storyPhase);
		talkThrough(FIRE);
		assertEquals(16, game.gameState);
		assertEquals("the talk gives the first weapon", 0, game.player.equippedItems[0]);
		// After its talk, FIRE at the same NPC opens the shop, state 21.
		press(FIRE);
		assertEquals(21, game.gameState);
	}
}
