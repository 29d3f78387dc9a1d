import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: story events (state 19), drawn by drawStoryEvent and advanced by advanceDialog. */
public class StoryEventTest extends PhoneTest
{
	/** From the region map's region 3 (open at storyPhase 52) into stage 12, then fire at its far end. */
	private void toEventAtStage12()
	{
		toRegionMap(52);
		game.player.equippedItems[0] = 0;
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		frames(5);
		assertEquals(9, game.gameState);
		assertEquals(12, game.stageIndex);
		for (int i = 0; i < 200 && (game.player.playerX < game.stageWidth - 90 || game.player.facing != 0); i++)
		{
			if (game.player.facing != 0)
			{
				press(RIGHT);
			}
			hold(RIGHT, 1);
		}
		for (int i = 0; i < 20 && game.gameState == 9; i++)
		{
			press(FIRE);
			frames(2);
		}
		assertEquals(19, game.gameState);
		assertEquals(53, game.storyPhase);
	}

	@Test
	public void eventTalkPlaysLineByLineAndReturnsToTheStage()
	{
		toEventAtStage12();
		assertEquals("a scene frame leaves the origin where it found it", 0, originAfterFrame());
		frames(10);
		assertEquals("the talk waits for a key", 19, game.gameState);
		for (int i = 0; i < 60 && game.gameState == 19; i++)
		{
			frames(3);
			if (game.gameState == 19)
			{
				press(KEY_5);
			}
		}
		frames(2);
		assertEquals(9, game.gameState);
		assertEquals(53, game.storyPhase);
		assertEquals(0, game.eventStep);
	}
}
