import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet once on MicroEmulator's headless phone (memory record stores); each test gets
 * a new GameCanvas on it, with no record stores, made current the way MainMidlet does. Keys go
 * through the phone's display as key events; frames are painted by asking the phone to repaint.
 */
public abstract class PhoneTest
{
	/** The phone's key codes: the joystick and its centre, the soft keys, the digits and '*'. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55, KEY_8 = 56, KEY_9 = 57, STAR = 42;

	static MainMidlet midlet;

	static DisplayAccess display;

	GameCanvas game;

	@Before
	public void newGame() throws Exception
	{
		if (midlet == null)
		{
			Thread phone = new Thread(new Runnable()
			{
				public void run()
				{
					Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
				}
			});
			phone.setDaemon(true);
			phone.start();
			while (midlet == null || midlet.canvas == null)
			{
				Thread.sleep(20);
				midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
			}
			while (!midlet.canvas.isShown())
			{
				Thread.sleep(5);
			}
		}
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
		{
			RecordStore.deleteRecordStore(stores[i]);
		}
		game = new GameCanvas(midlet);
		midlet.canvas = game;
		Display.getDisplay(midlet).setCurrent(game);
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		while (game.player == null || !game.isShown() || display.getCurrent() != game)
		{
			Thread.sleep(5);
		}
		frames(1);
	}

	/** Lets n frames of the game run. */
	void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			game.repaint();
			game.serviceRepaints();
		}
	}

	/** Lets one frame of the game paint on the image; the graphics it painted with. */
	Graphics paintOn(Image screen)
	{
		final Graphics g = screen.getGraphics();
		onPhone(new Runnable()
		{
			public void run()
			{
				game.paint(g);
			}
		});
		return g;
	}

	/** Lets one frame of the game paint on a screen-sized image; the vertical offset it left there. */
	int originAfterFrame()
	{
		return paintOn(Image.createImage(176, 220)).getTranslateY();
	}

	/** Presses and releases a key, then lets a frame run. */
	void press(final int key)
	{
		onPhone(new Runnable()
		{
			public void run()
			{
				game.keyPressed(key);
				game.keyReleased(key);
			}
		});
		frames(1);
	}

	/** Holds a key for n frames. */
	void hold(int key, int n)
	{
		down(key);
		frames(n);
		up(key);
		frames(1);
	}

	/** Puts a key down; it stays held until up. */
	void down(final int key)
	{
		onPhone(new Runnable()
		{
			public void run()
			{
				game.keyPressed(key);
			}
		});
	}

	/** Lets a held key go. */
	void up(final int key)
	{
		onPhone(new Runnable()
		{
			public void run()
			{
				game.keyReleased(key);
			}
		});
	}

	/** Walks, RIGHT or LEFT held, until the player has passed x. */
	void walkTo(int x)
	{
		int key = x > game.player.playerX ? RIGHT : LEFT;
		down(key);
		for (int i = 0; i < 400 && (key == RIGHT ? game.player.playerX < x : game.player.playerX > x); i++)
		{
			frames(1);
		}
		up(key);
		frames(1);
	}

	/** Holds the key until the game reaches the state; false if not within max frames. */
	boolean walkUntil(int key, int state, int max)
	{
		down(key);
		boolean reached = until(state, max);
		up(key);
		return reached;
	}

	/** Runs the action on the phone's event thread, where it delivers keys and paints, and waits for it. */
	void onPhone(final Runnable action)
	{
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					action.run();
				}
				finally
				{
					synchronized (done)
					{
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done)
		{
			while (!done[0])
			{
				try
				{
					done.wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	/** Presses the key, each time after the given frames, the given number of times. */
	void press(int key, int times, int framesBetween)
	{
		for (int i = 0; i < times; i++)
		{
			press(key);
			frames(framesBetween);
		}
	}

	/** Lets frames run until the game is in the given state; false if it is not within max frames. */
	boolean until(int state, int max)
	{
		for (int i = 0; i < max && game.gameState != state; i++)
		{
			frames(1);
		}
		return game.gameState == state;
	}

	/** From the main menu: a new game, its story pages skipped, into the village. */
	void newGameToVillage()
	{
		toMainMenu();
		press(KEY_5);
		until(3, 200);
		for (int i = 0; i < 100 && game.gameState != 16; i++)
		{
			press(KEY_5);
			frames(10);
		}
		frames(5);
	}

	/** A new game's village with the story staged at the given progress, then past its right edge to the region map. */
	void toRegionMap(int storyPhase)
	{
		newGameToVillage();
		game.storyPhase = storyPhase;
		game.player.playerX = 569;
		hold(RIGHT, 10);
		until(6, 20);
	}

	/** Past the opening talks (staged), the region map's first choice, region 1, into its stage. */
	void toStage()
	{
		toRegionMap(5);
		press(FIRE);
		until(9, 100);
	}

	/** From the village, saving from the in-game menu with the given, too little gold opens "not enough gold", state 29. */
	void notEnoughGold(int gold)
	{
		newGameToVillage();
		assertEquals(16, game.gameState);
		game.player.gold = gold;
		press(SOFT_LEFT);
		assertEquals(17, game.gameState);
		press(DOWN);
		press(FIRE);
		assertEquals(28, game.gameState);
		assertEquals(0, game.gameMode);
		press(KEY_1);
		assertEquals(29, game.gameState);
	}

	/** Lets frames run, for two seconds at most, while the paid dialog is connecting (1); then its state. */
	int billingAnswer() throws InterruptedException
	{
		for (int i = 0; i < 200 && game.curFrame.yOffset == 1; i++)
		{
			frames(1);
			Thread.sleep(10);
		}
		return game.curFrame.yOffset;
	}

	/** Steps through the talk (state 12) with the given key until it ends. */
	void talkThrough(int key)
	{
		for (int i = 0; i < 20 && game.gameState == 12; i++)
		{
			frames(3);
			press(key);
		}
	}

	/** Confirms the paid dialog with billing set to paid by this test alone; true once the state is reached. */
	boolean confirmPaid(int state)
	{
		Billing.paid = true;
		try
		{
			press(KEY_1);
			return until(state, 100);
		}
		finally
		{
			Billing.paid = false;
		}
	}

	/** From the title: a key once its prompt shows, then the main menu. */
	void toMenuFromTitle()
	{
		while (game.sceneTick < 30)
		{
			frames(1);
		}
		press(KEY_5);
		until(2, 40);
	}

	/** From the start: music off, the title, to the main menu. */
	void toMainMenu()
	{
		frames(60);
		press(SOFT_RIGHT);
		toMenuFromTitle();
	}
}
