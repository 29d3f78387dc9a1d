/*
 * Tests pausing and the in-game menu, state 17, reached from a running stage. It checks SOFT_RIGHT
 * and a hidden canvas for the pause, and each menu entry's target state.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InGameMenuTest extends PhoneTest
{
	/** Presses a key, which must bring the game to the given state. */
	private void pressTo(int key, int state)
	{
		press(key);
		assertEquals(state, game.gameState);
	}

	@Test
	public void softRightAndHidingPauseTheStage() throws Exception
	{
		toStage();
		assertEquals(9, game.gameState);
		pressTo(SOFT_RIGHT, 11);
		frames(10);
		assertEquals(11, game.gameState);
		pressTo(SOFT_RIGHT, 9);

		// Showing another Displayable hides the canvas, and the game pauses itself into state 11.
		// No frames are painted while it is hidden, so the test thread polls.
		Display.getDisplay(midlet).setCurrent(new Form("call"));
		for (int i = 0; i < 100 && game.gameState != 11; i++)
		{
			Thread.sleep(10);
		}
		assertEquals(11, game.gameState);
		Display.getDisplay(midlet).setCurrent(game);
		// The test waits until the canvas is shown again before painting. The check after five
		// frames proves that the pause is not lifted on its own.
		while (!game.isShown())
		{
			Thread.sleep(5);
		}
		frames(5);
		assertEquals(11, game.gameState);
		pressTo(SOFT_RIGHT, 9);
	}

	@Test
	public void inGameMenuResumesOpensSettingsHelpAndMainMenu()
	{
		toStage();
		assertEquals(9, game.gameState);
		pressTo(SOFT_LEFT, 17);
		assertEquals(0, game.menuCursor);
		press(FIRE);
		assertEquals(9, game.gameState);

		pressTo(SOFT_LEFT, 17);
		// UP from entry 0 wraps to 4, so the menu has five entries.
		press(UP);
		assertEquals(4, game.menuCursor);
		press(DOWN);
		press(SOFT_RIGHT);
		assertEquals(9, game.gameState);

		pressTo(SOFT_LEFT, 17);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(7, game.gameState);
		press(SOFT_RIGHT);
		assertEquals(17, game.gameState);
		// The cursor is kept on returning from a sub-screen, so one DOWN steps from entry 2 to
		// entry 3.
		press(DOWN);
		press(FIRE);
		assertEquals(5, game.gameState);
		press(SOFT_RIGHT);
		assertEquals(17, game.gameState);
		press(DOWN);
		press(FIRE);
		assertEquals(2, game.gameState);
	}
}
