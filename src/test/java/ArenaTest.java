/*
 * Checks the arena in two ways through the phone harness. One test sets the first six story flags
 * and walks a new game to the village's right edge, then fights the round by chasing and swinging
 * until the state changes back. The other test enters at story phase 23 and checks that item 36 is
 * the entry fee. It then moves round three ahead by setting the round and wave fields and calling
 * loadStage directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: the arena (state 8); the village's minigame at its right edge enters it. */
public class ArenaTest extends PhoneTest
{
	@Test
	public void villageMinigameIsFoughtAndThenTheEdgeLeadsOn()
	{
		newGameToVillage();
		// With flags 0 to 5 set, the right edge leads into state 8. The final assertion shows that
		// the same edge leads to the region map once the arena is beaten.
		for (int i = 0; i < 6; i++)
		{
			game.storyFlags[i] = true;
		}
		game.player.equippedItems[0] = 0; // the weapon the opening talks give
		assertTrue(walkUntil(RIGHT, 8, 150));
		assertEquals(540, game.player.playerX);
		press(KEY_5);
		press(KEY_1);
		assertEquals("the round runs", 5, game.arenaStep);
		GameCanvas.Monster enemy = game.actors[0];
		assertTrue(enemy.type >= 0 && enemy.hp > 0);
		// Each pass first turns the hero if needed: facing 1 goes with an enemy on the left. It
		// then closes in or swings. For example, an enemy at 600 against a hero at 540 gives dx
		// 60, which is over 45, so RIGHT is held for two frames. The 800-pass cap stops a fight
		// that never ends.
		for (int i = 0; i < 800 && game.gameState == 8; i++)
		{
			int dx = enemy.posX - game.player.playerX;
			if ((dx < 0) != (game.player.facing == 1))
			{
				press(dx < 0 ? LEFT : RIGHT);
			}
			if (Math.abs(dx) > 45)
			{
				hold(dx < 0 ? LEFT : RIGHT, 2);
			}
			else
			{
				press(FIRE);
				frames(4);
			}
		}
		assertEquals("beaten, back to the village", 16, game.gameState);
		assertEquals(480, game.player.playerX);
		assertTrue("the edge now leads to the region map", walkUntil(RIGHT, 6, 100));
	}

	@Test
	public void laterArenaNeedsItem36AndRoundThreesChestGivesGold()
	{
		newGameToVillage();
		game.storyPhase = 23;
		walkTo(500);
		press(FIRE);
		assertEquals(8, game.gameState);
		press(KEY_5);
		press(KEY_5);
		assertEquals(2, game.arenaStep);
		press(KEY_1);
		assertEquals("no item 36: refused", 4, game.arenaStep);
		press(KEY_5);
		assertEquals(16, game.gameState);

		game.player.inventory[0] = 36;
		game.player.itemCount = 1;
		press(FIRE);
		press(KEY_5);
		press(KEY_5);
		press(KEY_1);
		assertEquals(3, game.arenaStep);
		assertEquals("the item is used up", 0, game.player.itemCount);
		press(KEY_5);
		assertEquals("round 1 starts", 5, game.arenaStep);
		assertEquals(0, game.arenaRound);

		// Staged: round 3's last wave, four enemies, beaten; then its chest, broken.
		game.arenaRound = 2;
		game.arenaWave = 2;
		game.loadStage();
		for (int i = 0; i < 4; i++)
		{
			assertTrue("enemy " + i + " of the last wave", game.actors[i].type >= 0);
			game.actors[i].hp = 0;
			game.actors[i].state = 3;
		}
		// The wave counter only moves on during frames, so the loop polls for up to 100 frames
		// after the wave's enemies are marked dead with hp 0 and state 3.
		for (int i = 0; i < 100 && game.arenaWave != 3; i++)
		{
			frames(1);
		}
		walkTo(game.actors[0].posX - 40);
		game.actors[0].hp = 0;
		game.actors[0].state = 3;
		for (int i = 0; i < 100 && game.arenaWave != 4; i++)
		{
			frames(1);
		}
		// Breaking the chest with FIRE within 20 pixels adds 200 gold, so the prize is measured as
		// a difference from the gold held before.
		assertEquals("the chest's gold prize", 40, game.actors[3].actionId);
		int gold = game.player.gold;
		walkTo(game.actors[3].posX - 20);
		press(FIRE);
		frames(5);
		assertEquals(gold + 200, game.player.gold);
	}
}
