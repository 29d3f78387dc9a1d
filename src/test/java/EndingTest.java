import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest extends PhoneTest
{
	/** A key press, then one more frame, so the key has been handled before the next check. */
	private void key(int k)
	{
		press(k);
		frames(1);
	}

	@Test
	public void lastSceneFadesIntoEndingThenMainMenu()
	{
		newGameToVillage();
		// Staged: the last story event (phase 57) at the step that closes it with the fade.
		game.loadEnemySprites(11);
		game.bossPhase = 57;
		game.dialogStep = 9;
		game.fadeTimer = 0;
		game.gameState = 19;
		assertTrue(until(14, 30));
		assertArrayEquals(game.loadStrings("s_ending"), game.textLines);
		assertNotNull(game.storyImage);
		frames(5);
		key(SOFT_RIGHT);
		key(LEFT);
		assertEquals(14, game.gameState);
		key(KEY_5);
		assertEquals(2, game.gameState);
		assertNull(game.textLines);
		assertNotNull(game.comboImages[0]);
		frames(5);
		key(FIRE);
		assertTrue(until(3, 40));
	}

	@Test
	public void lastBossWhirlHitsTheHeroWhoseSkillOneIsLocked()
	{
		toStage();
		assertEquals(0, game.player.equipment[1]);
		game.loadEnemySprites(11);
		GameCanvas.Monster boss = game.actors[0];
		boss.type = 11;
		boss.attackCount2 = 1000;
		boss.posX = game.player.playerX + 40;
		boss.posY = game.groundY;
		boss.facing = 1;
		boss.frameIndex = 0;
		boss.state = 11;
		boolean hit = false;
		for (int i = 0; i < 12 && !hit; i++)
		{
			frames(1);
			hit = game.player.state == 3;
		}
		assertTrue("the whirl hits", hit);
		frames(20);
		assertTrue("the whirl ran through its frames", boss.state != 11);
		assertEquals(9, game.gameState);
	}
}
