import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 20: levelling up (state 18) in a stage: level L needs L * 500 exp. */
public class LevelUpTest extends PhoneTest
{
	@Test
	public void fiveHundredExpGiveLevelTwoAndFiveStatPoints()
	{
		toFirstStage();
		game.player.exp = 499;
		frames(3);
		assertEquals(9, game.gameState);
		game.player.exp = 500;
		assertTrue(until(18, 5));
		assertEquals(2, game.player.level);
		assertEquals(5, game.player.statPoints);
		assertEquals("skill points come on odd levels", 0, game.player.skillPoints);
		assertEquals(157, game.player.maxHp);
		assertTrue(until(9, 100));
		assertEquals(0, game.player.exp);
	}

	@Test
	public void levelTwoNeedsAThousandAndLevelThreeGivesASkillPoint()
	{
		toFirstStage();
		game.player.level = 2;
		game.player.exp = 999;
		frames(3);
		assertEquals(9, game.gameState);
		game.player.exp = 1000;
		assertTrue(until(18, 5));
		assertEquals(3, game.player.level);
		assertEquals(1, game.player.skillPoints);
		assertEquals(164, game.player.maxHp);
	}

	/** Past the opening (staged), the village's right edge leads to region 1, always open. */
	private void toFirstStage()
	{
		toStage();
		assertEquals(9, game.gameState);
		assertEquals(1, game.stageIndex);
	}
}
