/*
 * Tests choosing regions on the region map. The cursor wraps over seven regions; region 0 leads
 * back to the village, open regions start their stage, and a region at its paid point stays closed
 * when billing fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the region map (state 6), reached from the village's right edge. */
public class RegionMapTest extends PhoneTest
{
	/** The village's right edge, once the opening talks are over (storyPhase 5), opens the map on region 1. */
	private void toRegionMap()
	{
		toRegionMap(5);
		assertEquals(6, game.gameState);
		assertEquals(1, game.regionIndex);
	}

	@Test
	public void cyclesSevenRegionsAndEntersAnOpenOne()
	{
		toRegionMap();
		// LEFT moves from 1 to 0 and KEY_4 wraps from 0 to 6. RIGHT then wraps from 6 to 0 and
		// KEY_6 steps on to 1, so regions run from 0 to 6.
		press(LEFT);
		press(KEY_4);
		assertEquals(6, game.regionIndex);
		press(RIGHT);
		assertEquals(0, game.regionIndex);
		press(KEY_6);
		press(FIRE);
		frames(5);
		assertEquals(9, game.gameState);
		assertEquals(1, game.stageIndex);
		assertEquals(0, game.stageStep);
	}

	@Test
	public void regionsOpenWithProgressAndRegionZeroIsTheVillage()
	{
		toRegionMap();
		press(RIGHT);
		// Region 2 is still locked at story phase 5, so FIRE leaves the map open.
		press(FIRE);
		frames(2);
		assertEquals("region 2 is locked before storyPhase 35", 6, game.gameState);
		press(LEFT);
		press(LEFT);
		press(KEY_5);
		frames(5);
		assertEquals(16, game.gameState);
		assertEquals(0, game.stageIndex);

		// Phase 35 opens region 2, whose stage is 7. Holding RIGHT for 150 frames walks the hero
		// back out of the village's right edge.
		game.storyPhase = 35;
		hold(RIGHT, 150);
		assertEquals(6, game.gameState);
		press(RIGHT);
		press(FIRE);
		frames(5);
		assertEquals(9, game.gameState);
		assertEquals(7, game.stageIndex);
	}

	@Test
	public void lockedMapIsNotEnteredUnpaid() throws Exception
	{
		toRegionMap();
		// Phase 52 with furthest stage 11 makes region 3 ask for payment. A failed connection,
		// step 3, followed by FIRE leaves the map in place with gameFlag still 0.
		game.storyPhase = 52;
		game.furthestStage = 11;
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertEquals(28, game.gameState);
		assertEquals(2, game.gameMode);
		press(KEY_1);
		assertEquals("connection failed", 3, billingAnswer());
		press(FIRE);
		assertEquals(6, game.gameState);
		assertEquals(0, game.gameFlag);
	}
}
