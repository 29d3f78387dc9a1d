import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: playing a stage (state 9), its steps and its exits through state 27. */
public class StageTest extends PhoneTest
{
	/** Walks to the actor and attacks it until its health is gone; true once it is. */
	private boolean beat(int a)
	{
		GameCanvas.Monster m = game.actors[a];
		for (int i = 0; i < 800 && m.hp > 0; i++)
		{
			int dx = m.posX - game.player.playerX;
			int toward = dx < 0 ? LEFT : RIGHT;
			if ((dx < 0) != (game.player.facing == 1))
			{
				press(toward);
			}
			if (Math.abs(dx) > 45)
			{
				hold(toward, 2);
			}
			else
			{
				press(FIRE);
				frames(4);
			}
		}
		return m.hp <= 0;
	}

	/** Beats every living enemy of the current step, then lets them finish dying. */
	private void beatAll()
	{
		for (int a = 0; a < game.enemyCount; a++)
		{
			if (game.actors[a].type >= 0 && game.actors[a].state < 100)
			{
				assertTrue("enemy " + a + " beaten", beat(a));
			}
		}
		for (int i = 0; i < 100 && game.finishedCount != game.enemyCount; i++)
		{
			frames(1);
		}
		assertEquals(game.enemyCount, game.finishedCount);
	}

	/** Walks right, pressing again whenever a hit stopped the walk, until the next step (or max tries). */
	private void walkRight(int max)
	{
		int stage = game.stageStep;
		for (int i = 0; i < max && game.stageStep == stage; i++)
		{
			if (game.player.facing != 0)
			{
				press(RIGHT);
			}
			hold(RIGHT, 3);
		}
	}

	@Test
	public void forestStageHasEnemiesThatMoveFightBackAndOpenTheNextStepWhenBeaten()
	{
		newGameToVillage();
		game.storyPhase = 5;
		game.player.equippedItems[0] = 0;
		hold(RIGHT, 150);
		press(FIRE);
		assertTrue(until(9, 5));
		assertEquals(1, game.stageIndex);
		GameCanvas.Monster enemy = game.actors[0];
		for (int i = 0; i < 100 && enemy.type < 0; i++)
		{
			frames(1);
		}
		assertTrue(enemy.type >= 0 && enemy.hp > 0 && enemy.state < 100);
		int hp = game.player.hp;
		for (int i = 0; i < 300 && game.player.hp == hp; i++)
		{
			frames(1);
		}
		assertTrue("the enemy hits back", game.player.hp < hp);

		walkRight(30);
		assertEquals("the step is closed while an enemy lives", 0, game.stageStep);
		assertTrue(game.player.playerX <= game.stageWidth - game.player.width / 2);
		int x = enemy.posX;
		for (int i = 0; i < 2000 && enemy.posX == x; i++)
		{
			frames(1);
		}
		assertNotEquals("the enemy comes after the player", x, enemy.posX);

		beatAll();
		walkRight(50);
		assertEquals(9, game.gameState);
		assertEquals("the right edge leads to the next step", 1, game.stageStep);
	}

	@Test
	public void aStageFrameLeavesTheOriginWhereItFoundIt()
	{
		toStage();
		assertEquals(0, originAfterFrame());
		game.skillBarVisible = false;
		assertEquals("the party bar before loading", 0, originAfterFrame());
		game.skillBarVisible = true;
		game.storyPhase = 56;
		assertEquals("the party bar of the last boss phases", 0, originAfterFrame());
	}

	@Test
	public void aFollowUpEnemyTakesTheSlotOfTheOneThatDied()
	{
		toStage();
		GameCanvas.Monster m = game.actors[0];
		for (int i = 0; i < 100 && m.type < 0; i++)
		{
			frames(1);
		}
		m.hp = 0;
		m.actionId = 42;
		m.state = 4;
		m.frameIndex = game.enemyActions[m.type][3].length / 3 - 1;
		frames(3);
		assertEquals(16, m.type);
		assertTrue("the follow-up stays in play", m.state < 100);
		assertEquals(44, m.actionId);
	}

	@Test
	public void stageExitGoesThroughState27ToTheNextPlace()
	{
		newGameToVillage();
		game.storyPhase = 23;
		game.player.equippedItems[0] = -2;
		assertTrue(walkUntil(RIGHT, 27, 150));
		assertTrue(until(9, 10));
		assertEquals(2, game.stageIndex);
		assertEquals(1, game.stageStep);

		game.player.equippedItems[0] = 0;
		press(LEFT);
		for (int i = 0; i < 40 && game.stageStep != 0; i++)
		{
			hold(LEFT, 5);
		}
		assertEquals(0, game.stageStep);
		// The pit at x 110-170 lies between the player, the enemy and the exit; it needs a running
		// jump, so the player is put on the far side of it instead.
		game.player.playerX = 90;
		beatAll();
		game.player.playerX = 190;
		int toward = game.player.playerX > 250 ? LEFT : RIGHT;
		if (game.player.playerX > 250 != (game.player.facing == 1))
		{
			press(toward);
		}
		assertTrue("the exit at x 250 opens state 27", walkUntil(toward, 27, 60));
		assertTrue(until(9, 40));
		assertEquals(3, game.stageIndex);
		assertEquals(3, game.stageStep);
	}
}
