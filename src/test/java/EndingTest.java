import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
		game.storyPhase = 57;
		game.eventStep = 9;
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
		assertEquals(0, game.player.skillGrades[1]);
		GameCanvas.Monster boss = lastBoss(40, 11);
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

	/** Stages the last boss in the stage at the given distance in front of the hero, alone, in the given state. */
	private GameCanvas.Monster lastBoss(int dx, int state)
	{
		game.loadEnemySprites(11);
		for (int a = 1; a < 4; a++)
		{
			game.actors[a].type = -1;
		}
		GameCanvas.Monster boss = game.actors[0];
		boss.type = 11;
		boss.hp = 1000;
		boss.posX = game.player.playerX + dx;
		boss.posY = game.groundY;
		boss.facing = 1;
		boss.frameIndex = 0;
		boss.state = state;
		return boss;
	}

	@Test
	public void lastBossOrbRunsOnWhileTheHeroSwingsALongCombo()
	{
		toStage();
		game.player.equippedItems[0] = 0;
		lastBoss(150, 0);
		for (int i = 0; i < 40 && game.frameIndex < 13; i++)
		{
			press(FIRE);
		}
		assertTrue("the combo is past frame 12", game.frameIndex >= 13);
		GameCanvas.Monster boss = lastBoss(150, 13);
		frames(3);
		assertTrue("the orb moved on frame by frame", boss.frameIndex >= 3 || boss.state != 13);
		assertEquals(9, game.gameState);
	}

	@Test
	public void lastBossComboDrawsItsSlashesOnTheirFrames()
	{
		toStage();
		game.heroImages[20] = plain(0x123456);
		game.heroImages[21] = plain(0x654321);
		GameCanvas.Monster boss = lastBoss(60, 5);
		boolean first = false;
		boolean second = false;
		// The phone paints frames of its own between these, so a slash frame can pass unseen:
		// the combo is staged again until both have been seen.
		for (int i = 0; i < 40 && !(first && second); i++)
		{
			if (boss.state != 5)
			{
				lastBoss(60, 5);
			}
			Image screen = Image.createImage(176, 220);
			paintOn(screen);
			int[] pixels = new int[176 * 220];
			screen.getRGB(pixels, 0, 176, 0, 0, 176, 220);
			for (int p = 0; p < pixels.length; p++)
			{
				first |= (pixels[p] & 0xFFFFFF) == 0x123456;
				second |= (pixels[p] & 0xFFFFFF) == 0x654321;
			}
		}
		assertTrue("the first slash", first);
		assertTrue("the second slash", second);
	}

	/** A 20 by 20 image of one colour. */
	private static Image plain(int color)
	{
		Image image = Image.createImage(20, 20);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 20, 20);
		return image;
	}
}
