/*
 * Tests each main-menu entry from the title onward. New and Continue (with no save) both lead into
 * the story pages, Help turns pages, About shows text, More Games asks the phone to open a page,
 * and Exit stops the game thread and destroys the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MainMenuTest extends PhoneTest
{
	/** What the phone was asked to show through platformRequest. */
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The listener is registered once per JVM in the static block. MicroEmulator reports a
	 * platformRequest through its Message listeners, possibly from another thread, which is why
	 * the list is synchronized.
	 */
	static
	{
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable e)
			{
				requests.add(text);
			}
		});
	}

	/** From the main menu (cursor on New): moves down to the entry and selects it with FIRE. */
	private void choose(int entry)
	{
		// Entries count from 0, the New entry. The 25 frames after FIRE let the chosen screen
		// finish loading before the checks run.
		for (int i = 0; i < entry; i++) press(DOWN);
		assertEquals(entry, game.menuCursor);
		press(FIRE);
		frames(25);
	}

	@Test
	public void newGameStoryPagesSkipIntoVillage()
	{
		toMainMenu();
		press(KEY_5);
		assertTrue(until(3, 40));
		assertArrayEquals(game.loadStrings("s_story"), game.textLines);
		press(FIRE);
		// FIRE in the first frames leaves sceneTick below 20. After 15 more frames, FIRE puts it
		// between 68 and 74, a jump well beyond the frames that ran.
		assertTrue(game.sceneTick < 20);
		frames(15);
		press(FIRE);
		assertTrue(game.sceneTick >= 68 && game.sceneTick < 75);
		// KEY_5 is pressed every ten frames until the story state ends, with 100 tries as the
		// limit.
		for (int i = 0; i < 100 && game.gameState == 3; i++)
		{
			frames(10);
			press(KEY_5);
		}
		assertEquals(16, game.gameState);
		assertEquals(60, game.loadedImageCount);
		assertNull(game.textLines);
		frames(5);
		assertEquals(16, game.gameState);
	}

	@Test
	public void continueWithoutSaveStartsNewGame()
	{
		toMainMenu();
		choose(1);
		assertEquals(3, game.gameState);
		assertArrayEquals(game.loadStrings("s_story"), game.textLines);
	}

	@Test
	public void helpTurnsTenPagesAndReturns()
	{
		toMainMenu();
		choose(4);
		assertEquals(5, game.gameState);
		assertEquals(80, game.textLines.length);
		press(UP);
		assertEquals(0, game.helpPage);
		// Twelve RIGHT presses stop at page 9 and UP at page 0 stays there, so the pages are
		// clamped at both ends, not wrapped.
		for (int i = 0; i < 12; i++) press(RIGHT);
		assertEquals(9, game.helpPage);
		press(LEFT);
		assertEquals(8, game.helpPage);
		press(SOFT_RIGHT);
		assertEquals(2, game.gameState);
		assertNull(game.textLines);
	}

	@Test
	public void aboutShowsAndReturns()
	{
		toMainMenu();
		choose(3);
		assertEquals(10, game.gameState);
		assertArrayEquals(game.loadStrings("About"), game.textLines);
		press(FIRE);
		// FIRE does not leave About; only SOFT_LEFT returns to the menu.
		assertEquals(10, game.gameState);
		press(SOFT_LEFT);
		assertEquals(2, game.gameState);
		frames(3);
	}

	@Test
	public void moreGamesAsksThePhoneAndStaysOnMenu() throws Exception
	{
		toMainMenu();
		requests.clear();
		choose(5);
		// The request reaches the listener asynchronously, so it is polled for up to about a
		// second.
		for (int i = 0; i < 100 && requests.isEmpty(); i++)
		{
			Thread.sleep(10);
		}
		assertEquals(1, requests.size());
		assertTrue(requests.get(0).endsWith("http://wap.game.example"));
		assertEquals(2, game.gameState);
		press(UP);
		assertEquals(4, game.menuCursor);
	}

	@Test
	public void exitEndsTheGameThreadAndDestroysTheMidlet() throws Exception
	{
		// The context is taken before exiting, because the exit unregisters it; the null check
		// below proves that.
		MIDletContext phone = MIDletBridge.getMIDletContext(midlet);
		try
		{
			toMainMenu();
			press(UP);
			assertEquals(6, game.menuCursor);
			press(FIRE);
			frames(3);
			assertEquals(13, game.gameState);
			game.gameThread.join(3000);
			assertFalse(game.gameThread.isAlive());
			assertNull(MIDletBridge.getMIDletContext(midlet));
		}
		finally
		{
			// notifyDestroyed hands the phone to its launcher; the shared MIDlet is put back for
			// the tests that follow in this JVM.
			MIDletBridge.registerMIDletContext(phone);
			MIDletBridge.setCurrentMIDlet(midlet);
		}
	}
}
