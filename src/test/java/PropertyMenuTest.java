/*
 * Tests the property menu's tabs, opened and closed with '*'. It covers spending stat points,
 * equipping and unequipping between the bag and the equipment slots, and raising skills.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 16: the property menu (state 15), opened with '*'. */
public class PropertyMenuTest extends PhoneTest
{
	@Test
	public void spendStatPointsAndClose()
	{
		newGameToVillage();
		press(STAR);
		assertEquals(15, game.gameState);
		assertEquals(0, game.propertyTab);
		press(RIGHT);
		assertEquals("stats tab", 1, game.propertyTab);
		press(DOWN);
		// The points are set after the menu is open, so they are in place before the first FIRE
		// spends one.
		game.player.statPoints = 2;
		press(FIRE);
		press(DOWN);
		// Only two points exist, so the second KEY_5 finds none left and changes nothing.
		press(KEY_5);
		press(KEY_5);
		assertEquals(1, game.player.strength);
		assertEquals(1, game.player.vitality);
		assertEquals("no points left", 0, game.player.statPoints);
		assertEquals("150 + 7 per vitality", 157, game.player.maxHp);
		press(STAR);
		assertEquals(16, game.gameState);
	}

	@Test
	public void equipFromTheBagNeedsTheLevelAndUnequipNeedsRoom()
	{
		newGameToVillage();
		game.player.inventory[0] = 0;
		game.player.inventory[1] = 1;
		game.player.itemCount = 2;
		press(STAR);
		press(RIGHT);
		// KEY_6 steps tabs the same way RIGHT does, from tab 1 to tab 2; KEY_4 later steps back
		// like LEFT.
		press(KEY_6);
		assertEquals("bag tab", 2, game.propertyTab);
		press(DOWN);
		// Equipping takes item 0 out of the bag, and the remaining item moves up to index 0.
		press(KEY_1);
		assertEquals("item 0 goes to slot 0", 0, game.player.equippedItems[0]);
		assertEquals(1, game.player.itemCount);
		assertEquals(1, game.player.inventory[0]);
		press(KEY_1);
		assertEquals("item 1 needs level 20", 0, game.player.equippedItems[0]);
		assertEquals(1, game.player.inventory[0]);
		press(UP);
		press(LEFT);
		press(KEY_4);
		assertEquals("equipment tab", 0, game.propertyTab);
		press(DOWN);
		// A count of 10 is treated as a full bag. With a count of 1, the unequipped item goes to
		// index 1 and its slot is left at -1.
		game.player.itemCount = 10;
		press(KEY_3);
		assertEquals("a full bag refuses it", 0, game.player.equippedItems[0]);
		game.player.itemCount = 1;
		press(KEY_3);
		assertEquals(-1, game.player.equippedItems[0]);
		assertEquals(2, game.player.itemCount);
		assertEquals(0, game.player.inventory[1]);
	}

	@Test
	public void skillPointsRaiseASkillToSixAndALockedSkillAsksToPay()
	{
		newGameToVillage();
		game.player.skillLevels[2] = 5;
		game.player.skillPoints = 2;
		press(STAR);
		// Four RIGHT presses go from tab 0 to tab 4.
		for (int i = 0; i < 4; i++)
		{
			press(RIGHT);
		}
		assertEquals("skills tab", 4, game.propertyTab);
		press(DOWN);
		press(DOWN);
		// Skill 2, staged at level 5, rises to 6 and grade 3. A second FIRE at the top spends
		// nothing, so one point is left.
		press(FIRE);
		assertEquals(6, game.player.skillLevels[2]);
		assertEquals("level 6 is grade 3", 3, game.player.skillGrades[2]);
		press(FIRE);
		assertEquals("6 is the top", 6, game.player.skillLevels[2]);
		assertEquals(1, game.player.skillPoints);
		press(UP);
		// Skill 1 is locked: FIRE opens the paid dialog in mode 3 instead of spending a point.
		press(FIRE);
		assertEquals("skill 1 is locked", 28, game.gameState);
		assertEquals(3, game.gameMode);
	}
}
